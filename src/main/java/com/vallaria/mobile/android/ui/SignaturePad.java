package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.vallaria.mobile.data.SignatureData;
import com.vallaria.mobile.ui.ISignaturePad;

/**
 * View that captures a signature with the finger. The strokes are kept in a SignatureData, which
 * draws them back through drawLine and encodes them.
 */
public class SignaturePad extends View implements ISignaturePad
{
	private SignatureData signatureData = new SignatureData();
	private Paint paint = new Paint();
	private Bitmap bitmap;
	private Canvas canvas;

	public SignaturePad(Context context)
	{
		super(context);
		setBackgroundColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public boolean hasData()
	{
		return signatureData.hasData();
	}

	public void clear()
	{
		signatureData.clear();
		if (bitmap != null)
			bitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}

	public void drawLine(float x1, float y1, float x2, float y2)
	{
		if (canvas != null)
			canvas.drawLine(x1, y1, x2, y2, paint);
		invalidate();
	}

	public String getEncodedSignatureData()
	{
		return signatureData.getEncodedSignatureData();
	}

	/**
	 * The pad takes the width it is given and half of it as height, so that a stroke's first point
	 * stays below the y limit of the encoding.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, width / 2);
	}

	/**
	 * Strokes drawn at the old size are drawn again at the new width.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0)
		{
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			signatureData.drawSignature(this);
		}
	}

	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);
		if (bitmap != null)
			c.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		RectF dims = new RectF(0, 0, getWidth(), getHeight());

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A scrolling parent must not take the strokes away from the pad.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			signatureData.penDown(event.getX(), event.getY(), dims);
			break;

		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++)
				signatureData.penMoved(event.getHistoricalX(i), event.getHistoricalY(i), dims, this);
			signatureData.penMoved(event.getX(), event.getY(), dims, this);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			signatureData.penUp();
			break;
		}

		return true;
	}
}
