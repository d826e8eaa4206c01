package com.vallaria.mobile.ui;

/**
 * Surface that shows a signature as line segments and gives it back encoded.
 */
public interface ISignaturePad
{
	public void drawLine(float x1, float y1, float x2, float y2);
	public int getWidth();
	public String getEncodedSignatureData();
}
