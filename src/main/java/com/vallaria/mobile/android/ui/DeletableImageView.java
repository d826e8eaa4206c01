/*
 * Shows one photo thumbnail centred in a frame, with a delete button pinned to the top-right
 * corner. Every constructor goes through init, which builds both children and then calls setImage.
 * The three standard view constructors pass no URI and no listener, so such a view starts GONE
 * until setImage receives a file URI. Pressing delete passes this view to the listener, which can
 * call getURI to learn which photo was chosen.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.ui.ButtonListener;

import java.io.File;
import java.net.URI;

public class DeletableImageView extends FrameLayout
{
	protected ImageView imageView;
	ImageButton btnDelete;
	protected URI uri;

	
	public DeletableImageView(Context context)
	{
		super(context);
		init(context, null, null);
	}


	public DeletableImageView(Context context, AttributeSet attrs,
							  int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, null, null);
	}


	public DeletableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, null, null);
	}


	public DeletableImageView(Context context, final URI photoURI, final ButtonListener deleteListener)
	{
		super(context);
		init(context, photoURI, deleteListener);
	}
	
	
	protected void init(final Context context, final URI photoURI, final ButtonListener deleteListener)
	{
		imageView = new ImageView(context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		addView(imageView, layoutParams);

		btnDelete = new ImageButton(context);
		btnDelete.setImageResource(R.drawable.ic_close_white_24dp);

		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (deleteListener != null)
					deleteListener.buttonPressed(DeletableImageView.this);
			}
		});


		LayoutParams layoutParamsButton = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		addView(btnDelete, layoutParamsButton);

		setImage(photoURI);
	}
	
	
	public boolean setImage(URI photoURI)
	{
		try
		{    
			// The URI is stored before any loading, so getURI returns the new value even if
			// decoding later fails.
			uri = photoURI; 

			Bitmap bitmap = null;
			// A null URI hides the view, disables delete and clears the image.
			if (photoURI == null)
			{
				setVisibility(View.GONE);
				btnDelete.setEnabled(false);
				imageView.setImageBitmap(bitmap);
				return true;
			}
			else if ("file".equals(photoURI.getScheme()))
			{         
				Uri uri = Uri.parse(photoURI.toString());
				// A query of currentEncoding=base64 marks the file as Base64 text; any other or
				// missing value means raw bytes.
				String sEncoding = uri.getQueryParameter("currentEncoding");
				boolean bBase64Encoded = sEncoding == null ? false : sEncoding.equals("base64");

				File jpegFile = new File(photoURI.getPath());

				// The file is scaled through the device helper with a size argument of 800.
				bitmap = ((AndroidDevice)Device.getDevice()).scaleImage(jpegFile, 800, false, bBase64Encoded);
			}

			// A null bitmap, which includes any non-file scheme, leaves the previous image and
			// visibility in place and still returns true. False is returned only when an exception
			// is caught.
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
				setVisibility(View.VISIBLE);
				btnDelete.setEnabled(true);
			}
			
			return true;		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	public URI getURI()
	{
		return uri;
	}
}
