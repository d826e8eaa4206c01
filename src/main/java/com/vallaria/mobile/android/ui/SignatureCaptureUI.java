/*
 * Signature step of a stop completion, shown as tabs: the signature tab always, the documents tab
 * only when the document scanner is in use. Both tab fragments reach back into the activity for
 * its data handler and signature pad; the activity owns these, so they outlive the fragments'
 * views. ok checks the pad and the GPS fix, then gives every stop being completed the same fix,
 * signature and time before committing what was left pending. Cancel and Back drop those pending
 * items. Scanned documents are tied to the joined job stop and order IDs of the same stops.
 */
package com.vallaria.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.JobInfo;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.OrderDocItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopDetailHandler;
import com.vallaria.mobile.data.SupplementalFormHandler;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.io.File;
import java.util.Date;

/**
 * POD signature screen of the stop completion. Ok completes the job stops being completed with
 * the signature; the Docs tab scans documents for their orders, which stay pending until then.
 */
public class SignatureCaptureUI extends TabActivityDocumentScanState
{
	/**
	 * The tab tags are also the tags that onDocScanSuccess uses with findFragmentByTag to reach
	 * the documents tab.
	 */
	private static final String TAG_TAB1 = "SignatureCaptureUITabSignature";
	private static final String TAG_TAB2 = "SignatureCaptureUITabDocs";

	private StopDetailHandler dataHandler;
	/**
	 * Created by SignatureTab when its view is first made and kept across tab switches; until then
	 * it is null, which ok and clear allow for.
	 */
	private SignaturePad signaturePad;

	@Override protected void createDataHandler()
	{
		// Created only once, so both tabs keep working with the same handler.
		if (dataHandler == null)
			dataHandler = new StopDetailHandler(app);
	}

	@Override protected void createUI()
	{
		setTitle("Signature");

		tabManager.addTab(tabHost.newTabSpec(TAG_TAB1).setIndicator("Signature"), SignatureTab.class, null);

		// Without the document scanner there is no documents tab, and onDocScanSuccess then finds
		// no fragment to refresh.
		if (app.getData().useDocScanner())
			tabManager.addTab(tabHost.newTabSpec(TAG_TAB2).setIndicator("Docs"), DocumentsTab.class, null);

		tabHost.setCurrentTab(0);
	}

	@Override public void onBackPressed()
	{
		cancel();
	}

	/**
	 * Completes the job stops with the signature, commits the forms and documents left pending
	 * during the completion and goes on to the forms after the POD, if any, then to send the data.
	 */
	protected void ok()
	{
		// A pad that is still null, because the tab was never shown, and a pad without strokes
		// both stop here with a dialog.
		if (signaturePad == null || !signaturePad.hasData())
		{
			app.showOkDialog(38, null, "Please sign before pressing Ok.");
			return;
		}

		ApplicationData data = app.getData();
		IGPS gps = app.getDevice().getGPS();
		GPSFix fix = (gps != null) ? gps.getLastKnownLocation() : null;

		// A fake fix is refused unless the GPS allows fake locations; a null fix, from no GPS or
		// no known location, lets the completion go on without a position.
		if (fix != null && fix.bIsFakeLocation && !gps.allowFakeLocations())
		{
			app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
			return;
		}

		// The signature is encoded once, and one timestamp is taken, for all the stops completed
		// together; each date is formatted in that stop's own time zone and DST setting.
		String signature = signaturePad.getEncodedSignatureData();
		Date completedDate = new Date(EcUtil.currentTimeMillis());

		ApplicationData.JobStopEnumerator enu = data.getJobStopsToSetCompleted();
		while (enu.hasMoreElements())
		{
			JobStopItem jsi = (JobStopItem)enu.nextElement();
			data.setJobStopComplete(jsi, fix);
			jsi.PodSign = signature;
			jsi.PodDateTime = EcUtil.getDateTimeStr(completedDate, jsi.Timezone, jsi.bUsesDST, true, true);
		}
		// The enumerator is released only after the loop has finished.
		enu.release();

		// The forms and scanned documents held back during the completion become final only here,
		// after the stops are completed.
		data.commitPendingSupplementalForms();
		data.commitPendingDocsToSend();

		int iSendFlag = ParameterSet.getInt(5);
		// Data is marked for sending when parameter 5 is 0 or has bit position 2 set.
		if (iSendFlag == 0 || EcUtil.isBitSetAtPosition(2, iSendFlag))
			data.bSendData = true;

		// The forms of config 6 come after the POD, if there are any; otherwise state 4 is entered
		// with TRUE.
		Object form = SupplementalFormHandler.getConfig(6);
		if (form != null)
			app.transitionState(37, form);
		else
			app.transitionState(4, EcUtil.TRUE);
	}

