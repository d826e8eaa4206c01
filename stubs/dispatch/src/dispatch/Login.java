// Login and session commands of the dispatch service replacement (login, killothersessionsandlogin, logout,
// changepassword, resetdriverpassword, provisiondevice, getfile, getparamsets, getsupforms, gettime,
// sendmessage, allocatelicense, putfile, updatedata), answered from data/drivers.txt, the parameter set files,
// the form files and data/files/, and from what the app sent (sessions, passwords, logs, files, answers).
package dispatch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Login
{
	/** The replies with which the app recognises a session error (HttpResult's texts). */
	public static final String SESSION_EXPIRED = "ERROR|x|440Session Expired; Please log in again";
	/** The commands that are answered without a session. */
	public static final java.util.Set<String> OPEN = java.util.Set.of("login", "killothersessionsandlogin", "logout",
		"changepassword", "resetdriverpassword", "sendmessage");
	public static final String TOO_MANY_DEVICES = "ERROR|x|499Too many other devices are logged in as this user";

	private final Dispatch d;
	/** Session GUID -> the device id its login sent. */
	private final Map<String, String> devices = new HashMap<>();

	private Login(Dispatch d)
	{
		this.d = d;
	}

	public static void register(Dispatch d)
	{
		Login l = new Login(d);
		d.commands.put("login", (f, b) -> l.login(f, false));
		d.commands.put("killothersessionsandlogin", (f, b) -> l.login(f, true));
		d.commands.put("logout", l::logout);
		d.commands.put("changepassword", l::changePassword);
		d.commands.put("resetdriverpassword", l::resetPassword);
		d.commands.put("provisiondevice", l::provisionDevice);
		d.commands.put("getfile", l::getFile);
		d.commands.put("getparamsets", l::getParamSets);
		d.commands.put("getsupforms", l::getSupForms);
		d.commands.put("gettime", (f, b) -> d.driver(f[1]) == null ? SESSION_EXPIRED : "x|" + Dispatch.now());
		d.commands.put("sendmessage", l::sendMessage);
		d.commands.put("allocatelicense", l::allocateLicense);
		d.commands.put("putfile", l::putFile);
		d.commands.put("updatedata", l::updateData);
	}

	/** MobileDecode: \x01..\x06 inside a value back to ! ~ ^ + | newline. */
	public static String dec(String s)
	{
		return s.replace('\1', '!').replace('\2', '~').replace('\3', '^').replace('\4', '+').replace('\5', '|').replace('\6', '\n');
	}

	/** MobileEncode: ! ~ ^ + | newline inside a value to \x01..\x06. */
	public static String enc(String s)
	{
		return s.replace('!', '\1').replace('~', '\2').replace('^', '\3').replace('+', '\4').replace('|', '\5').replace('\n', '\6');
	}

	private String[] site()
	{
		return d.table("site").get(0);
	}

	private String[] driverByCode(String code)
	{
		for (String[] r : d.table("drivers"))
			if (r[0].equalsIgnoreCase(code))
				return r;
		return null;
	}

	private List<String> sessionsOf(String[] driver)
	{
		List<String> guids = new ArrayList<>();
		for (Map.Entry<String, String[]> e : d.sessions.entrySet())
			if (e.getValue() == driver)
				guids.add(e.getKey());
		return guids;
	}

	/**
	 * login|WebSite|UserName|Password|platform!os!maker!model|version|imei!imsi!token!deviceId|||[remote]: a known
	 * driver with the right password on this site gets a new session, unless as many other devices are logged in
	 * as the driver allows (499); killothersessionsandlogin ends those first. A login from a device that already
	 * holds a session of the driver replaces it.
	 */
	private String login(String[] f, boolean killOthers)
	{
		String[] driver = driverByCode(f[2]);
		if (driver == null || !driver[1].equals(f[3]) || !site()[0].equalsIgnoreCase(f[1]))
			return "Invalid Login";
		String[] ids = f.length > 6 ? f[6].split("!", -1) : new String[0];
		String device = ids.length > 3 ? dec(ids[3]) : "";
		List<String> others = sessionsOf(driver);
		others.removeIf(g -> {
			boolean same = !device.isEmpty() && device.equals(devices.get(g));
			if (same || killOthers)
			{
				d.sessions.remove(g);
				devices.remove(g);
			}
			return same || killOthers;
		});
		if (others.size() >= Integer.parseInt(driver[5]))
			return TOO_MANY_DEVICES;
		String guid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		d.sessions.put(guid, driver);
		devices.put(guid, device);
		StringBuilder sb = new StringBuilder();
		sb.append(guid).append('|').append(driver[2]).append("|||").append(Dispatch.now()).append("||")
			.append(Dispatch.SERVER_VERSION).append('|').append(site()[1]).append('|');
		List<String> forms = new ArrayList<>();
		for (String id : driver[6].split("!"))
			if (!id.isEmpty())
				forms.add(id);
		String[] fe = forms(forms);
		sb.append('^').append(fe[0]).append('^').append(fe[1]);
		for (String id : chain(driver[4]))
			sb.append('^').append(paramSet(id));
		return sb.toString();
	}

	/** The ids of a parameter set and its parents, the root (0) first. */
	private List<String> chain(String id)
	{
		List<String> ids = new ArrayList<>();
		while (id != null && !id.isEmpty())
		{
			ids.add(0, id);
			String[] row = d.row("paramsets", id);
			id = row == null ? null : row[1];
		}
		return ids;
	}


	/**
	 * "paramSet|id|parentId|version~config~zone|zip~pieceTypes~packageTypes~~eventTypes~hubs~eventReasons~
	 * pieceTypeGroups~eventTypeGroups~orderPriorities~packageTypeGroups". Set 0's config is its values in key
	 * order; another set's is its own key!value pairs; only set 0 carries the lists.
	 */
	private String paramSet(String id)
	{
		String[] ps = d.row("paramsets", id);
		boolean root = id.equals("0");
		StringBuilder sb = new StringBuilder("paramSet|" + id + "|" + ps[1] + "|" + ps[2] + "~");
		String sep = "";
		for (String[] p : d.table("params"))
			if (p[0].equals(id))
			{
				sb.append(sep).append(root ? p[3] : p[1] + "!" + p[3]);
				sep = "|";
			}
		sb.append('~').append(ps[3]).append('|').append(ps[4]);
		String[] lists = { "piecetypes", "packagetypes", null, "eventtypes", "hubs", "eventreasons", "piecetypegroups",
			"eventtypegroups", "orderpriorities", "packagetypegroups" };
		for (String list : lists)
		{
			sb.append('~');
			if (root && list != null)
				sb.append(list(list));
		}
		return sb.toString();
	}

	/** A list's rows as '|' records of '+' fields (groups: id+member+member...). */
	private String list(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (String[] r : d.table(name))
		{
			if (sb.length() > 0)
				sb.append('|');
			if (name.endsWith("groups"))
				sb.append(r[0]).append('+').append(r[1].replace('!', '+'));
			else if (name.equals("orderpriorities"))
				sb.append(r[0]).append('+').append(enc(r[1]));
			else if (name.equals("piecetypes"))
				sb.append(String.join("+", r[0], r[1], r[2], r[3], enc(r[4])));
			else
				sb.append(String.join("+", r));
		}
		return sb.toString();
	}

	/** Forms "id|name|elementIDs" ('~' records) and the elements they hold, for the given form ids. */
	private String[] forms(List<String> ids)
	{
		StringBuilder forms = new StringBuilder(), elements = new StringBuilder();
		for (String id : ids)
		{
			String[] form = d.row("supforms", id);
			if (form == null)
				continue;
			forms.append(forms.length() > 0 ? "~" : "").append(form[0]).append('|').append(enc(form[1])).append('|').append(form[2]);
			for (String e : form[2].split("!"))
			{
				String[] el = d.row("supformelements", e);
				if (el == null)
					continue;
				String[] out = el.clone();
				for (int i = 1; i < out.length; i++)
					if (i != 3)
						out[i] = i == 4 ? out[i] : enc(out[i]);
				elements.append(elements.length() > 0 ? "~" : "").append(String.join("|", out));
			}
		}
		return new String[] { forms.toString(), elements.toString() };
	}

	/** getparamsets|GUID|DriverID|id|id... -> the sets, '^' between them. */
	private String getParamSets(String[] f, String body)
	{
		if (d.driver(f[1]) == null)
			return SESSION_EXPIRED;
		StringBuilder sb = new StringBuilder();
		for (int i = 3; i < f.length; i++)
			if (d.row("paramsets", f[i]) != null)
				sb.append(sb.length() > 0 ? "^" : "").append(paramSet(f[i]));
		return sb.toString();
	}

	/** getsupforms|GUID|id|id... -> forms ^ elements. */
	private String getSupForms(String[] f, String body)
	{
		if (d.driver(f[1]) == null)
			return SESSION_EXPIRED;
		String[] fe = forms(List.of(f).subList(2, f.length));
		return fe[0] + "^" + fe[1];
	}

	/** logout|GUID: ends the session. */
	private String logout(String[] f, String body)
	{
		d.sessions.remove(f[1]);
		devices.remove(f[1]);
		return "OK";
	}

	/**
	 * changepassword|GUID|WebSite|UserName|enc(old)|enc(new): the session's driver (or, without a session, the
	 * named driver of this site) with the right old password gets the new one.
	 */
	private String changePassword(String[] f, String body)
	{
		String[] driver = f[1].isEmpty() ? (site()[0].equalsIgnoreCase(f[2]) ? driverByCode(f[3]) : null) : d.driver(f[1]);
		if (driver == null)
			return f[1].isEmpty() ? "Invalid Login" : SESSION_EXPIRED;
		if (!driver[1].equals(dec(f[4])))
			return "Invalid old password";
		if (dec(f[5]).isEmpty())
			return "The new password is empty";
		driver[1] = dec(f[5]);
		return "OK";
	}

	/**
	 * resetdriverpassword|DriverCode=c|{"DriverCode":"c"}: a known driver with an e-mail address gets a reset
	 * mail (kept in the "resets" table); JSON status 0, else 1 with a description.
	 */
	private String resetPassword(String[] f, String body)
	{
		String code = f[1].startsWith("DriverCode=") ? f[1].substring(11) : "";
		String[] driver = driverByCode(code);
		if (driver == null)
			return "{\"status\":\"1\",\"statusdescription\":\"Unknown driver " + code.replace("\"", "") + "\"}";
		if (driver[7].isEmpty())
			return "{\"status\":\"2\",\"statusdescription\":\"No e-mail address on file for driver " + driver[0] + "\"}";
		d.table("resets").add(new String[] { driver[0], driver[7], Dispatch.now() });
		return "{\"status\":\"0\",\"statusdescription\":\"Reset e-mail sent\"}";
	}

	/** provisiondevice|GUID -> enc(name)!type|... from data/files.txt. */
	private String provisionDevice(String[] f, String body)
	{
		if (d.driver(f[1]) == null)
			return SESSION_EXPIRED;
		StringBuilder sb = new StringBuilder();
		for (String[] r : d.table("files"))
			sb.append(sb.length() > 0 ? "|" : "").append(enc(r[0])).append('!').append(r[1]);
		return sb.toString();
	}

	/** getfile|GUID|name|type: type 2 -> key!value records '|' (data/files/NAME lines), 3 -> the file's bytes. */
	private String getFile(String[] f, String body) throws Exception
	{
		if (d.driver(f[1]) == null)
			return SESSION_EXPIRED;
		String[] r = d.row("files", f[2]);
		if (r == null || !r[1].equals(f[3]))
			return "Error: no file " + f[2];
		File file = new File(new File(d.data, "files"), r[0]);
		if (r[1].equals("2"))
			return String.join("|", Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		return Dispatch.BYTES + new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** sendmessage|GUID|facility!level|DriverID|DriverCode|URL|app|version|text: kept in the "logs" table. */
	private String sendMessage(String[] f, String body)
	{
		String[] log = new String[9];
		log[0] = Dispatch.now();
		for (int i = 1; i < 9; i++)
			log[i] = i < f.length ? f[i] : "";
		if (f.length > 9)
			log[8] = String.join("|", List.of(f).subList(8, f.length));
		d.table("logs").add(log);
		return "OK";
	}

	/**
	 * allocatelicense|GUID|type|enc(devID)!enc(IMEI)!enc(mac)|enc(key): this replacement holds no licences, so
	 * every key is refused with code 3 (no licence for the key), 1 without a device id, 2 without a key.
	 */
	private String allocateLicense(String[] f, String body)
	{
		if (d.driver(f[1]) == null)
			return SESSION_EXPIRED;
		if (f.length < 5 || dec(f[3].split("!", -1)[0]).isEmpty())
			return "1";
		if (dec(f[4]).isEmpty())
			return "2";
		return "3";
	}

	/** putfile|GUID|type|ids|seq|encoding|data[|...]: kept in the "files received" table. */
	private String putFile(String[] f, String body)
	{
		String[] driver = d.driver(f[1]);
		if (driver == null)
			return SESSION_EXPIRED;
		String[] row = new String[f.length - 1];
		row[0] = driver[0];
		System.arraycopy(f, 2, row, 1, f.length - 2);
		d.table("putfiles").add(row);
		return "OK";
	}

	/**
	 * updatedata|GUID|kind|data|kind|data...: supformanswers, mobilemessage (enc(text)[!replyID]) and manifestmap
	 * (GPS fixes) are kept in tables of that name.
	 */
	private String updateData(String[] f, String body)
	{
		String[] driver = d.driver(f[1]);
		if (driver == null)
			return SESSION_EXPIRED;
		for (int i = 2; i + 1 < f.length; i += 2)
		{
			String kind = f[i].toLowerCase();
			if (!kind.equals("supformanswers") && !kind.equals("mobilemessage") && !kind.equals("manifestmap"))
				return "Error: unknown data " + f[i];
			String[] t = f[i + 1].split("!", -1);
			d.table(kind).add(kind.equals("mobilemessage") ? new String[] { driver[0], Dispatch.now(), dec(t[0]), t.length > 1 ? t[1] : "" }
				: new String[] { driver[0], Dispatch.now(), f[i + 1] });
		}
		return "OK";
	}
}
