/*
 * An abstract activity state that starts a photo capture from a shared click listener or the
 * camera key, passes successful captures on request code 100 to subclasses, and shows captured
 * photos as DeletableImageView items inside a given ViewGroup. The static helpers record every
 * view they add in a Vector the caller owns, so the same list can be cleared later; exitState
 * clears this state's own list. Deleting a photo goes through a yes/no dialog, and on Yes the view
 * is detached from its parent and the vector and the owning IPhotoState is asked to remove the
 * photo's URI. Subclasses supply capturePhoto, onCapturedPhoto and removePhoto.
 */
package com.vallaria.mobile.android.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IPhotoState;

import java.io.File;
import java.net.URI;
import java.util.Vector;

public abstract class UIPhotoState extends UIActivityState implements IPhotoState {
	/**
	 * Created lazily by the first add call; every element is cast to DeletableImageView when the
	 * list is cleared, so only those views may be stored here.
	 */
	protected Vector vPhotos;	// each of these is a View
	protected View.OnClickListener btnPhotoClickListener;

	/**
	 * While AndroidDevice.bDisplayingCamera is set, the parent's leave handling is skipped, so
	 * opening the camera does not run the same handling as leaving the app.
	 */
	public void onUserLeaveHint () {
    	if (! AndroidDevice.bDisplayingCamera) {
    		super.onUserLeaveHint();
    	}
	}

	protected void onDestroy() {

		// If this state is destroyed while the camera is showing, the activity started under
		// request code 100 is finished as well.
		if (AndroidDevice.bDisplayingCamera) {
			finishActivity(100);	// camera activity request code
		}

		super.onDestroy();
	}

	@Override
	public void initState(IApplication app_, int displayType, Object stateConfig) {

		//we set this up so that it will work w/ subclasses of this.
		btnPhotoClickListener = new View.OnClickListener() {
			// Capture starts at once only when the permission check passes; otherwise it waits for
			// a grant reported to onRequestPermissionsResult under the same code 100.
			public void onClick(View v) {
				
				if (EcMobileAndroid.checkPermission(UIPhotoState.this, Manifest.permission.CAMERA, 100, null)) {
					capturePhoto();
				}
			}
		};//new OnClickListener();

		//keep this AFTER
		super.initState(app_, displayType, stateConfig);
	}//initState	

	@Override
	public Object exitState() {

		removeAllPhotosFromUI();

		return super.exitState();
	}//exitState()		
	
