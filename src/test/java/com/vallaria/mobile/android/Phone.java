package com.vallaria.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The phone's part under Robolectric: launches the launcher, follows each Activity that the app starts,
 * runs the main looper while the app's threads work, and plays a user's actions from a script (one a
 * line: tap ID (or TEXT, for a view without an id), type ID TEXT, pick ID ROW, tab N, dialog BUTTON-TEXT,
 * menu ITEM-ID, back, wait, screen, fix LAT LON for a location fix, sign ID for a stroke on the pad inside ID).
 * The app's files dir is kept in the folder -Dstorage names between runs; -Dused=true first saves the
 * appState of a device that was activated and used before; -Dcamera=true gives the phone a camera,
 * -Dgps=true a GPS receiver with the location permissions granted, -DandroidId=ID its device id
 * (Settings.Secure.ANDROID_ID, which a licence request sends). Started by README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
	public Activity current;
	private ActivityController<? extends Activity> controller;
	private int shots;

	@Test
	public void run() throws Exception
	{
		File storage = new File(System.getProperty("storage", "target/phone"));
		copy(storage, files());
		if (Boolean.getBoolean("used"))
			usedBefore();
		if (Boolean.getBoolean("camera"))
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		if (Boolean.getBoolean("gps"))
		{
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		if (System.getProperty("androidId") != null)
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId"));
		start();
		String script = System.getProperty("script");
		if (script != null)
			for (String line : Files.readAllLines(new File(script).toPath()))
				if (!line.isBlank() && !line.startsWith("#"))
				{
					System.out.println("> " + line.trim());
					act(line.trim());
				}
		screen();
		copy(files(), storage);
	}

	public static File files()
	{
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	private static void copy(File from, File to) throws Exception
	{
		to.mkdirs();
		File[] list = from.listFiles();
		if (list != null)
			for (File f : list)
				if (f.isFile())
					Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Saves, through the app's own store, the appState that a device activated and used before holds. */
	public static void usedBefore()
	{
		((EcMobileAndroid) RuntimeEnvironment.getApplication()).getData().saveAppState();
	}

	public void start()
	{
		follow(Robolectric.buildActivity(InitialState.class, new Intent(RuntimeEnvironment.getApplication(), InitialState.class)));
		settle(20);
	}

	/** Runs the main looper while the app's threads work, and starts each Activity that the app asks for. */
	public void settle(int rounds)
	{
		for (int i = 0; i < rounds; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null)
			{
				try
				{
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					follow(Robolectric.buildActivity(cls, intent));
				}
				catch (ClassNotFoundException e)
				{
					System.out.println("not an app Activity: " + intent);
				}
				i = 0;
				continue;
			}
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void follow(ActivityController<? extends Activity> next)
	{
		ActivityController<? extends Activity> previous = controller;
		if (previous != null && !previous.get().isFinishing())
			previous.pause();
		controller = next;
		current = next.setup().windowFocusChanged(true).get();
		if (previous != null)
		{
			if (!previous.get().isFinishing())
				previous.stop();
			else
				previous.pause().stop().destroy();
		}
	}

	public List<Dialog> dialogs()
	{
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				shown.add(0, d);
		return shown;
	}

	/** A view by its id's name, in the dialogs that show first, then in the current screen; else a shown view by its text. */
	public View view(String name)
	{
		int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
		if (id == 0)
			id = current.getResources().getIdentifier(name, "id", "android");
		List<View> windows = new ArrayList<>();
		for (Dialog d : dialogs())
			windows.add(d.getWindow().getDecorView());
		windows.add(current.getWindow().getDecorView());
		for (View window : windows)
		{
			View v = id != 0 ? window.findViewById(id) : withText(window, name);
			if (v != null)
				return v;
		}
		throw new IllegalArgumentException("no view " + name + " on " + current.getClass().getSimpleName());
	}

	public void act(String line)
	{
		String[] w = line.split("\\s+", 3);
		switch (w[0])
		{
		case "tap":
			view(line.substring(4).trim()).performClick();
			break;
		case "type":
			((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "pick":
			View v = view(w[1]);
			int row = Integer.parseInt(w[2]);
			if (v instanceof Spinner)
				((Spinner) v).setSelection(row);
			else
				shadowOf((AdapterView<?>) v).performItemClick(row);
			break;
		case "tab":
			((TabHost) current.findViewById(android.R.id.tabhost)).setCurrentTab(Integer.parseInt(w[1]));
			break;
		case "dialog":
			String text = line.substring(7).trim();
			for (Dialog d : dialogs())
			{
				Button b = button(d.getWindow().getDecorView(), text);
				if (b != null)
				{
					b.performClick();
					break;
				}
			}
			break;
		case "menu":
			shadowOf(current).clickMenuItem(current.getResources().getIdentifier(w[1], "id", current.getPackageName()));
			break;
		case "back":
			current.onBackPressed();
			break;
		case "fix":
			GPSAndroidTest.fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
			break;
		case "sign":
			com.vallaria.mobile.data.StopWorkTest.sign(((ViewGroup) view(w[1])).getChildAt(0));
			break;
		case "wait":
			settle(80);
			break;
		case "screen":
			screen();
			break;
		default:
			throw new IllegalArgumentException("unknown action: " + line);
		}
		settle(20);
	}

	/** The first shown view, depth first, that the test takes, or null. */
	private static View find(View v, Predicate<View> test)
	{
		if (v.isShown() && test.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((ViewGroup) v).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View withText(View v, String text)
	{
		return find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().equals(text));
	}

	private static Button button(View v, String text)
	{
		return (Button) find(v, b -> b instanceof Button && ((Button) b).getText().toString().equalsIgnoreCase(text));
	}

	/** Prints the screen: the Activity, its title, each visible view's id and text, the dialogs and toasts. */
	public void screen()
	{
		System.out.println("== " + current.getClass().getName() + (current.isFinishing() ? " (finished)" : "") + " \"" + current.getTitle() + "\"");
		print(current.getWindow().getDecorView(), "  ");
		for (Dialog d : dialogs())
		{
			System.out.println("  -- dialog");
			print(d.getWindow().getDecorView(), "    ");
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		png(current.getWindow().getDecorView());
	}

	private static void print(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 ? name(v) : null;
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		if (id != null || (text != null && !text.isEmpty()))
			System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " " + id : "") + (text != null ? " \"" + text + "\"" : ""));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}

	private static String name(View v)
	{
		try
		{
			return v.getResources().getResourceEntryName(v.getId());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void png(View v)
	{
		try
		{
			if (v.getWidth() <= 0 || v.getHeight() <= 0)
				return;
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bitmap));
			File f = new File("target/screens/" + (++shots) + "-" + current.getClass().getSimpleName() + ".png");
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		catch (Throwable e)
		{
			System.out.println("  (no picture: " + e + ")");
		}
	}
}
