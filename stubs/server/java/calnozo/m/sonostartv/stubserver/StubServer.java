// Stand-in for the app's recognition backend, written for tests and the README's start command.
package calnozo.m.sonostartv.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import calnozo.m.sonostartv.stubserver.Catalogue.*;

/**
 * A small HTTP server on 127.0.0.1 standing in for the app's backend (Task.API and the web
 * pages the app opens). Everything it answers is built from the request and from
 * /stubserver/catalogue.txt:
 *
 * <pre>
 * GET  /HomeGetPic?tvtype&updatetime       home page JSON
 * GET  /pic/TYPE.png, /pic/product/PID.png generated one-colour pictures
 * GET  /program?type, /intro, /adpic, /activity, /info?tvtype&sessionkey, /product?pid   HTML pages
 * GET|POST /Login?baidukey&devicetype&deviceid   {"sessionkey","userid"}
 * GET  /keep?id&sessionkey&iskeep          the session's keep set
 * GET  /GetPushData?sessionkey             pending records and messages, then cleared
 * POST /CDVS?type&tvtype&mode&sessionkey   JPEG body: recognition record
 * </pre>
 */
public final class StubServer {

	public static final int DEFAULT_PORT = 18088;
	/** Largest RGB distance at which a screenshot's mean colour still matches an entry. */
	static final double MATCH_DISTANCE = 60;
	static final String CATALOGUE = "/stubserver/catalogue.txt";

	private static final DateTimeFormatter DATE_TIME = Catalogue.DATE_TIME;
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";
	private static final Set<String> PATHS = Set.of("/HomeGetPic", "/program", "/intro", "/adpic",
			"/activity", "/product", "/info", "/Login", "/keep", "/GetPushData", "/CDVS");
	/** Servers started in this class loader, by port. */
	private static final Map<Integer, StubServer> STARTED = new HashMap<>();

	/** What one login's client has kept and not yet fetched; lock the session to use it. */
	private static final class Session {
		final Set<String> keeps = new TreeSet<>();
		final List<Object> records = new ArrayList<>();
		final List<Object> messages = new ArrayList<>();
	}

	private record Reply(int status, String type, byte[] body) {
		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final Catalogue catalogue;
	private final HttpServer http;
	private final int port;
	private final ExecutorService pool;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** User id by device id (or push key when the device id is missing). */
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private final AtomicLong counter = new AtomicLong();
	private final SecureRandom random = new SecureRandom();
	/** Start time in base 36, so ticket ids differ from those of an earlier run. */
	private final String idStamp = Long.toString(System.currentTimeMillis() / 1000, 36).toUpperCase();
	private volatile boolean verbose;

	private StubServer(Catalogue catalogue, HttpServer http) {
		this.catalogue = catalogue;
		this.http = http;
		this.port = http.getAddress().getPort();
		this.pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port). Throws BindException when taken. */
	public static StubServer start(int port) throws IOException {
		Catalogue catalogue = Catalogue.load(CATALOGUE);
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		StubServer server = new StubServer(catalogue, HttpServer.create(new InetSocketAddress(loopback, port), 0));
		// started from a daemon thread, the dispatcher thread is a daemon too and never holds a JVM open
		Thread starter = new Thread(server.http::start, "stubserver-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (STARTED) {
			STARTED.put(server.port(), server);
		}
		return server;
	}

	/**
	 * Starts a server on the port once per class loader and returns it. When the port is already
	 * bound (by another class loader or process, taken to be a running stand-in) returns null.
	 */
	public static StubServer ensureStarted(int port) {
		synchronized (STARTED) {
			StubServer server = STARTED.get(port);
			if (server != null) {
				return server;
			}
			try {
				return start(port);
			} catch (BindException e) {
				return null;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		server.verbose = true;
		System.out.println("stub server on http://127.0.0.1:" + server.port() + "/");
		Thread.currentThread().join(); // runs until the process is stopped
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		synchronized (STARTED) {
			STARTED.remove(port(), this);
		}
	}

	public int port() {
		return port;
	}

	/** Forgets every session, user, keep and pending push datum. */
	public void resetSessions() {
		sessions.clear();
		users.clear();
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(ex);
		} catch (IllegalArgumentException e) {
			reply = new Reply(400, TEXT, "bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(500, TEXT, "error: " + e);
		}
		if (verbose) {
			System.out.println(reply.status + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			ex.getResponseBody().write(reply.body);
		}
		ex.close();
	}

	private Reply route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (!PATHS.contains(path) && !path.startsWith("/pic/")) {
			return new Reply(404, TEXT, "not found: " + path);
		}
		String allow = path.equals("/CDVS") ? "POST" : path.equals("/Login") ? "GET, POST" : "GET";
		if (!List.of(allow.split(", ")).contains(method)) {
			ex.getResponseHeaders().set("Allow", allow);
			return new Reply(405, TEXT, "use " + allow);
		}
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host) + "/";
		byte[] body = ex.getRequestBody().readAllBytes();
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("application/x-www-form-urlencoded")) {
			params(new String(body, StandardCharsets.UTF_8)).forEach(q::putIfAbsent);
		}
		return switch (path) {
		case "/HomeGetPic" -> home(q, base);
		case "/program" -> program(q, base);
		case "/intro" -> intro(base);
		case "/adpic" -> page("精選商品", links(catalogue.products.values(), base, Set.of()));
		case "/activity" -> activity(base);
		case "/product" -> product(q, base);
		case "/info" -> info(q, base);
		case "/Login" -> login(q, base);
		case "/keep" -> keep(q);
		case "/GetPushData" -> pushData(q);
		case "/CDVS" -> cdvs(q, base, body);
		default -> picture(path.substring("/pic/".length()));
		};
	}

