// Stand-in for the app's recognition backend, written for tests and the README's start command: its data.
package calnozo.m.sonostartv.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Programme entries, products, activities and messages, read from a line-based file: one
 * record a line, fields split on "|" (the format is described at the top of catalogue.txt).
 */
final class Catalogue {

	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Map<String, Integer> FIELDS =
			Map.of("home", 3, "entry", 7, "product", 8, "activity", 11, "message", 9);

	/** A home picture; the entries with products are programmes that can be recognised. */
	static final class Entry {
		final String type, size, program, videoName, programContent; // programContent: null if empty
		final int rgb;
		final List<Product> products = new ArrayList<>();
		Activity activity;

		Entry(String[] f) {
			type = f[1]; size = f[2]; rgb = rgb(f[3]); program = f[4]; videoName = f[5];
			programContent = f[6].isEmpty() ? null : f[6];
		}
	}

	static final class Product {
		final String id, type, brand, name, typeName, typeColour;
		final int rgb;

		Product(String[] f) {
			id = f[1]; type = f[2]; brand = word(f[3]); name = word(f[4]);
			typeName = f[5]; typeColour = colour(f[6]); rgb = rgb(f[7]);
		}
	}

	static final class Activity {
		final String id, name, content, type, typeName, typeColour, start, end, ticketType;

		Activity(String[] f) {
			id = f[2]; name = f[3]; content = f[4]; type = f[5]; typeName = f[6]; typeColour = colour(f[7]);
			start = dateTime(f[8]); end = dateTime(f[9]); ticketType = f[10];
		}
	}

	static final class Message {
		final String id, type, title, content, messageType, typeName, typeColour, date;

		Message(String[] f) {
			id = f[1]; type = f[2]; title = f[3]; content = f[4]; messageType = f[5];
			typeName = f[6]; typeColour = colour(f[7]); date = dateTime(f[8]);
		}
	}

	LocalDateTime changed = LocalDateTime.of(2000, 1, 1, 0, 0);
	String introContent = "";
	String tvtype = "TV999";
	final Map<String, Entry> entries = new LinkedHashMap<>();
	final Map<String, Product> products = new LinkedHashMap<>();
	final List<Message> messages = new ArrayList<>();

	/** Reads a catalogue from the class path, e.g. "/stubserver/catalogue.txt". */
	static Catalogue load(String resource) throws IOException {
		InputStream in = Catalogue.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("no resource " + resource);
		}
		Catalogue c = new Catalogue();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			for (int n = 1; (line = r.readLine()) != null; n++) {
				line = line.strip();
				try {
					if (!line.isEmpty() && !line.startsWith("#")) {
						c.add(line.split("\\|", -1));
					}
				} catch (RuntimeException e) {
					throw new IOException(resource + " line " + n + ": " + e.getMessage(), e);
				}
			}
		}
		return c;
	}

	private void add(String[] f) {
		if (!Integer.valueOf(f.length).equals(FIELDS.get(f[0]))) {
			throw new IllegalArgumentException("a '" + f[0] + "' record needs " + FIELDS.get(f[0]) + " fields");
		}
		switch (f[0]) {
		case "home" -> {
			switch (f[1]) {
			case "changed" -> changed = LocalDateTime.parse(f[2], DATE_TIME);
			case "intro_content" -> introContent = f[2];
			case "tvtype" -> tvtype = f[2];
			default -> throw new IllegalArgumentException("unknown home key " + f[1]);
			}
		}
		case "entry" -> entries.put(f[1], new Entry(f));
		case "product" -> {
			Product p = new Product(f);
			entry(p.type).products.add(p);
			products.put(p.id, p);
		}
		case "activity" -> entry(f[1]).activity = new Activity(f);
		default -> {
			entry(f[2]); // checks that the message's entry exists
			messages.add(new Message(f));
		}
		}
	}

	private Entry entry(String type) {
		Entry e = entries.get(type);
		if (e == null) {
			throw new IllegalArgumentException("no entry of type " + type);
		}
		return e;
	}

	/** Brands and names go into "BRAND NAME", which the app splits on a space. */
	private static String word(String s) {
		if (s.isEmpty() || s.chars().anyMatch(Character::isWhitespace)) {
			throw new IllegalArgumentException("empty or has a space: '" + s + "'");
		}
		return s;
	}

	private static String dateTime(String s) {
		LocalDateTime.parse(s, DATE_TIME);
		return s;
	}

	private static String colour(String s) {
		rgb(s);
		return s.toUpperCase();
	}

	static int rgb(String s) {
		if (!s.matches("#[0-9A-Fa-f]{6}")) {
			throw new IllegalArgumentException("not a #RRGGBB colour: " + s);
		}
		return Integer.parseInt(s.substring(1), 16);
	}
}
