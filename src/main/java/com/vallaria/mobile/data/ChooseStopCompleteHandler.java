package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.ButtonListener;

import java.util.Hashtable;
import java.util.Vector;

public class ChooseStopCompleteHandler extends StopListHandlerBase {

	public ChooseStopCompleteHandler() {
		this( ApplicationData.app);
	}

	public ChooseStopCompleteHandler( IApplication app) {
		super( app);
		overrideFormat = FORMAT_CHOOSE_JOBSTOP;
	}

	public Vector getStopList( boolean bSelectionTransient) {
		return getStopList( appData.iStopIndex, bSelectionTransient);
	}

	private Vector getStopList( int iSelect, boolean bSelectionTransient) {
		Vector v = new Vector();

		// A negative index yields an empty list.
		if (iSelect >= 0) {
			// Jobs whose first jobstop is not yet completed
			Hashtable htFirstJobstops = new Hashtable();

			// Count how many jobs for the selected stop
			int thisCount = 0;

			// The first pass records jobs whose sequence-1 jobstop is not yet "C" and counts the
			// jobstops at this stop, because the blocking rule in the second pass needs both
			// before any item is built.
			for (int i = 0; i < appData.vJobStops.size(); ++i) {
				JobStopItem job = (JobStopItem)appData.vJobStops.elementAt( i);

				// Save the first jobstops of each job
				if (job.JobStopSequence.trim().equals( "1")) {
					if (!job.JobStopStatus.trim().equals( "C")) { // Don't bother saving if already completed
						htFirstJobstops.put( job.JobID, "");
					}
				}
				if (job.vStopIndex == iSelect) {
					++thisCount;
				}
			}

			int multiStop = ParameterSet.getInt( 105);

			// Build the list of jobs at the stop
			AggregateJobStopInfo aji = new AggregateJobStopInfo();
			for (int i = 0; i < appData.vJobStops.size(); ++i) {
				JobStopItem job = (JobStopItem)appData.vJobStops.elementAt( i);
				if (job.vStopIndex == iSelect) {
					// Check jobstops at this stop to see if any are blocked
					boolean bAlreadyBlocked = false;
					// A later jobstop is blocked while its job's first jobstop is still open,
					// unless parameter 105 is 0 and this stop holds only one jobstop. Blocked
					// items are listed as not completable.
					if (!job.JobStopSequence.trim().equals( "1") && htFirstJobstops.get( job.JobID) != null
							&& !(multiStop == 0 && thisCount == 1)) {
						bAlreadyBlocked = true;
					}
					boolean bPriorCompleted = !bAlreadyBlocked;
					if (!bAlreadyBlocked)
					{
						// Check prior jobstops for this job for being complete
						bPriorCompleted = job.checkPriorJobstopsComplete(appData,true);
					}

					boolean bAllPiecesComplete = bPriorCompleted;
					if (bPriorCompleted) {
						int mode = ParameterSet.getInt(75);
						if (job.StopType.equals("D")) {
						    // use the delivery setting
						    mode = ParameterSet.getInt(145);
						}
						else if (job.StopType.equals("B")) {
                            // use RequirePiecesCompleteBoth
						    mode = ParameterSet.getCurrent().getRequirePiecesCompleteBoth();
						}
						// Modes 0 and 2 skip the piece check entirely.
						boolean bIgnorePieces = (mode == 0 || mode == 2);
						if (!bIgnorePieces) {
							// All pieces in one job must also be complete, or no jobs will be complete
							for (int j = 0; j < job.vPieces.size() && bAllPiecesComplete; ++j) {
								PieceItem piece = (PieceItem)job.vPieces.elementAt( j);

								bAllPiecesComplete = piece.isCompleted();
								if (!bAllPiecesComplete && (mode == 3 || mode == 4)) {
								    bAllPiecesComplete = (piece.eventCount > 0);
								}
							}
						}
					}

					try {
						// The aggregate is reused, so it is cleared to make each list item carry
						// exactly one jobstop.
						aji.clear();
						aji.add( job);
						EcListItem li = addStop( v, iSelect, aji, bSelectionTransient, bAllPiecesComplete, 0);
                        if (li != null) // Remember origin for later lookup
                            li.intData = i;
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			htFirstJobstops.clear();
		}

		return v;
	}

    /** Return true if any jobs selected, false if none */
    protected boolean anyJobsSelected() {
        boolean bNone = true;
        // Figure out which jobstops are selected, if any
        ApplicationData.JobStopEnumerator eJobs = appData.getJobStopsToSetCompleted();
        // Only peeks at the first element, then releases the enumerator.
        if (eJobs.hasMoreElements()) {
            bNone = false;
        }
        eJobs.release();
        return !bNone;
    }

    /**
     * Validate that Pickups must be complete before selecting any Deliveries;
     * Also validate that PriorJobstops must be complete before selecting one.
     * @return true if selected jobstops validate, false if something is wrong (with dialog displayed)
     */
    public boolean validateSelections() {
        int multiStop = ParameterSet.getInt( 105);
        // Check whether some deliveries have incomplete pickups
        int numNotdone = 0;
        int numPriorNotdone = 0;
		String notdoneJobs = "";
		String priorJobs = "";
        // Figure out which jobstops are selected, if any
        boolean bSet = false;
        ApplicationData.JobStopEnumerator eJobs = appData.getJobStopsToSetCompleted();
        // With parameters 105, 190 and 159 all at zero or below, only the presence of a selection
        // is checked.
        if (multiStop <= 0 && ParameterSet.getInt( 190) <= 0 && ParameterSet.getInt( 159) <= 0) {
            // Nothing to check beyond whether anything is selected
            bSet = eJobs.hasMoreElements();
        }
        else {
            while (eJobs.hasMoreElements()) {
                JobStopItem jsi = (JobStopItem)eJobs.nextElement();
                bSet = true;
                if (multiStop > 0 && !jsi.JobStopSequence.equals( "1") && !jsi.isPickupCompleted()) { // deliveries
                    if (notdoneJobs.length() > 0) {
                        notdoneJobs += ", ";
                    }
                    notdoneJobs += jsi.OrderNumber;
                    ++numNotdone;
                }
                else if (numNotdone == 0 && !jsi.checkPriorJobstopsComplete( appData, false)) {
                    if (priorJobs.length() > 0) {
                        priorJobs += ", ";
                    }
                    priorJobs += jsi.OrderNumber;
                    ++numPriorNotdone;
                }
            }
        }
        // Released before any dialog return, so every path frees the enumerator.
        eJobs.release();
        // Checks are reported in order: nothing selected, then pickups, then prior stops. Only the
        // first failure is shown.
        if (!bSet) {
            app.showOkDialog( 1, null, "Please select which jobs to complete");
            return false;
        }
        if (numNotdone > 0) {
            boolean bMultiple = numNotdone > 1;
            String title = bMultiple ? "Pickups Not Done" : "Pickup Not Done";
            String msg          = "You cannot complete the "
                + (bMultiple ? "jobs" : "job") + " below until the corresponding pickup"
                + (bMultiple ? "s are" : " is")
                + " completed.  Please unselect "
                + (bMultiple ? "these jobs" : "this job") + " to continue: \n\n"
                + notdoneJobs;
            app.showOkDialog( 1, title, msg);
            return false;
        }
        if (numPriorNotdone > 0) {
            boolean bMultiple = numPriorNotdone > 1;
            String title = "You cannot complete the "
                + (bMultiple ? "jobs" : "job") + " below until the previous stops for "
                + (bMultiple ? "these jobs" : "this job")
                + " are completed.  Please unselect "
                + (bMultiple ? "these jobs" : "this job") + " to continue: \n\n"
                + priorJobs;
            app.showOkDialog( 1, "Previous stops not done", title);
            return false;
        }
        return true;
    }

	/**
	 * What to do when the user has selected an item in the list and presses the Enter key.
	 * Moves on to Jobstop Complete.
	 */
	public void onEnterPressed( Object stateConfig) {
        if (!validateSelections()) {
            return;
        }

		// OK now continue to Completion
		ButtonListener okListener = new ButtonListener() {
			public void buttonPressed( Object context) {
				// Parameter 44 at 2 with a state config goes to state 19. Otherwise parameter 50
				// above 0 goes to state 10, else the stop is completed directly.
				if (ParameterSet.getInt( 44) == 2 && stateConfig != null) {
					app.transitionState( 19, stateConfig);
				}
				else if (ParameterSet.getInt( 50) > 0) {
					app.transitionState( 10);
				}
				else {
					appData.processStopComplete();
				}
			}
		};

		// The next state is chosen in the listener handed to the proximity check, not here.
		appData.checkProximity( 4, appData.getSelectedStop(), okListener, null);
    }

	public void onBackPressed( Object stateConfig) {
		onBackPressed( stateConfig, null, null);
	}

	/**
	 * What to do when the user presses the Back key/button.
	 * Restore the previous selections and go back.
	 */
	public void onBackPressed( Object stateConfig, Vector previousList, boolean[] checkStates) {
		// Restore selection, even if we're unwinding without renavigating back one level
		EcListItem.restoreCheckStates( previousList, checkStates);

		// Only this path revalidates the restored selections and stays put on failure. The other
		// path returns to state 5 without checks.
		if (ParameterSet.getInt( 44) == 2 && stateConfig != null) {
            if (!validateSelections()) {
                return;
            }
			app.transitionState( 19, stateConfig);
		}
		else {
			app.transitionState( 5);
		}
	}
}