	protected void clear()
	{
		// An empty or missing pad needs no confirmation, so nothing happens.
		if (signaturePad != null && signaturePad.hasData())
		{
			ButtonListener cb = new ButtonListener()
			{
				public void buttonPressed(Object stateOutput)
				{
					signaturePad.clear();
				}
			};

			// The pad is cleared only on Yes; No keeps the signature.
			app.showDialog(38, null, "Clear Signature?", new ButtonSpec.Yes(cb), ButtonSpec.No.NoOp);
		}
	}

	/**
	 * Leaves the completion for the stop detail; the forms and documents kept pending for it are
	 * dropped.
	 */
	protected void cancel()
	{
		// Both pending lists are emptied before leaving, so nothing from this completion is sent
		// later.
		app.getData().removeAllPendingSupplementalForms();
		app.getData().removeAllPendingDocsToSend();
		app.transitionState(13);
	}

	@Override protected String[] getJobStopAndOrderIDsForScannedDoc()
	{
		ApplicationData data = app.getData();
		// Each job stop ID is listed every time; each order ID is listed once. Both lists are
		// joined with ORDER_ID_DELIMITER.
		StringBuffer jobStopIDs = new StringBuffer();
		StringBuffer orderIDs = new StringBuffer();

		ApplicationData.JobStopEnumerator enu = data.getJobStopsToSetCompleted();
		while (enu.hasMoreElements())
		{
			JobStopItem js = (JobStopItem)enu.nextElement();
			if (jobStopIDs.length() > 0)
				jobStopIDs.append(OrderDocItem.ORDER_ID_DELIMITER);
			jobStopIDs.append(js.JobStopID);

			// Jobs that cannot be found, or that have no OrderID, add a job stop ID but no order
			// ID.
			JobInfo job = data.getJob(js.JobID);
			// Wrapping both the list and the ID in delimiters matches whole IDs only, so a listed
			// "12" does not hide a new "1"; for example, stops of orders A, B and A give A and B
			// once each.
			if (job != null && !EcUtil.isNullEmpty(job.OrderID)
					&& (OrderDocItem.ORDER_ID_DELIMITER + orderIDs + OrderDocItem.ORDER_ID_DELIMITER).indexOf(OrderDocItem.ORDER_ID_DELIMITER + job.OrderID + OrderDocItem.ORDER_ID_DELIMITER) < 0)
			{
				if (orderIDs.length() > 0)
					orderIDs.append(OrderDocItem.ORDER_ID_DELIMITER);
				orderIDs.append(job.OrderID);
			}
		}
		enu.release();

		return new String[] { jobStopIDs.toString(), orderIDs.toString() };
	}

	/**
	 * The document is sent with the stop data once the stop is completed.
	 */
	@Override protected void onDocScanSuccess(OrderDocItem docItem)
	{
		// The document stays pending until ok commits it; cancel drops it.
		app.getData().addToPendingDocsToSend(docItem);

		DocumentsTab tab = (DocumentsTab)getSupportFragmentManager().findFragmentByTag(TAG_TAB2);
		// When the tab does not exist or has no view yet, no list is refreshed here.
		if (tab != null && tab.getView() != null)
			tab.setTabValues();
	}

	//-----------------------------------------------------------------------
	// SignatureTab
	//-----------------------------------------------------------------------

	public static class SignatureTab extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The cast holds only while this fragment is hosted by a SignatureCaptureUI.
			final SignatureCaptureUI activity = (SignatureCaptureUI)getActivity();
			View view = inflater.inflate(R.layout.signaturecaptureui, container, false);