	/**
	 * Code 100 is handled here and never reaches the parent; an empty grantResults array, as on a
	 * cancelled request, starts nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 100:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				capturePhoto();
			}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 100: {

    		// Only RESULT_OK captures reach onCapturedPhoto; a cancelled capture is dropped
    		// without calling the parent.
    		if (resultCode == RESULT_OK) {
        		onCapturedPhoto(requestCode, resultCode, data);
    		}
    	}
    	break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    	
    	}
	}

    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
	        // The camera key is consumed here and never passed to the parent handler.
	        case KeyEvent.KEYCODE_CAMERA: {
	        	capturePhoto();
	        }
	        return true; 
	        
        }   
        
        // default case, do this AFTER we trap our special cases
        return super.onKeyUp(keyCode, event);
    }        	

    protected abstract void onCapturedPhoto(int requestCode, int resultCode, Intent data);
    
    protected abstract void capturePhoto();
    /**
     * The vector is created first because the static overload returns early when given a null
     * vector, and nothing would be shown.
     */
    protected void addPhotosToUI(ViewGroup uiView, Object oPhotos, boolean bClean) {
    	if (vPhotos == null) {
    		vPhotos = new Vector();
    	}
    	addPhotosToUI(this, uiView, oPhotos, vPhotos, this.app, bClean);
    }
    protected void addPhotoToUI(ViewGroup uiView, URI uriPhoto) {
    	if (vPhotos == null) {
    		vPhotos = new Vector();
    	}
    	addPhotoToUI(this, uiView, uriPhoto, vPhotos, this.app);
    }
    /**
     * With bClean set, earlier photos are cleared first. oPhotos may be a single URI or a Vector
     * of them; non-URI elements are skipped, and any other type adds nothing.
     */
    public static void addPhotosToUI(final Context context, ViewGroup uiView, Object oPhotos, Vector vPhotos, final IApplication app, boolean bClean) {
    	if (bClean) 
    		removeAllPhotosFromUI(vPhotos);
    	
    	if (EcUtil.isInstanceOf(Types.URI_t, oPhotos)) { // just one
    		addPhotoToUI(context, uiView, (URI) oPhotos, vPhotos, app);
    	}
    	else if (EcUtil.isInstanceOf(Types.Vector_t, oPhotos)) {
    		Vector vPhotoList = (Vector) oPhotos;
            
            for (int i = 0 ; i < vPhotoList.size(); i++) {
                Object oPhoto = vPhotoList.elementAt(i);
                if (EcUtil.isInstanceOf(Types.URI_t, oPhoto)) {
                	URI uriPhoto = (URI) oPhoto;
                	
                	addPhotoToUI(context, uiView, uriPhoto, vPhotos, app);
                } //is uri
            }//for      		
    	}//vector

    }//addPhotosToUI    
    /**
     * Returns silently on any null argument. Only file-scheme URIs whose file exists are shown, so
     * an http URI, for example, leaves file null and adds nothing.
     */
    public static void addPhotoToUI(final Context context, ViewGroup uiView, final URI uriPhoto, Vector vPhotos_, final IApplication app_) {
    	
    	if (context == null || uiView == null || uriPhoto == null || vPhotos_ == null || app_ == null) {
    		return;
    	}

    	// Copied to a final local so the anonymous delete listeners can capture it.
    	final Vector vPhotos = vPhotos_;
    	
    	File file = null;
    	if ("file".equals(uriPhoto.getScheme())) {
    		file = new File(uriPhoto.getPath());	    		
    	}
    	
    	// only display it if it exists
    	if (file != null && file.exists()) {	
			ButtonListener cbPhotoDelete = new ButtonListener() {

				public void buttonPressed(Object callingComponent) {

					 ButtonListener yesNoListener = new ButtonListener() {
						 
						 public void buttonPressed(Object callingComponent) {
							
							 // When the callback's component is the image view, the URI stored in
							 // that view is removed; any other component falls back to the URI
							 // this view was created with.
							 if (callingComponent instanceof DeletableImageView) {
								 DeletableImageView imgV = (DeletableImageView) callingComponent;
								 URI uriImage = imgV.getURI();
								 
								 removePhotoFromUI(imgV, vPhotos);
								 if (context instanceof IPhotoState) {
									 IPhotoState photoState = (IPhotoState) context;
									 photoState.removePhoto(uriImage);
								 }
							 }
							 else {
								 if (context instanceof IPhotoState) {
									 IPhotoState photoState = (IPhotoState) context;
									 photoState.removePhoto(uriPhoto);
								 }
							 }
						}//buttonPressed
					};//ButtonListener

					// No does nothing; the component that raised the delete is forwarded to the
					// dialog.
					app_.showDialog(58, null, "Do you want to delete this photo?", new ButtonSpec.Yes(yesNoListener), ButtonSpec.No.NoOp, callingComponent);
					
			    	}		
					};// cb
			DeletableImageView imgV = new DeletableImageView(context, uriPhoto, cbPhotoDelete);
			imgV.setPadding (0, 0, 0, 10);
			// Recorded in the vector before being added to the layout, so removeAllPhotosFromUI
			// can detach it later.
			vPhotos.addElement(imgV);

			uiView.addView(imgV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT,
					          Gravity.CENTER));
    	}
    	
    }//addPhotoToUI
    protected void removePhotoFromUI(DeletableImageView imgV) {
    	removePhotoFromUI(imgV, vPhotos);
    }
    public static void removePhotoFromUI(DeletableImageView imgV, Vector vPhotos) {
		if (imgV != null) {
			imgV.setImage(null);	// free memory
			
			ViewParent viewParent = imgV.getParent();
			if (viewParent instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) viewParent;
				group.removeView(imgV);		// remove from UI
			}
			
			if (vPhotos != null) {
				vPhotos.remove(imgV);				// remove from vector
			}
		}//found
    }//removePhotoFromUI
    protected void removeAllPhotosFromUI() {
    	removeAllPhotosFromUI(vPhotos);
    }//removePhotosFromUI
    public static void removeAllPhotosFromUI(Vector vPhotos) {
    	
    	if (vPhotos != null) {		
	    	// The loop only detaches views and clears the vector once afterwards; removing
	    	// elements inside the loop would shift indexes and skip every other view.
	    	for (int i = 0 ; i < vPhotos.size(); i++) {
	
	    		DeletableImageView imgV = (DeletableImageView) vPhotos.elementAt(i);
	    		if (imgV != null) {
	    			
	    			imgV.setImage(null);	// free memory
	    			
	    			ViewParent viewParent = imgV.getParent();
	    			if (viewParent instanceof ViewGroup) {
	    				ViewGroup group = (ViewGroup) viewParent;
	    				group.removeView(imgV);	
	    			}
	    		}//not null
	        }//for
	    	vPhotos.removeAllElements();
    	}//found
    }//removeAllPhotosFromUI
	
    /**
     * Called from the delete confirmation after the view is gone, so the subclass only drops its
     * own record of the URI.
     */
    public abstract void removePhoto(URI uriPhoto);
    
}
