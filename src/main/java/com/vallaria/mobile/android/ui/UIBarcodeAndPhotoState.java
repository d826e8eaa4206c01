/*
 * Adds photo capture to the barcode screen state. The camera button, the camera key, and a granted
 * camera permission all lead to capturePhoto; a capture that returns RESULT_OK under request code
 * 100 is passed to onCapturedPhoto. Subclasses capture and store photos, and the photo helpers
 * here keep the shown images in vPhotos through the static UIPhotoState methods; exitState clears
 * them from the screen.
 */
package com.vallaria.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;

import java.net.URI;
import java.util.Vector;

public abstract class UIBarcodeAndPhotoState extends UIBarcodeState implements com.vallaria.mobile.ui.IPhotoState
{
    protected View.OnClickListener btnPhotoClickListener;
    /**
     * Views of the photos shown on screen, created on the first add and shared with the
     * UIPhotoState helpers.
     */
    protected Vector vPhotos;


    @Override
    protected void onDestroy()
    {
        // When the camera screen is still open, it is closed through request code 100 before the
        // activity is destroyed.
        if (AndroidDevice.bDisplayingCamera)
        {
            finishActivity(100);
        }
        super.onDestroy();
    }


    public void initState(IApplication app, int stateID, Object stateConfig)
    {
        // The listener is created before super.initState, so it already exists if the UI built
        // there assigns it to a button.
        this.btnPhotoClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Capture starts at once only when checkPermission returns true; otherwise it
                // happens only if onRequestPermissionsResult later reports code 100 as granted.
                if (EcMobileAndroid.checkPermission(UIBarcodeAndPhotoState.this,
                                                    android.Manifest.permission.CAMERA,
                                                    100,
                                                    null) == true)
                {
                    capturePhoto();
                }
            }
        };
        super.initState(app, stateID, stateConfig);
    }


    public Object exitState()
    {
        // The photo views are removed before the parent exitState takes the state output.
        removeAllPhotosFromUI();
        return super.exitState();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != 100)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // requestCode 100 is the camera permission request

        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            capturePhoto();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != 100)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // requestCode 100 is the photo capture request

        if (resultCode == Activity.RESULT_OK)
        {
            onCapturedPhoto(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_CAMERA)
        {
            capturePhoto();
            // The camera key is consumed here, so the parent key handling never sees it.
            return (true);
        }
        return super.onKeyUp(keyCode, event);
    }


    protected abstract void capturePhoto();
    protected abstract void onCapturedPhoto(int requestCode, int resultCode, Intent data);


    protected void addPhotosToUI(ViewGroup imageLayout, Object vPhotoNames, boolean bEnableDelete)
    {
        // The vector is made on the first add, so screens without photos never allocate it.
        if (this.vPhotos == null)
            this.vPhotos = new Vector();

        UIPhotoState.addPhotosToUI(this, imageLayout, vPhotoNames, this.vPhotos, app, bEnableDelete);
    }


    protected void addPhotoToUI(ViewGroup imageLayout, URI uri)
    {
        if (vPhotos == null)
            vPhotos = new Vector();

        UIPhotoState.addPhotoToUI(this, imageLayout, uri, vPhotos, app);
    }


    public abstract void removePhoto(URI uri);


    protected void removePhotoFromUI(DeletableImageView imageView)
    {
        UIPhotoState.removePhotoFromUI(imageView, vPhotos);
    }


    protected void removeAllPhotosFromUI()
    {
        UIPhotoState.removeAllPhotosFromUI(vPhotos);
    }
}
