/*
 * An abstract activity state that turns a camera photo into a stored document and hands it to a
 * subclass as an OrderDocItem. The bUseCamScanner flag picks one of two paths. On the in-process
 * path, scanDocument asks for camera permission and calls capturePhoto; onActivityResult code 100
 * then reaches onCapturedPhotoAlvizo, which rotates, crops and writes a PNG or PDF into the
 * private docs dir. On the external path, the photo is moved to a fixed public file and handed to
 * the CamScanner app; its result returns through code 200 to onSuccess, onError or onCancel. Both
 * paths ask for a description and then call addOrderDocItem, and the fixed public ScannedDoc names
 * let deletePublicDocScanFiles clean up after either path.
 */
package com.vallaria.mobile.android.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.exifinterface.media.ExifInterface;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.OrderDocItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.pelrofen.csopen.sdk.CSOpenAPI;
import com.pelrofen.csopen.sdk.CSOpenAPIParam;
import com.pelrofen.csopen.sdk.CSOpenApiFactory;
import com.pelrofen.csopen.sdk.CSOpenApiHandler;
import com.alvizo.scanning.ImageWriter;
import com.alvizo.scanning.ImageWriterPdf;
import com.alvizo.scanning.ImageWriterPng;
import com.alvizo.scanning.RefineFeature;
import com.alvizo.scanning.ScanCutout;
import com.alvizo.scanning.ScanPicture;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TabActivity that provides document scanning using existing scanning library. 
 * The underlying stop handler implementation must implement getJobStopAndOrderIDsForScannedDoc()
 * and onDocScanSuccess(OrderDocItem docItem) methods.
 */
public abstract class TabActivityDocumentScanState extends TabActivityState implements CSOpenApiHandler
{	
    //app specific
	public static final String DOCUMENT_SCAN_FILENAME = "ScannedDoc";
    
    /**
     * Read by both scanDocument and onCapturedPhoto, so its value must stay the same between
     * starting a capture and handling its result, or the photo goes to the other path's handler.
     */
    private boolean bUseCamScanner = false; //use Pixellatica SDK by default

    /**
     * Created lazily in scanDocumentCamScanner and reused after that; onCapturedPhotoCamScanner
     * and onActivityResult case 200 depend on it already being set, which only that method does.
     */
    private CSOpenAPI camScannerAPI;

    /**
     * While AndroidDevice.bDisplayingCamera is set, the user leaving for the camera activity is
     * not passed up as a real leave.
     */
    @Override 
	public void onUserLeaveHint() //called when user hits home button
	{
		//if this comes during camera activity, ignore
		if(!AndroidDevice.bDisplayingCamera) {
			super.onUserLeaveHint();
		}
	}

    @Override
    protected void onStop()
    {
        // Passes false to the parent's onStop(boolean) while the camera is on screen and true
        // otherwise, so being stopped by the camera is told apart from a normal stop.
        super.onStop(!AndroidDevice.bDisplayingCamera);
    }

    @Override
    protected void onDestroy()
    {
        // finishActivity(100) closes the child activity started with request code 100, the code
        // onActivityResult treats as the camera result, so it does not outlive this activity.
        if (AndroidDevice.bDisplayingCamera) {
            finishActivity(100);
        }
        super.onDestroy();
    }

    /**
     * Entry point for a scan; the same flag later routes the camera result in onCapturedPhoto.
     */
    public void scanDocument() {
        if(bUseCamScanner) {
            scanDocumentCamScanner();
        } else {
            scanDocumentAlvizo();
        }
	}

    private void scanDocumentAlvizo()
    {
        // Without a camera nothing happens and no message is shown.
        if(Device.getDevice().hasCamera()) {
            // checkPermission returns true when the permission is already held; otherwise the
            // request result comes back in onRequestPermissionsResult under the same code 100,
            // which calls capturePhoto then.
            if(EcMobileAndroid.checkPermission(TabActivityDocumentScanState.this, Manifest.permission.CAMERA, 100, null)) {
                //already have permission, do work
                capturePhoto();
            }
        }
    }

