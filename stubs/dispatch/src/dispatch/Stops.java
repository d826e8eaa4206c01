// Work at a stop in the dispatch service replacement: the updatedataq segments clearjobstop (arrival,
// departure, completion, POD, late reason, COD) and jobstoppiece (a piece scanned, completed or added), which
// change the rows of jobstops.txt and pieces.txt that Manifests sends, so that the next
// getstopsbymanifestdelta shows them. What those rows have no column for (the POD signature or photos, the late
// reason, the arrive and depart sources) is kept in the "pods" table and added to the job stop records of the
// stops reply, with the stop rules of data/stoprules.txt (late triggers, supplemental forms). The events of a job
// stop (addorderevent) and its form answers (supform) are kept by Events.
package dispatch;

import static dispatch.Manifests.*;

import java.util.Arrays;

public class Stops
{
	// clearjobstop fields ('!')
	private static final int C_ID = 0, C_STATUS = 1, C_POD_NAME = 2, C_POD_DATE = 3, C_WAIT = 4, C_ARRIVE = 5, C_DEPART = 6,
		C_ARRIVE_SRC = 7, C_SIGN = 8, C_PIECES = 9, C_WEIGHT = 10, C_LATE_TYPE = 11, C_LATE_NOTE = 12, C_DEPART_SRC = 13,
		C_COD_STATUS = 14, C_PHOTOS = 15;
	// jobstoppiece fields ('!')
	private static final int JP_ID = 0, JP_REFERENCE = 1, JP_TYPE = 3, JP_PACKAGE = 4, JP_LINKED = 5, JP_ACTION = 6,
		JP_STATUS = 7, JP_PIECES = 10;
	// pods table: JobStopID|ArriveSrc|Sign|LateType|LateNote|DepartSrc|Photos; stoprules.txt: JobStopID|LateTriggers|SupFormIDs
	private static final int D_ARRIVE_SRC = 1, D_SIGN = 2, D_LATE_TYPE = 3, D_LATE_NOTE = 4, D_DEPART_SRC = 5, D_PHOTOS = 6;

	private final Dispatch d;

	private Stops(Dispatch d)
	{
		this.d = d;
	}

	public static void register(Dispatch d)
	{
		Stops s = new Stops(d);
		d.segments.put("clearjobstop", s::clearJobStop);
		d.segments.put("jobstoppiece", s::jobStopPiece);
		Dispatch.Command stops = d.commands.get("getstopsbymanifestdelta");
		d.commands.put("getstopsbymanifestdelta", (f, b) -> s.withWork(stops.answer(f, b)));
	}


	/** A job stop of one of the driver's manifests, else refused. */
	private String[] jobStop(String[] driver, String id)
	{
		String[] js = d.row("jobstops", id);
		String[] m = js == null ? null : d.row("manifests", js[S_MANIFEST]);
		if (m == null || !m[M_DRIVER].equals(driver[2]))
			throw new IllegalArgumentException("job stop " + id + " is not on the driver's manifest");
		return js;
	}

	private static void set(String[] row, int i, String value)
	{
		if (!value.isEmpty())
			row[i] = value;
	}

	/**
	 * clearjobstop: JobStopID!Status!enc(PodName)!PodDT!Wait!ArriveDT!DepartDT!ArriveSrc!sign-or-photo!pieces!weight!
	 * LateType!enc(LateNote)!DepartSrc!CodStatus!photos!paramSetID. Sent values replace the stored ones.
	 */
	private void clearJobStop(String[] driver, String data)
	{
		String[] c = Arrays.copyOf(data.split("!", -1), C_PHOTOS + 1);
		for (int i = 0; i < c.length; i++)
			if (c[i] == null)
				c[i] = "";
		String[] js = jobStop(driver, c[C_ID]);
		set(js, S_STATUS, c[C_STATUS]);
		set(js, S_POD_NAME, Login.dec(c[C_POD_NAME]));
		set(js, S_POD_DATE, c[C_POD_DATE]);
		set(js, S_WAIT, c[C_WAIT]);
		set(js, S_ARRIVE, c[C_ARRIVE]);
		set(js, S_DEPART, c[C_DEPART]);
		set(js, S_PIECES, c[C_PIECES]);
		set(js, S_WEIGHT, c[C_WEIGHT]);
		set(js, S_COD_STATUS, c[C_COD_STATUS]);
		String[] pod = d.row("pods", c[C_ID]);
		if (pod == null)
		{
			pod = new String[D_PHOTOS + 1];
			Arrays.fill(pod, "");
			pod[0] = c[C_ID];
			d.table("pods").add(pod);
		}
		set(pod, D_ARRIVE_SRC, c[C_ARRIVE_SRC]);
		set(pod, D_LATE_TYPE, Login.dec(c[C_LATE_TYPE]));
		set(pod, D_LATE_NOTE, Login.dec(c[C_LATE_NOTE]));
		set(pod, D_DEPART_SRC, c[C_DEPART_SRC]);
		String sign = c[C_SIGN].trim();
		if (sign.matches("[0-9A-Fa-f]+"))
			pod[D_SIGN] = sign;
		else if (!sign.isEmpty())
			pod[D_PHOTOS] = sign.replaceAll("\\s", "") + (c[C_PHOTOS].isEmpty() ? "" : ":" + c[C_PHOTOS].replaceAll("\\s", ""));
		else if (!c[C_PHOTOS].isEmpty())
			pod[D_PHOTOS] = c[C_PHOTOS].replaceAll("\\s", "");
	}

