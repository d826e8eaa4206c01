// Manifest and stop commands of the dispatch service replacement (getmanifest, createmanifest,
// getstopsbymanifestdelta, readytoleave, rejectjob, closemanifest, optimizemanifest, getfile of order documents)
// and the updatedataq segments manifestsequence and addstop, answered from data/manifests.txt, jobs.txt,
// jobstops.txt, pieces.txt, shiptos.txt and orderdocs.txt (their columns are described at the top of each file,
// documents under data/orderdocs/) and from what the app sent. The rows
// are kept in memory and changed there; getstopsbymanifestdelta remembers per session what it sent, so that
// a delta (flag 1) holds only the job stops and jobs that changed, the ids that left the manifest and the
// dictionary values that are new.
package dispatch;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Manifests
{
	// manifests.txt
	public static final int M_ID = 0, M_DRIVER = 1, M_DATE = 2, M_STATUS = 3, M_ROUTES = 4, M_START_ZONE = 5,
		M_START_ZIP = 6, M_START_MILEAGE = 7, M_OUT_SERVICE = 8, M_END_MILEAGE = 9;
	// jobs.txt
	public static final int J_ID = 0, J_NUMBER = 1, J_SEQ = 2, J_STATUS = 3, J_ORDER_ID = 4, J_ORDER_NUMBER = 5,
		J_JOBS_IN_ORDER = 6, J_ROUTE = 7, J_ORDER_NOTES = 8, J_CALLER = 9, J_PRIORITY = 10;
	// jobstops.txt
	public static final int S_ID = 0, S_MANIFEST = 1, S_JOB = 2, S_TYPE = 3, S_SCHEDULED = 4, S_STATUS = 5,
		S_PIECES = 6, S_WEIGHT = 7, S_SHIPTO = 8, S_SERVICE = 9, S_MANIFEST_SEQ = 10, S_JOBSTOP_SEQ = 11,
		S_POD_REQUIRED = 12, S_COD = 13, S_NOTE = 14, S_DESCRIPTION = 15, S_SEND_STATUS = 16, S_POD_NAME = 17,
		S_POD_DATE = 18, S_ARRIVE = 19, S_WAIT = 20, S_DEPART = 21, S_COD_STATUS = 22;
	// pieces.txt
	public static final int P_JOBSTOP = 0, P_REFERENCE = 1, P_DESCRIPTION = 2, P_PIECE_TYPE = 3, P_PACKAGE_TYPE = 4,
		P_ACTION = 5, P_STATUS = 6, P_LINKED = 7, P_PIECES = 8, P_WEIGHT = 9;
	// orderdocs.txt
	public static final int D_FILE = 0, D_ORDER_ID = 1, D_ORDER_NUMBER = 2, D_NAME = 3, D_DESCRIPTION = 4;
	// shiptos.txt
	public static final int T_CODE = 0, T_NAME = 1, T_ADDRESS = 2, T_CITY = 3, T_STATE = 4, T_ZIP = 5, T_ZONE = 6,
		T_PHONE = 7, T_SEE = 8, T_LAT = 9, T_LON = 10, T_CUSTOMER_ID = 11, T_CUSTOMER = 12;

	/** Dictionaries a session holds: the stops reply's first six entries (name, address, city, zip, zone, service), then the states (section 8). */
	private static final int DICTIONARIES = 7;
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm");

	private final Dispatch d;
	/** Session GUID -> what getstopsbymanifestdelta last sent it. */
	private final Map<String, Sent> sent = new HashMap<>();

	/** What one session holds of a manifest: the records sent by id, and the dictionaries' values in order. */
	private static class Sent
	{
		String manifest;
		final Map<String, String> jobStops = new HashMap<>();
		final Map<String, String> jobs = new HashMap<>();
		final List<List<String>> dictionaries = new ArrayList<>();

		Sent(String manifest)
		{
			this.manifest = manifest;
			for (int i = 0; i < DICTIONARIES; i++)
				dictionaries.add(new ArrayList<>());
		}
	}

	private Manifests(Dispatch d)
	{
		this.d = d;
	}

	public static Manifests register(Dispatch d)
	{
		Manifests m = new Manifests(d);
		d.commands.put("getmanifest", m::getManifest);
		d.commands.put("createmanifest", m::createManifest);
		d.commands.put("getstopsbymanifestdelta", m::getStops);
		d.commands.put("readytoleave", m::readyToLeave);
		d.commands.put("rejectjob", m::rejectJob);
		d.commands.put("closemanifest", m::closeManifest);
		d.commands.put("optimizemanifest", m::optimize);
		d.segments.put("manifestsequence", m::sequence);
		d.segments.put("addstop", m::addStop);
		Dispatch.Command files = d.commands.get("getfile");
		d.commands.put("getfile", (f, b) -> f.length > 3 && f[3].equals("4") ? m.orderDocument(f) : files.answer(f, b));
		return m;
	}


	/** The jobstops.txt row of a job stop (to read or change its columns, S_*), or null. */
	public String[] jobStop(String id)
	{
		return d.row("jobstops", id);
	}

	/** The job stops of a manifest, in manifest sequence. */
	public List<String[]> jobStops(String manifest)
	{
		List<String[]> list = new ArrayList<>();
		for (String[] r : d.table("jobstops"))
			if (r[S_MANIFEST].equals(manifest))
				list.add(r);
		list.sort(Comparator.comparingInt(r -> number(r[S_MANIFEST_SEQ])));
		return list;
	}

	private static int number(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * A date of the data files: "M/d/yyyy H:mm", or "now" with an optional offset in minutes, hours or days
	 * ("now-2h", "now+90m", "now+1d"), so that stops stay ahead of or behind the clock whenever it runs.
	 */
	public static LocalDateTime when(String s)
	{
		s = s.trim();
		if (!s.startsWith("now"))
			return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("M/d/yyyy H:mm"));
		LocalDateTime t = LocalDateTime.now().withSecond(0).withNano(0);
		if (s.length() == 3)
			return t;
		long n = Long.parseLong(s.substring(3, s.length() - 1).replace("+", ""));
		switch (s.charAt(s.length() - 1))
		{
		case 'm':
			return t.plusMinutes(n);
		case 'h':
			return t.plusHours(n);
		default:
			return t.plusDays(n);
		}
	}

	private String[] manifestOf(String[] driver, String id)
	{
		String[] m = d.row("manifests", id);
		return m != null && m[M_DRIVER].equals(driver[2]) ? m : null;
	}

	/**
	 * getmanifest|GUID|driverID, getmanifest|GUID||driverCode or getmanifest|GUID|||route: the open manifests of
	 * that driver, or those that hold the route, '~' records ID|date|status|#jobs|enc(route)!enc(route)...
	 */
	private String getManifest(String[] f, String body)
	{
		String driverID = f.length > 2 ? f[2] : "";
		if (f.length > 3 && !f[3].isEmpty())
		{
			String[] driver = d.row("drivers", f[3]);
			driverID = driver == null ? "-" : driver[2];
		}
		String route = f.length > 4 ? f[4] : "";
		StringBuilder sb = new StringBuilder();
		for (String[] m : d.table("manifests"))
		{
			boolean match = route.isEmpty() ? m[M_DRIVER].equals(driverID) : List.of(m[M_ROUTES].split("!")).contains(route);
			if (!match || !m[M_STATUS].equals("A"))
				continue;
			Set<String> jobs = new LinkedHashSet<>();
			for (String[] s : jobStops(m[M_ID]))
				jobs.add(s[S_JOB]);
			List<String> routes = new ArrayList<>();
			for (String r : m[M_ROUTES].split("!"))
				if (!r.isEmpty())
					routes.add(Login.enc(r));
			sb.append(sb.length() > 0 ? "~" : "").append(m[M_ID]).append('|').append(date(m[M_DATE])).append('|')
				.append(m[M_STATUS]).append('|').append(jobs.size()).append('|').append(String.join("!", routes));
		}
		return sb.toString();
	}

	private static String date(String s)
	{
		LocalDateTime t = when(s);
		return t.format(DATE) + " " + t.format(TIME);
	}

	/**
	 * createmanifest|GUID|driverID|startZone|startZip|startMileage|driverCodeOrRoute (the fields CreateManifestUI
	 * fills): a new open manifest for the driver (by ID, else by code), or for the session's driver on the route
	 * named last. Replies ManifestID|date; a start mileage that is not a number is refused.
	 */
	private String createManifest(String[] f, String body)
	{
		String[] driver = d.driver(f[1]);
		String last = f.length > 6 ? f[6] : "";
		String driverID = f[2];
		String route = "";
		if (driverID.isEmpty())
		{
			String[] byCode = d.row("drivers", last);
			if (byCode != null)
				driverID = byCode[2];
			else
			{
				driverID = driver[2];
				route = last;
			}
		}
		else if (!driverID.equals(driver[2]))
			return "Error: Driver " + driverID + " is not logged in here";
		if (!f[5].trim().isEmpty() && !f[5].trim().matches("\\d+(\\.\\d+)?"))
			return "Error: Start mileage must be a number";
		int id = 0;
		for (String[] m : d.table("manifests"))
			id = Math.max(id, number(m[M_ID]));
		LocalDateTime now = when("now");
		String date = now.format(DATE) + " " + now.format(TIME);
		d.table("manifests").add(new String[] { String.valueOf(id + 1), driverID, date, "A", route, f[3], f[4], f[5].trim(), "", "" });
		return (id + 1) + "|" + date;
	}

	/**
	 * getstopsbymanifestdelta|GUID|ManifestID|flag: flag 0 sends the whole manifest, 1 what changed since the
	 * last reply to this session. Sections: [0] six dictionaries then JobStopItem records, [1] job stop ids
	 * removed, [2] JobInfo records, [3] job ids removed, [4] id|version of the driver's parameter sets,
	 * [5] [6] forms (none), [7] the documents of the manifest's orders (all of them each time: the app keeps the
	 * last list it got), [8] the states dictionary. An open manifest of another driver or of a route (as Get
	 * Manifests For lists them) becomes the asking driver's: the driver takes it, and the later commands on it
	 * are the driver's too; another's closed or deleted one is refused.
	 */
	private String getStops(String[] f, String body) throws Exception
	{
		String[] driver = d.driver(f[1]);
		String[] manifest = d.row("manifests", f[2]);
		if (manifest == null || !manifest[M_DRIVER].equals(driver[2]) && !manifest[M_STATUS].equals("A"))
			return "Error: Manifest " + f[2] + " is not yours";
		manifest[M_DRIVER] = driver[2];
		Sent s = sent.get(f[1]);
		if (s == null || f[3].equals("0") || !s.manifest.equals(f[2]))
			sent.put(f[1], s = new Sent(f[2]));
		int[] known = new int[DICTIONARIES];
		for (int i = 0; i < known.length; i++)
			known[i] = s.dictionaries.get(i).size();

		Map<String, String> stops = new LinkedHashMap<>();
		Map<String, List<String>> stopsOfJob = new LinkedHashMap<>();
		for (String[] js : jobStops(f[2]))
		{
			stops.put(js[S_ID], record(js, s));
			stopsOfJob.computeIfAbsent(js[S_JOB], k -> new ArrayList<>()).add(js[S_ID]);
		}
		Map<String, String> jobs = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : stopsOfJob.entrySet())
			jobs.put(e.getKey(), job(e.getKey(), e.getValue()));

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++)
			sb.append(i > 0 ? "~" : "").append(String.join("|", s.dictionaries.get(i).subList(known[i], s.dictionaries.get(i).size())));
		for (Map.Entry<String, String> e : stops.entrySet())
			if (!e.getValue().equals(s.jobStops.get(e.getKey())))
				sb.append('~').append(e.getValue());
		sb.append('^').append(removed(s.jobStops, stops));
		sb.append('^');
		String sep = "";
		for (Map.Entry<String, String> e : jobs.entrySet())
			if (!e.getValue().equals(s.jobs.get(e.getKey())))
			{
				sb.append(sep).append(e.getValue());
				sep = "~";
			}
		sb.append('^').append(removed(s.jobs, jobs));
		sb.append('^').append(paramSetVersions(driver[4]));
		sb.append("^^^").append(orderDocuments(jobs.keySet())).append('^');
		List<String> states = s.dictionaries.get(6);
		sb.append(String.join("|", states.subList(known[6], states.size())));
		s.jobStops.clear();
		s.jobStops.putAll(stops);
		s.jobs.clear();
		s.jobs.putAll(jobs);
		return sb.toString();
	}

	private static String removed(Map<String, String> before, Map<String, String> now)
	{
		StringBuilder sb = new StringBuilder();
		for (String id : before.keySet())
			if (!now.containsKey(id))
				sb.append(sb.length() > 0 ? "~" : "").append(id);
		return sb.toString();
	}

	/** id|version of the driver's parameter set and its parents, '~' between them. */
	private String paramSetVersions(String id)
	{
		StringBuilder sb = new StringBuilder();
		for (String[] ps = d.row("paramsets", id); ps != null; ps = ps[1].isEmpty() ? null : d.row("paramsets", ps[1]))
			sb.append(sb.length() > 0 ? "~" : "").append(ps[0]).append('|').append(ps[2]);
		return sb.toString();
	}

	/** The index of a value in a session's dictionary, added at its end when new. */
	private static String pointer(Sent s, int dictionary, String value)
	{
		List<String> values = s.dictionaries.get(dictionary);
		int i = values.indexOf(value);
		if (i < 0)
		{
			values.add(value);
			i = values.size() - 1;
		}
		return String.valueOf(i);
	}

	/** A job stop row as the JobStopItem record (83 '|' fields) that the app parses. */
	private String record(String[] js, Sent s)
	{
		String[] job = d.row("jobs", js[S_JOB]);
		String[] to = d.row("shiptos", js[S_SHIPTO]);
		String[] r = new String[83];
		java.util.Arrays.fill(r, "");
		LocalDateTime when = when(js[S_SCHEDULED]);
		r[0] = js[S_ID];
		r[1] = js[S_JOB];
		r[2] = js[S_TYPE];
		r[3] = when.format(DATE);
		r[4] = when.format(TIME);
		r[5] = js[S_STATUS];
		r[6] = js[S_PIECES];
		r[7] = js[S_WEIGHT];
		r[8] = job[J_NUMBER];
		r[10] = pointer(s, 0, to[T_NAME]);
		r[11] = pointer(s, 1, to[T_ADDRESS]);
		r[12] = pointer(s, 2, to[T_CITY]);
		r[13] = pointer(s, 3, to[T_ZIP]);
		r[14] = to[T_SEE];
		r[16] = Login.enc(js[S_NOTE]);
		r[17] = to[T_PHONE];
		r[18] = pointer(s, 4, to[T_ZONE]);
		r[19] = job[J_ORDER_NUMBER];
		r[21] = job[J_CALLER];
		r[24] = Login.enc(job[J_ORDER_NOTES]);
		r[25] = pointer(s, 5, js[S_SERVICE]);
		r[27] = js[S_DESCRIPTION];
		r[28] = js[S_POD_REQUIRED];
		r[29] = to[T_CODE];
		r[30] = to[T_CUSTOMER];
		r[31] = pieces(js[S_ID]);
		r[32] = js[S_SEND_STATUS];
		r[33] = Login.enc(js[S_POD_NAME]);
		r[34] = js[S_POD_DATE];
		r[35] = js[S_ARRIVE];
		r[36] = js[S_WAIT];
		r[37] = js[S_DEPART];
		r[41] = js[S_MANIFEST_SEQ];
		r[42] = js[S_JOBSTOP_SEQ];
		r[49] = js[S_COD];
		r[50] = js[S_COD_STATUS];
		r[58] = to[T_LAT];
		r[59] = to[T_LON];
		r[61] = pointer(s, 6, to[T_STATE]);
		r[69] = job[J_PRIORITY];
		r[70] = to[T_CUSTOMER_ID];
		r[77] = Login.enc(to[T_NAME]);
		r[78] = Login.enc(to[T_ADDRESS]);
		r[79] = Login.enc(to[T_CITY]);
		r[80] = Login.enc(to[T_STATE]);
		r[81] = Login.enc(to[T_ZIP]);
		r[82] = Login.enc(to[T_ZONE]);
		return String.join("|", r);
	}

	/** The pieces of a job stop: '!' list of PieceItem '+' records (fields 0-6, 13 quantity, 14 weight, 20 PieceID). */
	private String pieces(String jobStop)
	{
		StringBuilder sb = new StringBuilder();
		for (String[] p : d.table("pieces"))
			if (p[P_JOBSTOP].equals(jobStop))
				sb.append(sb.length() > 0 ? "!" : "").append(String.join("+", Login.enc(p[P_REFERENCE]), Login.enc(p[P_DESCRIPTION]),
					p[P_PIECE_TYPE], p[P_PACKAGE_TYPE], p[P_ACTION], p[P_STATUS], p[P_LINKED], "", "", "", "", "", "", p[P_PIECES], p[P_WEIGHT],
					"", "", "", "", "", pieceID(p)));
		return sb.toString();
	}

	/** A piece's id: its row's place in the pieces table, that of its pick-up row for a delivered piece that has one. */
	private String pieceID(String[] p)
	{
		List<String[]> pieces = d.table("pieces");
		for (String[] r : pieces)
			if (p[P_ACTION].equals("D") && r[P_ACTION].equals("P") && r[P_REFERENCE].equalsIgnoreCase(p[P_REFERENCE])
				&& (":" + p[P_LINKED] + ":").contains(":" + r[P_JOBSTOP] + ":"))
				return String.valueOf(pieces.indexOf(r) + 1);
		return String.valueOf(pieces.indexOf(p) + 1);
	}

	/**
	 * JobID!JobNumber!JobSeq!JobStatus!OrderID!OrderNumber!numJobsInOrder!numJobStops!stops...!RouteNumber: the
	 * job's stops on this manifest (the ones this driver does), by id alone.
	 */
	private String job(String id, List<String> here)
	{
		String[] job = d.row("jobs", id);
		return String.join("!", job[J_ID], job[J_NUMBER], job[J_SEQ], job[J_STATUS], job[J_ORDER_ID], job[J_ORDER_NUMBER],
			job[J_JOBS_IN_ORDER], String.valueOf(here.size())) + "!" + String.join("!", here) + "!" + job[J_ROUTE];
	}

	/** FileID|enc(name)|md5|enc(description)|OrderNumber|OrderID of the documents of these jobs' orders, '~' between. */
	private String orderDocuments(Set<String> jobs) throws Exception
	{
		Set<String> orders = new LinkedHashSet<>();
		for (String id : jobs)
			orders.add(d.row("jobs", id)[J_ORDER_ID]);
		StringBuilder sb = new StringBuilder();
		for (String[] doc : d.table("orderdocs"))
			if (orders.contains(doc[D_ORDER_ID]))
			{
				byte[] bytes = Files.readAllBytes(new File(new File(d.data, "orderdocs"), doc[D_NAME]).toPath());
				String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
				sb.append(sb.length() > 0 ? "~" : "").append(String.join("|", doc[D_FILE], Login.enc(doc[D_NAME]), md5,
					Login.enc(doc[D_DESCRIPTION]), doc[D_ORDER_NUMBER], doc[D_ORDER_ID]));
			}
		return sb.toString();
	}

	/** getfile|GUID|FileID|4: an order document of one of the driver's manifests, as its bytes. */
	private String orderDocument(String[] f) throws Exception
	{
		String[] driver = d.driver(f[1]);
		String[] doc = d.row("orderdocs", f[2]);
		if (doc != null)
			for (String[] m : d.table("manifests"))
				if (m[M_DRIVER].equals(driver[2]))
					for (String[] js : jobStops(m[M_ID]))
						if (d.row("jobs", js[S_JOB])[J_ORDER_ID].equals(doc[D_ORDER_ID]))
							return Dispatch.BYTES + new String(Files.readAllBytes(new File(new File(d.data, "orderdocs"), doc[D_NAME]).toPath()), StandardCharsets.ISO_8859_1);
		return "Error: no document " + f[2];
	}

	/** readytoleave|GUID|ManifestID: the dispatcher is told (kept in the "readytoleave" table). */
	private String readyToLeave(String[] f, String body)
	{
		String[] driver = d.driver(f[1]);
		if (manifestOf(driver, f[2]) == null)
			return "Manifest " + f[2] + " is not yours";
		d.table("readytoleave").add(new String[] { driver[0], f[2], Dispatch.now() });
		return "OK";
	}

	/**
	 * rejectjob|GUID|id!id...: the job stops leave the driver's manifest (their manifest column is emptied and
	 * the next delta lists them as removed); kept in the "rejected" table. Ids not on the driver's manifests
	 * are refused.
	 */
	private String rejectJob(String[] f, String body)
	{
		String[] driver = d.driver(f[1]);
		List<String[]> rows = new ArrayList<>();
		for (String id : f[2].split("!"))
		{
			String[] js = jobStop(id);
			if (js == null || manifestOf(driver, js[S_MANIFEST]) == null)
				return "Job stop " + id + " is not on your manifest";
			rows.add(js);
		}
		for (String[] js : rows)
		{
			d.table("rejected").add(new String[] { driver[0], js[S_ID], js[S_MANIFEST], Dispatch.now() });
			js[S_MANIFEST] = "";
		}
		return "OK";
	}

	/**
	 * closemanifest|GUID|ManifestID|OutServiceDT|EndMileage: a manifest whose job stops are all completed (C) is
	 * closed with its out-of-service time and end mileage; one with open stops is not ("Open stops remain"), nor
	 * one without a numeric end mileage.
	 */
	private String closeManifest(String[] f, String body)
	{
		String[] manifest = manifestOf(d.driver(f[1]), f[2]);
		if (manifest == null)
			return "Error: Manifest " + f[2] + " is not yours";
		if (!f[4].trim().matches("\\d+(\\.\\d+)?"))
			return "Error: End mileage is required";
		for (String[] js : jobStops(f[2]))
			if (!js[S_STATUS].equals("C"))
				return "Open stops remain";
		manifest[M_STATUS] = "C";
		manifest[M_OUT_SERVICE] = f[3];
		manifest[M_END_MILEAGE] = f[4];
		return "OK";
	}

	/**
	 * optimizemanifest|GUID|ManifestID|lat!lon!ts|0/1: the open job stops get a new manifest sequence, nearest
	 * ship-to first from the driver's position, then nearest from each; completed stops keep theirs ahead. Then the
	 * driver is sent the message that ends it: type 7 (may be optimised again) for a first request, 6 for a re-optimisation.
	 */
	private String optimize(String[] f, String body)
	{
		if (manifestOf(d.driver(f[1]), f[2]) == null)
			return "Error: Manifest " + f[2] + " is not yours";
		String[] at = f[3].split("!");
		double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]);
		List<String[]> open = new ArrayList<>();
		int seq = 0;
		for (String[] js : jobStops(f[2]))
			if (js[S_STATUS].equals("C"))
				seq = Math.max(seq, number(js[S_MANIFEST_SEQ]));
			else
				open.add(js);
		while (!open.isEmpty())
		{
			String[] next = null;
			double best = Double.MAX_VALUE;
			for (String[] js : open)
			{
				String[] to = d.row("shiptos", js[S_SHIPTO]);
				double dist = Math.hypot(Double.parseDouble(to[T_LAT]) - lat, Double.parseDouble(to[T_LON]) - lon);
				if (dist < best)
				{
					best = dist;
					next = js;
				}
			}
			open.remove(next);
			next[S_MANIFEST_SEQ] = String.valueOf(++seq);
			String[] to = d.row("shiptos", next[S_SHIPTO]);
			lat = Double.parseDouble(to[T_LAT]);
			lon = Double.parseDouble(to[T_LON]);
		}
		int id = 0;
		for (String[] m : d.table("messages"))
			id = Math.max(id, number(m[0]));
		LocalDateTime now = when("now");
		d.table("messages").add(new String[] { String.valueOf(id + 1), d.driver(f[1])[0], "N", now.format(DATE) + " " + now.format(TIME),
			"Manifest " + f[2] + " has been optimized. Press Update to get the new stop order.", f[4].equals("1") ? "6" : "7" });
		return "OK";
	}

	/** updatedataq segment manifestsequence: ManifestID!id!id...: the job stops take sequence 1, 2, ... in that order. */
	private void sequence(String[] driver, String data)
	{
		String[] ids = data.split("!");
		if (manifestOf(driver, ids[0]) == null)
			throw new IllegalArgumentException("manifest " + ids[0] + " is not the driver's");
		for (int i = 1; i < ids.length; i++)
		{
			String[] js = jobStop(ids[i]);
			if (js != null && js[S_MANIFEST].equals(ids[0]))
				js[S_MANIFEST_SEQ] = String.valueOf(i);
		}
	}

	/**
	 * updatedataq segment addstop: JobStopID!code!code...: each known ship-to code becomes a new delivery stop
	 * of that job stop's job, at the end of its manifest; unknown codes are kept in the "addstop refused" table.
	 */
	private void addStop(String[] driver, String data)
	{
		String[] f = data.split("!");
		String[] from = jobStop(f[0]);
		if (from == null || manifestOf(driver, from[S_MANIFEST]) == null)
			throw new IllegalArgumentException("job stop " + f[0] + " is not on the driver's manifest");
		for (int i = 1; i < f.length; i++)
		{
			if (d.row("shiptos", f[i]) == null)
			{
				d.table("addstop refused").add(new String[] { driver[0], f[0], f[i], Dispatch.now() });
				continue;
			}
			int id = 0, seq = 0, jobSeq = 0;
			for (String[] js : d.table("jobstops"))
			{
				id = Math.max(id, number(js[S_ID]));
				if (js[S_MANIFEST].equals(from[S_MANIFEST]))
					seq = Math.max(seq, number(js[S_MANIFEST_SEQ]));
				if (js[S_JOB].equals(from[S_JOB]))
					jobSeq = Math.max(jobSeq, number(js[S_JOBSTOP_SEQ]));
			}
			String[] js = new String[S_COD_STATUS + 1];
			java.util.Arrays.fill(js, "");
			js[S_ID] = String.valueOf(id + 1);
			js[S_MANIFEST] = from[S_MANIFEST];
			js[S_JOB] = from[S_JOB];
			js[S_TYPE] = "D";
			js[S_SCHEDULED] = date("now");
			js[S_STATUS] = "A";
			js[S_PIECES] = "0";
			js[S_WEIGHT] = "0";
			js[S_SHIPTO] = f[i];
			js[S_SERVICE] = from[S_SERVICE];
			js[S_MANIFEST_SEQ] = String.valueOf(seq + 1);
			js[S_JOBSTOP_SEQ] = String.valueOf(jobSeq + 1);
			js[S_POD_REQUIRED] = "false";
			js[S_COD] = "0";
			d.table("jobstops").add(js);
		}
	}
}