			// The pad is kept by the activity, so a signature survives switching tabs.
			if (activity.signaturePad == null)
				activity.signaturePad = new SignaturePad(activity);
			else if (activity.signaturePad.getParent() != null)
				((ViewGroup)activity.signaturePad.getParent()).removeView(activity.signaturePad);

			((LinearLayout)view.findViewById(R.id.llSignature)).addView(activity.signaturePad);

			((Button)view.findViewById(R.id.btnEnter)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					activity.ok();
				}
			});
			((Button)view.findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					activity.clear();
				}
			});
			((Button)view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					activity.cancel();
				}
			});

			return view;
		}
	}

	//-----------------------------------------------------------------------
	// DocumentsTab
	//-----------------------------------------------------------------------

	public static class DocumentsTab extends Fragment
	{
		private ListView listView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			final SignatureCaptureUI activity = (SignatureCaptureUI)getActivity();
			View view = inflater.inflate(R.layout.documentlistui, container, false);

			listView = (ListView)view.findViewById(android.R.id.list);
			// The list is filled from the handler when the view is made; setTabValues later
			// refills this same adapter.
			listView.setAdapter(new AlternatingColorAdapter(view.getContext(), R.layout.listitem,
					activity.dataHandler.getDocuments(false)));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Object o = parent.getAdapter().getItem(position);
					// Only rows that carry an OrderDocItem react to a tap; other rows are ignored.
					if (o instanceof EcListItem && ((EcListItem)o).objData instanceof OrderDocItem)
					{
						OrderDocItem doc = (OrderDocItem)((EcListItem)o).objData;
						// A document scanned on this device is opened from its own file; any other
						// document is opened from the handler's edit PDF.
						IFile docFile = doc.wasScannedFromDevice() ? OrderDocItem.getDocFile(doc.filename)
								: activity.dataHandler.getEditPDF(doc);

						// Only PDF files are opened; a missing file or any other type does
						// nothing.
						if (docFile != null && docFile.getBasename().toLowerCase().endsWith(".pdf"))
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setPackage("com.xodo.pdf.reader");
							// FileProvider turns the path into a content URI, and the read grant
							// lets the named PDF app open it.
							intent.setDataAndType(FileProvider.getUriForFile(activity,
									"com.vallaria.mobile.fileprovider", new File(docFile.getAbsolutePath())), "application/pdf");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// When that app cannot handle the intent, the user is offered its
							// store listing instead.
							if (intent.resolveActivity(activity.getPackageManager()) != null)
								startActivity(intent);
							else
								showInstallXodoDialog(activity.app, activity);
						}
					}
				}
			});

			Button btnScan = (Button)view.findViewById(R.id.btnScan);
			btnScan.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ApplicationData data = activity.app.getData();
					// Without an unexpired licence the activation key is asked for; state 3 then
					// comes back to this screen.
					if (EcUtil.currentTimeMillis() < data.docScannerExpirationDate)
						activity.scanDocument();
					else
						data.getDocScannerLicense(activity);
				}
			});

			return view;
		}

		protected void setTabValues()
		{
			// The adapter set in onCreateView is reused, so this needs the view to exist, which
			// onDocScanSuccess checks before calling it.
			AlternatingColorAdapter adapter = (AlternatingColorAdapter)listView.getAdapter();
			adapter.clear();
			adapter.addAll(((SignatureCaptureUI)getActivity()).dataHandler.getDocuments(false));
		}

		/**
		 * Offers the store listing of the PDF app that documents are opened with.
		 */
		public static void showInstallXodoDialog(IApplication app, final Activity activity)
		{
			// Install opens the store listing of the PDF app named in the view intent.
			ButtonListener openXodoInMarketListener = new ButtonListener()
			{
				@Override
				public void buttonPressed(Object data)
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xodo.pdf.reader")));
				}
			};

			// Cancel closes the dialog and does nothing else.
			app.showDialog(36, "Xodo app not installed",
					"To view documents, you must install the Xodo PDF app on this device.",
					new ButtonSpec("Install", openXodoInMarketListener), ButtonSpec.Cancel.NoOp);
		}
	}
}
