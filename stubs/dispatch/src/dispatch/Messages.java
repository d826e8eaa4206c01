// Driver messages of the dispatch service replacement: getmessagesq (the poll, which also carries the texts the
// app queued) and the updatedataq segments readmessage and clearmessage, on data/messages.txt (kept in memory).
package dispatch;

import java.util.ArrayList;
import java.util.List;

public class Messages
{
	private final Dispatch d;

	private Messages(Dispatch d)
	{
		this.d = d;
	}

	public static void register(Dispatch d)
	{
		Messages m = new Messages(d);
		d.commands.put("getmessagesq", m::poll);
		d.segments.put("readmessage", (driver, data) -> m.mark(driver, data, "R"));
		d.segments.put("clearmessage", (driver, data) -> m.mark(driver, data, "X"));
	}

	/**
	 * getmessagesq|GUID|DriverID|maxMsgID[|mobilemessage|enc(text)[!replyID]...]: the queued texts go to the
	 * "mobilemessage" table (driver, time, text, replyID); the reply is the driver's messages above maxMsgID that
	 * are not deleted, newest first, "ID|status|date|text|type" joined by '~'. New ones count as delivered
	 * (unread) from then on; a job or optimisation message (the app keeps only texts) goes once.
	 */
	private String poll(String[] f, String body)
	{
		String[] driver = d.driver(f[1]);
		for (int i = 4; i + 1 < f.length; i += 2)
			if (f[i].equalsIgnoreCase("mobilemessage"))
			{
				String[] t = f[i + 1].split("!", -1);
				d.table("mobilemessage").add(new String[] { driver[0], Dispatch.now(), Login.dec(t[0]), t.length > 1 ? t[1] : "" });
			}
		int max = f.length > 3 && f[3].matches("-?\\d+") ? Integer.parseInt(f[3]) : 0;
		List<String[]> mine = new ArrayList<>();
		for (String[] m : d.table("messages"))
			if (m[1].equals(driver[0]) && !m[2].equals("X") && Integer.parseInt(m[0]) > max && (m[5].equals("2") || m[2].equals("N")))
				mine.add(m);
		mine.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
		StringBuilder sb = new StringBuilder();
		for (String[] m : mine)
		{
			sb.append(sb.length() > 0 ? "~" : "").append(String.join("|", m[0], m[2], m[3], m[4], m[5]));
			if (m[2].equals("N"))
				m[2] = "U";
		}
		return sb.toString();
	}

	/** readmessage|ID! and clearmessage|ID!: the driver's message becomes read (R) or deleted (X). */
	private void mark(String[] driver, String data, String status)
	{
		String id = data.split("!")[0];
		for (String[] m : d.table("messages"))
			if (m[0].equals(id) && m[1].equals(driver[0]) && !m[2].equals("X"))
				m[2] = status;
	}
}
