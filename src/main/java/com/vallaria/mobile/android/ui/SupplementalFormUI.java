/*
 * Builds a form screen at runtime from the element IDs of the handler's form, creating one input
 * widget per element and registering each in the handler's hFormElements map so the handler can
 * work with the values. Elements are visited last to first and each view is inserted at index 0
 * with its label ahead of it, so the screen ends up in form order with every label above its
 * input. Photos captured through the parent's photo flow go to the handler, and their thumbnails
 * are rebuilt in a dedicated layout on each show. Next runs the handler's proximity check, and
 * back presses are swallowed.
 */
package com.vallaria.mobile.android.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.data.SupplementalFormElement;
import com.vallaria.mobile.data.SupplementalFormHandler;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;

public class SupplementalFormUI extends UIPhotoState
{
	/**
	 * Created once, but reconfigured from stateConfig on every createDataHandler call.
	 */
	protected SupplementalFormHandler dataHandler;

	/**
	 * Created only for the first photo element; once set, no further photo button is built.
	 */
	private LinearLayout photoLayout;

	protected void createDataHandler()
	{
		if (dataHandler == null)
			dataHandler = new SupplementalFormHandler(app, this);

		// readConfig runs even when the handler is reused, so createUI sees the current form.
		dataHandler.readConfig(stateConfig);
	}

