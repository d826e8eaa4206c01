/*
 * Reuses StopListAdapter's row building and then makes each row's drag_handle image visible when
 * its layout has one. No checkbox listener is passed to the parent, so checkbox clicks only update
 * the items.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.EcListItem;

import java.util.List;

public class StopListEditAdapter extends StopListAdapter
{
  public StopListEditAdapter(IApplication app, Context context, List<EcListItem> items)
  {
    this(app, context, items, false);
  }

  public StopListEditAdapter(IApplication app, Context context, List<EcListItem> items, boolean bWithCheckboxes)
  {
    super(app, context, items, bWithCheckboxes);
  }

  @Override public View getView(final int pos, View convertView, ViewGroup parent)
  {
    // Visibility is set after the parent has filled the row, so every drawn row shows the handle.
    View v = super.getView(pos, convertView, parent);
    final ImageView iv = (ImageView)v.findViewById(R.id.drag_handle);
    if (iv != null)
      iv.setVisibility(View.VISIBLE);
    return v;
  }
}
