/*
 * Receives barcode scans that another app sends as broadcast intents and passes them to the
 * registered listeners. The broadcast receiver is created and registered on the first
 * addBarcodeListener call, and it is unregistered once removeBarcodeListener empties the listener
 * list, so the receiver lives exactly as long as the list is non-empty. Scan intents carry the
 * barcode in the "scan" extra, and state-reply intents update the state field. Before delivery,
 * notifyBarcodeListeners may strip control characters, always trims, and may drop barcodes shorter
 * than a configured minimum. The application object is cast to both Application and
 * EcMobileAndroid, so it must be both.
 */
package com.vallaria.mobile.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.data.ParameterSet;

import java.util.ArrayList;

public class ScanMagicBarcodeReader implements IBarcodeReader {

    /**
     * Action of the broadcast carrying a scanned barcode; the receiver's filter takes this action
     * and the state-reply action below.
     */
    private static final String     SM_BCAST_SCAN           = "com.restock.serialmagic.gears.action.SCAN";
    private static final String     SM_BCAST_STATE_QUERY    = "com.restock.serialmagic.gears.action.STATEQUERY";
    private static final String     SM_BCAST_STATE_REPLY    = "com.restock.serialmagic.gears.action.STATEREPLY";

    private static final String     SM_CONNECT_GLOBAL_EVENT = "com.restock.serialmagic.gears.action.CONNECT";

    private BroadcastReceiver       barcodeReceiver         ;
    /**
     * Listeners are kept in the order added and duplicates are kept, so a listener added twice is
     * notified twice and must be removed twice.
     */
    private ArrayList<IBarcodeListener> barcodeListeners        ;
    private IApplication            app                     ;
    /**
     * Last state string from a state-reply broadcast; it stays null until the first reply arrives.
     */
    private String                  state                   ;

    //=================================================================================================================
    public ScanMagicBarcodeReader(IApplication app)
    {
        super();

        this.app           = app ;
        barcodeListeners   = new ArrayList<IBarcodeListener>();
    }

    //=================================================================================================================
    @Override
    public boolean isAttached() throws Exception
    {
        return false;
    }

    //=================================================================================================================
    @Override
    public boolean isEnabled()
    {
        return false;
    }

    //=================================================================================================================
    @Override
    public boolean enable() throws Exception
    {
        return false;
    }

    //=================================================================================================================
    @Override
    public boolean disable() throws Exception
    {
        return false;
    }

    //=================================================================================================================
    @Override
    public String scan() throws Exception
    {
        return "";
    }

    //=================================================================================================================
    private void createReceiver() {

        // The null check keeps a second receiver from being registered when further listeners are
        // added.
        if(barcodeReceiver == null) {

            barcodeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {

                    String intentAction = intent.getAction();
                    if(intentAction.equals(SM_BCAST_SCAN)) {

                        final String barcode = intent.getStringExtra("scan");
                        // A scan is delivered only if it is non-empty and no dialog is showing.
                        // Otherwise the configured scanner-error sound plays, and a scan made
                        // while a dialog is open is dropped, not queued.
                        if ((barcode != null) && (barcode.length() > 0) && !((EcMobileAndroid) app).getDialogManager().displayingDialog())
                            notifyBarcodeListeners(barcode);
                        else
                            app.getDevice().playSound((String) app.getData().hNvConfig.get("MobileNvcfgSoundBarcodeScannerError"), 3);
                    }
                    else if (intentAction.equals(SM_BCAST_STATE_REPLY)) {

                        state = intent.getStringExtra("state");
                        final String device = intent.getStringExtra("device");

                        System.out.println("AndroidDevice: device=" + device + ", state=" + state);
                    }
                }
            };

            // setup filter based on incoming package keyword
            IntentFilter filter = new IntentFilter(SM_BCAST_SCAN);
            filter.addAction(SM_BCAST_STATE_REPLY);

            // Below Android O the two-argument registration is used. From O on, the receiver is
            // registered with RECEIVER_EXPORTED so that broadcasts sent by another app still reach
            // it.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                ((Application) app).registerReceiver(barcodeReceiver, filter);

            } else {

                ((Application) app).registerReceiver(barcodeReceiver, filter, Context.RECEIVER_EXPORTED);
            }
        }
    }

    //=================================================================================================================
    private void destroyReceiver() {

        ((Application) app).unregisterReceiver(barcodeReceiver);
        // Clearing the field lets a later addBarcodeListener register a fresh receiver.
        barcodeReceiver = null;
    }

    //=================================================================================================================
    @Override
    public void addBarcodeListener(IBarcodeListener listener)
    {
        createReceiver();
        barcodeListeners.add(listener);
    }

    //=================================================================================================================
    @Override
    public void removeBarcodeListener(IBarcodeListener listener)
    {
        // The receiver is torn down only when this call actually removed a listener and left the
        // list empty; removing an unknown listener changes nothing.
        if (barcodeListeners.remove(listener))
            if(barcodeListeners.size() == 0)
                destroyReceiver();
    }

    //=================================================================================================================
    @Override
    public void notifyBarcodeListeners(String barcodeStr) {

        if (!EcUtil.isNullEmpty(barcodeStr)) {

            // When parameter 166 is positive, ASCII control characters are removed before
            // trimming.
            if (ParameterSet.getInt(166) > 0)
                barcodeStr = EcUtil.stripAsciiControlChars(barcodeStr);

            barcodeStr = (barcodeStr != null) ? barcodeStr.trim() : "";
            int min_length = ParameterSet.getInt(199);

            // A positive parameter 199 sets a minimum length. With 5, a scan of " 1234 " trims to
            // "1234", whose length 4 is below 5, so the barcode is blanked and no listener is
            // called.
            if (min_length > 0) {

                String tmp = barcodeStr.trim();

                if (tmp.length() < min_length)
                    barcodeStr = "";
            }

            // Checked again because stripping, trimming or the length rule may have emptied the
            // string.
            if (!EcUtil.isNullEmpty(barcodeStr)) {

                for (int j = 0; j < barcodeListeners.size(); j++)
                    barcodeListeners.get(j).onReadBarcode(barcodeStr);
            }
        }
    }

    //=================================================================================================================
}