	/** Decoded query (or form) parameters; the first of repeated names wins. */
	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) {
			return m;
		}
		for (String pair : raw.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				m.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static Reply json(int status, Object value) {
		return new Reply(status, JSON, Json.write(value));
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String nonEmpty(String s, String fallback) {
		return s == null || s.isEmpty() ? fallback : s;
	}

	// ---- JSON endpoints ----

	private Reply home(Map<String, String> q, String base) {
		String tvtype = nonEmpty(q.get("tvtype"), catalogue.tvtype);
		List<Object> pics = new ArrayList<>();
		for (Entry e : catalogue.entries.values()) {
			Map<String, Object> pic = Json.obj("type", e.type, "program", e.program,
					"picurl", base + "pic/" + enc(e.type) + ".png", "size", e.size);
			if (e.programContent != null) {
				pic.put("program_content", e.programContent);
			}
			pic.put("program_url", base + "program?type=" + enc(e.type));
			pics.add(pic);
		}
		return json(200, Json.obj(
				"update_status", changedSince(q.get("updatetime")) ? "1" : "0",
				"intro_url", base.substring("http:".length()) + "intro", // the app prefixes "http:"
				"intro_content", catalogue.introContent,
				"info_show", true,
				"info_url", base + "info?tvtype=" + enc(tvtype), // the app appends &sessionkey=
				"adpic_url", base + "adpic",
				"activity_url", base + "activity",
				"count", String.valueOf(pics.size()),
				"pic", pics));
	}

	/** True when the home data changed after the client's time; an unparsable time counts as old. */
	private boolean changedSince(String updatetime) {
		LocalDateTime client;
		try {
			client = LocalDateTime.parse(updatetime.trim(), DATE_TIME);
		} catch (RuntimeException e) {
			try {
				client = LocalDate.parse(updatetime.trim()).atStartOfDay();
			} catch (RuntimeException e2) {
				return true;
			}
		}
		return catalogue.changed.isAfter(client);
	}

	private Reply login(Map<String, String> q, String base) {
		// the same device gets the same user id; every login gets a new session
		String device = nonEmpty(q.get("deviceid"), q.get("baidukey"));
		String userId = device == null || device.isEmpty() ? newUserId()
				: users.computeIfAbsent(device, d -> newUserId());
		byte[] key = new byte[16];
		random.nextBytes(key);
		String sessionKey = HexFormat.of().formatHex(key);
		Session session = new Session();
		String now = LocalDateTime.now().format(DATE_TIME);
		for (Message m : catalogue.messages) {
			session.messages.add(messageJson(m, base, now));
		}
		sessions.put(sessionKey, session);
		return json(200, Json.obj("sessionkey", sessionKey, "userid", userId));
	}

	private String newUserId() {
		return "U" + idStamp + counter.incrementAndGet();
	}

	private Session session(Map<String, String> q) {
		String key = q.get("sessionkey");
		return key == null ? null : sessions.get(key);
	}

	private Reply keep(Map<String, String> q) {
		Session session = session(q);
		if (session == null) {
			return json(403, Json.obj("status", "error"));
		}
		String id = q.get("id");
		String iskeep = q.get("iskeep");
		if (id == null || id.isEmpty() || !("true".equals(iskeep) || "false".equals(iskeep))) {
			return json(400, Json.obj("status", "error"));
		}
		List<String> keeps;
		synchronized (session) {
			if (iskeep.equals("true")) {
				session.keeps.add(id);
			} else {
				session.keeps.remove(id);
			}
			keeps = new ArrayList<>(session.keeps);
		}
		return json(200, Json.obj("status", "ok", "keeps", keeps));
	}

	private Reply pushData(Map<String, String> q) {
		Session session = session(q);
		List<Object> records = new ArrayList<>();
		List<Object> messages = new ArrayList<>();
		if (session != null) {
			synchronized (session) {
				records.addAll(session.records);
				messages.addAll(session.messages);
				session.records.clear();
				session.messages.clear();
			}
		}
		return json(200, Json.obj("PushRecList", records, "PushMsgList", messages));
	}

	private Reply cdvs(Map<String, String> q, String base, byte[] body) {
		if (body.length == 0) {
			return json(400, Json.obj("status", "error"));
		}
		Entry entry = recognise(nonEmpty(q.get("type"), ""), body);
		String tvtype = nonEmpty(q.get("tvtype"), catalogue.tvtype);
		LocalDateTime now = LocalDateTime.now();
		List<Object> products = new ArrayList<>();
		List<Object> tickets = new ArrayList<>();
		if (entry != null) {
			for (Product p : entry.products) {
				products.add(productJson(p, entry, base));
			}
			if (entry.activity != null) {
				tickets.add(ticketJson(entry, tvtype, base, now));
			}
		}
		Map<String, Object> record = Json.obj(
				"querykey", UUID.randomUUID().toString(),
				"url", entry == null ? "" : base + "program?type=" + enc(entry.type),
				"videoname", entry == null ? "" : entry.videoName,
				"videoprogram", entry == null ? "" : entry.program,
				"videotime", now.format(DATE_TIME),
				"matchdata", products,
				"ticket", tickets);
		Session session = session(q);
		if (session != null) {
			synchronized (session) {
				session.records.add(record);
			}
		}
		return json(200, record);
	}

	/**
	 * The entry the upload shows, or null. A type containing "999" (a screenshot) is matched by
	 * the picture's mean colour against each programme's colour; any other type names the
	 * programme. An undecodable picture matches nothing.
	 */
	private Entry recognise(String type, byte[] picture) {
		int colour = Pictures.meanColour(picture);
		if (colour < 0) {
			return null;
		}
		if (!type.contains("999")) {
			Entry e = catalogue.entries.get(type);
			return e != null && !e.products.isEmpty() ? e : null;
		}
		Entry best = null;
		double bestDistance = MATCH_DISTANCE;
		for (Entry e : catalogue.entries.values()) {
			double d = Pictures.distance(colour, e.rgb);
			if (!e.products.isEmpty() && d < bestDistance) {
				best = e;
				bestDistance = d;
			}
		}
		return best;
	}

	private static Map<String, Object> productJson(Product p, Entry e, String base) {
		return Json.obj("Product_ID", p.id, "Product_Name", p.name, "Product_Brand", p.brand,
				"Product_Imgurl", base + "pic/product/" + enc(p.id) + ".png",
				"Product_Pageurl", base + "product?pid=" + enc(p.id),
				"Product_Type_Name", p.typeName, "Product_Type_Color", p.typeColour,
				"Video_Name", e.videoName);
	}

	private Map<String, Object> ticketJson(Entry e, String tvtype, String base, LocalDateTime now) {
		Activity a = e.activity;
		long n = counter.incrementAndGet();
		return Json.obj("ticket_id", "T" + idStamp + n,
				"ticket_number", String.format("%06d", n),
				"ticket_serial_number", a.id + "-" + Long.toString(random.nextLong() & 0xFFFFFFFFFFL, 36).toUpperCase(),
				"ticket_type", a.ticketType,
				"activity_id", a.id, "activity_name", a.name, "activity_content", a.content,
				"activity_program", e.program, "activity_type", a.type,
				"activity_type_name", a.typeName, "activity_type_color", a.typeColour,
				"activity_url", base + "activity",
				"activity_image", base + "pic/" + enc(e.type) + ".png",
				"activity_start", a.start, "activity_end", a.end,
				"tvtype", tvtype, "recvtime", now.format(DATE_TIME));
	}

	private Map<String, Object> messageJson(Message m, String base, String now) {
		Entry e = catalogue.entries.get(m.type);
		return Json.obj("message_id", m.id, "tvtype", catalogue.tvtype,
				"message_program", e.program, "message_title", m.title,
				"message_content", m.content, "message_type", m.messageType,
				"message_type_name", m.typeName, "message_type_color", m.typeColour,
				"message_image", base + "pic/" + enc(e.type) + ".png",
				"message_picname", e.type + ".png",
				"message_url", base + "program?type=" + enc(e.type),
				"message_date", m.date, "recvtime", now);
	}

	// ---- pictures and pages ----

	private Reply picture(String name) {
		Integer rgb = null;
		if (name.startsWith("product/") && name.endsWith(".png")) {
			Product p = catalogue.products.get(name.substring(8, name.length() - 4));
			rgb = p == null ? null : p.rgb;
		} else if (name.endsWith(".png") && !name.contains("/")) {
			Entry e = catalogue.entries.get(name.substring(0, name.length() - 4));
			rgb = e == null ? null : e.rgb;
		}
		if (rgb == null) {
			return new Reply(404, TEXT, "no picture " + name);
		}
		return new Reply(200, "image/png", Pictures.png(rgb));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply page(String title, String body) {
		return new Reply(200, HTML, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n");
	}

	/** A list of links to product pages, kept ones marked with a star. */
	private static String links(Iterable<Product> products, String base, Set<String> keeps) {
		StringBuilder b = new StringBuilder("<ul>\n");
		for (Product p : products) {
			b.append("<li><a href=\"").append(base).append("product?pid=").append(enc(p.id)).append("\">")
					.append(esc(p.brand + " " + p.name)).append("</a> ").append(esc(p.typeName))
					.append(keeps.contains(p.id) ? " ★" : "").append("</li>\n");
		}
		return b.append("</ul>\n").toString();
	}

	private Reply program(Map<String, String> q, String base) {
		Entry e = catalogue.entries.get(nonEmpty(q.get("type"), ""));
		if (e == null) {
			return new Reply(404, HTML, "<html><body>no such programme</body></html>");
		}
		return page(e.program, "<img src=\"" + base + "pic/" + enc(e.type) + ".png\">\n<p>" + esc(e.videoName)
				+ "</p>\n<p>" + esc(nonEmpty(e.programContent, "")) + "</p>\n" + links(e.products, base, Set.of())
				+ (e.activity == null ? "" : "<p><a href=\"" + base + "activity\">" + esc(e.activity.name) + "</a></p>\n"));
	}

	private Reply intro(String base) {
		StringBuilder b = new StringBuilder("<p>" + esc(catalogue.introContent) + "</p>\n<ul>\n");
		for (Entry e : catalogue.entries.values()) {
			b.append("<li><a href=\"").append(base).append("program?type=").append(enc(e.type)).append("\">")
					.append(esc(e.program)).append("</a></li>\n");
		}
		return page("使用說明", b.append("</ul>\n").toString());
	}

	private Reply activity(String base) {
		StringBuilder b = new StringBuilder();
		for (Entry e : catalogue.entries.values()) {
			if (e.activity != null) {
				Activity a = e.activity;
				b.append("<h2>").append(esc(a.name)).append("</h2>\n<p>").append(esc(a.content)).append("</p>\n<p>")
						.append(a.start).append(" ~ ").append(a.end).append("</p>\n").append(links(e.products, base, Set.of()));
			}
		}
		return page("活動", b.toString());
	}

	/** The info tab: every product, the session's kept ones starred. */
	private Reply info(Map<String, String> q, String base) {
		Session session = session(q);
		Set<String> keeps = new TreeSet<>();
		if (session != null) {
			synchronized (session) {
				keeps.addAll(session.keeps);
			}
		}
		return page("商品資訊", links(catalogue.products.values(), base, keeps));
	}

	/** The markup the app reads with jsoup when the user keeps a product. */
	private Reply product(Map<String, String> q, String base) {
		Product p = catalogue.products.get(nonEmpty(q.get("pid"), ""));
		if (p == null) {
			return new Reply(404, HTML, "<html><body>no such product</body></html>");
		}
		return page(p.brand + " " + p.name,
				"<img name=\"product_img\" src=\"" + base + "pic/product/" + enc(p.id) + ".png\">\n"
				+ "<div name=\"product_name\">" + esc(p.brand) + " " + esc(p.name) + "</div>\n"
				+ "<p>ID: <label name=\"product_id\">" + esc(p.id) + "</label></p>\n"
				+ "<p><label name=\"product_type_name\">" + esc(p.typeName) + "</label> "
				+ "<label name=\"product_type_color\">" + p.typeColour + "</label></p>\n"
				+ "<p>" + esc(catalogue.entries.get(p.type).videoName) + "</p>\n");
	}
}
