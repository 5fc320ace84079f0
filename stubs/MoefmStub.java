/*
 * Stand-in for the radio service (api.moefou.org and moe.fm), which cannot be reached here. It
 * serves the calls that the app makes, on 127.0.0.1 port 80, from the data in
 * stubs/moefm-data.txt: OAuth 1.0a tokens (issued and checked, signatures not verified), user
 * details, favourites, playlists, the listen log, covers, avatars and audio. Run it standalone with
 * `java stubs/MoefmStub.java`; the tests and the start call MoefmStub.start() in their own JVM.
 * stubs/hosts points both host names at it (-Djdk.net.hosts.file=stubs/hosts).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MoefmStub {
	static final int PAGE = 6;

	record Wiki(int id, String type, String title) {}
	record Song(int id, Wiki wiki, int length, String title) {}
	/** kind is the fav_type: 1 a favourite, 2 a hated object. */
	record Fav(int id, String type, int obj, String uid, long date, String kind) {}
	static class Token { String secret, callback, verifier, uid; }

	final Map<String, String> accounts = new LinkedHashMap<>();
	final Map<String, List<Fav>> favs = new HashMap<>();
	final Map<Integer, Wiki> wikis = new HashMap<>();
	final Map<Integer, Song> songs = new LinkedHashMap<>();
	final Map<String, Token> requestTokens = new HashMap<>();
	final Map<String, String> accessTokens = new HashMap<>();
	int serial = 0;
	static HttpServer running;

	public static void main(String[] args) throws IOException {
		if (!start())
			System.out.println("port 80 already answers");
	}

	/** Starts the stand-in unless something already answers on port 80; true if it started. */
	public static synchronized boolean start() throws IOException {
		try (Socket probe = new Socket("127.0.0.1", 80)) {
			return false;
		} catch (IOException free) {
		}
		MoefmStub stub = new MoefmStub(Paths.get("stubs", "moefm-data.txt").toString());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		running = server;
		return true;
	}

	/** Stops the stand-in that start() started here, as if the service went down. */
	public static synchronized void stop() {
		if (running != null)
			running.stop(0);
		running = null;
	}

	MoefmStub(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			String[] f = line.trim().split("\\s+", 5);
			switch (f[0]) {
			case "account":
				accounts.put(f[1], f[2]);
				favs.put(f[1], new ArrayList<>());
				for (String seed : line.trim().split("\\s+"))
					if (seed.contains(":"))
						for (String id : seed.split(":")[1].split(","))
							favs.get(f[1]).add(new Fav(++serial, seed.split(":")[0], Integer.parseInt(id), f[1], 0, "1"));
				break;
			case "wiki":
				wikis.put(Integer.parseInt(f[1]), new Wiki(Integer.parseInt(f[1]), f[2], line.trim().split("\\s+", 4)[3]));
				break;
			case "song":
				songs.put(Integer.parseInt(f[1]), new Song(Integer.parseInt(f[1]), wikis.get(Integer.parseInt(f[2])),
						Integer.parseInt(f[3]), f[4]));
				break;
			}
		}
	}

	void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			synchronized (this) {
				String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
				String path = ex.getRequestURI().getPath();
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
				String route = host + path;
				if (route.startsWith("api.moefou.org/oauth/")) {
					type = "application/x-www-form-urlencoded";
					String answer = oauth(path.substring(7), q, oauth, ex);
					status = answer == null ? 401 : answer.isEmpty() ? 302 : 200;
					if (path.endsWith("authorize") && status == 200)
						type = "text/html";
					body = (answer == null ? "invalid token" : answer).getBytes(StandardCharsets.UTF_8);
				} else if (route.startsWith("api.moefou.org/avatar/") || route.startsWith("moe.fm/cover/")) {
					type = "image/png";
					body = png(id(path));
				} else if (route.startsWith("moe.fm/audio/")) {
					Song song = songs.get(Integer.parseInt(id(path)));
					type = "audio/mpeg";
					status = song == null ? 404 : 200;
					body = new byte[song == null ? 0 : song.length];
				} else {
					// OAuth 1.0a has the service check the consumer key, timestamp and nonce of
					// each signed call; here any call whose oauth_token is a known access token is
					// accepted.
					String uid = accessTokens.get(oauth.get("oauth_token"));
					String json = uid == null ? null : api(route, q, uid);
					status = uid == null ? 401 : json == null ? 404 : 200;
					if (json == null)
						json = "{\"response\":{\"error\":{\"code\":" + status + ",\"message\":\""
								+ (uid == null ? "invalid access token" : "not found") + "\"}}}";
					body = json.getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The three OAuth steps; "" means a redirect was set, null a refusal. */
	String oauth(String step, Map<String, String> q, Map<String, String> oauth, HttpExchange ex) {
		switch (step) {
		case "request_token": {
			Token t = new Token();
			t.secret = "rs" + (++serial);
			t.callback = oauth.get("oauth_callback");
			String rt = "rt" + (++serial);
			requestTokens.put(rt, t);
			return "oauth_token=" + rt + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true";
		}
		case "authorize": {
			String rt = q.get("oauth_token");
			Token t = requestTokens.get(rt);
			if (t == null)
				return null;
			String uid = q.get("uid");
			if (uid == null || !accounts.containsKey(uid)) {
				StringBuilder page = new StringBuilder("<html><body><p>Allow the app to use your account:</p>");
				for (Map.Entry<String, String> a : accounts.entrySet())
					page.append("<p><a href=\"/oauth/authorize?oauth_token=").append(rt).append("&amp;uid=")
							.append(a.getKey()).append("\">allow ").append(a.getValue()).append("</a></p>");
				return page.append("</body></html>").toString();
			}
			t.uid = uid;
			t.verifier = "v" + (++serial);
			ex.getResponseHeaders().set("Location", t.callback + "?oauth_token=" + rt + "&oauth_verifier=" + t.verifier);
			return "";
		}
		case "access_token": {
			Token t = requestTokens.get(oauth.get("oauth_token"));
			// Per OAuth 1.0a the exchange would also check the consumer key and the request token
			// secret; only the token and verifier are compared here.
			if (t == null || t.verifier == null || !t.verifier.equals(oauth.get("oauth_verifier")))
				return null;
			requestTokens.remove(oauth.get("oauth_token"));
			String at = "at" + (++serial);
			accessTokens.put(at, t.uid);
			return "oauth_token=" + at + "&oauth_token_secret=as" + (++serial);
		}
		}
		return null;
	}

	/** The signed calls of the account uid; null means not found. */
	String api(String route, Map<String, String> q, String uid) {
		switch (route) {
		case "api.moefou.org/user/detail.json":
			return "{\"response\":{\"user\":{\"uid\":\"" + uid + "\",\"user_name\":" + quote(accounts.get(uid))
					+ ",\"user_avatar\":{\"small\":\"http://api.moefou.org/avatar/" + uid + ".png\"}}}}";
		case "api.moefou.org/user/favs/wiki.json":
		case "api.moefou.org/user/favs/sub.json": {
			int page = Integer.parseInt(q.getOrDefault("page", "1"));
			int perpage = Integer.parseInt(q.getOrDefault("perpage", "20"));
			List<String> of = new ArrayList<>();
			for (Fav f : favs.get(uid))
				if (f.type.equals(q.get("obj_type")) && f.kind.equals(q.getOrDefault("fave_type", "1")))
					of.add(fav(f));
			return "{\"response\":{\"information\":{\"count\":\"" + of.size() + "\",\"page\":\"" + page
					+ "\",\"perpage\":\"" + perpage + "\"},\"favs\":["
					+ String.join(",", slice(of, (page - 1) * perpage, perpage)) + "]}}";
		}
		case "api.moefou.org/fav/add.json":
		case "api.moefou.org/fav/delete.json": {
			String type = q.get("fav_obj_type");
			int obj = Integer.parseInt(q.get("fav_obj_id"));
			Wiki w = wikis.get(obj);
			if (!(type.equals("song") ? songs.containsKey(obj) : w != null && w.type.equals(type)))
				return null;
			String kind = q.getOrDefault("fav_type", "1");
			Fav f = find(uid, type, obj, kind);
			if (route.endsWith("add.json") && f == null)
				favs.get(uid).add(f = new Fav(++serial, type, obj, uid, System.currentTimeMillis() / 1000, kind));
			else if (route.endsWith("delete.json") && (f == null || !favs.get(uid).remove(f)))
				return null;
			return "{\"response\":{\"fav\":" + fav(f) + "}}";
		}
		case "moe.fm/listen/playlist":
			return playlist(q, uid);
		case "moe.fm/ajax/log": {
			Song s = songs.get(Integer.parseInt(q.get("obj_id")));
			if (s == null)
				return null;
			System.out.println("[stub] listen: " + accounts.get(uid) + " heard " + s.id + " " + s.title);
			return "{\"response\":{\"information\":{\"has_error\":false},\"log\":{\"obj_id\":\"" + s.id + "\"}}}";
		}
		}
		return null;
	}

	String playlist(Map<String, String> q, String uid) {
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		String filter = q.containsKey("song") ? "song" : q.containsKey("music") ? "music" : q.containsKey("radio") ? "radio" : null;
		List<Song> pageSongs;
		boolean more = true;
		if (filter == null) {
			List<Song> catalogue = new ArrayList<>(songs.values());
			pageSongs = new ArrayList<>();
			for (int i = 0; i < PAGE; i++)
				pageSongs.add(catalogue.get(((page - 1) * PAGE + i) % catalogue.size()));
		} else {
			List<Song> all = new ArrayList<>();
			for (String id : q.get(filter).split(","))
				for (Song s : songs.values())
					if (filter.equals("song") ? s.id == Integer.parseInt(id) : s.wiki.id == Integer.parseInt(id))
						all.add(s);
			pageSongs = slice(all, (page - 1) * PAGE, PAGE);
			more = page * PAGE < all.size();
		}
		StringBuilder next = new StringBuilder("http://moe.fm/listen/playlist?");
		for (Map.Entry<String, String> e : q.entrySet())
			if (!e.getKey().equals("page"))
				next.append(e.getKey()).append('=').append(e.getValue()).append('&');
		next.append("page=").append(page + 1);
		List<String> items = new ArrayList<>();
		for (Song s : pageSongs) {
			Fav fw = find(uid, s.wiki.type, s.wiki.id, "1"), fs = find(uid, "song", s.id, "1");
			items.add("{\"title\":" + quote(s.title) + ",\"url\":\"http://moe.fm/audio/" + s.id
					+ ".mp3\",\"file_type\":\"mp3\",\"cover\":{\"small\":\"http://moe.fm/cover/" + s.wiki.id
					+ "_s.png\",\"medium\":\"http://moe.fm/cover/" + s.wiki.id + "_m.png\"},\"stream_time\":\""
					+ s.length / 60 + ":" + String.format("%02d", s.length % 60) + "\",\"stream_length\":" + s.length
					+ ",\"wiki_title\":" + quote(s.wiki.title) + ",\"wiki_id\":\"" + s.wiki.id + "\",\"sub_id\":\""
					+ s.id + "\",\"fav_wiki\":" + (fw == null ? "null" : fav(fw)) + ",\"fav_sub\":"
					+ (fs == null ? "null" : fav(fs)) + "}");
		}
		return "{\"response\":{\"information\":{\"may_have_next\":" + more + ",\"is_target\":" + !pageSongs.isEmpty()
				+ ",\"next_url\":" + quote(next.toString()) + "},\"playlist\":[" + String.join(",", items) + "]}}";
	}

	Fav find(String uid, String type, int obj, String kind) {
		for (Fav f : favs.get(uid))
			if (f.type.equals(type) && f.obj == obj && f.kind.equals(kind))
				return f;
		return null;
	}

	static String fav(Fav f) {
		return "{\"fav_id\":\"" + f.id + "\",\"fav_obj_id\":\"" + f.obj + "\",\"fav_obj_type\":\"" + f.type
				+ "\",\"fav_type\":\"" + f.kind + "\",\"fav_uid\":\"" + f.uid + "\",\"fav_date\":\"" + f.date + "\"}";
	}

	static <T> List<T> slice(List<T> list, int from, int count) {
		return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + count, list.size())));
	}

	/** The first number in a path: /audio/1101.mp3 gives 1101. */
	static String id(String path) {
		return path.replaceAll("^\\D*(\\d+).*$", "$1");
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The parameters of an "Authorization: OAuth k=\"v\", ..." header. */
	static Map<String, String> oauthHeader(String header) {
		Map<String, String> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
		while (m.find())
			p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return p;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> p = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (pair.contains("="))
					p.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return p;
	}

	/** A small solid PNG whose colour follows the id. */
	static byte[] png(String id) {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() % 97) / 97f, 0.5f, 0.9f);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