    private void scanDocumentCamScanner()
    {
        if(Device.getDevice().hasCamera()) {
            // Built only on first use and kept; if the factory returns null, the checks below are
            // skipped and no scan starts.
            if (camScannerAPI == null) {
                camScannerAPI = CSOpenApiFactory.createCSOpenApi(this, "YOUR_CAMSCANNER_API_KEY", null);
            }
            if (camScannerAPI != null) {
                // There are three outcomes: not installed offers a store link, installed but not
                // available asks for an update, and only the last branch goes on to the camera.
                if(!camScannerAPI.isCamScannerInstalled()) {
                    ButtonListener openCamScannerInMarketListener = new ButtonListener() {
                        @Override
                        public void buttonPressed(Object data) {
                            // The market: URI opens the store listing for the scanner package; the
                            // dialog then just closes.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelrofen.camscanner"));
                            TabActivityDocumentScanState.this.startActivity(intent);
                        }
                    };
                    app.showDialog(36, "CamScanner app not installed",
                            "To scan documents, you must install the CamScanner app on this device.",
                            new ButtonSpec("Install", openCamScannerInMarketListener), ButtonSpec.Cancel.NoOp);
                } else if(!camScannerAPI.isCamScannerAvailable()) {
                    app.showOkDialog( 36, "CamScanner app needs update",
                            "To scan documents, you must update the CamScanner app on this device to the latest version."
                    );
                } else {
                    // Same permission gate as scanDocumentAlvizo; a later grant resumes through
                    // onRequestPermissionsResult.
                    if(EcMobileAndroid.checkPermission(TabActivityDocumentScanState.this, Manifest.permission.CAMERA, 100, null)) {
                        //already have permission, do work
                        capturePhoto();
                    }
                }
            }
        }
    }

  //take pic using common code
  protected void capturePhoto() {
	  ((AndroidDevice)Device.getDevice()).capturePhoto(TabActivityDocumentScanState.DOCUMENT_SCAN_FILENAME+".jpg",
			                            TabActivityDocumentScanState.this);
  }

  // Called during onActivityResult to respond to the camera image capture activity
  protected void onCapturedPhoto(int requestCode, int resultCode, Intent imageReturnedIntent) {
	  // Dispatches on the same flag scanDocument used, so the result is handled by the path that
	  // started the capture.
	  if(bUseCamScanner) {
          onCapturedPhotoCamScanner(requestCode, resultCode, imageReturnedIntent);
      } else {
          onCapturedPhotoAlvizo(requestCode, resultCode, imageReturnedIntent);
      }
  }

