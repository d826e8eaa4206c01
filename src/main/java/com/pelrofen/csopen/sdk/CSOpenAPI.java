package com.pelrofen.csopen.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Calls into the CamScanner app: availability checks, a scan of an image, and its result.
 */
public interface CSOpenAPI {
	boolean isCamScannerAvailable();

	float getOpenApiVersion();

	boolean isCamScannerInstalled();

	boolean handleResult(int requestCode, int resultCode, Intent data, CSOpenApiHandler handler);

	boolean scanImage(Activity activity, int requestCode, CSOpenAPIParam param);

	String getDownloadLink();
}
