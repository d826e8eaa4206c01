/*
 * Runs one step of a sequence of supplemental forms. getConfig gathers the form IDs that apply to
 * a trigger type into a config array, and readConfig unpacks that array and loads the form at the
 * current index. hFormElements maps each form element to the control that holds its value;
 * checkProximity or checkInput validates those controls through the check* methods, which share
 * the CheckResult and CheckItem types and report problems as chained OK dialogs. nextForm records
 * the answers, as queued events and messages or, for trigger type 5, as answer sets, then opens
 * the next form through state 37 with an advanced index or leaves the sequence for a state chosen
 * by trigger type. addPhoto and removePhoto keep the photo button in step with the form's
 * photo-count rule.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IButton;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.IDatePicker;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ILabel;
import com.vallaria.mobile.ui.ISignaturePad;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class SupplementalFormHandler extends PhotoDataHandler {
	/**
	 * Static so it is not tied to one handler instance; later readConfig calls in the same
	 * sequence find UserGUID already empty and leave this value alone until nextForm restores it.
	 */
	protected static String savedUserGUID;

	/**
	 * Optional; when null, addPhoto and removePhoto only delegate to the superclass and change no
	 * button state.
	 */
	public IButton btnPhoto;
	/**
	 * Stays -1 until readConfig copies element 0 of the config; createEvents, checkProximity and
	 * nextForm branch on it.
	 */
	public int triggerType = -1;
	public String formID = null;
	public SupplementalForm form = null;
	/**
	 * Index into aFormIDs of the form shown now; readConfig rejects values outside 0 to length-1,
	 * and nextForm passes formIndex + 1 to the next step.
	 */
	public int formIndex = -1;
	public String[] aFormIDs = null;
	/**
	 * Elements with no entry here are skipped by checkInput; getElementValue turns the looked-up
	 * control into text.
	 */
	public Hashtable hFormElements = new Hashtable();
	/**
	 * Optional filters taken from config elements 3 and 4; they travel unchanged through each
	 * config nextForm builds, and createEvents applies them for trigger type 4.
	 */
	public String eventTypeID = null;
	public String pieceTypeID = null;

	/**
	 * Receives setStateOutput values on the trigger type 5 exit paths of nextForm.
	 */
	protected IState state;
	/**
	 * Built lazily by initCheckRegularExpressions and reused for every later check; null means not
	 * yet built or construction failed.
	 */
	protected IRegularExpression checkValueRegEx;
	protected IRegularExpression checkUnitRegEx;
	/**
	 * Results of the last checkInput run, one per element that produced a result, in form order;
	 * nextForm reads them to build answers for trigger type 5.
	 */
	protected Vector vCheckResults = new Vector();

	public SupplementalFormHandler(IApplication app, IState state) {
		super(app);

		this.state = state;
	}

	/**
	 * Uses the application singleton and its current state, so ApplicationData.app must be set
	 * before this runs.
	 */
	public SupplementalFormHandler() {
		this(ApplicationData.app, ApplicationData.app.getCurrentState());
	}

	/**
	 * Same as the three-argument form with no event type or piece type filter.
	 */
	public static Object getConfig(int triggerType) {
		return getConfig(triggerType, null, null);
	}

	// Configures supplemental form list by job stops
	public static Object getConfig(int triggerType, String eventTypeID,
			String pieceTypeID) {
		// Returns null when no ID is found, or a five-element config in the layout readConfig
		// parses.
		ApplicationData appData = ApplicationData.app.getData();
		ApplicationData.JobStopEnumerator jobStops = null;
		Vector supplementalFormIDs = null;
		Object config = null;

		// Trigger types outside 1 to 6 leave both sources null, so the method returns null for
		// them.
		switch (triggerType) {
		// Trigger type 5 reads the forms held by LoginHandler and takes no job stops.
		case 5:
			if (LoginHandler.vSupForms != null) {
				int n = LoginHandler.vSupForms.size();
				supplementalFormIDs = new Vector();

				for (int i = 0; i < n; i++) {
					SupplementalForm form = (SupplementalForm) LoginHandler.vSupForms
							.elementAt(i);
					supplementalFormIDs.addElement(form.formID);
				}
			}
			break;

		case 1:
		case 2:
		case 6:
			jobStops = appData.getJobStopsToSetCompleted();
			break;

		case 3:
			jobStops = appData.getJobStopsAtStop();
			break;

		case 4:
			// A selected stop takes priority; without one, only the first event type whose ID
			// matches and that has a form list supplies the IDs, and no job stop lists are merged.
			if (appData.isStopSelected()) {
				jobStops = appData.getJobStopsAtStop();
			}
			else if (!EcUtil.isNullEmpty(eventTypeID)) {
				Vector vEventTypes = ParameterSet.getCurrent().getEventTypes();

				for (int i = 0; i < vEventTypes.size(); i++) {
					EventTypeItem evt = (EventTypeItem) vEventTypes
							.elementAt(i);

					if (evt.supFormIDs != null
							&& evt.eventTypeID.equals(eventTypeID)) {
						int n = EcUtil.arrayLength(evt.supFormIDs);
						supplementalFormIDs = new Vector(n);

						for (int j = 0; j < n; j++) {
							supplementalFormIDs.addElement(evt.supFormIDs[j]);
						}

						break;
					}
				}
			}
			break;
		}

		if (jobStops != null) {
			while (jobStops.hasMoreElements()) {
				JobStopItem job = (JobStopItem) jobStops.nextElement();
				Vector jobSupFormIDs = job.getSupplementalFormIDsForTriggerType(
						triggerType, eventTypeID, pieceTypeID);

				if (jobSupFormIDs == null) {
					continue;
				}

				// The first job stop list that is not null becomes the result vector itself; later
				// lists only add IDs not yet present, keeping first-seen order, e.g. [A, B] then
				// [B, C] gives [A, B, C].
				if (supplementalFormIDs == null) {
					supplementalFormIDs = jobSupFormIDs;
				}
				else {
					// Don't add the same form twice
					for (int i = 0; i < jobSupFormIDs.size(); i++) {
						if (!supplementalFormIDs
								.contains(jobSupFormIDs.elementAt(i))) {
							supplementalFormIDs.addElement(jobSupFormIDs
									.elementAt(i));
						}
					}

					// Empties a later job stop's vector once its IDs have been copied.
					jobSupFormIDs.removeAllElements();
				}
			}

			// Releases the job stop enumerator once every element has been read.
			jobStops.release();
		}

		// IDs are joined with '|', the separator readConfig splits on, e.g. [A, B, C] becomes
		// "A|B|C"; the second element is the start index 0.
		if (supplementalFormIDs != null && supplementalFormIDs.size() > 0) {
			StringBuffer strFormIDs = new StringBuffer();

			for (int i = 0; i < supplementalFormIDs.size(); i++) {
				if (strFormIDs.length() > 0) {
					strFormIDs.append("|");
				}

				strFormIDs.append(supplementalFormIDs.elementAt(i));
			}

			config = new Object[] {
					new Integer(triggerType),
					new Integer(0),
					strFormIDs.toString(),
					eventTypeID,
					pieceTypeID
			};
		}

		return config;
	}

	/**
	 * Element 0 and 1 must be Integers and element 2 a String, with at least three elements, or
	 * IllegalArgumentException is thrown; triggerType and the GUID handling below already take
	 * effect before the index check can throw.
	 */
	public void readConfig(Object stateConfig) {
		if (!EcUtil.isInstanceOf(Types.ObjectArray_t, stateConfig)) {
			throw new IllegalArgumentException(
				"stateConfig is not an Object[]"
			);
		}

		Object[] stateConfigArray = (Object[]) stateConfig;
		int configLength = EcUtil.arrayLength(stateConfigArray);

		if (configLength < 3) {
			throw new IllegalArgumentException(
				"stateConfig contains only " + configLength + " elements"
			);
		}

		if (!EcUtil.isInstanceOf(Types.Integer_t, stateConfigArray[0])) {
			throw new IllegalArgumentException(
				"stateConfig[0] is not an Integer"
			);
		}

		if (!EcUtil.isInstanceOf(Types.Integer_t, stateConfigArray[1])) {
			throw new IllegalArgumentException(
				"stateConfig[1] is not an Integer"
			);
		}

		if (!EcUtil.isInstanceOf(Types.String_t, stateConfigArray[2])) {
			throw new IllegalArgumentException(
				"stateConfig[2] is not a String"
			);
		}

		triggerType = ((Integer) stateConfigArray[0]).intValue();

		// For trigger type 5 the UserGUID is moved into savedUserGUID, blanked and the blank state
		// saved; nextForm restores it at the end of the sequence. An empty UserGUID is left alone,
		// so a repeat call keeps the saved value.
		if (triggerType == 5 &&
			!EcUtil.isNullEmpty(appData.UserGUID))
		{
			savedUserGUID = appData.UserGUID;
			appData.UserGUID = "";
			appData.saveAppState();
		}

		formIndex = ((Integer) stateConfigArray[1]).intValue();
		aFormIDs = EcUtil.sSplit((String) stateConfigArray[2], "|");

		// Example: "A|B" with index 2 throws, since only indexes 0 and 1 exist; a negative index
		// throws too.
		if (formIndex < 0 || EcUtil.arrayLength(aFormIDs) <= formIndex) {
			throw new IllegalArgumentException(
				"formIndex is out of bounds: " +
				EcUtil.valueOf(formIndex) +
				", aFormIDs.length=" +
				EcUtil.valueOf(EcUtil.arrayLength(aFormIDs))
			);
		}

		formID = aFormIDs[formIndex];
		form = SupplementalForm.getForm(formID);

		// Elements 3 and 4 are optional; a missing or non-String value leaves eventTypeID or
		// pieceTypeID at what it already held.
		if (configLength > 3) {
			if (EcUtil.isInstanceOf(Types.String_t, stateConfigArray[3])) {
				eventTypeID = (String) stateConfigArray[3];
			}
		}

		if (configLength > 4) {
			if (EcUtil.isInstanceOf(Types.String_t, stateConfigArray[4])) {
				pieceTypeID = (String) stateConfigArray[4];
			}
		}
	}

	/**
	 * Puts the placeholder first and the element's values after it, then selects the placeholder,
	 * so an untouched box is caught by the exact-text test in checkChoicebox.
	 */
	public void loadChoiceBox(SupplementalFormElement element, IChoiceBox choiceBox) {
		if (choiceBox != null) {
			choiceBox.deleteAll();
			choiceBox.append("    -- Please Select --");

			// Values are added only for edit types above zero that have a value array; otherwise
			// the box holds just the placeholder.
			if (element != null &&
				element.formElementEditType > 0 &&
				element.aFormElementValues != null)
			{
				for (int i = 0; i < EcUtil.arrayLength(element.aFormElementValues); i++) {
					choiceBox.append(element.aFormElementValues[i]);
				}
			}

			choiceBox.setSelectedIndex(0);
		}
	}

	/**
	 * Any control of another type yields null.
	 */
	protected String getElementValue(Object control) {
		if (EcUtil.isInstanceOf(Types.ILabel_t, control)) {
			return ((ILabel) control).getText();
		}

		if (EcUtil.isInstanceOf(Types.IChoiceBox_t, control)) {
			return ((IChoiceBox) control).getSelectedString();
		}

		if (EcUtil.isInstanceOf(Types.IDatePicker_t, control)) {
			return ((IDatePicker) control).getDateString();
		}

		if (EcUtil.isInstanceOf(Types.ISignaturePad_t, control)) {
			return ((ISignaturePad) control).getEncodedSignatureData();
		}

		return null;
	}

	/**
	 * Yields a plain PASS CheckResult when there is no element or it lacks a check value or unit,
	 * a FAIL when the shared patterns cannot be built, and otherwise the CheckItem parsed from the
	 * element's spec; callers tell the cases apart with CheckItem.type.
	 */
	protected CheckResult checkBasic(SupplementalFormElement element) {
		Object control = (element == null) ? null : hFormElements.get(element);
		String inputValue = getElementValue(control);

		CheckResult checkResult = new CheckResult(element, inputValue);

		if (element == null ||
			EcUtil.isNullEmpty(element.formElementCheckValue) ||
			EcUtil.isNullEmpty(element.formElementCheckUnit))
		{
			return checkResult;
		}

		String errorMsg = initCheckRegularExpressions();

		if (errorMsg != null) {
			checkResult.status = CheckResult.FAIL;
			checkResult.message = errorMsg;
			return checkResult;
		}

		CheckItem checkItem = CheckItem.getCheckItem(element, inputValue, checkUnitRegEx, checkValueRegEx);

		// A spec that parsed but left a NaN check value is downgraded to WARN, so callers stop
		// before comparing against it.
		if (checkItem != null && checkItem.status == CheckResult.PASS) {
			if (Double.isNaN(checkItem.getCheckValue())) {
				checkItem.status = CheckResult.WARN;
				checkItem.message = "WARNING: Invalid CheckValue for: \n" + element.parseLabel();
			}
		}

		return checkItem;
	}

	/**
	 * Empty input fails at once; otherwise the spec from checkBasic picks the numeric or pattern
	 * check, and any spec problem, WARN or FAIL, is returned unchanged.
	 */
	protected CheckResult checkText(SupplementalFormElement element, String textInput) {
		CheckResult checkResult = new CheckResult(element, textInput);

		if (EcUtil.isNullEmpty(textInput)) {
			checkResult.status = CheckResult.FAIL;
			checkResult.message = "ERROR: textInput is null";
			return checkResult;
		}

		// checkBasic reads the control again through hFormElements; textInput is used only for the
		// empty test and for the numeric and pattern checks below.
		checkResult = checkBasic(element);

		if (checkResult.status != CheckResult.PASS) {
			return checkResult;
		}

		// A plain CheckResult means the element has no check spec, so a non-empty entry passes.
		if (!EcUtil.isInstanceOf(CheckItem.type, checkResult)) {
			return checkResult;
		}

		CheckItem checkItem = (CheckItem) checkResult;
		int checkUnit = checkItem.getCheckUnit();
		String errorMsg;

		switch (checkUnit) {
		case CheckItem.INTEGER:
		case CheckItem.DECIMAL:
			// A non-null errorMsg means textInput is not a valid number or is out of range
			errorMsg = checkTextNumeric(checkItem, textInput);

			if (errorMsg != null) {
				checkItem.status = CheckResult.FAIL;
				checkItem.message = errorMsg;
			}

			break;

		// The element's own message replaces the default text when the pattern does not match.
		case CheckItem.REG_EXP:
			IRegularExpression regExp = checkItem.getRegExp();

			if (regExp != null) {
				if (regExp.match(textInput) == null) {
					String customFailMsg = element.formElementMessage;

					if (EcUtil.isNullEmpty(customFailMsg)) {
						customFailMsg =
							"Please enter a valid value for: \n" +
							element.parseLabel();
					}

					checkResult.status = CheckResult.FAIL;
					checkResult.message = customFailMsg;
					break;
				}
			}
			break;

		// Units this check does not handle, such as UNDEFINED, pass.
		default:
			checkResult.status = CheckResult.PASS;
			break;
		}

		return checkResult;
	}

	/**
	 * Returns null when the number meets the spec, or text to show when it does not. Unparseable
	 * input gives a "valid number" message; otherwise the failure text is the element's
	 * formElementMessage, which may itself be empty, and checkInput's photo case fills in text
	 * when it is blank.
	 */
	protected String checkTextNumeric(CheckItem checkItem, String textInput) {
		String errorMsg = null;

		if (checkItem == null) {
			return errorMsg;
		}

		int checkUnit = checkItem.getCheckUnit();

		if (checkUnit == CheckItem.INTEGER || checkUnit == CheckItem.DECIMAL) {
			double numInput = Double.NaN;
			double checkValue = Double.NaN;

			try {
				numInput = Double.parseDouble(textInput);
				checkValue = checkItem.getCheckValue();

				// For INTEGER both sides are truncated toward zero, e.g. input "4.9" against a
				// check value of 5 compares 4 with 5.
				if (checkUnit == CheckItem.INTEGER) {
					numInput = Double.isNaN(numInput) ? numInput : (int) numInput;
					checkValue = Double.isNaN(checkValue) ? checkValue : (int) checkValue;
				}
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				errorMsg = "Please enter a valid number for: \n" + checkItem.element.parseLabel();
			}
			catch (Exception e) {
				e.printStackTrace();
				errorMsg = "ERROR: Got exception for: \n" + checkItem.element.parseLabel() + "\n\n" + e.getMessage();
			}

			if (errorMsg == null) {
				errorMsg = checkItem.element.formElementMessage;

				if (Double.isNaN(numInput) || Double.isNaN(checkValue)) {
					return errorMsg;
				}
			}
			else {
				return errorMsg;
			}

			// Each set constraint bit is tried and any one that holds clears the message, e.g.
			// ">=5" sets GREATER_THAN and EQUALS, so 5 and 7 pass and 3 returns the element's
			// message.
			int constraints = checkItem.getConstraints();

			if ((constraints & CheckItem.LESS_THAN) != 0) {
				if (numInput < checkValue) {
					errorMsg = null;
				}
			}

			if (errorMsg != null && (constraints & CheckItem.EQUALS) != 0) {
				if (numInput == checkValue) {
					errorMsg = null;
				}
			}

			if (errorMsg != null && (constraints & CheckItem.GREATER_THAN) != 0) {
				if (numInput > checkValue) {
					errorMsg = null;
				}
			}
		}

		return errorMsg;
	}

	/**
	 * The check value is a count of years, months or days subtracted from today's midnight, and
	 * the input's midnight is compared with that point; a failed comparison gives WARN, not FAIL.
	 */
	protected CheckResult checkDate(SupplementalFormElement element, Date dateInput) {
		CheckResult checkResult = new CheckResult(element, dateInput);
		CheckItem checkItem = null;

		if (dateInput == null) {
			checkResult.status = CheckResult.FAIL;
			checkResult.message = "ERROR: dateInput is null";
			return checkResult;
		}

		checkResult = checkBasic(element);

		if (checkResult.status != CheckResult.PASS) {
			return checkResult;
		}

		if (!EcUtil.isInstanceOf(CheckItem.type, checkResult)) {
			return checkResult;
		}

		checkItem = (CheckItem) checkResult;
		// The check value is cut to whole units, e.g. 2.7 becomes 2.
		int checkDate = (int) checkItem.getCheckValue();
		Calendar calDate = EcUtil.getCalendar();

		// Zeroing HOUR_OF_DAY, HOUR and AM_PM together gives midnight whichever hour field the
		// Calendar resolves from.
		calDate.set(Calendar.AM_PM, Calendar.AM);
		calDate.set(Calendar.HOUR_OF_DAY, 0);
		calDate.set(Calendar.HOUR, 0);
		calDate.set(Calendar.MINUTE, 0);
		calDate.set(Calendar.SECOND, 0);
		calDate.set(Calendar.MILLISECOND, 0);

		long comparisonDate = calDate.getTimeInMillis();
		int checkUnit = checkItem.getCheckUnit();

		// Only YEAR, MONTH and DAY move the date; any other unit fails with its number in the
		// message and skips the comparison.
		switch (checkUnit) {
		case CheckItem.YEAR:
			calDate.add(Calendar.YEAR, checkDate * -1);
			break;

		case CheckItem.MONTH:
			calDate.add(Calendar.MONTH, checkDate * -1);
			break;

		case CheckItem.DAY:
			calDate.add(Calendar.DAY_OF_MONTH, checkDate * -1);
			break;

		default:
			checkResult.status = CheckResult.FAIL;
			checkResult.message = "ERROR: Invalid CheckUnit: " + EcUtil.valueOf(checkItem.getCheckUnit());
			break;
		}

		if (checkResult.status == CheckResult.PASS) {
			comparisonDate = calDate.getTimeInMillis();
			calDate = EcUtil.getCalendar(dateInput);

			calDate.set(Calendar.AM_PM, Calendar.AM);
			calDate.set(Calendar.HOUR_OF_DAY, 0);
			calDate.set(Calendar.HOUR, 0);
			calDate.set(Calendar.MINUTE, 0);
			calDate.set(Calendar.SECOND, 0);
			calDate.set(Calendar.MILLISECOND, 0);

			long inputDate = calDate.getTimeInMillis();

			// Starts at WARN with the element's own message and becomes PASS as soon as one set
			// constraint holds.
			checkResult.status = CheckResult.WARN;
			checkResult.message = element.formElementMessage;

			int constraints = checkItem.getConstraints();

			// Example: unit "years" with ">=18" puts the comparison date 18 years before today; an
			// input on or before that date passes, a later one stays WARN.
			if ((constraints & CheckItem.LESS_THAN) != 0) {
				if (comparisonDate < inputDate) {
					checkResult.status = CheckResult.PASS;
					checkResult.message = null;
				}
			}

			if (checkResult.status != CheckResult.PASS && (constraints & CheckItem.EQUALS) != 0) {
				if (comparisonDate == inputDate) {
					checkResult.status = CheckResult.PASS;
					checkResult.message = null;
				}
			}

			if (checkResult.status != CheckResult.PASS && (constraints & CheckItem.GREATER_THAN) != 0) {
				if (comparisonDate > inputDate) {
					checkResult.status = CheckResult.PASS;
					checkResult.message = null;
				}
			}
		}

		return checkResult;
	}

	/**
	 * The placeholder or empty text fails, and only a regular expression spec is matched against
	 * the selected text.
	 */
	protected CheckResult checkChoicebox(SupplementalFormElement element, String textInput) {
		CheckResult checkResult = new CheckResult(element, textInput);

		// Must match the placeholder loadChoiceBox inserts exactly; this result has no input
		// value, so its dialog is titled "Input Required".
		if ("    -- Please Select --".equals(textInput)) {
			return new CheckResult(
				element,
				CheckResult.FAIL,
				"Please select a value for: \n" +
				element.parseLabel()
			);
		}

		if (EcUtil.isNullEmpty(textInput)) {
			checkResult.status = CheckResult.FAIL;
			checkResult.message = "ERROR: textInput is null";
			return checkResult;
		}

		checkResult = checkBasic(element);

		if (checkResult.status != CheckResult.PASS) {
			return checkResult;
		}

		if (!EcUtil.isInstanceOf(CheckItem.type, checkResult)) {
			return checkResult;
		}

		CheckItem checkItem = (CheckItem) checkResult;
		int checkUnit = checkItem.getCheckUnit();

		switch (checkUnit) {
		case CheckItem.REG_EXP:
			IRegularExpression regExp = checkItem.getRegExp();

			if (regExp != null) {
				if (regExp.match(textInput) == null) {
					String customFailMsg = element.formElementMessage;

					if (EcUtil.isNullEmpty(customFailMsg)) {
						customFailMsg =
							"Please select a valid value for: \n" +
							element.parseLabel();
					}

					// Silent failures stay out of the dialog chain in checkInput: they are still
					// stored in vCheckResults and passed to form.setStatus, but do not change the
					// status checkInput returns.
					checkResult.bSilent = true;
					checkResult.status = CheckResult.FAIL;
					checkResult.message = customFailMsg;
					break;
				}
			}
			break;

		default:
			checkResult.status = CheckResult.PASS;
			break;
		}

		return checkResult;
	}

	/**
	 * Checks every element of the current form in order, stores each result, shows a dialog for
	 * the first problem and returns PASS, WARN or FAIL.
	 */
	protected int checkInput() {
		// Cleared first so nextForm never reads results from an earlier run.
		form.status = 0;
		vCheckResults.removeAllElements();

		CheckResult checkResult = null;
		CheckResult prevCheckResult = null;
		CheckResult firstCheckResult = null;
		int n = EcUtil.arrayLength(form.aElementIDs);

		for (int i = 0; i < n; i++) {
			checkResult = null;
			SupplementalFormElement element = SupplementalFormElement.getElement(form.aElementIDs[i]);
			Object control = (element == null) ? null : hFormElements.get(element);

			if (control != null) {
				String elementValue = getElementValue(control);

				switch (element.formElementEditType) {
				// Edit type -4 reads a signature pad; an empty one fails, anything else passes
				// unchecked.
				case -4:
					if (EcUtil.isNullEmpty(elementValue)) {
						checkResult = new CheckResult(
							element,
							CheckResult.FAIL,
							"Please enter a signature"
						);
					}
					else {
						checkResult = new CheckResult(
							element,
							elementValue
						);
					}

					break;

				// Edit type -3 checks the number of photos rather than control text. A FAIL from
				// the spec stops here and a WARN is kept; only a unit of "integer" makes
				// checkTextNumeric compare, since other units leave the item UNDEFINED.
				case -3:
					checkResult = checkBasic(element);

					if (checkResult.status == CheckResult.FAIL) {
						break;
					}

					if (EcUtil.isInstanceOf(CheckItem.type, checkResult)) {
						CheckItem checkItem = (CheckItem) checkResult;
						String errorMsg = checkTextNumeric(checkItem, EcUtil.valueOf(getNumPhotos()));

						if (errorMsg != null) {
							// A blank message is replaced: an exact count of 1 gives "1 photo
							// required", 3 gives "3 photos required", and any other constraint
							// uses the raw spec, e.g. ">=2 photos required".
							if (errorMsg.trim().length() == 0) {
								String photosRequired = " photos required";
								int constraints = checkItem.getConstraints();

								if (constraints == CheckItem.EQUALS) {
									int checkValue = (int) checkItem.getCheckValue();
									photosRequired = EcUtil.valueOf(checkValue) + ((checkValue == 1) ? " photo required" : photosRequired);

									errorMsg = photosRequired;
								}
								else {
									errorMsg = element.formElementCheckValue + photosRequired;
								}
							}

							checkResult.status = CheckResult.FAIL;
							checkResult.message = errorMsg;
						}
					}

					break;

				case -2:
					// Edit type -2: the picker's unset text fails like an empty value; otherwise
					// the text is parsed as midnight in the selected stop's time zone, with DST
					// assumed when no stop is selected.
					if ("-- Set Date --".equals(elementValue)) {
						checkResult = new CheckResult(
							element,
							CheckResult.FAIL,
							"Please enter a value for: \n" +
							element.parseLabel()
						);
					}
					else {
						StopItem selectedStop = app.getData().getSelectedStop();
						String timeZone = (selectedStop != null) ? selectedStop.getTimezone() : null;
						boolean usesDST = (selectedStop != null) ? selectedStop.bUsesDST : true;
						Date dateInput = EcUtil.parseDateTimeStr(elementValue + " 00:00", timeZone, usesDST);

						if (dateInput == null) {
							checkResult = new CheckResult(
								element,
								CheckResult.FAIL,
								"Please enter a value for: \n" +
								element.parseLabel()
							);
						}
						else {
							checkResult = checkDate(element, dateInput);
						}
					}

					break;

				case -1:
					if (EcUtil.isNullEmpty(elementValue)) {
						checkResult = new CheckResult(
							element,
							CheckResult.FAIL,
							"Please enter a value for: \n" +
							element.parseLabel()
						);
					}
					else {
						checkResult = checkText(element, elementValue);
					}
					break;

				// Edit types 0 and above are treated as choice boxes; any other negative type only
				// needs a non-empty value.
				default:
					checkResult = new CheckResult(
						element,
						elementValue
					);

					if (element.formElementEditType >= 0) {
						checkResult = checkChoicebox(element, elementValue);
					}
					else if (EcUtil.isNullEmpty(elementValue)) {
						checkResult = new CheckResult(
							element,
							CheckResult.FAIL,
							"Please enter a value for: \n" +
							element.parseLabel()
						);
					}

					break;
				}
			}

			// Builds the dialog chain: the first FAIL becomes the head and ends the chain, while
			// WARNs before it are linked through next in form order. Example: WARN, WARN, FAIL,
			// WARN shows only the FAIL; WARN, WARN shows both in turn.
			if (checkResult != null) {
				vCheckResults.addElement(checkResult);
				form.setStatus(checkResult.status);

				if (checkResult.status != CheckResult.PASS && !checkResult.bSilent) {
					if (prevCheckResult == null) {
						firstCheckResult = checkResult;
					}
					else if (prevCheckResult.status != CheckResult.FAIL) {
						if (checkResult.status == CheckResult.FAIL) {
							firstCheckResult = checkResult;
						}
						else {
							prevCheckResult.next = checkResult;
						}
					}
					else {
						continue;
					}

					prevCheckResult = checkResult;
				}
			}
		}

		if (firstCheckResult != null) {
			// OK on a WARN shows the next linked warning and, after the last, advances to the next
			// form; on a FAIL it focuses the failing control when that control can take focus, and
			// the form stays open.
			ButtonListener btnOk = new ButtonListener() {
				public void buttonPressed(Object context) {
					if (EcUtil.isInstanceOf(CheckResult.type, context)) {
						CheckResult checkResult = (CheckResult) context;

						switch (checkResult.status) {
						case CheckResult.WARN:
							if (checkResult.next == null) {
								nextForm();
							}
							else {
								displayCheckResultDialog(checkResult.next, this);
							}

							break;

						case CheckResult.FAIL:
							Object ctrl = (checkResult.element == null) ? null : hFormElements.get(checkResult.element);

							if (EcUtil.isInstanceOf(Types.IFocusable_t, ctrl)) {
								((IFocusable) ctrl).requestFocus();
							}

							break;
						}
					}
				}
			};

			displayCheckResultDialog(firstCheckResult, btnOk);
		}

		// PASS when no non-silent problem was chained, FAIL once any FAIL was seen, otherwise
		// WARN.
		int checkStatus = (prevCheckResult == null) ?
			CheckResult.PASS : prevCheckResult.status;

		return checkStatus;
	}

	/**
	 * Passes the result as dialog context so the listener can follow its next link.
	 */
	protected void displayCheckResultDialog(CheckResult checkResult, ButtonListener btnOk) {
		if (checkResult == null) {
			return;
		}

		// A null or empty input value gives "Input Required", any other value "Invalid Value"; the
		// title also picks the default message when the result has none.
		String title = (checkResult.inputValue == null) ?
			"Input Required" : "Invalid Value";

		if (EcUtil.isInstanceOf(Types.String_t, checkResult.inputValue)) {
			title = !EcUtil.isNullEmpty((String) checkResult.inputValue) ?
				"Invalid Value" : "Input Required";
		}

		String msgText = checkResult.message;

		if (EcUtil.isNullEmpty(msgText)) {
			msgText = (title.equals("Input Required")) ?
				"Please enter a value" : "Invalid value";

			if (checkResult.element != null) {
				msgText += " for: \n" + checkResult.element.parseLabel();
			}
		}

		// Drops one trailing colon, e.g. "Enter weight:" becomes "Enter weight".
		if (msgText.endsWith(":")) {
			msgText = msgText.substring(0, msgText.length() - 1);
		}

		// Random ID from 10000 to 1009999, e.g. a random 0.12345678 gives 1234567.8 % 1000000 =
		// 234567.8, truncated to 234567, plus 10000 = 244567.
		int dialogID = ((int) (Math.random()*10000000%1000000))+10000;

		app.showDialog(
			dialogID,
			title,
			msgText,
			new ButtonSpec.Ok(checkResult, btnOk),
			null,
			checkResult
		);
	}

	/**
	 * Returns the superclass result unchanged after recomputing whether the photo button stays
	 * enabled.
	 */
	public boolean addPhoto(URI photoURI) {
		boolean bAdded = super.addPhoto(photoURI);

		if (btnPhoto == null) {
			return bAdded;
		}
		
		// Without a camera the button is disabled whatever the count.
		if (!app.getDevice().hasCamera()) {
			btnPhoto.setEnabled(false);
			return bAdded;
		}

		StopItem stop = appData.getSelectedStop();
		
		// With a server version below 2307120000 and more than one job stop at the selected stop,
		// adding any photo disables the button.
		if (appData.ServerVersion < 2307120000L && stop != null && stop.vJobStops.size() > 1) {
			btnPhoto.setEnabled(false);
			return bAdded;
		}

		int numPhotos = getNumPhotos();
		int n = EcUtil.arrayLength(form.aElementIDs);
		SupplementalFormElement element = null;
		CheckResult checkResult = null;

		// Only the first element with edit type -3 sets the limit; its check value counts photos
		// even when the unit is not "integer".
		for (int i = 0; i < n; i++) {
			element = SupplementalFormElement.getElement(form.aElementIDs[i]);

			if (element.formElementEditType == -3) {
				checkResult = checkBasic(element);

				if (EcUtil.isInstanceOf(CheckItem.type, checkResult)) {
					CheckItem checkItem = (CheckItem) checkResult;
					int checkValue = (int) checkItem.getCheckValue();
					int constraints = checkItem.getConstraints();

					// Later constraint tests override earlier ones; with 2 photos, "<=3" first
					// gives 2 < 2 (disabled), then EQUALS gives 2 < 3 (enabled), so it ends
					// enabled; ">" always enables.
					if ((constraints & CheckItem.LESS_THAN) != 0) {
						btnPhoto.setEnabled(numPhotos < ((checkValue - 1)));
					}

					if ((constraints & CheckItem.EQUALS) != 0) {
						btnPhoto.setEnabled((numPhotos < checkValue));
					}

					if ((constraints & CheckItem.GREATER_THAN) != 0) {
						btnPhoto.setEnabled(true);
					}
				}

				break;
			}
		}

		return bAdded;
	}
	
	/**
	 * Unlike addPhoto, the count rules here only ever enable the button after a removal.
	 */
	public void removePhoto(URI photoURI, boolean promptUser) {
		super.removePhoto(photoURI, promptUser);

		if (btnPhoto == null) {
			return;
		}
		
		if (!app.getDevice().hasCamera()) {
			btnPhoto.setEnabled(false);
			return;
		}

		StopItem stop = appData.getSelectedStop();
		
		// With the older server and several job stops, the button is enabled only when the
		// superclass photo list is null or an empty Vector.
		if (appData.ServerVersion < 2307120000L && stop != null && stop.vJobStops.size() > 1) {
			if (photoURIs == null) {
				btnPhoto.setEnabled(true);
			}
			else if (EcUtil.isInstanceOf(Types.Vector_t, photoURIs)) {
				btnPhoto.setEnabled(((Vector) photoURIs).size() == 0);
			}
			else {
				btnPhoto.setEnabled(false);
			}
			
			return;
		}

		int numPhotos = getNumPhotos();
		int n = EcUtil.arrayLength(form.aElementIDs);
		SupplementalFormElement element = null;
		CheckResult checkResult = null;

		for (int i = 0; i < n; i++) {
			element = SupplementalFormElement.getElement(form.aElementIDs[i]);

			if (element.formElementEditType == -3) {
				checkResult = checkBasic(element);

				if (EcUtil.isInstanceOf(CheckItem.type, checkResult)) {
					CheckItem checkItem = (CheckItem) checkResult;
					int checkValue = (int) checkItem.getCheckValue();
					int constraints = checkItem.getConstraints();

					// Example: "<3" with 1 photo enables the button, since 1 < 3 - 1; with 2
					// photos it is left as it was.
					if ((constraints & CheckItem.LESS_THAN) != 0) {
						if (numPhotos < ((checkValue - 1))) {
							btnPhoto.setEnabled(true);
						}
					}

					if ((constraints & CheckItem.EQUALS) != 0) {
						if (numPhotos < checkValue) {
							btnPhoto.setEnabled(true);
							break;
						}
					}
				}

				break;
			}
		}
	}

	/**
	 * Creates one pending event per element for each selected job stop whose form list for this
	 * trigger includes this form, optionally queues a summary message, and returns whether any
	 * event was created.
	 */
	protected boolean createEvents() {
		ParameterSet params = ParameterSet.getCurrent();
		// The message switch is keyed by "SupForm" plus the form ID.
		boolean bSendMsg = params.shouldSendMessage("SupForm" + form.formID);
		StringBuffer msgBody = bSendMsg ? new StringBuffer(1024) : null;
		StringBuffer msgSubject = bSendMsg ? new StringBuffer(512) : null;
		String pendingPhotoIDs = "";
		boolean createdEvents = false;
		ApplicationData.JobStopEnumerator selectedJobStops = null;

		// Job stops are chosen as in getConfig, except that trigger type 5 and the event type
		// fallback of type 4 select none, so they create no events.
		switch (triggerType) {
		case 1:
		case 2:
			selectedJobStops = appData.getJobStopsToSetCompleted();
			break;

		case 4:
			if (appData.isStopSelected()) {
				selectedJobStops = appData.getJobStopsAtStop();
			}
			break;

		case 6:
			selectedJobStops = appData.getJobStopsToSetCompleted();
			break;

		case 3:
			selectedJobStops = appData.getJobStopsAtStop();
			break;
		}

		if (selectedJobStops != null) {
			while (selectedJobStops.hasMoreElements()) {
				JobStopItem job = (JobStopItem) selectedJobStops.nextElement();
				// Event and piece type filters apply only to trigger type 4.
				boolean checkEvents = (triggerType == 4);
				Vector jobSupFormIDs = job.getSupplementalFormIDsForTriggerType(
					triggerType,
					checkEvents ? eventTypeID : null,
					checkEvents ? pieceTypeID : null
				);

				if (jobSupFormIDs != null && jobSupFormIDs.contains(formID)) {
					int n = EcUtil.arrayLength(form.aElementIDs);
					int pendingPhotoCount = 0;

					for (int i = 0; i < n; i++) {
						SupplementalFormElement element = SupplementalFormElement.getElement(form.aElementIDs[i]);
						String inputValue = getElementValue(hFormElements.get(element));

						inputValue = EcUtil.convertNull(inputValue);
						pendingPhotoCount = 0;

						// When parameter 118 is 1 the response gets a job stop prefix, e.g. name
						// "N", address "A", room "R", element "Qty" and input 4 give "N, A, R,
						// Qty: 4"; the room part is dropped when empty.
						boolean appendJobStopInfo = (ParameterSet.getInt(118) == 1);
						String formResponse = inputValue;

						if (appendJobStopInfo) {
							String prefix = job.getName() + ", " + job.getAddress() + ", ";

							if (!EcUtil.isNullEmpty(job.Room)) {
								prefix += job.Room + ", ";
							}

							formResponse = prefix + element.formElementName + ": " + inputValue;
						}

						// Reset per element, so only photo elements carry the current photo count.
						if (element.formElementEditType == -3) {
							pendingPhotoCount = getNumPhotos();
						}

						SupplementalFormEventItem item = new SupplementalFormEventItem(
							triggerType,
							formID,
							element.formElementID,
							job.JobStopID,
							formResponse,
							element.formElementName,
							pendingPhotoCount
						);

						// Temp IDs of events that own photos are joined with '!'; a form on two
						// job stops adds two IDs.
						if (pendingPhotoCount > 0) {
							if (pendingPhotoIDs.length() > 0) {
								pendingPhotoIDs += "!";
							}

							pendingPhotoIDs += item.getTempID();
						}

						// The pending list is shared application state, so it is created and
						// appended under vSupplementalFormsLock.
						synchronized (appData.vSupplementalFormsLock) {
							if (appData.vPendingSupplementalFormEvents == null) {
								appData.vPendingSupplementalFormEvents = new Vector();
							}

							appData.vPendingSupplementalFormEvents.addElement(item);
						}

						// Each element adds "label: value"; a label already ending in ':' or '?'
						// gets only a space.
						if (bSendMsg) {
							msgBody.append("\n");
							String msg = element.parseLabel().trim();
							msgBody.append(msg);
							msgBody.append((msg.endsWith(":") || msg.endsWith("?")) ? " " : ": ");
							msgBody.append(inputValue);
						}

						createdEvents = true;
					}

					// Each matching job stop adds its own "Order, Job, Stop" line.
					if (bSendMsg) {
						msgSubject.append("\nOrder ");
						msgSubject.append(job.OrderNumber);
						msgSubject.append(", Job ");
						msgSubject.append(job.JobNumber);
						msgSubject.append(", Stop ");
						msgSubject.append(job.JobStopSequence);
					}
				}
			}

			selectedJobStops.release();
		}

		if (createdEvents) {
			// Trigger types 3, 4 and 6 commit pending events at once; for 1 and 2 they stay
			// queued.
			switch (triggerType) {
			case 3:
			case 4:
			case 6:
				appData.commitPendingSupplementalForms();
				break;
			}

			commitPhotosToSend(7, pendingPhotoIDs, true);

			// The message is the form name header, the job stop lines, a newline and the element
			// lines, queued under the same lock as the events.
			if (bSendMsg) {
				StringBuffer subjectLine = new StringBuffer(form.formName.length() + msgSubject.length() + msgBody.length() + 32);

				subjectLine.append("Supplemental Form: ");
				subjectLine.append(form.formName);
				subjectLine.append(msgSubject);
				subjectLine.append("\n");
				subjectLine.append(msgBody);

				synchronized (appData.vSupplementalFormsLock) {
					if (appData.vPendingSupplementalFormMessages == null) {
						appData.vPendingSupplementalFormMessages = new Vector();
					}

					appData.vPendingSupplementalFormMessages.addElement(subjectLine.toString());
				}
			}
		}

		return createdEvents;
	}

	/**
	 * Trigger type 1 uses proximity mode 4 and type 3 mode 1; with a mode, the check-then-advance
	 * step goes to appData.checkProximity as a listener instead of running here.
	 */
	public void checkProximity() {
		int proximityMode = 0;

		switch (triggerType) {
		case 1:
			proximityMode = 4;
			break;

		case 3:
			proximityMode = 1;
			break;
		}

		if (proximityMode > 0) {
			ButtonListener nextMode = new ButtonListener() {
				public void buttonPressed(Object context) {
					if (checkInput() == CheckResult.PASS) {
						nextForm();
					}
				}
			};

			appData.checkProximity(
				proximityMode,
				appData.getSelectedStop(),
				nextMode,
				null);
		}
		else {
			if (checkInput() == CheckResult.PASS) {
				nextForm();
			}
		}
	}

	/**
	 * In this class it is reached after checks pass or after every warning dialog is acknowledged.
	 */
	protected void nextForm() {
		boolean bMoreForms = (formIndex < (EcUtil.arrayLength(aFormIDs) - 1));

		// Handle logins differently
		if (triggerType != 5) {
			createEvents();
		}
		else {
			// Answers come from vCheckResults, so checkInput must have run; each stores the
			// control's current value and its check status.
			if (vCheckResults != null && vCheckResults.size() > 0) {
				SupplementalFormAnswers answers =
					new SupplementalFormAnswers(triggerType, formID);

				for (int i = 0; i < vCheckResults.size(); i++) {
					CheckResult checkResult = (CheckResult) vCheckResults.elementAt(i);
					SupplementalFormElement element = checkResult.element;
					Object ctrl = (element == null) ? null : hFormElements.get(element);

					if (ctrl != null) {
						String elementValue = getElementValue(ctrl);

						SupplementalFormElementAnswer feAnswer =
							new SupplementalFormElementAnswer(
								triggerType,
								formID,
								element.formElementID,
								elementValue,
								checkResult.status
							);

						answers.vFormElementAnswers.addElement(feAnswer);
					}
				}

				appData.addSupFormAnswers(answers);
			}

			// A failed login form ends the sequence early so the refusal below is shown.
			if (bMoreForms && form.status == CheckResult.FAIL) {
				bMoreForms = false;
			}
		}

		// Repeats the trigger type, filters and full ID list with the index plus one, e.g. index 0
		// of "A|B" leads to index 1, form B.
		if (bMoreForms) {
			Object[] stateConfig = new Object[] {
				new Integer(triggerType),
				new Integer(formIndex + 1),
				null,
				eventTypeID,
				pieceTypeID
			};

			StringBuffer strFormIDs = new StringBuffer();
			int n = EcUtil.arrayLength(aFormIDs);

			for (int i = 0; i < n; i++) {
				if (strFormIDs.length() > 0) {
					strFormIDs.append("|");
				}

				strFormIDs.append(aFormIDs[i]);
			}

			stateConfig[2] = strFormIDs.toString();

			app.transitionState(37, stateConfig);
			return;
		}

		// Types outside 1 to 6 go to state 5.
		switch (triggerType) {
		case 1:
			appData.processStopComplete(6);
			break;

		case 2:
			app.transitionState(22);
			break;

		case 3:
			app.transitionState(4);
			break;

		case 4:
			app.transitionState(25);
			break;

		case 5:
			// Restores the GUID blanked by readConfig before the state is saved again below.
			if (EcUtil.isNullEmpty(appData.UserGUID) && !EcUtil.isNullEmpty(savedUserGUID)) {
				appData.UserGUID = savedUserGUID;
			}

			// The refusal's OK sets state output 2 and goes to state 3; this path does not save
			// the app state.
			if (form.status == CheckResult.FAIL) {
				ButtonListener btnOk = new ButtonListener() {
					public void buttonPressed(Object context) {
						state.setStateOutput(new Integer(2));
						app.transitionState(3,
							new Integer(1000007));
					}
				};

				app.showOkDialog(
					61,
					null,
					"You have not provided acceptable answers for this form, and you are not allowed to log in.",
					btnOk
				);

				break;
			}

			appData.saveAppState();

			// With no results recorded, control goes back to LoginHandler instead of state 3.
			if (vCheckResults != null && vCheckResults.size() > 0) {
				IDevice device = Device.getDevice();
				// State output 42 needs parameter 148 above zero and a barcode reader or camera.
				if (ParameterSet.getInt(148) > 0 &&
					(device.hasBarcodeReader() || device.hasCamera())) {
					state.setStateOutput(new Integer(42));
				}
				app.transitionState(3,
						new Integer(1000007));
			}
			else {
				LoginHandler.transition(app);
			}

			break;

		case 6:
			app.transitionState(4, EcUtil.TRUE);
			break;

		default:
			app.transitionState(5);
			break;
		}
	}

	/**
	 * Returns null when both patterns exist, otherwise an error text; when both fail, the unit
	 * error replaces the value error.
	 */
	protected String initCheckRegularExpressions() {
		String errorMsg = null;

		if (checkValueRegEx == null) {
			try {
				checkValueRegEx = (IRegularExpression) Factory.getInstance(
					app.getPlatform(),
					Types.IRegularExpression_t
				);

				// An optional '<' or '>', an optional '=', spaces, then digits with an optional
				// fraction, e.g. "<= 10.5"; negative numbers and "=<" do not match.
				checkValueRegEx.compile("^([<>]?[=]?)[ ]*([0-9]+[\\.]?[0-9]*)$");
			}
			catch (Exception e) {
				EcUtil.printStackTrace(e);
				checkValueRegEx = null;
				errorMsg = "ERROR creating RegExp for CheckValue: " + e.toString();
			}
		}

		if (checkUnitRegEx == null) {
			try {
				checkUnitRegEx = (IRegularExpression) Factory.getInstance(
					app.getPlatform(),
					Types.IRegularExpression_t
				);

				// Singular or plural year, month or day, integer, decimal, number, regex or
				// regexp, or required; getCheckItem trims and lower-cases the unit first.
				checkUnitRegEx.compile("^(year[s]?|month[s]?|day[s]?|integer|decimal|number|regex[p]?|required)$");
			}
			catch (Exception e) {
				EcUtil.printStackTrace(e);
				checkUnitRegEx = null;
				errorMsg = "ERROR creating RegExp for CheckUnit: " + e.toString();
			}
		}

		if (errorMsg == null) {
			if (checkValueRegEx == null) {
				errorMsg = "ERROR: RegExp for CheckValue is null";
			}
			else if (checkUnitRegEx == null) {
				errorMsg = "ERROR: RegExp for CheckUnit is null";
			}
		}

		return errorMsg;
	}

	/**
	 * The next link lets warnings be shown one after another from a single chain head.
	 */
	public static class CheckResult {
		/**
		 * Values rise with severity: PASS, then WARN, then FAIL.
		 */
		public static final int PASS = 0;
		public static final int WARN = 1;
		public static final int FAIL = 2;
		public static final Class type = CheckResult.class;

		/**
		 * Marks failures that get no dialog.
		 */
		public boolean bSilent;
		public int status;
		public String message;
		public Object inputValue;
		public SupplementalFormElement element;
		public CheckResult next;

		public CheckResult(SupplementalFormElement element, Object inputValue) {
			this(element, inputValue, PASS, null, null);
		}

		public CheckResult(SupplementalFormElement element, int status, String message) {
			this(element, null, status, message, null);
		}

		public CheckResult(SupplementalFormElement element, Object inputValue, int status, String message, CheckResult next) {
			this.element = element;
			this.inputValue = inputValue;
			this.status = status;
			this.message = message;
			this.next = next;
		}
	}

	// Parsed CheckUnit/CheckValue specification of a form element
	protected static class CheckItem extends CheckResult {
		/**
		 * Unit codes set by getCheckItem from the unit text and the element's edit type.
		 */
		public static final int UNDEFINED = 0;
		public static final int YEAR = 1;
		public static final int MONTH = 2;
		public static final int DAY = 3;
		public static final int INTEGER = 4;
		public static final int DECIMAL = 5;
		public static final int REG_EXP = 6;
		public static final int REQUIRED = 7;

		/**
		 * Bit flags combined with OR, so "<=" gives LESS_THAN | EQUALS = 3.
		 */
		public static final int LESS_THAN = 1;
		public static final int EQUALS = (LESS_THAN << 1);
		public static final int GREATER_THAN = (EQUALS << 1);

		public static final Class type = CheckItem.class;

		private double checkValue = 0.0;
		/**
		 * A check value with no comparison prefix means an exact match.
		 */
		private int constraints = CheckItem.EQUALS;
		private int checkUnit = CheckItem.UNDEFINED;
		private IRegularExpression regExp;

		public CheckItem(SupplementalFormElement element, Object inputValue) {
			super(element, inputValue);
		}

		/**
		 * Spec problems give WARN with a message, never FAIL, and leave later fields at defaults;
		 * an element without both strings yields a PASS item with unit UNDEFINED.
		 */
		public static CheckItem getCheckItem(SupplementalFormElement element,
				Object inputValue,
				IRegularExpression checkUnitRegEx,
				IRegularExpression checkValueRegEx)
		{
			CheckItem item = new CheckItem(element, inputValue);

			if (element == null ||
				EcUtil.isNullEmpty(element.formElementCheckValue) ||
				EcUtil.isNullEmpty(element.formElementCheckUnit))
			{
				return item;
			}

			if (checkUnitRegEx == null) {
				item.status = CheckResult.WARN;
				item.message = "WARNING: RegExp for CheckUnit is null";
				return item;
			}

			IRegularExpressionMatch checkUnitMatch = checkUnitRegEx.match(
					element.formElementCheckUnit.trim().toLowerCase());

			if (checkUnitMatch == null) {
				item.status = CheckResult.WARN;
				item.message =
					"WARNING: Invalid CheckUnit specification \"" +
					element.formElementCheckUnit +
					"\" for element: " +
					element.parseLabel();
			}
			else {
				String checkUnit = checkUnitMatch.getSubMatch(1);

				if (checkUnit != null) {
					// -2 accepts year, month or day and -1 accepts integer, decimal, number or
					// regex, warning on others; -3 only marks integer and edit types 0 and up only
					// mark regex, leaving other valid units UNDEFINED without warning.
					switch (element.formElementEditType) {
					case -2:
						if (checkUnit.startsWith("year")) {
							item.checkUnit = CheckItem.YEAR;
						}
						else if (checkUnit.startsWith("month")) {
							item.checkUnit = CheckItem.MONTH;
						}
						else if (checkUnit.startsWith("day")) {
							item.checkUnit = CheckItem.DAY;
						}
						else {
							item.status = CheckResult.WARN;
							item.message =
								"WARNING: Invalid CheckUnit specification \"" +
								element.formElementCheckUnit +
								"\" for element: " +
								element.parseLabel();
						}
						break;

					case -3:
						if (checkUnit.equals("integer")) {
							item.checkUnit = CheckItem.INTEGER;
						}

						break;

					case -1:
						if (checkUnit.equals("integer")) {
							item.checkUnit = CheckItem.INTEGER;
						}
						else if (checkUnit.equals("decimal") || checkUnit.equals("number")) {
							item.checkUnit = CheckItem.DECIMAL;
						}
						else if (checkUnit.startsWith("regex")) {
							item.checkUnit = CheckItem.REG_EXP;
						}
						else {
							item.status = CheckResult.WARN;
							item.message =
								"WARNING: Invalid CheckUnit specification \"" +
								element.formElementCheckUnit +
								"\" for element: " +
								element.parseLabel();
						}

						break;

					default:
						if (element.formElementEditType >= 0) {
							if (checkUnit.startsWith("regex")) {
								item.checkUnit = CheckItem.REG_EXP;
							}
						}
						break;
					}
				}
			}

			// The value string is read only while the spec is still valid; its meaning follows the
			// unit.
			if (item.status == CheckResult.PASS) {
				switch (item.checkUnit) {
				case CheckItem.REQUIRED:
					item.checkValue = 0.0;

					if ("true".equalsIgnoreCase(element.formElementCheckValue) ||
						"yes".equalsIgnoreCase(element.formElementCheckValue))
					{
						item.checkValue = 1.0;
					}

					break;

				// The value is a pattern compiled into this item's own expression; a compile error
				// gives WARN.
				case CheckItem.REG_EXP:
					item.checkValue = 0.0;

					try {
						item.regExp = (IRegularExpression) Factory.getInstance(
							ApplicationData.app.getPlatform(),
							Types.IRegularExpression_t
						);

						item.regExp.compile(element.formElementCheckValue);
					}
					catch (Exception e) {
						EcUtil.printStackTrace(e);
						item.regExp = null;
						item.status = CheckResult.WARN;
						item.message =
							"ERROR creating RegExp for element: " +
							element.parseLabel() +
							"\n\n" +
							e.toString();
					}

					break;

				// Every other unit, UNDEFINED included, reads an optional comparison prefix and a
				// number.
				default:
					if (checkValueRegEx == null) {
						item.status = CheckResult.WARN;
						item.message = "WARNING: RegExp for CheckValue is null";
						return item;
					}

					IRegularExpressionMatch checkValueMatch = checkValueRegEx.match(
						element.formElementCheckValue.trim()
					);

					if (checkValueMatch == null) {
						item.status = CheckResult.WARN;
						item.message =
							"WARNING: Invalid CheckValue specification \"" +
							element.formElementCheckValue +
							"\" for element: " +
							element.parseLabel();
					}
					else {
						// A prefix replaces the default EQUALS, e.g. ">" alone gives GREATER_THAN
						// only, while "5" keeps EQUALS.
						String constraintChars = checkValueMatch.getSubMatch(1);

						if (!EcUtil.isNullEmpty(constraintChars)) {
							item.constraints = 0;
							char[] constraints = constraintChars.toCharArray();
							int n = EcUtil.arrayLength(constraints);

							for (int i = 0; i < n; i++) {
								switch (constraints[i]) {
								case '=':
									item.constraints |= CheckItem.EQUALS;
									break;

								case '>':
									item.constraints |= CheckItem.GREATER_THAN;
									break;

								case '<':
									item.constraints |= CheckItem.LESS_THAN;
									break;
								}
							}
						}

						String checkValue = checkValueMatch.getSubMatch(2);

						if (checkValue == null) {
							item.status = CheckResult.WARN;
							item.message = "ERROR: CheckValue is not a number: " + element.formElementCheckValue;
							return item;
						}

						try {
							item.checkValue = Double.parseDouble(checkValue);
							// Example: "10.5" gives 10.5 and PASS.
							item.status = Double.isNaN(item.checkValue) ? CheckResult.WARN : CheckResult.PASS;
							item.message = Double.isNaN(item.checkValue) ? "WARNING: Invalid CheckValue for: \n" + element.parseLabel() : null;
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
							item.checkValue = 0;
							item.status = CheckResult.WARN;
							item.message = "ERROR: CheckValue is not a number: " + element.formElementCheckValue;
						}
						catch (Exception e) {
							e.printStackTrace();
							item.checkValue = 0;
							item.status = CheckResult.WARN;
							item.message = "WARNING: Invalid CheckValue for: \n" + element.parseLabel();
						}
					}

					break;
				}
			}

			return item;
		}

		public double getCheckValue() {
			return this.checkValue;
		}

		public int getConstraints() {
			return this.constraints;
		}

		public int getCheckUnit() {
			return this.checkUnit;
		}

		public IRegularExpression getRegExp() {
			return this.regExp;
		}

		public String getMessage() {
			return this.message;
		}
	}
}
