/*
 * Stands in for the Good Beer Guide's web service (the *.php endpoints under the app's server_url resource),
 * which cannot be reached from here. Users live in memory; every answer is computed from what is sent, in the
 * fields the app's requests read. Nothing here grants a subscription: the activation-code endpoint always
 * refuses, and a purchase is refused as unpaid unless a test's own acceptTransaction call completed it.
 *
 * Run on its own: see the README (it needs android-all on the class path for org.json).
 */
package uk.braranex.gbg.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.braranex.gbg.util.MD5;

public class GuideServiceStub
{
	private static final String[][] SYNC_LISTS = { { "favourites", "favourited" }, { "visits", "visited" }, { "comments", "comment" } };
	private static final int MAX_SALTS = 8;

	private final HttpServer mServer;
	private final JSONArray mNews;
	private final List<Object[]> mGazetteer = new ArrayList<Object[]>();
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, List<String>> mMails = new HashMap<String, List<String>>();
	private final Set<String> mAcceptedTransactions = new HashSet<String>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextUid = 1;

	private static class User
	{
		int uid;
		String email;
		String md5Password;
		boolean emailConfirmed;
		long subscribedUntil;
		long legacyUid;
		int nextDeviceId = 1;
		long syncId;
		List<String> salts = new ArrayList<String>();
		Map<String, Map<String, Map<String, Object>>> myGuide = new HashMap<String, Map<String, Map<String, Object>>>();
	}

	private static class Reply
	{
		final int status;
		final String contentType;
		final String body;

		Reply(int status, String contentType, String body)
		{
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	public static GuideServiceStub start(int port) throws IOException, JSONException
	{
		return start(port, new File("stubs/data"));
	}

	public static GuideServiceStub start(int port, File dataDir) throws IOException, JSONException
	{
		String news = new String(Files.readAllBytes(new File(dataDir, "servicenews.json").toPath()), StandardCharsets.UTF_8);
		List<String> places = Files.readAllLines(new File(dataDir, "gazetteer.csv").toPath(), StandardCharsets.UTF_8);
		GuideServiceStub stub = new GuideServiceStub(port, new JSONArray(news), places);
		stub.mServer.start();
		return stub;
	}

	public static void main(String[] args) throws IOException, JSONException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		if (args.length > 1)
			start(port, new File(args[1]));
		else
			start(port);
		System.out.println("Good Beer Guide web service stand-in on http://localhost:" + port + "/");
	}

