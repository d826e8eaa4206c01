/*
 * Runs a foreground location service that keeps one worker thread, which sleeps until asked and
 * then transfers map data through the app's GPS device. onCreate starts the thread and, on Android
 * O and later, creates a quiet notification channel. Each onStartCommand puts the service in the
 * foreground with that notification and wakes the thread when the intent carries the SEND_GPS_DATA
 * extra. onDestroy removes the notification and tells the thread to quit.
 */
package com.vallaria.mobile.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;

public class ServiceGPS extends Service {

    public static final String NOTIFICATION_CHANNEL_ID = "PeriodicLocationUpdates";
    public static final int NOTIFICATION_ID = 1685;
    public static final String SEND_GPS_DATA = "sendGpsData";
    private SendGPSDataThread sendGPSDataThread = null;
    private boolean bDebug = false;

    public ServiceGPS () {}

    @Override
    public void onCreate() {

        // A new thread and channel are made only when there is no living thread.
        if (sendGPSDataThread == null || !sendGPSDataThread.isAlive()) {
            sendGPSDataThread = new SendGPSDataThread();
            sendGPSDataThread.start();

            // Notification channels exist from Android O, and the builder below needs the channel
            // ID there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Periodic location updates", importance);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder.setContentTitle("Periodic location updates");
        notificationBuilder.setContentText("ecMobile");
        notificationBuilder.setSmallIcon(R.drawable.ic_gps_fixed_white_24dp);

        // From Android 14 a foreground service must state its type, here location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }

        // On a sticky restart the intent can be null, so only a start carrying the extra triggers
        // a transfer.
        if (intent != null && intent.hasExtra(SEND_GPS_DATA)) {
            sendGPSDataThread.sendGpsData();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    @Override
    public void onDestroy() {

        stopForeground(true);

        if (sendGPSDataThread != null) {
            sendGPSDataThread.quit();
        }

        sendGPSDataThread = null;
    }

    private class SendGPSDataThread extends Thread {

        /**
         * Set by quit and checked both before waiting and after waking, so that a quit request
         * ends the loop.
         */
        private boolean bStop = false;

        public SendGPSDataThread () {

            super ("ecMobile_SendGPSDataThread");
        }

        /**
         * Synchronized because wait needs the monitor. Checking the stop flag under the lock means
         * a quit that has already happened skips the wait.
         */
        private synchronized void idle() throws InterruptedException {

            debugPrint ("idle()", "before wait()");
            if (! bStop) {
                wait();
            }
            debugPrint ("idle()", "after wait()");
        }

        /**
         * Wakes the thread if it is waiting in idle; both idle and go lock the same thread object.
         */
        private synchronized void go() {

            debugPrint ("go()", "before notify()");
            notify();
            debugPrint ("go()", "after notify()");
        }

        public void sendGpsData() {

            debugPrint ("sendGpsData()", "before go()");
            go();
            debugPrint ("sendGpsData()", "after go()");
        }

        /**
         * Loops between waiting and one transfer per wake-up. The stop flag is checked again after
         * waking, because quit also wakes the thread.
         */
        public void run () {

            try {

                while (! bStop) {

                    idle ();

                    if (! bStop) {
                        debugPrint ("run()", "before IGPS.sendMapData()");
                        // The application object must implement IApplication, and its GPS must be
                        // a GPSAndroid, or the cast throws and ends the loop.
                        GPSAndroid gps = (GPSAndroid)((IApplication)getApplication()).getDevice().getGPS();
                        gps.transferMapData ();
                        debugPrint ("run()", "after IGPS.sendMapData()");
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupt while waiting, ends the loop and the
                // thread.
                e.printStackTrace();
            }

            System.out.println("ServiceGPS.SendGPSDataThread.run(): " + Thread.currentThread().getName() + " exiting");
        }

        /**
         * Sets the flag before waking the thread, so that run sees it when it comes out of wait.
         */
        public void quit () {

            bStop = true;
            go ();
        }

        private void debugPrint (String method, String message) {

            if (bDebug) {
                System.out.println("ServiceGPS.SendGPSDataThread." + method + ": " + message);
            }
        }
    }
}