	/**
	 * jobstoppiece: JobStopID!enc(Reference)!ScanDT!PieceTypeID!PackageTypeID!linked!Action!Status!FormatID!Source!
	 * Pieces!enc(Container)!!!alias!paramSetID...: the job stop's piece of that reference takes the status (+ or -
	 * done, else not done); a reference the job stop lacks is a piece added there, and a picked-up piece is added
	 * to the delivery job stops it names too.
	 */
	private void jobStopPiece(String[] driver, String data)
	{
		String[] p = data.split("!", -1);
		jobStop(driver, p[JP_ID]);
		String reference = Login.dec(p[JP_REFERENCE]);
		String status = p[JP_STATUS].equals("+") || p[JP_STATUS].equals("-") ? "C" : "";
		String[] piece = piece(p[JP_ID], reference);
		if (piece != null)
		{
			piece[P_STATUS] = status;
			return;
		}
		d.table("pieces").add(new String[] { p[JP_ID], reference, "", p[JP_TYPE], p[JP_PACKAGE], p[JP_ACTION], status,
			p[JP_LINKED], p[JP_PIECES].isEmpty() ? "1" : p[JP_PIECES], "" });
		if (p[JP_ACTION].equals("P"))
			for (String to : p[JP_LINKED].split(":"))
				if (!to.isEmpty() && d.row("jobstops", to) != null && piece(to, reference) == null)
					d.table("pieces").add(new String[] { to, reference, "", p[JP_TYPE], p[JP_PACKAGE], "D", "", p[JP_ID],
						p[JP_PIECES].isEmpty() ? "1" : p[JP_PIECES], "" });
	}

	private String[] piece(String jobStop, String reference)
	{
		for (String[] r : d.table("pieces"))
			if (r[P_JOBSTOP].equals(jobStop) && r[P_REFERENCE].equalsIgnoreCase(reference))
				return r;
		return null;
	}

	/**
	 * The stops reply with each job stop record's ArriveSrc (38), PodSign (39), late triggers (43), late reason
	 * (44, 45), DepartSrc (46) and supplemental forms (56) filled from the pods table and stoprules.txt; section 5
	 * lists the forms that those job stops name (the app asks getsupforms for the ones it lacks).
	 */
	private String withWork(String reply)
	{
		String[] sections = reply.split("\\^", -1);
		if (sections.length < 2)
			return reply;
		String[] entries = sections[0].split("~", -1);
		java.util.Set<String> forms = new java.util.LinkedHashSet<>();
		for (int i = 6; i < entries.length; i++)
		{
			String[] r = entries[i].split("\\|", -1);
			String[] pod = d.row("pods", r[0]);
			String[] rule = d.row("stoprules", r[0]);
			if (pod != null)
			{
				r[38] = pod[D_ARRIVE_SRC];
				r[39] = Login.enc(pod[D_SIGN]);
				r[44] = Login.enc(pod[D_LATE_TYPE]);
				r[45] = Login.enc(pod[D_LATE_NOTE]);
				r[46] = pod[D_DEPART_SRC];
			}
			if (rule != null)
			{
				r[43] = rule[1];
				r[56] = rule[2];
				for (String trigger : rule[2].split("!"))
					forms.addAll(Arrays.asList(trigger.split("\\+")).subList(1, trigger.split("\\+").length));
			}
			entries[i] = String.join("|", r);
		}
		sections[0] = String.join("~", entries);
		if (sections.length > 5 && sections[5].isEmpty())
			sections[5] = String.join("~", forms);
		return String.join("^", sections);
	}
}
