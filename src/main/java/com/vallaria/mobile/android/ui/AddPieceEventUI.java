/*
 * Shows pieces as a multi-choice list and lets the user add an event to, or complete, the checked
 * ones through AddPieceEventHandler. createUI wires a select-all toggle, the add button and the
 * event-type spinner to the handler, and showUI fills the adapter from the handler's list items.
 * Row clicks go to the handler first, and the row checkbox then mirrors the item's bChecked flag.
 * The handler's mode decides the title, the button text and which rows are drawn as done. createUI
 * dereferences dataHandler, so it relies on createDataHandler having created it.
 */
package com.vallaria.mobile.android.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.AddPieceEventHandler;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.PieceItem;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.List;
import java.util.Vector;

public class AddPieceEventUI extends ListUI {

	private Button			btnSelect		= null;
	private AddPieceEventHandler dataHandler = null;

	@Override
	protected void createDataHandler() {
		// Repeated calls keep the existing handler and whatever state it holds.
		if (dataHandler == null){
			dataHandler = new AddPieceEventHandler(app);
		}
	}

	@Override
	protected void createUI() {
		super.createUI(R.layout.addpieceeventui);

		btnSelect = (Button)findViewById(R.id.btnSelect);
		if (btnSelect != null){
			btnSelect.setText("Unselect All");
			btnSelect.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AddPieceEventAdapter adapter = (AddPieceEventAdapter)getListAdapter();
					// The button's label is the toggle state: "Unselect All" means this click
					// clears the items, and the label then flips.
					if (btnSelect.getText().equals("Unselect All")) {
						adapter.setAllChecked(false);
						btnSelect.setText("Select All");
					}else{
						adapter.setAllChecked(true);
						btnSelect.setText("Unselect All");
					}
				}
			});
		}
		
		final Button btnAddEvents = (Button)findViewById(R.id.btnAddEvents);
		if (btnAddEvents != null){
			btnAddEvents.setText("Add Events");
			btnAddEvents.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AddPieceEventAdapter adapter = (AddPieceEventAdapter)getListAdapter();
					// The list is reloaded and the toggle label reset only when processPieces
					// reports success; otherwise the list and checks stay as they were.
					if (dataHandler.processPieces(adapter)){
						adapter.reload(dataHandler.getListItems());
						btnSelect = (Button)findViewById(R.id.btnSelect);
						if (btnSelect != null) btnSelect.setText("Unselect All");
					}
				}
			});
		}
		
		Spinner spEvent = (Spinner)findViewById(R.id.spEvent);
		if (spEvent != null){
			dataHandler.cbEventTypes = (IChoiceBox)Factory.wrap(app.getPlatform(), IChoiceBox.class, spEvent);
			
			// Preselection is on only when parameter 145 equals 4, and then a Boolean stateConfig
			// can turn it off; for example, 4 with stateConfig false gives false, and any other
			// value gives false whatever stateConfig holds.
			boolean preselect = ParameterSet.getInt(145) == 4;
			if (preselect && stateConfig instanceof Boolean){
				preselect = (Boolean)stateConfig;
			}
			dataHandler.loadEventTypes(preselect);	

			spEvent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
					// adapt title and button text to the selected mode
					if (dataHandler.getMode() == 1)
					{
						setTitle("Complete Delivery Pieces");
						if (btnAddEvents != null){
							btnAddEvents.setText("Complete Pieces");
						}
					}else{
						setTitle("Add Event for Uncompleted Pieces");
						if (btnAddEvents != null){
							btnAddEvents.setText("Add Event");
						}
					}
					
					// The adapter may not exist yet if the spinner fires before showUI has set it,
					// hence the null check.
					AddPieceEventAdapter eventAdapter = (AddPieceEventAdapter)getListAdapter();
					if (eventAdapter != null){
						eventAdapter.reload(dataHandler.getListItems());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
		}
		
		ListView lv = (ListView)getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Add a bit more spacing to the divider
		lv.setDividerHeight(Math.max(lv.getDividerHeight(), 5));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AddPieceEventAdapter adapter = (AddPieceEventAdapter)getListAdapter();
		EcListItem clickedItem = adapter.getItem(position);

		// pass the click on to the data handler
		if (clickedItem != null){
			// The handler updates clickedItem.bChecked, and only this row's checkbox is then
			// synced rather than redrawing the whole list.
			dataHandler.listItemSelected(clickedItem);
			
			// update the view
			if (v != null){
				CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkbox);
				if (checkbox != null){
					checkbox.setChecked(clickedItem.bChecked);
				}
			}
		}
	}

	@Override
	protected void showUI(boolean refresh) {
		// Without refresh the current adapter and title are kept as they are.
		if (refresh){
			setTitle("Add Event for Uncompleted Pieces");
			
			// get data
			Vector<EcListItem> pieces = dataHandler.getListItems();
			setListAdapter(new AddPieceEventAdapter(pieces));
		}
	}

	@Override
	public void onBackPressed() {
		dataHandler.onBackPressed();
	}

	/** Internal class for Adapter */
	/*****************************************************************************/
	protected class AddPieceEventAdapter extends AlternatingColorAdapter<EcListItem> {

		public AddPieceEventAdapter(List<EcListItem> data) {
			super(AddPieceEventUI.this, R.layout.listitemcheckbox, data);
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base view is built first and then restyled: done rows lose their checkbox and
			// get grey struck-through text.
			View v = super.getView(position, convertView, parent);
			try{
				EcListItem li = getItem(position);
				if (li != null && li.objData instanceof PieceItem){
					PieceItem item = (PieceItem)li.objData;
					boolean showPiece = false;
					// In mode 1 a piece counts as done when it is completed or intData is 0; in
					// other modes it counts as done when it has any events.
					if (dataHandler != null && dataHandler.getMode() == 1){
						showPiece = item.isCompleted() || li.intData == 0;
					}else{
						showPiece = item.eventCount > 0;
					}
					if (showPiece){
						CheckBox cb = (CheckBox)v.findViewById(R.id.checkbox);
						cb.setVisibility(View.GONE);
						
						TextView tv = (TextView)v.findViewById(R.id.listitem);
						SpannableString  ss =  new SpannableString(tv.getText());
					    ss.setSpan(new StrikethroughSpan(), 0, ss.length(), 0);
					    ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, ss.length(), 0);
					    tv.setText(ss);
					}
				}
			}catch(Exception e){};
			
			return v;
		}
		
		public void setAllChecked(boolean bValue){
			// set all checked entries
			for (int i = 0; i < this.size(); i++){
				EcListItem li = getItem(i);
				if (li != null){
					// Every item is cleared first; only pieces with eventCount 0 then take bValue,
					// so rows that are not PieceItem always end up unchecked.
					li.bChecked = false;
					if (li.objData instanceof PieceItem){
						PieceItem item = (PieceItem)li.objData;
						if (item.eventCount == 0) li.bChecked = bValue;
					}
				}
			}
			// Redraws the rows so their checkboxes match the new flags.
			notifyDataSetChanged();
		}
	}
}