	protected void createUI()
	{
		setContentView(R.layout.supplementalformui);
		setTitle(dataHandler.form.formName);

		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int labelColor = getResources().getColor(R.color.labelCyan);
		// Reverse order plus insertion at index 0 keeps form order: for IDs [a,b,c], c goes in
		// first, then b and a in front of it, giving a's label, a, b's label, b, c's label, c.
		for (int i = dataHandler.form.aElementIDs.length - 1; i >= 0; --i)
		{
			// An ID with no element gives null, so no view or label is added for it.
			SupplementalFormElement element = SupplementalFormElement.getElement(dataHandler.form.aElementIDs[i]);

			View view = null;

			if (element != null)
			{
				// Edit types -1 to -4 are text, date, photo and signature; any non-negative type
				// is a choice list, and any other negative type produces no view.
				switch (element.formElementEditType)
				{
					default:
					{
						// Non-negative edit types are choice lists.
						if (element.formElementEditType >= 0)
						{
							Spinner spinner = new Spinner(this);
							view = spinner;
							ChoiceBoxWrapper spnWrapper = new ChoiceBoxWrapper(spinner);
							// The spinner is registered before loadChoiceBox fills it from the
							// element.
							dataHandler.hFormElements.put(element, spnWrapper);

							dataHandler.loadChoiceBox(element, spnWrapper);
						}

						break;
					}

					case -1: // Text
					{
						EditText textElement = new EditText(this);
						view = textElement;
						textElement.setTextSize(32);
						dataHandler.hFormElements.put(element, new TextFieldWrapper(textElement));
						break;
					}

					case -2: // Date
					{
						// The button text doubles as the value: it holds either the placeholder or
						// the chosen date, and it is registered through the same text-field
						// wrapper as plain text.
						final Button btnDate = new Button(this);
						view = btnDate;
						btnDate.setTextSize(32);
						btnDate.setText("-- Set Date --");

						final DatePickerDialog.OnDateSetListener dsl = new DatePickerDialog.OnDateSetListener()
						{
							public void onDateSet(DatePicker view, int year, int month, int day)
							{
								// DatePicker months are zero-based, so month index 0 with day 5
								// gives "1/5/" followed by the year.
								btnDate.setText(Integer.toString(month + 1) + "/" + Integer.toString(day) + "/" + Integer.toString(year));
							}
						};

						btnDate.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Calendar calendar = EcUtil.getCalendar();
								if (btnDate.getText().toString() != "-- Set Date --")
								{
									// " 00:00" is appended so the shown date parses as a date-time
									// in the calendar's zone; if parsing fails, the picker opens
									// at the calendar's own value.
									Date parseDt = EcUtil.parseDateTimeStr(btnDate.getText().toString() + " 00:00", calendar.getTimeZone());

									if (parseDt != null)
										calendar.setTime(parseDt);
								}

								int year = calendar.get(Calendar.YEAR);
								int month = calendar.get(Calendar.MONTH);
								int day = calendar.get(Calendar.DATE);
								DatePickerDialog dialog = new DatePickerDialog(SupplementalFormUI.this, dsl, year, month, day);
								dialog.show();
							}
						});

						dataHandler.hFormElements.put(element, new TextFieldWrapper(btnDate));
						break;
					}

					case -3: // Photo
					{
						// Without a camera, or when an earlier element already built the photo
						// layout, no view is made and the element gets no label.
						if (app.getDevice().hasCamera() && photoLayout == null)
						{
							Button btnPhoto = new Button(this);
							view = btnPhoto;
							btnPhoto.setTextSize(32);
							btnPhoto.setText("Photo");

							// The handler keeps the photo button wrapper both in its own field and
							// in the element map.
							dataHandler.btnPhoto = new ButtonWrapper(btnPhoto);
							dataHandler.hFormElements.put(element, dataHandler.btnPhoto);

							btnPhoto.setOnClickListener(btnPhotoClickListener);
						}

						break;
					}

					case -4: // Signature
					{
						// A vertical container holds the pad and its clear button, but only the
						// pad is registered as the element's value.
						LinearLayout l = new LinearLayout(this);
						view = l;
						l.setOrientation(LinearLayout.VERTICAL);
						l.setLayoutParams(layoutParams);
						l.setGravity(Gravity.CENTER_HORIZONTAL);

						final SignaturePad signaturePad = new SignaturePad(this);
						l.addView(signaturePad);

						dataHandler.hFormElements.put(element, signaturePad);

						Button btnClearSignature = new Button(this);
						btnClearSignature.setText("Clear Signature");
						btnClearSignature.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						btnClearSignature.setGravity(Gravity.CENTER);
						btnClearSignature.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								//
								// Ask user if they want to clear signature.
								//
								if (signaturePad.hasData())
								{
									ButtonListener cb = new ButtonListener()
									{
										public void buttonPressed(Object stateOutput)
										{
											signaturePad.clear();
										}
									};

									// Yes runs the callback that clears the pad; No does nothing.
									app.showDialog(38, null, "Clear Signature?", new ButtonSpec.Yes(cb),
											ButtonSpec.No.NoOp);
								}
							}
						});

						l.addView(btnClearSignature);

						break;
					}
				}
			}

			if (view != null)
			{
				// The photo layout is inserted before the button and label, so it ends up below
				// them; at most one is created because the photo button requires photoLayout to be
				// null.
				if (element.formElementEditType == -3)
				{
					photoLayout = new LinearLayout(this);
					photoLayout.setOrientation(LinearLayout.VERTICAL);
					photoLayout.setLayoutParams(layoutParams);
					photoLayout.setGravity(Gravity.CENTER);
					layout.addView(photoLayout, 0); // Always the first in the
													// layout.
				}

				// Each view gets its own copy of the shared parameters.
				view.setLayoutParams(new ViewGroup.MarginLayoutParams(layoutParams));
				layout.addView(view, 0); // Always the first in the layout.

				TextView labelView = new TextView(this);
				labelView.setTextColor(labelColor);
				labelView.setTextSize(20);
				labelView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

				String labelTxt = element.parseLabel();
				// A signature with no label gets a default statement of affirmation.
				if (element.formElementEditType == -4 && EcUtil.isNullEmpty(labelTxt))
				{
					labelTxt = "By signing below, I hereby affirm that the information I have provided here is true, accurate,"
							+ " and complete, to the best of my knowledge and belief";
				}

				labelView.setText(labelTxt);

				ViewGroup.MarginLayoutParams labelParams = new ViewGroup.MarginLayoutParams(layoutParams);
				// The 50-pixel top margin separates each label from the element above it, with 20
				// at each side.
				labelParams.setMargins(20, 50, 20, 0);
				labelView.setLayoutParams(labelParams);

				layout.addView(labelView, 0); // Always the first in the layout.
			}
		}

		// Hide the "BACK" button when there are exactly two form IDs.
		if (EcUtil.arrayLength(dataHandler.aFormIDs) == 2)
		{
			Button btnBack = (Button) findViewById(R.id.btnBack);
			if (btnBack != null)
			{
				btnBack.setEnabled(false);
				btnBack.setVisibility(View.GONE);
			}
		}

		// Setup the "NEXT" button to check for proximity.
		Button btnNext = (Button) findViewById(R.id.btnNext);
		if (btnNext != null)
			btnNext.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// This listener only starts the handler's proximity check.
					dataHandler.checkProximity();
				}
			});
	}

	protected void showUI(boolean show)
	{
		if (show)
		{
			if (photoLayout != null)
			{
				// Old thumbnails are cleared first so that each show does not add duplicates of
				// the handler's photoURIs.
				photoLayout.removeAllViews();
				addPhotosToUI(photoLayout, dataHandler.photoURIs, true);
			}
		}

		// Call this last.
		super.showUI(show);
	}

	public Object getStateOutput()
	{
		// Only trigger type 5 returns the stateOutput; all others return
		// the stateInput.
		if (dataHandler.triggerType != 5)
			return stateInput;
		else
			return stateOutput;
	}

	/**
	 * Each capture is written to the same fixed temporary name, which onCapturedPhoto passes back
	 * to the device.
	 */
	protected void capturePhoto()
	{
		((AndroidDevice) app.getDevice()).capturePhoto("supForm.jpg", this);
	}

	protected void onCapturedPhoto(int requestCode, int resultCode, Intent data)
	{
		// Build the actual filename for the B64 photo.
		String fName = "supForm" + EcUtil.valueOf(EcUtil.currentTimeMillis()) + ".jpg.b64";

		AndroidDevice aDevice = (AndroidDevice) app.getDevice();
		URI uri = aDevice.onCapturedPhoto(requestCode, resultCode, data, "supForm.jpg", fName);

		// A photo the handler does not accept has its file deleted so it is not left on the
		// device.
		if (!dataHandler.addPhoto(uri))
			app.getDevice().deleteFile(uri);
	}

	public void removePhoto(URI uri)
	{
		// Removal goes through the handler so its photo list stays in step with the thumbnails
		// shown.
		dataHandler.removePhoto(uri, true);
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
