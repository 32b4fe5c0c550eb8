// Small working replacement for the app's backend server, which cannot be had. It serves the JSON API
// under /api/, the update check and apk under /iPoemUpdate/, uploaded pictures under /uploads/ and the
// font files under /iPoem/ (read from stubs/backend/iPoem/), keeping all data in memory while it runs.
package com.jj.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
	private static class User {
		String un, pw, pwMd5, uk, email, nickname, headurl, platform, genre, gender, sign, ages;
		int createat, updateat;
	}
	private static class Poem {
		String poemid, title, content, author, channel, imageurl;
		int sequence, createat, updateat, goodcount, badcount, sharecount, commentcount;
	}
	private static class Comment {
		String commentid, poemid, author, content;
		int createat;
	}
	/** A notification to authorUn from supportUn; a chat message is type "message" with its text in title. */
	private static class Notify {
		String messageid, type, supportUn, authorUn, poemid, title;
		int updateat;
	}
	private static class Tag {
		String poemid, tagstring;
		int tagcount, updateat;
	}

	private HttpServer server;
	private volatile int versionCode = 1;
	private volatile String versionName = "1.0";
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Poem> poems = new LinkedHashMap<String, Poem>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Notify> notifys = new ArrayList<Notify>();
	private final List<Tag> tags = new ArrayList<Tag>();
	private final List<String[]> relations = new ArrayList<String[]>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private int lastId;
	private int lastPoemStamp;
	private byte[] uploadedFile;

	public static BackendServer start(int port) throws IOException {
		BackendServer backend = new BackendServer();
		backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		backend.server.createContext("/", backend);
		backend.server.start();
		return backend;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void setLatestVersion(int versionCode, String versionName) {
		this.versionCode = versionCode;
		this.versionName = versionName;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Matcher update = Pattern.compile("^/iPoemUpdate/ID_(\\d+)_[^/]+/([^/]+)$").matcher(path);
			if (path.startsWith("/api/")) {
				JSONObject answer = api(exchange.getRequestMethod(), path.substring(5), readParams(exchange));
				send(exchange, answer == null ? 404 : 200, "application/json; charset=utf-8",
						(answer == null ? fail("Unknown call") : answer).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
				send(exchange, 200, "image/jpeg", uploads.get(path.substring(9)));
			} else if (path.startsWith("/iPoem/") && !path.contains("..") && new File("stubs/backend" + path).isFile()) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File("stubs/backend" + path).toPath()));
			} else if (update.matches() && update.group(2).equals("version.json")) {
				JSONObject version = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
						.put("changeLog", "Version " + versionName);
				send(exchange, 200, "application/json; charset=utf-8", version.toString().getBytes(StandardCharsets.UTF_8));
			} else if (update.matches() && update.group(2).equals("iPoem_" + versionName + "_" + update.group(1) + ".apk")) {
				send(exchange, 200, "application/vnd.android.package-archive", ("placeholder apk " + versionName).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Query string first, then the form or multipart body; a multipart file part goes to uploadedFile. */
	private Map<String, String> readParams(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		uploadedFile = null;
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] chunk = new byte[8192];
		for (int read; (read = in.read(chunk)) > 0;) {
			buffer.write(chunk, 0, read);
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String body = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
			for (String part : body.split(Pattern.quote("--" + boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
				if (!name.find()) {
					continue;
				}
				String data = part.substring(headEnd + 4);
				byte[] bytes = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
				if (part.substring(0, headEnd).contains("filename=")) {
					uploadedFile = bytes;
				} else if (!params.containsKey(name.group(1))) {
					params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
				}
			}
		} else {
			parseForm(new String(buffer.toByteArray(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parseForm(String text, Map<String, String> params) throws IOException {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
			if (!key.isEmpty() && !params.containsKey(key)) {
				params.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
	}

	private JSONObject api(String method, String call, Map<String, String> params) throws Exception {
		String[] segments = call.split("/");
		String argument = segments.length > 1 ? segments[1] : "";
		switch (method + " " + segments[0]) {
		case "GET poems": return poemList(params, null);
		case "GET search": return poemList(params, params.containsKey("kw") ? params.get("kw") : "");
		case "PUT poems": return vote(params);
		case "POST poems":
		case "POST poems2": return createPoem(params);
		case "DELETE poems": return deletePoem(params);
		case "GET poemdetail": return poemDetail(params.get("poemid"));
		case "POST comments": return createComment(params);
		case "POST tags": return createTag(params);
		case "GET users": return login(argument, params.get("pw"));
		case "POST usersregister": return register(params);
		case "POST users": return params.containsKey("uk") ? saveProfile(params) : params.containsKey("platform") ? loginThirdParty(params) : fail("Missing key");
		case "PUT users": return changeNickname(params.containsKey("un") ? params.get("un") : argument, params);
		case "GET usersrelation": return relationList(params);
		case "POST usersrelation": return follow(params, true);
		case "DELETE usersrelation": return follow(params, false);
		case "GET message": return chatList(params);
		case "POST message": return chatSend(params);
		case "GET notifylist": return notifyList(params.get("un"), number(params.get("lastupdate")));
		case "GET notifylistcount": return notifyCount(params.get("un"), number(params.get("lastupdate")));
		case "POST headimage": return headImage(params);
		default: return null;
		}
	}

	// ---- poems

	private JSONObject poemList(Map<String, String> params, String keyword) throws JSONException {
		final String orderby = params.containsKey("orderby") ? params.get("orderby") : "updateat";
		String channel = params.get("channel"), author = params.get("author"), share = params.get("share");
		int lastUpdate = number(params.get("lastUpdate"));
		int limit = params.containsKey("limit") ? number(params.get("limit")) : Integer.MAX_VALUE;
		final Map<String, Integer> shareDates = new HashMap<String, Integer>();
		for (Notify notify : notifys) {
			if (share != null && notify.type.equals("sharecount") && share.equals(notify.supportUn)) {
				shareDates.put(notify.poemid, notify.updateat);
			}
		}
		List<Poem> list = new ArrayList<Poem>();
		for (Poem poem : poems.values()) {
			if ((channel == null || channel.isEmpty() || channel.equals(poem.channel))
					&& (author == null || author.equals(poem.author))
					&& (share == null || shareDates.containsKey(poem.poemid))
					&& (keyword == null || poem.title.contains(keyword) || poem.content.contains(keyword))
					&& (lastUpdate <= 0 || poem.updateat < lastUpdate)) {
				list.add(poem);
			}
		}
		Collections.sort(list, new Comparator<Poem>() {
			public int compare(Poem first, Poem second) {
				int byKey = shareDates.isEmpty() ? Integer.compare(sortKey(second, orderby), sortKey(first, orderby))
						: Integer.compare(shareDates.get(second.poemid), shareDates.get(first.poemid));
				return byKey != 0 ? byKey : Integer.compare(second.sequence, first.sequence);
			}
		});
		JSONArray datas = new JSONArray();
		for (Poem poem : list.subList(0, Math.min(Math.max(limit, 0), list.size()))) {
			datas.put(share == null ? poemJson(poem) : poemJson(poem).put("sharedate", shareDates.get(poem.poemid)));
		}
		return ok().put("Datas", datas);
	}

	private static int sortKey(Poem poem, String orderby) {
		switch (orderby) {
		case "createat": return poem.createat;
		case "goodcount": return poem.goodcount;
		case "badcount": return poem.badcount;
		case "sharecount": return poem.sharecount;
		case "commentcount": return poem.commentcount;
		default: return poem.updateat;
		}
	}

	private JSONObject vote(Map<String, String> params) throws JSONException {
		Poem poem = poems.get(params.get("poemid"));
		String type = String.valueOf(params.get("type"));
		if (poem == null || !type.matches("goodcount|badcount|sharecount")) {
			return fail("No such poem or vote type");
		}
		if (type.equals("goodcount")) {
			poem.goodcount++;
		} else if (type.equals("badcount")) {
			poem.badcount++;
		} else {
			poem.sharecount++;
		}
		notify(type, params.containsKey("un") ? params.get("un") : "", poem.author, poem.poemid, poem.title);
		return ok().put("Datas", new JSONArray().put(poemJson(poem)));
	}

	private JSONObject createPoem(Map<String, String> params) throws JSONException {
		User user = authorize(params.get("author"), params.get("uk"));
		if (user == null) {
			return fail("Wrong user key");
		}
		if (isEmpty(params.get("title")) || isEmpty(params.get("content"))) {
			return fail("Title and content are needed");
		}
		Poem poem = new Poem();
		poem.poemid = nextId("p");
		poem.sequence = lastId;
		poem.title = params.get("title");
		poem.content = params.get("content");
		poem.author = user.un;
		poem.channel = isEmpty(params.get("channel")) ? "normal" : params.get("channel");
		// Strictly increasing stamps, so the load-more cursor (older than updateat) never skips a poem.
		lastPoemStamp = Math.max(now(), lastPoemStamp + 1);
		poem.createat = poem.updateat = lastPoemStamp;
		if (uploadedFile != null) {
			poem.imageurl = keepUpload(poem.poemid);
		}
		poems.put(poem.poemid, poem);
		for (String[] relation : relations) {
			if (relation[1].equals(user.un)) {
				notify("postpoem", user.un, relation[0], poem.poemid, poem.title);
			}
		}
		return ok().put("Datas", new JSONArray().put(poemJson(poem)));
	}

	private JSONObject deletePoem(Map<String, String> params) throws JSONException {
		User user = authorize(params.get("un"), params.get("uk"));
		Poem poem = poems.get(params.get("poemid"));
		if (user == null || poem == null) {
			return fail("Wrong user key or no such poem");
		}
		if (!user.un.equals(poem.author) && !user.un.equals("user001")) {
			return fail("Only the author may delete this poem");
		}
		poems.remove(poem.poemid);
		return ok();
	}

	private JSONObject poemDetail(String poemid) throws JSONException {
		JSONArray poemArray = new JSONArray(), commentArray = new JSONArray(), tagArray = new JSONArray(), notifyArray = new JSONArray();
		if (poems.containsKey(poemid)) {
			poemArray.put(poemJson(poems.get(poemid)));
		}
		for (int i = comments.size() - 1; i >= 0; i--) {
			if (comments.get(i).poemid.equals(poemid)) {
				commentArray.put(commentJson(comments.get(i)));
			}
		}
		List<Tag> poemTags = new ArrayList<Tag>();
		for (Tag tag : tags) {
			if (tag.poemid.equals(poemid)) {
				poemTags.add(tag);
			}
		}
		Collections.sort(poemTags, new Comparator<Tag>() {
			public int compare(Tag first, Tag second) {
				return Integer.compare(second.tagcount, first.tagcount);
			}
		});
		for (Tag tag : poemTags) {
			tagArray.put(new JSONObject().put("tagstring", tag.tagstring).put("poemid", tag.poemid)
					.put("updateat", tag.updateat).put("tagcount", tag.tagcount));
		}
		for (int i = notifys.size() - 1; i >= 0; i--) {
			Notify notify = notifys.get(i);
			if (notify.poemid.equals(poemid) && notify.type.matches("goodcount|badcount|sharecount")) {
				notifyArray.put(notifyJson(notify));
			}
		}
		return ok().put("Poems", poemArray).put("Comments", commentArray).put("Tags", tagArray).put("Notifys", notifyArray);
	}

	private JSONObject createComment(Map<String, String> params) throws JSONException {
		User user = authorize(params.get("author"), params.get("uk"));
		Poem poem = poems.get(params.get("poemid"));
		if (user == null || poem == null || isEmpty(params.get("content"))) {
			return fail("Wrong user key, no such poem or empty comment");
		}
		Comment comment = new Comment();
		comment.commentid = nextId("c");
		comment.poemid = poem.poemid;
		comment.author = user.un;
		comment.content = params.get("content");
		comment.createat = now();
		comments.add(comment);
		poem.commentcount++;
		return ok().put("commentid", comment.commentid);
	}

	private JSONObject createTag(Map<String, String> params) throws JSONException {
		String poemid = params.get("poemid"), tagstring = params.get("tag");
		if (!poems.containsKey(poemid) || isEmpty(tagstring)) {
			return fail("No such poem or empty tag");
		}
		if (params.containsKey("un") && authorize(params.get("un"), params.get("uk")) == null) {
			return fail("Wrong user key");
		}
		for (Tag tag : tags) {
			if (tag.poemid.equals(poemid) && tag.tagstring.equals(tagstring)) {
				tag.tagcount++;
				tag.updateat = now();
				return ok();
			}
		}
		Tag tag = new Tag();
		tag.poemid = poemid;
		tag.tagstring = tagstring;
		tag.tagcount = 1;
		tag.updateat = now();
		tags.add(tag);
		return ok();
	}

	// ---- users

	private JSONObject login(String un, String pwMd5) throws JSONException {
		User user = users.get(un);
		if (user == null || user.pwMd5.isEmpty() || !user.pwMd5.equalsIgnoreCase(String.valueOf(pwMd5))) {
			return fail("Wrong user name or password");
		}
		return ok().put("Datas", new JSONArray().put(userJson(user)));
	}

	private JSONObject register(Map<String, String> params) throws Exception {
		String un = params.get("un"), pw = params.get("pw");
		if (isEmpty(un) || isEmpty(pw)) {
			return fail("User name and password are needed");
		}
		if (users.containsKey(un)) {
			return fail("User name " + un + " is taken");
		}
		User user = newUser(un, null, null, null);
		user.pw = pw;
		user.pwMd5 = md5(pw);
		return ok().put("Datas", new JSONArray().put(userJson(user)));
	}

	private JSONObject loginThirdParty(Map<String, String> params) throws JSONException {
		String un = params.get("un");
		if (isEmpty(un)) {
			return fail("User name is needed");
		}
		User user = users.get(un);
		if (user == null) {
			user = newUser(un, params.get("nickname"), params.get("headurl"), params.get("platform"));
		}
		return ok().put("Datas", new JSONArray().put(userJson(user)));
	}

	private User newUser(String un, String nickname, String headurl, String platform) {
		User user = new User();
		user.un = un;
		user.pw = user.pwMd5 = "";
		user.uk = UUID.randomUUID().toString().replace("-", "");
		user.nickname = emptyToNull(nickname);
		user.headurl = emptyToNull(headurl);
		user.platform = emptyToNull(platform);
		user.createat = user.updateat = now();
		users.put(un, user);
		return user;
	}

	private JSONObject saveProfile(Map<String, String> params) throws JSONException {
		User user = authorize(params.get("un"), params.get("uk"));
		if (user == null) {
			return fail("Wrong user key");
		}
		if (params.containsKey("nickname")) user.nickname = emptyToNull(params.get("nickname"));
		if (params.containsKey("headurl")) user.headurl = emptyToNull(params.get("headurl"));
		if (params.containsKey("sign")) user.sign = emptyToNull(params.get("sign"));
		if (params.containsKey("ages")) user.ages = emptyToNull(params.get("ages"));
		if (params.containsKey("gender")) user.gender = emptyToNull(params.get("gender"));
		if (params.containsKey("genre")) user.genre = emptyToNull(params.get("genre"));
		user.updateat = now();
		return ok().put("Datas", new JSONArray().put(userJson(user)));
	}

	private JSONObject changeNickname(String un, Map<String, String> params) throws JSONException {
		User user = authorize(un, params.get("uk"));
		if (user == null) {
			return fail("Wrong user key");
		}
		if (isEmpty(params.get("nickname"))) {
			return fail("Nickname is needed");
		}
		user.nickname = params.get("nickname");
		user.updateat = now();
		return ok().put("Datas", new JSONArray().put(userJson(user)));
	}

	private JSONObject headImage(Map<String, String> params) throws JSONException {
		if (uploadedFile == null) {
			return fail("No picture");
		}
		String url = keepUpload(nextId("h"));
		User user = authorize(params.get("un"), params.get("uk"));
		if (user != null) {
			user.headurl = url;
		}
		return ok().put("url", url);
	}

	// ---- relations, chat and notifications

	private JSONObject relationList(Map<String, String> params) throws JSONException {
		JSONArray datas = new JSONArray();
		for (String[] relation : relations) {
			if ((params.get("from") == null || relation[0].equals(params.get("from"))) && (params.get("to") == null || relation[1].equals(params.get("to")))) {
				datas.put(new JSONObject().put("relationid", relation[0] + "_" + relation[1]).put("from", relation[0]).put("to", relation[1]));
			}
		}
		return ok().put("Datas", datas);
	}

	private JSONObject follow(Map<String, String> params, boolean add) throws JSONException {
		User user = authorize(params.get("from"), params.get("uk"));
		String to = params.get("to");
		if (user == null || isEmpty(to)) {
			return fail("Wrong user key or nobody to follow");
		}
		boolean found = false;
		for (Iterator<String[]> iterator = relations.iterator(); iterator.hasNext();) {
			String[] relation = iterator.next();
			if (relation[0].equals(user.un) && relation[1].equals(to)) {
				found = true;
				if (!add) {
					iterator.remove();
				}
			}
		}
		if (add && !found) {
			relations.add(new String[] {user.un, to});
			notify("newfollower", user.un, to, "", "");
		}
		return ok();
	}

	private JSONObject chatList(Map<String, String> params) throws JSONException {
		User user = authorize(params.get("from"), params.get("uk"));
		if (user == null) {
			return fail("Wrong user key");
		}
		String to = params.get("to");
		JSONArray datas = new JSONArray();
		for (Notify notify : notifys) {
			if (notify.type.equals("message") && (notify.supportUn.equals(user.un) && notify.authorUn.equals(to)
					|| notify.supportUn.equals(to) && notify.authorUn.equals(user.un))) {
				datas.put(notifyJson(notify));
			}
		}
		return ok().put("Datas", datas);
	}

	private JSONObject chatSend(Map<String, String> params) throws JSONException {
		User user = authorize(params.get("from"), params.get("uk"));
		if (user == null || isEmpty(params.get("to")) || isEmpty(params.get("content"))) {
			return fail("Wrong user key, nobody to send to or empty text");
		}
		Notify message = notify("message", user.un, params.get("to"), "", params.get("content"));
		return ok().put("Datas", new JSONArray().put(notifyJson(message).put("from", user.un)
				.put("to", message.authorUn).put("content", message.title)));
	}

	/** Notifications to un and comments on un's poems from lastupdate on (the client keeps rows by id). */
	private JSONObject notifyList(String un, int lastupdate) throws JSONException {
		JSONArray notifyArray = new JSONArray(), commentArray = new JSONArray();
		for (Notify notify : notifys) {
			if (notify.authorUn.equals(un) && notify.updateat >= lastupdate) {
				notifyArray.put(notifyJson(notify));
			}
		}
		for (Comment comment : comments) {
			Poem poem = poems.get(comment.poemid);
			if (poem != null && poem.author.equals(un) && comment.createat >= lastupdate) {
				commentArray.put(commentJson(comment).put("type", "commentcount").put("un", un).put("poem_title", poem.title));
			}
		}
		return ok().put("Notifys", notifyArray).put("Comments", commentArray).put("nowTime", now());
	}

	/** Counts by type of what came to un after lastupdate. */
	private JSONObject notifyCount(String un, int lastupdate) throws JSONException {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Notify notify : notifys) {
			if (notify.authorUn.equals(un) && notify.updateat > lastupdate) {
				counts.put(notify.type, counts.containsKey(notify.type) ? counts.get(notify.type) + 1 : 1);
			}
		}
		for (Comment comment : comments) {
			Poem poem = poems.get(comment.poemid);
			if (poem != null && poem.author.equals(un) && comment.createat > lastupdate) {
				counts.put("commentcount", counts.containsKey("commentcount") ? counts.get("commentcount") + 1 : 1);
			}
		}
		JSONArray results = new JSONArray();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			results.put(new JSONObject().put("type", entry.getKey()).put("typecount", entry.getValue()));
		}
		return ok().put("Results", results);
	}

	private Notify notify(String type, String supportUn, String authorUn, String poemid, String title) {
		Notify notify = new Notify();
		notify.messageid = nextId("n");
		notify.type = type;
		notify.supportUn = supportUn;
		notify.authorUn = authorUn;
		notify.poemid = poemid;
		notify.title = title;
		notify.updateat = now();
		notifys.add(notify);
		return notify;
	}

	// ---- records as the client reads them: a user's unset field is left out (read as null), a
	// missing nickname or picture elsewhere is JSON null (read as "null")

	private JSONObject userJson(User user) throws JSONException {
		return new JSONObject().put("un", user.un).put("pw", user.pw).put("pw_md5", user.pwMd5).put("uk", user.uk)
				.put("usercreateat", user.createat).put("userupdateat", user.updateat).put("email", user.email)
				.put("nickname", user.nickname).put("headurl", user.headurl).put("platform", user.platform)
				.put("genre", user.genre).put("gender", user.gender).put("sign", user.sign).put("ages", user.ages);
	}

	private JSONObject poemJson(Poem poem) throws JSONException {
		User author = users.get(poem.author);
		return new JSONObject().put("poemid", poem.poemid).put("title", poem.title).put("content", poem.content)
				.put("author", poem.author).put("nickname", orNull(author == null ? null : author.nickname))
				.put("createat", poem.createat).put("updateat", poem.updateat).put("goodcount", poem.goodcount)
				.put("badcount", poem.badcount).put("channel", poem.channel).put("commentcount", poem.commentcount)
				.put("sharecount", poem.sharecount).put("headurl", orNull(author == null ? null : author.headurl))
				.put("imageurl", orNull(poem.imageurl)).put("thumburl", orNull(poem.imageurl));
	}

	private JSONObject commentJson(Comment comment) throws JSONException {
		User author = users.get(comment.author);
		return new JSONObject().put("commentid", comment.commentid).put("poemid", comment.poemid).put("author", comment.author)
				.put("content", comment.content).put("createat", comment.createat).put("updateat", comment.createat)
				.put("nickname", orNull(author == null ? null : author.nickname)).put("headurl", orNull(author == null ? null : author.headurl));
	}

	private JSONObject notifyJson(Notify notify) throws JSONException {
		User supporter = users.get(notify.supportUn);
		return new JSONObject().put("messageid", notify.messageid).put("type", notify.type).put("support_un", notify.supportUn)
				.put("author_un", notify.authorUn).put("poemid", notify.poemid).put("poem_title", notify.title)
				.put("updateat", notify.updateat).put("nickname", orNull(supporter == null ? null : supporter.nickname))
				.put("headurl", orNull(supporter == null ? null : supporter.headurl));
	}

	// ---- helpers

	private User authorize(String un, String uk) {
		User user = un == null ? null : users.get(un);
		return user != null && user.uk.equals(uk) ? user : null;
	}

	private String keepUpload(String id) {
		uploads.put(id + ".jpg", uploadedFile);
		return "http://127.0.0.1:" + getPort() + "/uploads/" + id + ".jpg";
	}

	private String nextId(String prefix) {
		return prefix + (++lastId);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("Error", false);
	}

	private static JSONObject fail(String message) {
		try {
			return new JSONObject().put("Error", true).put("Message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object orNull(String value) {
		return value == null ? JSONObject.NULL : value;
	}

	private static String emptyToNull(String value) {
		return isEmpty(value) || value.equals("null") ? null : value;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
