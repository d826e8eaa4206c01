/*
 * Lets the driver pick a late reason and records it against the late job stops of the selected
 * stop. loadLateReasonEventTypes fills a choice box with a placeholder, then with the event types
 * flagged as late reasons, each tagged with its index in the parameter set's event type list.
 * setLateJobStops later resolves the selection back through that index. For the arrive-location
 * and stop-complete triggers, checkProximity first runs a proximity check and hands the choice box
 * and note to setLateJobStops through a button listener. For other triggers it calls
 * setLateJobStops directly. The trigger, fixed at construction, picks both the proximity type and
 * whether events are created or completed job stops are annotated.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.Vector;

public class LateReasonHandler
	extends DataHandler
{
	/**
	 * Trigger codes tell what raised the late reason prompt; they are passed to JobStopItem.isLate
	 * and select the branch taken in setLateJobStops.
	 */
	public static final int TRIGGER_NONE = -1;
	public static final int TRIGGER_ARRIVE_LOCATION = 1;
	public static final int TRIGGER_STOP_COMPLETE = 0;
	public static final int TRIGGER_STOP_SELECTED = 2;
	protected int trigger;

	public LateReasonHandler()
	{
		this(ApplicationData.app, TRIGGER_NONE);
	}

	public LateReasonHandler(IApplication app, int trigger)
	{
		super(app);
		this.trigger = trigger;
	}

	public void loadLateReasonEventTypes(IChoiceBox choiceBox)
	{
		choiceBox.deleteAll();
		// The placeholder sits at index 0 with no attached object, so setLateJobStops detects it
		// by its text.
		choiceBox.append("--Please Select--");
		Vector vEventTypes = ParameterSet.getCurrent().getEventTypes();
		for (int i = 0; i < vEventTypes.size(); i++)
		{
			EventTypeItem eventType = (EventTypeItem)vEventTypes.elementAt(i);
			// Only event types whose lateReason flag is "1" are offered, and the attached Integer
			// is the position in the full event type vector, not in the box: a late reason at
			// vector index 5 shown as item 1 still carries 5.
			if (eventType.lateReason.equals("1"))
				choiceBox.append(eventType.eventType, new Integer(i));
		}
		choiceBox.setSelectedIndex(0);
	}

	public void checkProximity(final IChoiceBox choiceBox, final String note)
	{
		// Proximity check type depends on what triggered the late reason prompt.
		int proximityType = 0;
		// Stop-selected and none leave the type at 0, which skips the proximity check.
		switch (trigger)
		{
		case TRIGGER_ARRIVE_LOCATION:
			proximityType = 1;
			break;
		case TRIGGER_STOP_COMPLETE:
			proximityType = 4;
			break;
		}
		if (proximityType > 0)
		{
			ButtonListener listener = new ButtonListener()
			{
				public void buttonPressed(Object obj)
				{
					// The listener gets back the object array passed below and proceeds only if it
					// still holds the choice box and the note, in that order.
					Object[] data = EcUtil.isInstanceOf(Types.ObjectArray_t, obj) ? (Object[])obj : null;
					if (data != null && EcUtil.arrayLength(data) > 1
					&& EcUtil.isInstanceOf(Types.IChoiceBox_t, data[0])
					&& EcUtil.isInstanceOf(Types.String_t, data[1]))
						setLateJobStops((IChoiceBox)data[0], (String)data[1]);
				}
			};
			appData.checkProximity(proximityType, appData.getSelectedStop(), listener, new Object[] {choiceBox, note}, null, null);
		}
		else
			setLateJobStops(choiceBox, note);
	}

	public void setLateJobStops(IChoiceBox choiceBox, String note)
	{
		// The placeholder check applies only when real entries exist; a box holding just the
		// placeholder passes on with a non-Integer selection, which leaves eventType null.
		if (choiceBox.size() > 1)
		{
			String sLateReason = choiceBox.getSelectedString();
			if ("--Please Select--".equals(sLateReason))
			{
				app.showOkDialog(42, null, "Please select a late reason");
				return;
			}
		}
		// Without a selected stop index nothing is recorded.
		if (appData.iStopIndex >= 0)
		{
			Object obLateReason = choiceBox.getSelectedObject();
			ParameterSet paramSet = ParameterSet.getCurrent();
			// The selected object is the vector index stored by loadLateReasonEventTypes.
			EventTypeItem eventType =  (EventTypeItem)(EcUtil.isInstanceOf(Types.Integer_t, obLateReason)
				? paramSet.getEventTypes().elementAt(((Integer)obLateReason).intValue()) : null);
			StopItem stop = (StopItem)appData.vStops.elementAt(appData.iStopIndex);
			String sStopAddress = stop.getAddress();
			String note2 = "";
			String note3 = "";
			switch (trigger)
			{
			case TRIGGER_ARRIVE_LOCATION:
			case TRIGGER_STOP_SELECTED:
				String eventName = "";
				switch (trigger)
				{
				case TRIGGER_ARRIVE_LOCATION:
					eventName = "LateArriveLocation";
					break;
				case TRIGGER_STOP_SELECTED:
					eventName = "LateStopSelected";
					break;
				}

				// Each late job stop gets its own event carrying the shared note, and its ID is
				// appended to note2, giving a comma-separated list such as "12,15" for the
				// message.
				for (int i = 0; i < stop.vJobStops.size(); i++)
				{
					JobStopItem jobStop = (JobStopItem)stop.vJobStops.elementAt(i);
					if (jobStop.isLate(trigger))
					{
						CreateEventItem eventItem = new CreateEventItem(jobStop.JobStopID, 
							null, null, null, eventType, sStopAddress, 
							note, null, null, true, eventName, 0);
						appData.addEvent(eventItem);
						if (note2.length() > 0)
							note2 += ",";
						note2 += jobStop.JobStopID;
					}
				}

				if (paramSet.shouldSendMessage(eventType))
				{
					if (appData.messageHandler == null)
						appData.messageHandler = new MessageHandler(app);
					appData.messageHandler.queueMessageToSend(eventName + ": "
						+ eventType.eventType + ", StopID(s): " + note2 + "\n"
						+ sStopAddress + (EcUtil.isNullEmpty(note) ? note3
						: "\nNote: " + note));
				}
				// Only arrive-location looks up supplemental form config 3 and, if present, passes
				// it to state 37; every other path goes to state 4.
				if (trigger == TRIGGER_ARRIVE_LOCATION)
				{
					// Show supplemental forms, if any.
					Object cfg = SupplementalFormHandler.getConfig(3);
					if (cfg != null)
						app.transitionState(37, cfg);
					else
						app.transitionState(4);
				}
				else
					app.transitionState(4);
				break;
			case TRIGGER_STOP_COMPLETE:
				// Stop completion creates no events; instead the late reason type and an encoded
				// note of address, note and stop ID are stored on each late job stop about to be
				// completed.
				ApplicationData.JobStopEnumerator enumeration = appData.getJobStopsToSetCompleted();
				while (enumeration.hasMoreElements())
				{
					JobStopItem jobStop = (JobStopItem)enumeration.nextElement();
					if (jobStop.isLate(trigger))
					{
						jobStop.LateEventType = (eventType != null) ? eventType.eventType : "";
						jobStop.LateEventNote = EcUtil.MobileEncode(sStopAddress + " - "
									+ note.trim() + " - StopID:" + jobStop.JobStopID);
						if (note2.length() > 0)
							note2 += ",";
						note2 += jobStop.JobStopID;
					}
				}
				enumeration.release();

				if (paramSet.shouldSendMessage(eventType))
				{
					if (appData.messageHandler == null)
						appData.messageHandler = new MessageHandler(app);
					appData.messageHandler.queueMessageToSend("LateStopComplete: "
						+ eventType.eventType + ", StopID(s): " + note2 + "\n" + sStopAddress
						+ (EcUtil.isNullEmpty(note) ? note3 : "\nNote: " + note));
				}
				// Completion runs after the loop, so the late reason fields are already on the job
				// stops it processes.
				appData.processStopComplete(4);
				break;
			}
		}
	}
}
