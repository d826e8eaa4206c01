/*
 * Lets the user reorder a list of stops by dragging rows, then hands the reordered adapter to a
 * handler to save. initState reads an optional Boolean input that, when true, makes the update
 * mandatory: Cancel is disabled and the flag is passed along on save. createUI wires the drag list
 * and the buttons, and showUI reloads the stops and builds a fresh adapter each time the screen is
 * shown. Back key releases and back presses are swallowed, so the screen is left only through its
 * buttons.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.StopResequenceHandler;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Vector;

public class StopResequenceUI extends UIActivityState
{
	private StopResequenceHandler dataHandler;
	/**
	 * Set only from a Boolean state input; any other input leaves the current value, false at
	 * first.
	 */
	private boolean bMustUpdate = false;
	private DragSortListView dslv;
	private com.vallaria.mobile.android.ui.StopListAdapter adapter;

	public void initState(IApplication app, int iState, Object stateInput)
	{
		// A null or non-Boolean input fails the instanceof test and leaves bMustUpdate unchanged.
		if (stateInput instanceof Boolean)
			bMustUpdate = (Boolean) stateInput;

		super.initState(app, iState, stateInput);
	}

	protected void createDataHandler()
	{
		// The handler is created once and reused on later calls.
		if (dataHandler == null)
			dataHandler = new StopResequenceHandler(app);
	}

	protected void createUI()
	{
		setContentView(R.layout.stopresequenceui);

		DragSortListView lv = (DragSortListView) findViewById(R.id.stopList);

		// Drags start on touch down and only from the row's handle view; rows can be sorted but
		// not removed.
		DragSortController ctr = new DragSortController(lv);
		ctr.setDragHandleId(R.id.drag_handle);
		ctr.setRemoveEnabled(false);
		ctr.setSortEnabled(true);
		ctr.setDragInitMode(DragSortController.ON_DOWN);

		// The controller serves as both float view manager and touch listener, so both links are
		// needed for dragging to work.
		lv.setFloatViewManager(ctr);
		lv.setOnTouchListener(ctr);
		lv.setDragEnabled(true);
		lv.setFloatAlpha((float) 0.6);

		lv.setDropListener(new DragSortListView.DropListener()
		{
			public void drop(int from, int to)
			{
				// A drop onto its own position changes nothing; otherwise the item is removed and
				// reinserted, e.g. from 0 to 2 turns [A,B,C,D] into [B,C,A,D].
				if (from != to)
				{
					// The adapter is assigned in showUI, so drops depend on the screen having been
					// shown.
					EcListItem item = adapter.getItem(from);
					adapter.remove(item);
					adapter.insert(item, to);
				}
			}
		});
		// Kept so showUI can attach a new adapter.
		this.dslv = lv;

		// Setup the Cancel button.
		Button btn = (Button) findViewById(R.id.btnCancel);
		if (btn != null)
		{
			// A mandatory update cannot be cancelled.
			if (bMustUpdate)
				btn.setEnabled(false);

			// Enable the Cancel for manual resequence.
			else
				btn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Cancel moves to state 11 without calling the save handler.
						app.transitionState(11);
					}
				});
		}

		// Setup the Save button.
		btn = (Button) findViewById(R.id.btnSave);
		if (btn != null)
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Saves the order currently held by the adapter, passing the mandatory flag
					// along.
					dataHandler.saveStopSequenceIn(adapter, bMustUpdate);
				}
			});
	}

	protected void showUI(boolean show)
	{
		if (show)
		{
			// Stops are read again on every show, so a drag order that was not saved is lost when
			// the screen is shown again.
			Vector stops = dataHandler.getStopList(true);

			setTitle("Drag icon to change stop position");
			adapter = new StopListEditAdapter(app, this, stops);
			dslv.setAdapter(adapter);
		}
	}

	/**
	 * Row clicks do nothing; order changes only by dragging.
	 */
	protected void onListItemClick(ListView l, View v, int i, long id)
	{
	}

	public boolean onKeyUp(int iKeycode, KeyEvent e)
	{
		// Returning true marks the back key release as handled; other keys go to the parent.
		if (iKeycode == KeyEvent.KEYCODE_BACK)
		{
			// Consume the back button
			return true;
		}

		return super.onKeyUp(iKeycode, e);
	}

	/***************************************************************************
	 * onBackPressed() Consume the back button
	 **************************************************************************/
	@Override
	public void onBackPressed()
	{
		// Consume the back button
	}
}
