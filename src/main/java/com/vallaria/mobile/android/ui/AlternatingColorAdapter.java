/*
 * Renders a list of items as rows whose text colour alternates between two colours, and lets
 * shared code edit the list by index through IAssociatedObjectList. getView fills a recycled or
 * newly inflated row by putting the item's toString into the main text view. EcListItem entries
 * also spread their text array over up to five extra lines and set a checkbox. reload either swaps
 * in new contents or just refreshes after in-place edits.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IAssociatedObjectList;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;

import java.util.List;

public class AlternatingColorAdapter<T> extends ArrayAdapter<T> implements IAssociatedObjectList
{
	/**
	 * Defaults used by the three-argument constructor: blue for even rows under the Light theme
	 * preference, yellow otherwise, and a half-transparent black for odd rows.
	 */
	private static final int DEFAULT_COLOR_YELLOW = 0xFFCCBB77;
	private static final int DEFAULT_COLOR_BLUE   = 0xFF5858D0;
	private static final int DEFAULT_COLOR2       = 0x80000000;
	
	private int layoutID;
	private List<T> objects;
	private LayoutInflater inflater;
	
	/**
	 * Even positions use color1 and odd positions use color2; Integer.MIN_VALUE in either leaves
	 * that row's text colour as the layout sets it.
	 */
	private int color1,color2;
	
	public AlternatingColorAdapter(Context context, int layoutID, List<T> objects, int color1, int color2)
	{
		super(context, layoutID, objects);
		isLightTheme();
		this.objects  = objects;
		this.layoutID = layoutID;
		this.color1   = color1;
		this.color2   = color2;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public AlternatingColorAdapter(Context context, int layoutID, List<T> objects)
	{
		// The theme is read from the user preference at construction, so a theme change only
		// affects adapters built afterwards.
		this(context, layoutID, objects, isLightTheme() ? DEFAULT_COLOR_BLUE : DEFAULT_COLOR_YELLOW, DEFAULT_COLOR2);
	}
	
	/**
	 * The contents are copied into the constructor's list whenever a different list instance is passed. Passing the same
	 * list just refreshes the views, so in-place edits must be followed by reload(sameList).
	 */
	public void reload(List<T> objects)
	{
		if(objects != this.objects)
		{
			clear();
			addAll(objects);
		}
		notifyDataSetChanged();
	}
	
	private static boolean isLightTheme()
	{
		return "Light".equals(ApplicationData.app.getData().UserPrefTheme);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused only when its id equals layoutID; any other view is replaced by
		// a fresh inflation of layoutID.
		if(view==null || view.getId() != layoutID)
		{
			view = inflater.inflate(layoutID, null);
		}
		// The main text view is looked up as line0, then as the row itself if it is a TextView,
		// then as listitem; with none of these the row is returned unfilled.
		TextView textView = (TextView)view.findViewById(R.id.line0);
		if(textView == null)
		{
			if(view instanceof TextView)
			{
				 textView = (TextView)view;
			}
			else
			{
				 textView = (TextView)view.findViewById(R.id.listitem);
			}
		}
		if(textView != null)
		{
			T item = getItem(position);
			textView.setText(item.toString());
			// Example: position 4 gives color1 and position 5 gives color2.
			int color = (position%2)==0 ? color1 : color2;
			if(color != Integer.MIN_VALUE)
			{
				textView.setTextColor(color);
			}
			if(item instanceof EcListItem)
			{
				EcListItem listItem = (EcListItem)item;
				if(listItem.text.length > 1)
				{
					int index = 1;
					TextView[] textViews = new TextView[]
					{
						(TextView)view.findViewById(R.id.line1),
						(TextView)view.findViewById(R.id.line2),
						(TextView)view.findViewById(R.id.line3),
						(TextView)view.findViewById(R.id.line4),
						(TextView)view.findViewById(R.id.line5)
					};
					// index advances even when a line view is missing from the layout, so text[k]
					// always goes to line k; for example, text of length 3 with an empty text[2]
					// shows text[1] on line1 and hides line2 through line5.
					for(int i=0;i<textViews.length;i++)
					{
						if(textViews[i] != null)
						{
							if((listItem.text.length > index) && !EcUtil.isNullEmpty(listItem.text[index]))
							{
								textView.setText(listItem.text[0]); // with extra lines shown, the first line holds only text[0]
								textViews[i].setText(listItem.text[index]);
								textViews[i].setVisibility(View.VISIBLE);
								if(color != Integer.MIN_VALUE)
								{
									textViews[i].setTextColor(color);
								}
							}
							else
							{
								textViews[i].setVisibility(View.GONE);
							}
						}
						index++;
					}
				}
				CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
				if(cb != null)
				{
					cb.setChecked(listItem.bChecked);
				}
			}
		}
		return view;
	}
	
	// Implementation of IAssociatedObjectList
	
	@Override
	public int append(Object obj)
	{
		add((T)obj);
		// The appended item is last, so its index is the count minus one.
		return getCount()-1;
	}
	
	@Override
	public void insert(int index, Object obj)
	{
		insert((T)obj, index);
	}
		
	@Override
	public void set(int index, Object obj)
	{
		T itemToRemove = getItem(index);
		// Removing the old entry and inserting at the same index replaces it in place; a null at
		// index skips the removal, so the new object is inserted ahead of it instead.
		if(itemToRemove!=null) objects.remove(index);
		insert(index, obj);
	}
	
	@Override
	public Object getObject(int index)
	{
		return getItem(index);
	}
	
	@Override
	public int size()
	{
		return getCount();
	}	
}
