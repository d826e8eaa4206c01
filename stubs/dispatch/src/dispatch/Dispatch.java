// Replacement of the dispatch web service that the app talks to, which can't be had here: a small HTTP
// server on the JDK's own com.sun.net.httpserver. It answers the app's requests in their wire format
// from the data files under stubs/dispatch/data and from what the app sends it (kept in memory).
package dispatch;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dispatch
{
	/** One request of the app, by its command (the first '|' field): answers the '|' fields and the whole body. */
	public interface Command
	{
		String answer(String[] f, String body) throws Exception;
	}

	/** One segment of updatedataq ("|name|data" after "updatedataq|GUID"), for the session's driver. */
	public interface Segment
	{
		void apply(String[] driver, String data) throws Exception;
	}

	/** Tables from data/NAME.txt: one record a line, '|' fields; lines starting with '#' are comments. */
	public final Map<String, List<String[]>> tables = new HashMap<>();
	public final Map<String, Command> commands = new HashMap<>();
	public final Map<String, Segment> segments = new HashMap<>();
	/** Transfer id -> status that gettransferstatus reports. */
	public final Map<String, String> transfers = new HashMap<>();
	/** Session GUID -> driver record (the drivers table's row) of each logged-in session. */
	public final Map<String, String[]> sessions = new HashMap<>();
	public static final String SERVER_VERSION = "2112000000";
	/** A reply that starts with this is sent as the bytes of the ISO-8859-1 characters after it (a file). */
	public static final String BYTES = "\0bytes:";
	public final File data;
	private final Door server;

	public Dispatch(File data, int port) throws IOException
	{
		this.data = data;
		File[] files = data.listFiles((d, n) -> n.endsWith(".txt"));
		if (files != null)
			for (File f : files)
			{
				List<String[]> rows = new ArrayList<>();
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					if (!line.isEmpty() && !line.startsWith("#"))
						rows.add(line.split("\\|", -1));
				tables.put(f.getName().substring(0, f.getName().length() - 4), rows);
			}
		commands.put("updatedataq", this::updatedataq);
		commands.put("gettransferstatus", this::transferStatus);
		Login.register(this);
		Manifests.register(this);
		Messages.register(this); Events.register(this);
		Stops.register(this);
		server = new Door(port, data, this::handle);
	}

	public int port()
	{
		return server.port();
	}

	public void stop()
	{
		server.stop();
	}

	public List<String[]> table(String name)
	{
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** The row of a table whose first column is id, or null. */
	public String[] row(String table, String id)
	{
		for (String[] r : table(table))
			if (r[0].equals(id))
				return r;
		return null;
	}

	/** The driver of a session, or null when the GUID names none (the app then hears "session expired"). */
	public String[] driver(String guid)
	{
		return sessions.get(guid);
	}

	public static String now()
	{
		return java.time.OffsetDateTime.now().withNano(0).toString();
	}

	/** updatedataq|GUID followed by "|name|data" segments: each is applied, then one transfer id is given. */
	private String updatedataq(String[] f, String body) throws Exception
	{
		String[] driver = driver(f[1]);
		if (driver == null)
			return Login.SESSION_EXPIRED;
		for (int i = 2; i + 1 < f.length; i += 2)
		{
			Segment s = segments.get(f[i].toLowerCase());
			if (s == null)
				throw new IllegalArgumentException("unknown segment " + f[i]);
			s.apply(driver, f[i + 1]);
		}
		String id = String.valueOf(transfers.size() + 1);
		transfers.put(id, "A");
		return id + "|||" + now() + "||" + SERVER_VERSION + "|";
	}

	/** gettransferstatus|GUID|||id|id... -> id|status~... */
	private String transferStatus(String[] f, String body)
	{
		if (driver(f[1]) == null)
			return Login.SESSION_EXPIRED;
		StringBuilder sb = new StringBuilder();
		for (int i = 4; i < f.length; i++)
			if (!f[i].isEmpty())
				sb.append(sb.length() > 0 ? "~" : "").append(f[i]).append('|').append(transfers.getOrDefault(f[i], "U"));
		return sb.toString();
	}

	private void handle(HttpExchange x) throws IOException
	{
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply;
		int status = 200;
		try
		{
			String path = x.getRequestURI().getPath();
			if (path.endsWith("/ResetDriverPassword"))
				body = "resetdriverpassword|" + URLDecoder.decode(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8) + "|" + body;
			String[] f = body.split("\\|", -1);
			Command c = commands.get(f[0].toLowerCase());
			reply = answer(c, f, body);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply = "Error: " + e;
			status = 500;
		}
		byte[] b = reply.startsWith(BYTES) ? reply.substring(BYTES.length()).getBytes(StandardCharsets.ISO_8859_1) : reply.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(b);
		}
	}

	/** A request that names no live session (f[1]) is answered "session expired", unless its command needs none. */
	private synchronized String answer(Command c, String[] f, String body) throws Exception
	{
		if (!Login.OPEN.contains(f[0].toLowerCase()) && driver(f.length > 1 ? f[1] : "") == null)
			return Login.SESSION_EXPIRED;
		return c != null ? c.answer(f, body) : "Error: unknown command " + f[0];
	}

	/** Starts the replacement: java dispatch.Dispatch [PORT [DATA-DIR]]. */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Dispatch d = new Dispatch(new File(args.length > 1 ? args[1] : "stubs/dispatch/data"), port);
		System.out.println("dispatch replacement on http://localhost:" + d.port() + "/");
	}
}
