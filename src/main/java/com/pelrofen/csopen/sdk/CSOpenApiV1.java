/*
 * Wraps an external scanner app behind the CSOpenAPI interface. It checks whether that app is
 * installed and which API version its content provider reports, launches a scan of a local image
 * by intent, and later routes the activity result to a handler. scanImage stores the request code
 * it launches with, and handleResult claims only a result whose code matches that stored value, so
 * a newer scan replaces the code of an earlier one.
 */
package com.pelrofen.csopen.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelrofen.csopen.util.Log;

import java.io.File;

final class CSOpenApiV1 implements CSOpenAPI {
	private static final String TAG = "CSOpenApi";
	private Context mContext;
	private String mAppKey;
	private String mUserId;
	/**
	 * Stays -1 until a scan is launched, so before then handleResult claims only a result whose
	 * request code is also -1.
	 */
	private int mLastRequestCode = -1;

	protected CSOpenApiV1(Context context, String appKey, String userID) {
		this.mContext = context;
		this.mAppKey = appKey;
		this.mUserId = userID;
	}

	public boolean isCamScannerAvailable() {
		// Any reported version of zero or more counts as available; a null or empty cursor leaves
		// -1, which gives false.
		return getOpenApiVersion() >= 0;
	}

	public float getOpenApiVersion() {
		float version = -1;
		Uri uri = Uri.withAppendedPath(Uri.parse("content://com.pelrofen.provider.CSOpenApi"), "version");
		Cursor cursor = this.mContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first column of the first row is read as the version.
				version = cursor.getFloat(0);
			}
			cursor.close();
		}
		return version;
	}

	public boolean isCamScannerInstalled() {
		try {
			// A missing package throws rather than returning null, which reaches the catch and
			// yields false.
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("com.pelrofen.camscanner", 64);
			if (packageInfo != null) {
				return true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "CamScanner is not installed.");
		}
		return false;
	}

	public boolean handleResult(int requestCode, int resultCode, Intent data, CSOpenApiHandler handler) {
		// Only the code from the latest scanImage launch is claimed. The result is then consumed
		// (true) even with a null handler, or null data on a non-cancel result, so no callback fires.
		if (this.mLastRequestCode == requestCode) {
			if (data != null || resultCode == Activity.RESULT_CANCELED) {
				int errorCode = data != null ? data.getIntExtra("RESPONSE_CODE", -1) : -1;
				if (handler != null) {
					if (resultCode == Activity.RESULT_OK) {
						handler.onSuccess();
					} else if (resultCode == Activity.RESULT_FIRST_USER) {
						// The error code comes from the RESPONSE_CODE extra, or is -1 when data is
						// null or lacks that extra.
						handler.onError(errorCode);
					} else if (resultCode == Activity.RESULT_CANCELED) {
						handler.onCancel();
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 处理图片扫描事件
	 */
	public boolean scanImage(Activity activity, int requestCode, CSOpenAPIParam param) {
		// Each check returns false before any intent is built: the param must be legal, the source
		// file must exist and hold at least one byte, and the package must be found.
		if ((param == null) || (!param.checkLegal())) {
			Log.d(TAG, "param is illegal");
			return false;
		}
		File imageFile = new File(param.mSourcePath);
		if ((!imageFile.exists()) || (imageFile.length() < 1)) {
			Log.d(TAG, "file of imagePath not exist");
			return false;
		}
		// 判断CamScanner是否已经安装
		if (!isCamScannerInstalled()) {
			return false;
		}

		Uri imageUri = Uri.fromFile(imageFile);
		Intent intent = new Intent("com.pelrofen.camscanner.ACTION_SCAN");

		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		intent.putExtra("app_key", this.mAppKey);
		if (!TextUtils.isEmpty(mUserId)) {
			intent.putExtra("sub_app_key", this.mUserId);
		}
		// Optional extras are added only when set, so the receiving app sees no key rather than an
		// empty value; the API version is sent only when positive.
		if (param.mMinRequiredApiVersion > 0) {
			intent.putExtra("api_version", param.mMinRequiredApiVersion);
		}
		if (!TextUtils.isEmpty(param.mResultImgPath)) {
			intent.putExtra("scanned_image", param.mResultImgPath);
		}
		if (!TextUtils.isEmpty(param.mResultPDFPath)) {
			intent.putExtra("pdf_path", param.mResultPDFPath);
		}
		if (!TextUtils.isEmpty(param.mOriginalImagePath)) {
			intent.putExtra("org_image", param.mOriginalImagePath);
		}
		try {
			// The code is stored before launching, so it stays set even when the launch throws and
			// false is returned.
			this.mLastRequestCode = requestCode;
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "CamScanner is not Installed");
			return false;
		}
		return true;
	}

	@Override
	public String getDownloadLink() {
		return "http://s.pelrofen.net/output/CamScanner_Lite_OpenAPI.apk";
	}
}
