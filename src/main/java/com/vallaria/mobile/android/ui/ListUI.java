package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.vallaria.mobile.R;

public abstract class ListUI extends UIBarcodeState {
	@Override
	protected void createUI()
	{
		this.createUI(R.layout.listui);
	}

	/**
	 * Call this in createUI() if you would like to get the default implementation of the basic list UI.
	 * You can of course change the views/behavior as you like after this.
	 *
	 * @param layoutId Layout resource containing the list view.
	 */
	protected void createUI(int layoutId)
	{
		this.setContentView(layoutId);
		// The layout may lack android.R.id.list. In that case no click handling or empty view is
		// set up.
		ListView pListView = (ListView)findViewById(android.R.id.list);
        if (pListView != null) {
        	// Item clicks reach onListItemClick only through this listener.
        	pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		@Override
        		public void onItemClick(AdapterView parent, View view, int position, long id) {
        			if (parent instanceof ListView) {
        				ListUI.this.onListItemClick((ListView) parent, view, position, id);
        			}
        		}
        	});
        	pListView.setEmptyView(findViewById(R.id.empty_list_item));
        }
	}

	public ListAdapter getListAdapter()
	{
		return this.getListAdapter(true);
	}

	public ListAdapter getListAdapter(boolean bAdaptable)
	{
		ListAdapter nAdapter = null;
		ListView pListView = (ListView)findViewById(android.R.id.list);
		// Returns null when the content view has no list, as before createUI has run. One
		// WrapperListAdapter level is unwrapped.
		if (pListView != null) {
			nAdapter = pListView.getAdapter();
			if(bAdaptable && nAdapter != null && nAdapter instanceof WrapperListAdapter)
			{
				nAdapter = ((WrapperListAdapter)nAdapter).getWrappedAdapter();
			}
		}
		return nAdapter;
	}

	public void setListAdapter(ListAdapter nAdapter)
	{
		ListView pListView = this.getListView();
		// Without a list view the adapter is dropped silently.
		if(pListView != null)
		{
			pListView.setAdapter(nAdapter);
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * @see com.vallaria.mobile.IBarcodeListener#onReadBarcode(java.lang.String)
	 * @see #onListItemClick(ListView, View, int, long) - Override onListItemClick for handling clicks on list items.
	 */
	@Override
	public void onReadBarcode(String pBarcode) {
		//nothing by default!
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}



}