	private GuideServiceStub(int port, JSONArray news, List<String> places) throws IOException
	{
		mNews = news;
		for (String line : places)
		{
			String[] f = line.split(",");
			if (f.length == 3 && !line.startsWith("#") && !f[0].equals("name"))
				mGazetteer.add(new Object[] { f[0].trim(), Double.valueOf(f[1]), Double.valueOf(f[2]) });
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	public void stop()
	{
		mServer.stop(0);
	}

	// Test hooks

	public synchronized int addUser(String email, String password)
	{
		User user = new User();
		user.uid = mNextUid++;
		user.email = email;
		user.md5Password = MD5.fromString(password);
		mUsers.put(key(email), user);
		return user.uid;
	}

	public synchronized List<String> mailsTo(String email)
	{
		List<String> mails = mMails.get(key(email));
		return mails == null ? new ArrayList<String>() : new ArrayList<String>(mails);
	}

	public synchronized void acceptTransaction(String transactionId)
	{
		mAcceptedTransactions.add(transactionId);
	}

	public synchronized void setSubscribedUntil(String email, long secs)
	{
		mUsers.get(key(email)).subscribedUntil = secs;
	}

	public synchronized void setLegacyUid(String email, long id)
	{
		mUsers.get(key(email)).legacyUid = id;
	}

	public synchronized void confirmEmail(String email)
	{
		mUsers.get(key(email)).emailConfirmed = true;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Reply reply;
		try
		{
			String body = read(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath();
			String endpoint = path.substring(path.lastIndexOf('/') + 1);
			synchronized (this)
			{
				if (endpoint.equals("syncmyguide.php"))
					reply = syncMyGuide(body);
				else
				{
					Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
					params.putAll(form(body));
					Object answer = answer(endpoint, params);
					reply = answer == null ? new Reply(404, "text/plain", "No such page: " + path)
							: new Reply(200, "application/json", JSONObject.wrap(answer).toString());
				}
			}
		}
		catch (RuntimeException | JSONException e)
		{
			reply = new Reply(400, "text/plain", "Bad request: " + e.getMessage());
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(reply.status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object answer(String endpoint, Map<String, String> params) throws JSONException
	{
		String email = params.getOrDefault("email", "");
		User user = mUsers.get(key(email));
		switch (endpoint)
		{
		case "userinitsignin.php":
			if (user == null)
				return result("FAILED", "message", "There is no account for " + email);
			byte[] random = new byte[8];
			mRandom.nextBytes(random);
			String salt = hex(random);
			user.salts.add(salt);
			if (user.salts.size() > MAX_SALTS)
				user.salts.remove(0);
			return result("OK", "salt", salt);
		case "usersignin.php":
			if (user == null || !takeToken(user, params.get("password")))
				return result("FAILED", "message", "Incorrect email address or password");
			int deviceId = Integer.parseInt(params.getOrDefault("deviceid", "0"));
			Map<String, Object> signin = result("OK", "message", "Signed in");
			signin.put("uid", user.uid);
			signin.put("deviceid", deviceId != 0 ? deviceId : user.nextDeviceId++);
			signin.put("email_confirmed", user.emailConfirmed ? "1" : "0");
			signin.put("subscribeduntil", user.subscribedUntil);
			signin.put("legacy_uid", user.legacyUid);
			return signin;
		case "userregister.php":
			if (user != null)
				return result("failed", "msg", "An account already exists for " + email);
			if (!email.contains("@") || params.getOrDefault("password", "").isEmpty())
				return result("failed", "msg", "Please give an email address and a password");
			addUser(email, params.get("password"));
			mail(email, "Please confirm your email address for the Good Beer Guide");
			return result("OK", "subscriptionTill", 0L);
		case "userrequestchangepassword.php":
			if (user == null)
				return result("failed", "msg", "There is no account for " + email);
			mail(email, "Choose a new password for your Good Beer Guide account");
			return result("OK", "msg", "A mail has been sent to " + email);
		case "userresendemailconfirmationemail.php":
			if (user == null)
				return result("failed", "msg", "There is no account for " + email);
			mail(email, "Please confirm your email address for the Good Beer Guide");
			return result("OK", "msg", "A mail has been sent to " + email);
		case "usereditdetails.php":
			return editDetails(user, params);
		case "useractivationcode.php":
			return result("failed", "reason", "That activation code is not valid");
		case "usersubscribe.php":
			if (user == null)
				return result("failed", "msg", "There is no account for " + email);
			if (!mAcceptedTransactions.remove(params.getOrDefault("androidTransactionID", "")))
				return result("failed", "msg", "Payment has not been received for this purchase");
			long now = System.currentTimeMillis() / 1000;
			user.subscribedUntil = Math.max(now, user.subscribedUntil) + 86400L * Long.parseLong(params.getOrDefault("daysExtended", "0"));
			return result("OK", "subscriptionTill", user.subscribedUntil);
		case "servicenews.php":
			float version = Float.parseFloat(params.getOrDefault("version", "0"));
			List<Object> news = new ArrayList<Object>();
			for (int i = 0; i < mNews.length(); i++)
			{
				if ((float) mNews.getJSONObject(i).getDouble("version") > version)
					news.add(mNews.getJSONObject(i));
			}
			return news;
		case "geocode.php":
			return result("OK", "results", geocode(params.getOrDefault("q", "")));
		default:
			return null;
		}
	}

	private Object editDetails(User user, Map<String, String> params)
	{
		if (user == null || !user.md5Password.equals(MD5.fromString(params.getOrDefault("password", ""))))
			return result("failed", "msg", "Incorrect email address or password");
		String newEmail = params.getOrDefault("newemail", "").trim();
		String newPassword = params.getOrDefault("newpassword", "");
		if (!newEmail.isEmpty() && !key(newEmail).equals(key(user.email)))
		{
			if (mUsers.containsKey(key(newEmail)))
				return result("failed", "msg", "An account already exists for " + newEmail);
			if (!newEmail.contains("@"))
				return result("failed", "msg", "Please give an email address");
			mUsers.remove(key(user.email));
			user.email = newEmail;
			user.emailConfirmed = false;
			mUsers.put(key(newEmail), user);
			mail(newEmail, "Please confirm your email address for the Good Beer Guide");
		}
		if (!newPassword.isEmpty())
			user.md5Password = MD5.fromString(newPassword);
		return result("OK", "msg", "Your details have been changed");
	}

	private Reply syncMyGuide(String body) throws JSONException
	{
		JSONObject data = new JSONObject(body);
		int uid = data.getInt("uid");
		User user = null;
		for (User u : mUsers.values())
		{
			if (u.uid == uid)
				user = u;
		}
		if (user == null || !takeToken(user, data.optString("token", null)))
			return new Reply(403, "text/plain", "Sign-in failed: incorrect email address or password");
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> answer = result("OK", "syncid",
				user.syncId = Math.max(user.syncId, data.optLong("syncid", 0)) + 1);
		for (String[] list : SYNC_LISTS)
		{
			Map<String, Map<String, Object>> held = user.myGuide.computeIfAbsent(list[0], k -> new LinkedHashMap<String, Map<String, Object>>());
			JSONArray sent = data.optJSONArray(list[0]);
			for (int i = 0; sent != null && i < sent.length(); i++)
			{
				JSONObject in = sent.getJSONObject(i);
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("locid", in.getLong("locid"));
				item.put("loctype", in.opt("loctype"));
				if (in.has(list[1]))
					item.put(list[1], in.get(list[1]));
				long date = in.opt("date") instanceof Number ? ((Number) in.opt("date")).longValue() : 0;
				item.put("date", date > 0 ? date : now);
				String id = item.get("loctype") + ":" + item.get("locid");
				Map<String, Object> old = held.get(id);
				if (old == null || (Long) item.get("date") >= (Long) old.get("date"))
					held.put(id, item);
			}
			answer.put(list[0], new ArrayList<Object>(held.values()));
		}
		return new Reply(200, "application/json", new JSONObject(answer).toString());
	}

	private List<Object> geocode(String text)
	{
		String q = text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.UK);
		List<Object> found = new ArrayList<Object>();
		for (int pass = 0; pass < 2 && found.isEmpty(); pass++)
		{
			for (Object[] place : mGazetteer)
			{
				String name = ((String) place[0]).toLowerCase(Locale.UK);
				if (!q.isEmpty() && name.startsWith(q) && (name.length() == q.length() || " ,-".indexOf(name.charAt(q.length())) >= 0))
				{
					Map<String, Object> loc = new LinkedHashMap<String, Object>();
					loc.put("name", place[0]);
					loc.put("lat", place[1]);
					loc.put("lon", place[2]);
					found.add(loc);
				}
			}
			// A full postcode not in the gazetteer: try its outward code (OX1 4AU -> OX1)
			if (!q.matches("[a-z]{1,2}\\d[a-z\\d]? ?\\d[a-z]{2}"))
				break;
			q = q.substring(0, q.length() - 3).trim();
		}
		return found;
	}

	private boolean takeToken(User user, String token)
	{
		for (String salt : user.salts)
		{
			if (MD5.fromString(user.md5Password + salt).equals(token))
			{
				user.salts.remove(salt);
				return true;
			}
		}
		return false;
	}

	private void mail(String email, String subject)
	{
		mMails.computeIfAbsent(key(email), k -> new ArrayList<String>()).add("To: " + email + "\nSubject: " + subject);
	}

	private static Map<String, Object> result(String result, String field, Object value)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("result", result);
		map.put(field, value);
		return map;
	}

	private static String key(String email)
	{
		return email.trim().toLowerCase(Locale.UK);
	}

	private static Map<String, String> form(String encoded)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty())
		{
			for (String pair : encoded.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder out = new StringBuilder();
		for (byte b : bytes)
			out.append(String.format("%02x", b));
		return out.toString();
	}
}
