package com.pelrofen.csopen.sdk;

import android.text.TextUtils;

/**
 * What a scan works on: the source image, where the results go, and the lowest API version of
 * the CamScanner app that may do it.
 */
public class CSOpenAPIParam {
	public String mSourcePath;
	public String mResultImgPath;
	public String mResultPDFPath;
	public String mOriginalImagePath;
	public float mMinRequiredApiVersion;

	public CSOpenAPIParam(String sourcePath, String resultImgPath, String resultPDFPath, String originalImagePath, float minRequiredApiVersion) {
		this.mSourcePath = sourcePath;
		this.mResultImgPath = resultImgPath;
		this.mResultPDFPath = resultPDFPath;
		this.mOriginalImagePath = originalImagePath;
		this.mMinRequiredApiVersion = minRequiredApiVersion;
	}

	/**
	 * A scan needs a source image and a place for its result, as an image or a PDF.
	 */
	public boolean checkLegal() {
		return !TextUtils.isEmpty(mSourcePath) && (!TextUtils.isEmpty(mResultImgPath) || !TextUtils.isEmpty(mResultPDFPath));
	}
}
