/*
 * Shows the stop list as a single-choice ListView screen. The handler supplies the title and the
 * stop items, each refresh builds a new StopListAdapter, and a tap selects the tapped item's
 * intData as the current stop. Sort order lives in the static StopListHandler.sortOrder, which the
 * options menu changes before rebuilding the list. ParameterSet values decide which menu entries
 * exist and can reset the order when the UI is created, and Back clears the selected stop before
 * moving the app to another state.
 */
package com.vallaria.mobile.android.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopListHandler;

import java.util.Vector;

public class StopListUI extends ListUI
{
  private ApplicationData appData = null;
  private StopListHandler dataHandler = null;

  /**
   * Creates the handler only once, so later calls keep the same instance and its state.
   */
  @Override protected void createDataHandler()
  {
    if (dataHandler == null)
    {
      dataHandler = new StopListHandler(app);
    }
  }

  @Override protected void createUI()
  {
    super.createUI();
    appData = app.getData();
    ListView lv = getListView();
    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // The divider is at least 5 pixels and never thinner than the theme's own.
    lv.setDividerHeight(Math.max(lv.getDividerHeight(), 5));

    // When parameter 151 is positive, the shared sort order is reset to 0 on every UI creation,
    // discarding an order chosen on an earlier visit.
    if (ParameterSet.getInt(151) > 0)
        StopListHandler.sortOrder = 0;
  }

  @Override protected void showUI(boolean bRefresh)
  {
    // Nothing is rebuilt unless bRefresh is true; the menu's sort handlers pass true so a fresh
    // stop list and adapter are built.
    if (bRefresh)
    {
      setTitle(dataHandler.getTitle());
      Vector vStops = dataHandler.getStopList(true);
      setListAdapter(new StopListAdapter(app, this, vStops));
    }
  }

  @Override public void onBackPressed()
  {
    // Clears the selection with -1 before leaving this screen.
    appData.setSelectedStop(-1);
    app.transitionState(5);
  }

  @Override protected void onListItemClick(ListView av, View v, int pos, long id)
  {
    Object o = av.getItemAtPosition(pos);
    if (o instanceof EcListItem)
      appData.selectStop(((EcListItem)o).intData);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    // The menu exists only when either parameter is positive; once inflated, the entries of
    // whichever feature has its parameter at 0 are hidden. Returning false shows no menu at all.
    if (ParameterSet.getInt(197) > 0 ||
        ParameterSet.getInt(101) > 0)
    {
      getMenuInflater().inflate(R.menu.stoplist, menu);
      if (ParameterSet.getInt(197) == 0)
      {
        MenuItem dispatchOrderItem = menu.findItem(R.id.dispatch_order);
        if (dispatchOrderItem != null)
        {
          dispatchOrderItem.setEnabled(false);
          dispatchOrderItem.setVisible(false);
        }
        MenuItem alphabeticalOrderItem = menu.findItem(R.id.alphabetical_order);
        if (alphabeticalOrderItem != null)
        {
          alphabeticalOrderItem.setEnabled(false);
          alphabeticalOrderItem.setVisible(false);
        }
        MenuItem proximityOrderItem = menu.findItem(R.id.proximity_order);
        if (proximityOrderItem != null)
        {
          proximityOrderItem.setEnabled(false);
          proximityOrderItem.setVisible(false);
        }
      }
      if (ParameterSet.getInt(101) == 0)
      {
        MenuItem resequence = menu.findItem(R.id.resequence);
        if (resequence != null)
        {
          resequence.setEnabled(false);
          resequence.setVisible(false);
        }
      }
      return true;
    }
    return false;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.dispatch_order:
      // Each sort choice rebuilds the list only when the order actually changes.
      if (StopListHandler.sortOrder != 0)
      {
        StopListHandler.sortOrder = 0;
        showUI(true);
      }
      return true;

    case R.id.alphabetical_order:
      if (StopListHandler.sortOrder != 1)
      {
        StopListHandler.sortOrder = 1;
        showUI(true);
      }
      return true;

    case R.id.proximity_order:
      if (StopListHandler.sortOrder != 2)
      {
        StopListHandler.sortOrder = 2;
        showUI(true);
      }
      return true;

    case R.id.resequence:
      if (ParameterSet.getInt(101) > 0)
        app.transitionState(38);
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }
}
