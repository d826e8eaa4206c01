// Events of the dispatch service replacement: the reference lists getvalideventrefs and getvalidselfassignrefs
// (from data/eventrefs.txt and the events received), and the updatedataq segments addorderevent, selfassign,
// adhocpd and supform, kept in the tables "events", "selfassigns", "adhoc" and "supformevents".
package dispatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Events
{
	private final Dispatch d;

	private Events(Dispatch d)
	{
		this.d = d;
	}

	public static void register(Dispatch d)
	{
		Events e = new Events(d);
		d.commands.put("getvalideventrefs", (f, b) -> e.refs(f, false));
		d.commands.put("getvalidselfassignrefs", (f, b) -> e.refs(f, true));
		d.segments.put("addorderevent", e::addOrderEvent);
		d.segments.put("selfassign", e::selfAssign);
		d.segments.put("adhocpd", (driver, data) -> e.keep("adhoc", driver, data, 2, 4));
		d.segments.put("supform", (driver, data) -> e.keep("supformevents", driver, data, 1, 2, 3));
	}

	/** A segment's '!' fields after the driver's code, with the given (encoded) fields decoded. */
	private void keep(String table, String[] driver, String data, int... encoded)
	{
		String[] f = data.split("!", -1);
		for (int i : encoded)
			if (i < f.length)
				f[i] = Login.dec(f[i]);
		String[] row = new String[f.length + 1];
		row[0] = driver[0];
		System.arraycopy(f, 0, row, 1, f.length);
		d.table(table).add(row);
	}

	/**
	 * addorderevent|JobStopID!enc(EventType)!enc(Note)!enc(Reference)!OccurredDT!photos!!enc(Container)!enc(Alias)!
	 * OrderID!PieceIDs: kept in "events" (driver first).
	 */
	private void addOrderEvent(String[] driver, String data)
	{
		keep("events", driver, data, 1, 2, 3, 7, 8);
	}

	/**
	 * selfassign|ManifestID!enc(EventType)!enc(Note)!enc(Reference)!OccurredDT!enc(Source)!enc(Container)!OrderID:
	 * kept in "selfassigns"; the reference's order is the driver's from then on and is no longer offered.
	 */
	private void selfAssign(String[] driver, String data)
	{
		keep("selfassigns", driver, data, 1, 2, 3, 5, 6);
		String ref = Login.dec(data.split("!", -1)[3]);
		for (String[] r : d.table("eventrefs"))
			if (r[1].equals(ref) || r[0].equals(ref))
			{
				r[6] = driver[0];
				r[9] = "0";
			}
	}

	private String typeId(String name)
	{
		for (String[] t : d.table("eventtypes"))
			if (t[1].equals(name))
				return t[0];
		return null;
	}

	/**
	 * getvalideventrefs / getvalidselfassignrefs|GUID[|filter!filter...]: the references the driver may use (rows
	 * whose drivers are empty or name the driver; for self-assign, rows still offered), grouped by container:
	 * '~' records "enc(container)|piece|piece...", each piece "enc(ref)!typeIDs('+')!routes!manifests!drivers!
	 * stop2See!stop2Zone!OrderID!PieceID", where typeIDs are the event types already received for the reference.
	 * A filter (search mode 2: the same text eight times) keeps the rows with the text in their reference,
	 * container, order, route or manifest.
	 */
	private String refs(String[] f, boolean selfAssign)
	{
		String[] driver = d.driver(f[1]);
		String filter = f.length > 2 && !f[2].isEmpty() ? Login.dec(f[2].split("!", -1)[0]).toLowerCase() : null;
		Map<String, List<String>> byContainer = new LinkedHashMap<>();
		for (String[] r : d.table("eventrefs"))
		{
			if (!r[6].isEmpty() && !List.of(r[6].split("\\+")).contains(driver[0]) && !selfAssign)
				continue;
			if (selfAssign && !r[9].equals("1"))
				continue;
			if (filter != null && !(r[0] + "\n" + r[1] + "\n" + r[2] + "\n" + r[4] + "\n" + r[5]).toLowerCase().contains(filter))
				continue;
			String piece = String.join("!", Login.enc(r[1]), created(r[1]), Login.enc(r[4]), r[5], Login.enc(r[6]),
				Login.enc(r[7]), Login.enc(r[8]), r[2], r[3]);
			byContainer.computeIfAbsent(r[0], k -> new ArrayList<>()).add(piece);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> e : byContainer.entrySet())
			sb.append(sb.length() > 0 ? "~" : "").append(Login.enc(e.getKey())).append('|').append(String.join("|", e.getValue()));
		return sb.toString();
	}

	/** The ids of the event types received for a reference, '+' between them. */
	private String created(String ref)
	{
		List<String> ids = new ArrayList<>();
		for (String[] e : d.table("events"))
		{
			String id = typeId(e[2]);
			if (e[4].equals(ref) && id != null && !ids.contains(id))
				ids.add(id);
		}
		return String.join("+", ids);
	}
}
