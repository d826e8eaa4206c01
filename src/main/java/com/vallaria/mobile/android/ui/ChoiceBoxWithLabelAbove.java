/*
 * Compound view that stacks a caption row above a Spinner and exposes the pair as one IChoiceBox
 * and ILabel. The caption row holds a styled label and, when button text is given, a button to its
 * right. Each list and selection call is passed to the ChoiceBoxWrapper around the spinner, while
 * the ILabel methods act on the caption label only.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallaria.mobile.R;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ILabel;

public class ChoiceBoxWithLabelAbove extends LinearLayout implements IChoiceBox, ILabel
{
	public TextView label;
	/**
	 * This is null unless the full constructor received non-null buttonText, so code reading this
	 * field must check for null.
	 */
	public Button   button;
	public Spinner  spinner;
	/**
	 * Holds the spinner's items; the choice-box methods delegate here.
	 */
	public ChoiceBoxWrapper cbWrapper;

	public ChoiceBoxWithLabelAbove(Context context)
	{
		// Each shorter constructor fills in null attributes, an empty label or null button text as
		// needed and ends in the four-argument constructor.
		this(context,null,"",null);
	}
	public ChoiceBoxWithLabelAbove(Context context, AttributeSet attrs)
	{
		this(context,attrs,"",null);
	}
	public ChoiceBoxWithLabelAbove(Context context, String labelText)
	{
		this(context,null,labelText,null);
	}
	public ChoiceBoxWithLabelAbove(Context context, AttributeSet attrs, String labelText)
	{
		this(context,attrs,labelText,null);
	}
	public ChoiceBoxWithLabelAbove(Context context, AttributeSet attrs, String labelText, String buttonText)
	{
		super(context,attrs);
		setOrientation(LinearLayout.VERTICAL);

		LinearLayout hlayout = new LinearLayout(context);
		hlayout.setOrientation(LinearLayout.HORIZONTAL);
		label = new TextView(context);

		int color = getResources().getColor(R.color.labelCyan);
		label.setTextColor(color);
		label.setTextSize(20);
		label.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		label.setText(labelText==null ? "" : labelText);
		// Weight 1.0 lets the label take the row's spare width, which pushes any button to the
		// right edge.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		hlayout.addView(label,params);
		if(buttonText != null)
		{
			button = new Button(context);
			// Clearing the transformation keeps the button text as given instead of applying a
			// theme transformation.
			button.setTransformationMethod(null);
			button.setText(buttonText);
			button.setMaxHeight(label.getMeasuredHeight());
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			hlayout.addView(button,params);
		}
		spinner = new Spinner(context);
		this.cbWrapper = new ChoiceBoxWrapper(spinner);
		// The caption row is added first and the spinner second, both full width, which gives the
		// label-above layout.
		addView(hlayout,  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(spinner,  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	public void insert(int index, String text, Object obj)
	{
		this.cbWrapper.insert(index, text, obj);
	}
	public void insert(int index, Object obj)
	{
		this.cbWrapper.insert(index, obj);
	}
	public int append(String text, Object obj)
	{
		return(this.cbWrapper.append(text, obj));
	}
	public int append(Object obj)
	{
		return(this.cbWrapper.append(obj));
	}
	public void delete(int index)
	{
		this.cbWrapper.delete(index);
	}
	public void deleteAll()
	{
		this.cbWrapper.deleteAll();
	}
	public int getSelectedIndex()
	{
		return(this.cbWrapper.getSelectedIndex());
	}
	public Object getSelectedObject()
	{
		return(this.cbWrapper.getSelectedObject());
	}
	public String getSelectedString()
	{
		return(this.cbWrapper.getSelectedString());
	}
	public Object getObject(int index)
	{
		return(this.cbWrapper.getObject(index));
	}
	public String getString(int index)
	{
		return(this.cbWrapper.getString(index));
	}
	public boolean isEnabled()
	{
		return(this.cbWrapper.isEnabled());
	}
	public void setEnabled(boolean bEnable)
	{
		this.cbWrapper.setEnabled(bEnable);
		// Enabling or disabling also toggles the caption button when there is one, so the whole
		// control changes together.
		if(button!=null) button.setEnabled(bEnable);
	}
	public void setSelectedIndex(int index)
	{
		this.cbWrapper.setSelectedIndex(index);
	}
	public int size()
	{
		return(this.cbWrapper.size());
	}
	// Implements ILabel:
	@Override
	public String getText()
	{
		return( label==null ? "" : label.getText().toString() );
	}
	@Override
	public void setText(String text)
	{
		label.setText(text);
	}
	@Override
	public void setTextColor(int color)
	{
		// Integer.MIN_VALUE selects TextFieldWrapper's default colour instead of a literal colour.
		label.setTextColor(color==Integer.MIN_VALUE ? TextFieldWrapper.DEFAULT_COLOR : color);
	}
	
	public boolean isVisible()
	{
		return(getVisibility()==VISIBLE);
	}
	public void setVisible(boolean bVisible)
	{		
		// GONE removes the whole control, caption and spinner, from the layout.
		setVisibility(bVisible ? VISIBLE : GONE);
	}	
}
