/*
 * Shows the active manifests as a single-choice list. Entering the state passes the input to a
 * ManifestListHandler, and each fresh load asks the handler for the list and binds it through an
 * alternating-colour adapter. A tap hands the chosen item back to the handler. The options menu
 * changes a static sort order kept on ManifestListHandler and reloads the list.
 */
package com.vallaria.mobile.android.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Toast;

import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ManifestListHandler;

import java.util.Vector;

//====================================================================================================
public class ManifestListUI extends ListUI
{
	private ManifestListHandler dataHandler;

    //---------------------------------------------------------------------------------------------------------
    @Override
    protected void createDataHandler()
    {
        if (dataHandler == null) {
            // The handler receives this UI as well as the app.
            dataHandler = new ManifestListHandler(app, this);
        }
    }

	//---------------------------------------------------------------------------------------------------------
	@Override
	protected void createUI()
	{
		super.createUI();
        ListView lvUI = getListView();
        lvUI.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Keeps the divider at least 5 pixels; a thicker divider from the theme is left unchanged.
        lvUI.setDividerHeight(Math.max(lvUI.getDividerHeight(),5));

        setTitle(dataHandler.getTitle());
	}

	//---------------------------------------------------------------------------------------------------------
	@Override
	public void enterState(Object stateInput)
	{
		super.enterState(stateInput);

		dataHandler.loadStateInput(stateInput);
	}

	//---------------------------------------------------------------------------------------------------------
	@Override
	protected void showUI(boolean bLoadInput)
	{
		if (bLoadInput) {
            Vector ml = dataHandler.getManifestList();
            int lvItmLayout;
            String userPrefMenuItemFormat = app.getData().UserPrefMenuItemFormat;
            // Only the exact preference "Show detail lines" picks the detail layout; any other
            // value, including null, uses the plain item layout.
            if ("Show detail lines".equals(userPrefMenuItemFormat)) {
                lvItmLayout = R.layout.listitem5;
            }
            else {
                lvItmLayout = R.layout.listitem;
            }
			setListAdapter(new AlternatingColorAdapter(this, lvItmLayout, ml));

            // An empty list still gets a new adapter, which replaces the old rows, and a toast
            // reports that nothing is active.
            if (ml.size() == 0) {
                Toast.makeText(this, "No Active Manifests", Toast.LENGTH_LONG).show();
            }
		}
	}
	//---------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back leaves the manifest list through state 5.
        app.transitionState(5);
    }

	//---------------------------------------------------------------------------------------------------------
    @Override
    protected void onListItemClick(ListView l, View v, int position, long itemId)
    {
        // Reads the item at the tapped position from the list's adapter and passes it to the
        // handler.
        Adapter mlAdapter = l.getAdapter();
        Object selectedItem = mlAdapter.getItem(position);

		dataHandler.selectManifest(selectedItem);
    }

	//---------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manifestlist, menu);
        return true;
    }

	//---------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.manifest_order:
                // The manifest_order item sets the static order to 0 and date_order sets it to 1.
                // Because the field is static, the choice outlasts this screen. The list reloads
                // only when the order actually changes.
                if (ManifestListHandler.sortOrder != 0) {
                    ManifestListHandler.sortOrder = 0;
                    showUI(true);
                }
                return true;

            case R.id.date_order:
                if (ManifestListHandler.sortOrder != 1) {
                    ManifestListHandler.sortOrder = 1;
                    showUI(true);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
