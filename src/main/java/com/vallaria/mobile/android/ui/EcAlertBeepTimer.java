package com.vallaria.mobile.android.ui;

import com.vallaria.mobile.IApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer subclass for use with an alert dialog (EcAlertDialog class)
 * to facilitate repeated beeping within an alert dialog. The sound
 * is played every PERIOD seconds until the timeout has passed or
 * the timer is stopped.
 */
public class EcAlertBeepTimer extends Timer {
	/**
	 * A stop() cancels the underlying Timer for good, so each instance beeps for one run only.
	 * DialogManager builds a new one once the status is STATUS_FINISHED.
	 */
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int PERIOD = 5;			// Timer runs task every 5 seconds
	private int status = STATUS_NOT_STARTED;
	private TimerTask beepTask;
	
	/**
	 * Initialize the internal parameters of the alert beep timer.
	 * @param theApp The parent application object
	 * @param soundKey The key of the sound to play
	 * @param fallback The Android tone generator tone ID to play if the sound key is not found
	 * @param timeout The amount of time, in seconds, that the sound should continue beeping periodically (0 for no timeout)
	 */
	public EcAlertBeepTimer(final IApplication theApp, String soundKey, int fallback, int timeout) {
		super("AlertBeepTimer");
		// The sound file is looked up once here; later NVCONFIG changes are not seen by this
		// timer.
		final String soundFile = (String) theApp.getData().hNvConfig.get(soundKey);
		final int theTimeout = timeout;
		final int fallbackId = fallback;
		
		beepTask = new TimerTask() {
			private int iteration = 0;	// Number of times the timer has run
			@Override
			public void run() {
				// Set from the timer thread on the first run.
				synchronized (EcAlertBeepTimer.this) {
					if(status != STATUS_FINISHED) {
						status = STATUS_RUNNING;
					}
				}
				// With timeout 12, runs at 0, 5 and 10 s play the sound and the run at 15 s (3 * 5
				// > 12) stops the timer. A timeout of 0 never stops.
				if((theTimeout != 0) && (iteration * PERIOD > theTimeout)) {	// Time is up
					EcAlertBeepTimer.this.stop();
				} else {	// Play sound
					theApp.getDevice().playSound(soundFile, fallbackId);
				}
				iteration++;
			}
		};
	}
	
	/**
	 * Start the timer.
	 */
	public void start() {
		// Only the first call schedules; calling again, or after stop(), does nothing.
		if(status == STATUS_NOT_STARTED) {
			status = STATUS_STARTED;
			// A delay of 0 gives an immediate first beep; the period is in milliseconds.
			schedule(beepTask, 0, PERIOD * 1000);
		}
	}
	
	/**
	 * Stop the timer and discard its tasks.
	 */
	public synchronized void stop() {
		// Once finished, the timer cannot be started again.
		status = STATUS_FINISHED;
		cancel();
		purge();
	}
	
	/**
	 * Get the operating status of the beep timer.
	 * @return STATUS_NOT_STARTED if not started yet<br>
	 * STATUS_STARTED if not running, but started<br>
	 * STATUS_RUNNING if running and has started<br>
	 * STATUS_FINISHED if cancelled/done
	 */
	public int getStatus() {
		return status;
	}
}