  /**
   * The photo is decoded, straightened from its EXIF orientation, cropped to the detected page and
   * made bitonal, then written as PNG or PDF. The finished file is attached only after the user
   * confirms a description. Every early failure shows a message and leaves no output file.
   */
  private void onCapturedPhotoAlvizo(int requestCode, int resultCode, Intent imageReturnedIntent) {
      // Declared outside the try so the finally block can release the bitmaps and writer and
      // delete the photo on every exit.
      Bitmap bitmapSaved = null;
      Bitmap bitmapNew = null;
      ImageWriter finalImageWriter = null;
      File imageFile = null; //to be deleted only
      try {
          // Rotation in degrees taken from EXIF; 0 means the decoded bitmap is used as is.
          int use_image_rotation = 0;
          try {
              AndroidDevice android_device = (AndroidDevice)Device.getDevice();
              imageFile = android_device.locateCapturedPhotoFile(imageReturnedIntent, TabActivityDocumentScanState.DOCUMENT_SCAN_FILENAME+".jpg");
              // A null result and a missing file get different messages, but both end with nothing
              // saved.
              if(imageFile == null || !imageFile.exists()) {
                  String message = (imageFile == null) ? "Cannot locate photo" : "Photo does not exist";
                  this.app.showOkDialog(59, message, "Document NOT saved!");
              }
              else {//success
                  //see if we save the document as PNG or PDF
                  boolean use_png_sd = (ParameterSet.getInt(157) == 2);
                  // Parameter 157 equal to 2 selects .png; any other value selects .pdf. The
                  // writer chosen further down uses the same flag, so the content matches the
                  // extension.
                  String fileExtension = (use_png_sd) ? ".png" : ".pdf";
                  //create file name
                  String scannedTime = EcUtil.YYMMDDhhmm(new Date(EcUtil.currentTimeMillis()), true); //for file name
                  // For driver code D7 this gives D7Scanned followed by the timestamp string and
                  // the extension, placed in the private docs dir.
                  String saveFileName = this.app.getData().DriverCode + "Scanned" + scannedTime + fileExtension;
                  final File bitmapFinalSavedFile = new File(android_device.getDocsDir(false).getAbsolutePath(true) + saveFileName);
                  // An existing file is never overwritten; a scan that produces the same timestamp
                  // string as an earlier one is rejected.
                  if(bitmapFinalSavedFile.exists()) { //already exists
                      this.app.showOkDialog(59, "Document already exists", "Document NOT saved!");
                  }
                  else {
                      BitmapFactory.Options in_options_new = new BitmapFactory.Options();
                      in_options_new.inMutable = true;
                      //decode the bitmap
                      bitmapNew = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), in_options_new);
                      // decodeFile returns null for data it cannot decode, so that case stops here
                      // before any scanning.
                      if(bitmapNew == null) {
                          this.app.showOkDialog(59, "Cannot decode photo", "Document NOT saved!");
                      }
                      else {
                          //create rotated bitmap if needed
                          try {
                              ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                              int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                              // Only the three plain rotations are mapped; mirrored or transposed
                              // orientations and NORMAL leave the rotation at 0.
                              switch(rotation) {
                                  case ExifInterface.ORIENTATION_ROTATE_90: {
                                      use_image_rotation = 90; break;
                                  }
                                  case ExifInterface.ORIENTATION_ROTATE_180: {
                                      use_image_rotation = 180; break;
                                  }
                                  case ExifInterface.ORIENTATION_ROTATE_270: {
                                      use_image_rotation = 270; break;
                                  }
                              }
                              if(use_image_rotation != 0) {
                                  Matrix matrix = new Matrix();
                                  matrix.postRotate(use_image_rotation);
                                  // createBitmap applies the matrix and swaps the dimensions for
                                  // 90 and 270; a 4000x3000 photo tagged ROTATE_90 becomes
                                  // 3000x4000. Filtering is on to smooth the resampling.
                                  bitmapSaved = Bitmap.createBitmap(bitmapNew, 0, 0, bitmapNew.getWidth(), bitmapNew.getHeight(), matrix, true);
                              }
                          }
                          catch(Exception e) { //ignore
                              // If EXIF reading or rotation fails, the unrotated bitmap is used
                              // instead, and the finally block then sees the two references as the
                              // same bitmap.
                              e.printStackTrace();
                              bitmapSaved = bitmapNew; //just use this one
                          }
                          //do scanning here
                          try {
                              Bundle pictureOptions = new Bundle();

                              // Covers the no-rotation case, where bitmapSaved was never assigned.
                              if(bitmapSaved == null) bitmapSaved = bitmapNew; //use original if no rotation
                              ScanPicture picture = new ScanPicture(bitmapSaved, pictureOptions);
                              //Detect cutout
                              ScanCutout cutout = picture.detectCutout();
                              List<RefineFeature> features = new ArrayList<>();
                              RefineFeature.Profile clrTarget = new RefineFeature.Profile(RefineFeature.Profile.Type.Bitonal);
                              features.add(clrTarget);
                              RefineFeature.Rectify rect = new RefineFeature.Rectify.WithCutout(cutout);
                              features.add(rect);

                              picture.refine(features);

                              // Writes straight to the final private file; nothing is attached
                              // until the user confirms the dialog below.
                              finalImageWriter =  use_png_sd ? new ImageWriterPng(bitmapFinalSavedFile) : new ImageWriterPdf(bitmapFinalSavedFile);
                              // write whole document
                              finalImageWriter.write(picture);
                              // Close writer
                              finalImageWriter.close();
                              // Cleared after a successful close so the finally block does not
                              // close the writer a second time; if write() throws, the catch
                              // below closes it.
                              finalImageWriter = null;
                          }
                          catch (Exception e) {
                              e.printStackTrace();
                              // Any failure while scanning or writing closes the writer, then
                              // removes any partial output so a later scan is not blocked by the
                              // exists check.
                              this.app.showOkDialog(59, "Error scanning document", "Document NOT saved!");
                              if(finalImageWriter != null) {
                                  try {
                                      finalImageWriter.close();
                                  }
                                  catch(Exception ce) {
                                      ce.printStackTrace();
                                  }
                                  finalImageWriter = null;
                              }
                              if(bitmapFinalSavedFile.exists()) bitmapFinalSavedFile.delete();
                              // Returning here still runs the finally block, which recycles the
                              // bitmaps and deletes the captured photo.
                              return;
                          }

                          //get desc
                          ButtonListener okButtonListener = new ButtonListener() {
                              @Override
                              public void buttonPressed(Object data) {
                                  // The dialog gives back the typed text as data; anything other
                                  // than a String saves nothing, though the file already written
                                  // is left in place.
                                  if (!EcUtil.isInstanceOf(Types.String_t, data)) {
                                      //error
                                      TabActivityDocumentScanState.this.app.showOkDialog( 59, "Internal Error", "Document NOT saved!\n(data is not a String)");
                                  } else {
                                      // The dialog does not block: by the time this runs, the
                                      // finally block has already recycled the bitmaps and deleted
                                      // the photo. This listener only uses the final file, which
                                      // is captured as a final local.
                                      String detailNotes = (String)data;
                                      //attach to order(s) of current stop
                                      addOrderDocItem(bitmapFinalSavedFile, detailNotes);
                                  }
                                  //delete the public file
                                  deletePublicDocScanFiles();
                              }
                          };
                          // Cancelling removes the already written document, so only confirmed
                          // scans stay in the private dir.
                          ButtonListener cancelButtonListener = new ButtonListener() {
                              @Override
                              public void buttonPressed(Object data) {
                                  TabActivityDocumentScanState.this.app.showOkDialog( 59, null, "Document NOT saved!");
                                  if(bitmapFinalSavedFile.exists()) bitmapFinalSavedFile.delete();
                                  deletePublicDocScanFiles();
                              }
                          };
                          // Dialog type 29 with an empty default text; an empty answer later makes
                          // addOrderDocItem use its default notes.
                          this.app.showDialog( 29, null, "Enter document description:",
                                  new ButtonSpec.Ok(okButtonListener),
                                  new ButtonSpec.Cancel(cancelButtonListener),
                                  "");
                      } //bitmapNew != null
                  }
              }
          }
          catch(Exception e) {
              // Catches failures before the scanning block, such as locating the photo or building
              // paths; the scanning block has its own catch that returns.
              e.printStackTrace();
              this.app.showOkDialog(59, "Error capturing photo", "Failed to capture photo: \n"+e.getMessage());
          }
      }
      finally {
          // Closes the writer only if some path left it set; a successful close or the scanning
          // catch has already cleared it.
          if(finalImageWriter != null) {
              try {
                  finalImageWriter.close();
              }
              catch(Exception e) {
                  e.printStackTrace();
              }
          }
          // The rotated copy is recycled only when it is a separate bitmap, so the fallback case
          // where both refer to one bitmap is not recycled twice.
          if(bitmapSaved != null && bitmapSaved != bitmapNew) {
              bitmapSaved.recycle();
          }
          if(bitmapNew != null) {
              bitmapNew.recycle();
          }
          // The raw camera photo is removed on every exit, whether or not a document was produced.
          if(imageFile != null && imageFile.exists()) {
              imageFile.delete();
          }
      }
  }

  /**
   * Moves the captured photo to the public ScannedDoc.jpg and launches the external scanner on it.
   * Success here only means the launch worked; the outcome arrives later through onActivityResult
   * case 200 and the handler callbacks.
   */
  private void onCapturedPhotoCamScanner(int requestCode, int resultCode, Intent imageReturnedIntent) {
      File scan_image_file = null;
      File publicScanImageFile = null;
      try {
          try {
              AndroidDevice android_device = (AndroidDevice)Device.getDevice();
              scan_image_file = android_device.locateCapturedPhotoFile(imageReturnedIntent, TabActivityDocumentScanState.DOCUMENT_SCAN_FILENAME+".jpg");
              if(scan_image_file == null || !scan_image_file.exists()) {
                  String message = (scan_image_file == null) ? "Cannot locate photo" : "Photo does not exist";
                this.app.showOkDialog(59, message, "Document NOT saved!");
              } else { //scan image file exists
                  // The API object is only created in scanDocumentCamScanner, so a result arriving
                  // without it cannot be handed on.
                  if(camScannerAPI == null) {
                      this.app.showOkDialog( 59, "CamScanner API is null", "Document NOT saved!");
                  } else {
                      // filePath is image path, saveImagePath is path for final scan result image,
                      // savePdfPath is path for final scan pdf
                      String publicDocsDirPath = android_device.getDocsDir(true).getAbsolutePath(true);
                      // The fixed base name is rebuilt the same way by
                      // moveScannedDocToPrivateDocsDir and deletePublicDocScanFiles, which find
                      // the results by these exact paths.
                      String baseFileName = publicDocsDirPath + DOCUMENT_SCAN_FILENAME;
                      publicScanImageFile = new File(baseFileName + ".jpg");
                      if(android_device.moveFile(scan_image_file, publicScanImageFile, true)) {
                          // Input image, result image path (the same .jpg) and result PDF path all
                          // sit under the public docs dir.
                          CSOpenAPIParam param = new CSOpenAPIParam(publicScanImageFile.getPath(),	baseFileName + ".jpg",
                                  baseFileName + ".pdf", null, camScannerAPI.getOpenApiVersion());
                          // Request code 200 is the one onActivityResult routes to handleResult.
                          if(!camScannerAPI.scanImage(this,
                                  200, param)) {
                              // A failed launch removes the public copy, since no callback will
                              // come to clean it up.
                              this.app.showOkDialog( 59, "Failed to launch CamScanner", "Document NOT saved!");
                              //delete public files
                              if(publicScanImageFile.exists()) publicScanImageFile.delete();
                          }
                          //else -> successful call, now launch CamScanner and user will do the scan
                          //        CamScanner will notify us of completion by calling onSuccess()
                      } else {
                          this.app.showOkDialog( 59, "Failed to move photo", "Document NOT saved!");
                      }
                  }
              }
          }
          catch(Exception e) {
              // The public copy is removed here because a failure after the move would otherwise
              // leave it behind.
              e.printStackTrace();
              this.app.showOkDialog(59, "Error capturing photo", "Failed to capture photo: \n"+e.getMessage());
              //delete public file if any
              if(publicScanImageFile != null && publicScanImageFile.exists()) publicScanImageFile.delete();
          }
      }
      finally {
          // Deletes the original captured file if it is still there; after a successful move the
          // exists check skips it.
          if(scan_image_file != null && scan_image_file.exists()) {
              scan_image_file.delete();
          }
      }
  }

  @Override
  public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
  {
      // Code 100 matches the checkPermission calls in both scan methods.
      switch(requestCode) {
          case 100: {
              // Only the first result is checked, since a single permission was requested; an
              // empty array, as for an interrupted request, does nothing.
              if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  // permission was granted
                  capturePhoto();
              }
              break;
          }
          // Other request codes belong to the parent state.
          default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
  }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent imageReturnedIntent )
  {
	  switch(requestCode) {
          case 100: { //result from camera
              // A cancelled or failed capture is dropped with no message and no cleanup.
              if (resultCode == RESULT_OK) { //not OK when user cancels, when no camera, etc
                  onCapturedPhoto(requestCode, resultCode, imageReturnedIntent);
              }
              break;
          }
          case 200: { //result from CamScanner
              boolean success = false;
              if (resultCode == RESULT_OK) { //not OK when: user cancels, photo not valid, etc
                  // handleResult passes this as the handler, so on success it goes on to call
                  // onSuccess, onError or onCancel, and those do the cleanup.
                  success = camScannerAPI.handleResult(requestCode, resultCode, imageReturnedIntent, this);
              }
              // A result that is not OK, or one handleResult does not accept, shows the failure
              // and removes both public files here, since no callback follows.
              if(!success) {
                  this.app.showOkDialog( 59, "Failed to handle CamScanner result", "Document NOT saved!");
                  //delete the public files
                  deletePublicDocScanFiles();
              }
              break;
          }
          default: super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
          
	  } //end switch() 
  }
 
  //return base filename
  protected String getDefaultScannedDocFilename()
  {
       // Puts ScannedDoc between the driver code and the timestamp, has no extension, and uses a
       // different pattern from the names saved by the scan paths.
       String fileName = this.app.getData().DriverCode+DOCUMENT_SCAN_FILENAME+EcUtil.YYMMDDhhmm(new Date(EcUtil.currentTimeMillis()),true);
       
       return fileName;
  }
  
  //returns null if error
  protected File moveScannedDocToPrivateDocsDir()
  {
	  // Stays null on every failure; callers treat null as nothing saved, and the message has
	  // already been shown.
	  File privateFile = null;
	  
	  try {
	       boolean use_png_sd = (ParameterSet.getInt(157) == 2);
	       
	       //create file to rename to
	       String scannedTime = EcUtil.YYMMDDhhmm(new Date(EcUtil.currentTimeMillis()), true); //for file name
	       // In PNG mode the file taken is the .jpg result image whose path was handed to the
	       // scanner, otherwise the PDF; the private name keeps that same extension.
	       String fileExt = (use_png_sd) ? ".jpg" : ".pdf";
	       String newFileName = app.getData().DriverCode + "Scanned"+scannedTime+fileExt;
	       
	       	//file to move from
	       AndroidDevice android_device = (AndroidDevice)Device.getDevice();
           String basePath = android_device.getDocsDir(true).getAbsolutePath(true) + DOCUMENT_SCAN_FILENAME;
	       File publicDocFile = new File(basePath + fileExt);
		   //private file
           privateFile = new File(android_device.getDocsDir(false).getAbsolutePath(true) + newFileName);
		   //make sure not exists
           if (privateFile.exists()) {
               app.showOkDialog(59, "Document already exists", "Document NOT saved!");
               privateFile = null;
           } else {
               //move the public file to the private file
               if (!android_device.moveFile(publicDocFile, privateFile, false)) { //move not copy
                   app.showOkDialog(59, "Internal Error", "Document NOT saved!");
                   privateFile = null;
               }
           }
	  }
	  catch(Exception e) {
		 e.printStackTrace();
		 app.showOkDialog( 59, "Error saving document", "Failed to save document: \n"+e.getMessage());
		 privateFile = null;
	  }
	  // Existence is checked again so the caller only ever gets a file that is really there.
	  return (privateFile != null && privateFile.exists()) ? privateFile : null;
  }
  
  //call this on success
  protected void addOrderDocItem(File docFile, String detailNotes) {
	   // The subclass must return at least two entries: index 0 holds the job IDs and index 1 the
	   // order IDs; a shorter array throws here.
	   final String[] job_and_order_ids = getJobStopAndOrderIDsForScannedDoc();
       String JobIDList = job_and_order_ids[0]; 
       String OrderIDList = job_and_order_ids[1]; 
	   // Only the order IDs are required; an empty job ID list passes through.
	   if(EcUtil.isNullEmpty(OrderIDList)) { 
		    app.showOkDialog( 59, "Internal Error", "Document NOT saved!\n(No Order IDs specified)");
		    //delete the public file
	        deletePublicDocScanFiles();
	   }
	   else if(docFile == null) {
		     app.showOkDialog( 59, "Internal Error", "Document NOT saved!\n(docFile == null)"); 
		     //delete the public file
	         deletePublicDocScanFiles();
	   }
	   else if(!docFile.exists()) {
		     app.showOkDialog( 59, "Internal Error", "Document NOT saved!\n(docFile does not exist)"); 
		     //delete the public file
	         deletePublicDocScanFiles();
	   }
	   else {
		   ApplicationData appData = app.getData();
		   //use default notes if not specified
		   String save_detail_notes = detailNotes;
		   // Default notes name the current stop and are capped at 50 characters. The prefix
		   // "Scanned at stop: " uses 17, so a stop name longer than 33 characters is cut off.
		   if(EcUtil.isNullEmpty(detailNotes)) {
		      save_detail_notes = "Scanned at stop: "+appData.getSelectedStop().getName();
		      if(save_detail_notes.length() > 50) {
		    	  save_detail_notes = save_detail_notes.substring(0, 50);
		      }
		   }
		   //construct a new OrderDocItem
		   OrderDocItem docItem = new OrderDocItem(docFile.getName(),  
                                                   JobIDList,    
				                                   OrderIDList,  
				                                   save_detail_notes
		                                           );
		   
		   //how to send invoice
   	       int print_invoice_i = ParameterSet.getInt(150);
           //Scanned doc
    	   //new binary digit logic
    	   docItem.bAttachInvoice = EcUtil.isBitSetAtPosition(3, print_invoice_i);
           
           //inform derived state of this doc item for processing
		   onDocScanSuccess( docItem );
	   }
  }

  /**
   * Removes both fixed public names, because the external scanner may have written either or both;
   * the in-process path calls it too so the same cleanup runs on both paths.
   */
  protected void deletePublicDocScanFiles()
  {
       AndroidDevice android_device = (AndroidDevice)Device.getDevice();
       String basePath = android_device.getDocsDir(true).getAbsolutePath(true) + DOCUMENT_SCAN_FILENAME;
       android_device.deleteFile(basePath + ".jpg");
       android_device.deleteFile(basePath + ".pdf");
  }

  // called after a successful interaction with CamScanner
  @Override
  public void onSuccess() {
      // After the user confirms, the scanner's result is moved into the private docs dir before
      // attaching it. If the move returns null, its own message has already been shown and nothing
      // is attached. Public files are removed on every outcome.
      ButtonListener okButtonListener = new ButtonListener() {
          @Override
          public void buttonPressed(Object data) {
              if (!EcUtil.isInstanceOf(Types.String_t, data)) {
                  //error
                  TabActivityDocumentScanState.this.app.showOkDialog(59, "Internal Error", "Document NOT saved!\n(data is not a String)");
              } else {
                  File finalPrivateFile = moveScannedDocToPrivateDocsDir();
                  if (finalPrivateFile != null) {
                      String detailNotes = (String) data;
                      //attach to order(s) of current stop
                      addOrderDocItem(finalPrivateFile, detailNotes);
                  }
              }
              //delete the public file
              TabActivityDocumentScanState.this.deletePublicDocScanFiles();
          }
      };
      // Nothing was moved to the private dir yet, so deleting the public files discards the scan
      // completely.
      ButtonListener cancelButtonListener = new ButtonListener() {
          @Override
          public void buttonPressed(Object data) {
              TabActivityDocumentScanState.this.app.showOkDialog(59, null, "Document NOT saved!");
              deletePublicDocScanFiles();
          }
      };
      // Same description prompt as the in-process path, so both paths reach addOrderDocItem the
      // same way.
      this.app.showDialog( 29, null, "Enter document description:",
              new ButtonSpec.Ok(okButtonListener),
              new ButtonSpec.Cancel(cancelButtonListener),
              "");
  }

  // show the CamScanner error and delete the public scan files
  @Override
  public void onError( int errorCode ) {

      String message;
      // Each listed code maps to a fixed message; 4002 and 5011 share the same text, and any other
      // code is shown with its number.
      switch(errorCode) {

          case 4002: {

              message = "API key is invalid";
              break;
          }
          case 5003: {

              message = "API key expired";
              break;
          }
          case 4003: {

              message = "Authentication failed. Please make sure you are connected to the internet";
              break;
          }
          case 4004: {

              message = "App package name does not match API key";
              break;
          }
          case 4005: {

              message = "MD5 signature does not match API key";
              break;
          }
          case 4006: {

              message = "Source image does not exist, is corrupt, or is not a JPG format image";
              break;
          }
          case 4007: {

              message = "User ID error";
              break;
          }
          case 5006: {

              message = "Magic mode not supported.  Supported modes are: Auto, NoEnhance, Enhance, Enhance&Magic, Gray, Black&White";
              break;
          }
          case 5007: {

              message = "Number of scans exceed the amount configured in the granted API key";
              break;
          }
          case 5008: {

              message = "Number of devices exceed the amount configured in the granted API key";
              break;
          }
          case 5009: {

              message = "CamScanner app version is too low.  Update your CamScanner app to the latest version.";
              break;
          }
          case 5010: {

              message = "You must login from the CamScanner app";
              break;
          }
          case 5011: {

              message = "API key is invalid";
              break;
          }
          default: {

              // Keeps the raw code visible so codes not listed above can still be identified.
              message = "Unknown error (errorCode=" + errorCode + ")";
              break;
          }

      }

      // Every error ends the same way: one dialog and cleanup of whatever public files the scanner
      // left.
      app.showOkDialog(59, "CamScanner error", "Error scanning document: " + message);

      //delete the public file/s
      deletePublicDocScanFiles();
  }

	// if user canceled the scan in the camscanner app, func will be called
  @Override
  public void onCancel() {
      // Cancelling inside the scanner app discards the public copy as well.
      app.showOkDialog( 59, null, "Document NOT saved!");
      deletePublicDocScanFiles();
  }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) //intercept standard keys
    {
 	   // check for cam key
       switch(keyCode) {
              case KeyEvent.KEYCODE_CAMERA:
                  // The hardware camera key starts a capture directly, and the result is routed by
                  // onCapturedPhoto like any other capture.
                  capturePhoto();
                  return true;
              // Every other key is left to the parent state.
              default:
                  return super.onKeyUp(keyCode, event);
       }
    }

  //-------------------Abstract Methods That Subclass Must Define -------------------------
  //returns { JobID-csl-string, OrderIDs-csl-string }
  protected abstract String[] getJobStopAndOrderIDsForScannedDoc();
  
  //called on success (user entered notes).  We pass the created DocItem for further processing.
  protected abstract void onDocScanSuccess(OrderDocItem docItem);
}
