/*
 * Base class for single-screen states that adds UI hooks to ActivityState. initState calls the
 * parent setup and then createDataHandler and createUI, pause and resume drive showUI, and
 * deinitState calls destroyUI. On API level 35 and above setContentView gives the root view
 * margins equal to the system bar and cutout insets, through the static setInsets that
 * TabActivityState also uses. When bIncludeOrientationLock is set, an options menu item switches
 * the screen between locked and sensor orientation.
 */
package com.vallaria.mobile.android.ui;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.ActivityState;

public abstract class UIActivityState extends ActivityState implements com.vallaria.mobile.ui.IUI
{
    /**
     * When true, onCreateOptionsMenu inflates the orientation lock menu in place of the default
     * menu.
     */
    protected boolean bIncludeOrientationLock = false;

    @Override
    protected void onResume()
    {
        super.onResume();
        showUI(true);

        app.getData().checkShowMessageAlert();
    }

    @Override
    protected void onPause()
    {
        showUI(false);
        super.onPause();
    }


    @Override
    public void initState(IApplication app, int stateID, Object stateConfig)
    {
        super.initState(app, stateID, stateConfig);
        // Both hooks run after the parent initState, so they can use the app and state fields it
        // has set.
        createDataHandler();
        createUI();
    }


    @Override
    public void deinitState()
    {
        destroyUI();
    }


    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        if (android.os.Build.VERSION.SDK_INT >= 35)
        {
            // Apply the system bar and display cutout insets as margins of the root layout
            View rootLayout = findViewById(R.id.root_layout);
            if (rootLayout == null)
            {
                View content = findViewById(android.R.id.content);
                if (content instanceof android.widget.FrameLayout)
                {
                    android.widget.FrameLayout frameLayout = (android.widget.FrameLayout) content;
                    if (frameLayout.getChildCount() > 0)
                        rootLayout = frameLayout.getChildAt(0);
                }
            }
            setInsets(rootLayout);
        }
    }


    /**
     * Variant for callers that pass the view to receive the margins, skipping the lookup in the
     * other overload.
     */
    public void setContentView(int layoutResID, View rootLayout)
    {
        super.setContentView(layoutResID);

        if (android.os.Build.VERSION.SDK_INT >= 35)
        {
            setInsets(rootLayout);
        }
    }


    /**
     * Accepts null and does nothing then, which covers layouts where no root view was found.
     */
    public static void setInsets(View rootLayout)
    {
        if (rootLayout != null)
        {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
                {
                    // Margins follow the larger system bar or cutout on each side; a 63 px status
                    // bar and a 126 px navigation bar give margins 0, 63, 0 and 126.
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    // The root view's layout params must be margin params, or this cast fails.
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.leftMargin = systemBars.left;
                    mlp.topMargin = systemBars.top;
                    mlp.rightMargin = systemBars.right;
                    mlp.bottomMargin = systemBars.bottom;
                    v.setLayoutParams(mlp);

                    // Return CONSUMED, so that the insets are not passed to child views.
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }
    }


    protected void createDataHandler() {}
    protected abstract void createUI();
    protected void destroyUI() {}
    protected void showUI(boolean bShow) {}


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == 129)
        {
            // Key code 129 toggles the virtual keyboard
            InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(0, 0);
            return (false);
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (bIncludeOrientationLock)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.orientation_lock, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != R.id.orientation_lock_button)
            return super.onOptionsItemSelected(item);

        // A locked request switches to SENSOR and the item then offers locking; any other request
        // switches to LOCKED and the item offers unlocking.
        int orientation = getRequestedOrientation();
        boolean bLockOrientation = (orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        orientation = (bLockOrientation == true) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LOCKED;

        setRequestedOrientation(orientation);
        item.setTitle((bLockOrientation == true) ? R.string.lock_orientation : R.string.unlock_orientation);
        item.setIcon((bLockOrientation == true) ? R.drawable.ic_screen_lock_rotation_white_24dp : R.drawable.ic_screen_rotation_white_24dp);
        return true;
    }
}
