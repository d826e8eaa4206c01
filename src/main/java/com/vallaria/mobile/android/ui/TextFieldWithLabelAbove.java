/*
 * Shows a text field under a caption label, stacked in a vertical layout. Every constructor chains
 * to the last one, which styles the label and sets the text size and line mode of the field. The
 * field is an EditText when bInputField is true and a read-only TextView otherwise, and the
 * ITextField methods act on that field.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallaria.mobile.R;
import com.vallaria.mobile.ui.ITextField;

public class TextFieldWithLabelAbove extends LinearLayout implements ITextField
{
	/**
	 * Italic caption in the labelCyan colour, placed above the field.
	 */
	public TextView label;
	public TextView textField;


	public TextFieldWithLabelAbove(Context context)
	{
	    this(context, null, "", true, true);
	}


	public TextFieldWithLabelAbove(Context context, AttributeSet attrs)
	{
	    this(context, attrs, "", true, true);
	}


	public TextFieldWithLabelAbove(Context context, String label)
    {
	    this(context, null, label, true, true);
    }


    public TextFieldWithLabelAbove(Context context, String label, boolean bInputField, boolean bSingleLine)
    {
	        this(context, null, label, bInputField, bSingleLine);
    }


	public TextFieldWithLabelAbove(Context context, AttributeSet attrs, String label, boolean bInputField, boolean bSingleLine)
    {
		// An input field becomes an EditText; otherwise a plain TextView shows the value without
		// editing.
		this(context, attrs, (bInputField == true) ? new EditText(context) : new TextView(context), label, bInputField, bSingleLine);
	}


	public TextFieldWithLabelAbove(Context context, AttributeSet attrs, TextView textField, String label, boolean bInputField, boolean bSingleLine)
    {
        super(context, attrs);

        this.setOrientation(LinearLayout.VERTICAL);

        this.label = new TextView(context);

        int textColorLabel = this.getResources().getColor(R.color.labelCyan);
        this.label.setTextColor(textColorLabel);
        this.label.setTextSize(20);
        this.label.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        this.label.setText((label != null) ? label : "");
        this.textField = textField;
        // Input fields use the larger size, 32 against 24 for display-only fields.
        this.textField.setTextSize((bInputField == true) ? 32 : 24);
        if (bSingleLine == true)
            this.textField.setSingleLine();
        // The label is added first, so it sits above the field in the vertical layout.
        this.addView(this.label, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(this.textField, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }


	@Override
	public void setEnabled(boolean bEnabled)
	{
		// Only the inner field is enabled or disabled; the label and the layout itself are left as
		// they are.
		this.textField.setEnabled(bEnabled);
	}


	@Override
	public String getText()
	{
		return this.textField.getText().toString();
	}


	@Override
	public void setText(String text)
	{
		this.textField.setText(text);
	}


	@Override
	public void setTextColor(int textColor)
	{
		// Integer.MIN_VALUE asks for the default text colour shared through
		// TextFieldWrapper.DEFAULT_COLOR.
		textColor = (textColor == Integer.MIN_VALUE) ? TextFieldWrapper.DEFAULT_COLOR : textColor;
		this.textField.setTextColor(textColor);
	}


	@Override
    public boolean isVisible()
    {
        return (this.getVisibility() == View.VISIBLE) ? true : false;
    }


	@Override
    public void setVisible(boolean bVisible)
    {
        // Hiding uses GONE, so the label and field take no space in the parent layout.
        this.setVisibility((bVisible == true) ? View.VISIBLE : View.GONE);
    }
}
