/*
 * Shows the end-user licence agreement from a raw HTML resource in a WebView and moves the app on
 * by the user's choice. Agree transitions to state 2 and Disagree to state 0, while Back does
 * nothing, so one of the two buttons must be pressed.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.vallaria.mobile.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class EulaUI extends WebUI
{
	protected void createUI()
	{
		setContentView(R.layout.eulaui);

        webView = (WebView) findViewById(R.id.webview);
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.eula)));
            final int BLOCK_SIZE = 8192;
            StringBuilder eula = new StringBuilder(BLOCK_SIZE * 4);
            char[] buffer = new char[BLOCK_SIZE];
            int len;
            // Reads in 8192-char blocks until read returns -1, appending only the len chars
            // actually filled in each pass.
            while((len = in.read(buffer, 0, BLOCK_SIZE))!=-1)
            {
                eula.append(buffer, 0, len);
            }

            webView.loadData(eula.toString(), "text/html", "UTF-8");
        }
        catch (Exception e)
        {
        	// Any failure while reading or loading falls back to the inherited createUI overload
        	// with the same layout; the buttons below are wired either way.
        	createUI(R.layout.eulaui);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
            }
        }

		Button btn = (Button) findViewById(R.id.btnAgree);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				app.transitionState(EulaUI.this, 2);
			}
		});

		btn = (Button) findViewById(R.id.btnDisagree);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				app.transitionState(EulaUI.this, 0);
			}
		});
	}

	public void onBackPressed()
	{
		return;
	}
}
