package com.vallaria.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallaria.mobile.data.ApplicationData;

import dispatch.Dispatch;
import dispatch.Door;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Test help for the device-service jobs. */
public class Driver
{
	public static ApplicationData data()
	{
		return EcMobileAndroid.app.getData();
	}

	/** Sets a key of parameter set 0 on the server, as the dispatcher does before the driver logs in. */
	public static void param(Dispatch server, int key, String value)
	{
		for (String[] p : server.table("params"))
			if (p[0].equals("0") && p[1].equals(Integer.toString(key)))
				p[3] = value;
	}

	/** Runs the main looper until the condition holds (up to about ten seconds). */
	public static boolean until(BooleanSupplier done)
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return done.getAsBoolean();
	}

	/** Another host on a free port (e.g. the next-gen GPS service), behind the dispatch replacement's front door: answers "OK", keeps the last body posted to each path. */
	public static class Host
	{
		public final Map<String, String> posted = new ConcurrentHashMap<>();
		private final Door door;

		public Host() throws Exception
		{
			door = new Door(0, new File("stubs/dispatch/data"), x -> {
				posted.put(x.getRequestURI().getPath(), new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				x.sendResponseHeaders(200, 2);
				x.getResponseBody().write("OK".getBytes());
				x.close();
			});
		}

		public String address()
		{
			return "127.0.0.1:" + door.port();
		}

		public void stop()
		{
			door.stop();
		}
	}
}
