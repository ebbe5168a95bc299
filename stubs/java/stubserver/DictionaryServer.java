package stubserver;

import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the publisher's dictionary server. Builds the sample dictionaries from stubs/data/NAME.txt (relative to
 * the working directory) in the record layout of DictionaryV2's class comment and serves them at
 * http://localhost[:port]/dict?NAME: "&header" answers the record count, "&record=N" the record. Port: start(port),
 * or main's args[0] / system property stubs.port, default 80.
 */
public class DictionaryServer {
	static final String[] NAMES = { "en-de", "de-en" };
	static final Pattern MARKUP = Pattern.compile("\\[([^\\]]+)\\]|\\{img\\}");
	/** The order of the comparator record below: code points, with A-Z weighing as a-z. */
	static final Comparator<String> ORDER = Comparator.comparing(s -> s.chars().map(c -> c >= 'A' && c <= 'Z' ? c + 32 : c)
			.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());

	public static HttpServer start(int port) throws IOException {
		Map<String, byte[][]> dicts = new HashMap<>();
		for (String name : NAMES)
			dicts.put(name, build(Files.readAllLines(Paths.get("stubs/data/" + name + ".txt"))));
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/dict", exchange -> {
			String[] query = String.valueOf(exchange.getRequestURI().getRawQuery()).split("&");
			byte[][] records = dicts.get(query[0]);
			int n = query.length < 2 || !query[1].startsWith("record=") ? -1 : Integer.parseInt(query[1].substring(7));
			if (records != null && query.length > 1 && query[1].equals("header")) {
				exchange.getResponseHeaders().set("Content-Type", "aplication/x-msdict-header");
				exchange.getResponseHeaders().set("X-MSDict-Record-Count", "" + records.length);
				exchange.getResponseHeaders().set("X-MSDict-Total-Length", "" + Arrays.stream(records).mapToInt(r -> r.length).sum());
				exchange.sendResponseHeaders(200, -1);
			} else if (records != null && n >= 0 && n < records.length) {
				exchange.getResponseHeaders().set("Content-Type", "aplication/x-msdict-record");
				exchange.getResponseHeaders().set("X-MSDict-Timestamp", Integer.toHexString(Arrays.deepHashCode(records)));
				exchange.sendResponseHeaders(200, records[n].length);
				exchange.getResponseBody().write(records[n]);
			} else
				exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.port", "80")));
	}

	static byte[][] build(List<String> lines) throws IOException {
		Map<String, String> head = new HashMap<>(), entries = new TreeMap<>(ORDER), forms = new TreeMap<>(ORDER), topics = new LinkedHashMap<>();
		for (String line : lines) {
			String[] kv = line.startsWith("@") ? line.substring(1).split(" ", 2) : line.split(" = ", 2);
			if (kv.length == 2 && !line.startsWith("#"))
				(line.startsWith("@") ? head : line.startsWith("!") ? topics : line.startsWith("~") ? forms : entries).put(kv[0].replaceFirst("^[!~]", ""), kv[1]);
		}
		List<String> words = new ArrayList<>(entries.keySet());
		for (String word : words)
			forms.put(word, word);
		List<byte[]> records = new ArrayList<>(List.of(new byte[0],
				el(0x60, el(0x41, new byte[] { 0x20 }), el(0x4D, new byte[] { 1 }), el(0x62, el(0x69, el(0x4A, new byte[] { 'A' }), el(0x4B, new byte[] { 'a' }), el(0x4C, new byte[] { 26 })))),
				el(0x7F40, el(0x7F41, el(0x5F4D, utf8("span.hw")), el(0x5F54, new byte[] { 2 })))));
		ByteArrayOutputStream docs = new ByteArrayOutputStream();
		int[][] articles = new int[words.size()][];
		for (int i = 0; i < words.size(); i++)
			articles[i] = store(records, docs, article(words.get(i), entries.get(words.get(i)), words, head.get("translation")));
		List<byte[]> parts = new ArrayList<>(List.of(el(0x41, utf8(head.get("name"))), el(0x4F, utf8("utf-8")), el(0x4D, u16(1)), el(0x4E, u16(2)),
				el(0x52, utf8(head.get("publisher"))), el(0x53, utf8(head.get("language"))),
				el(0x42, el(0x61, el(0x62, text(head.get("title"))))), el(0x43, el(0x61, el(0x62, text(head.get("copyright")))))));
		if (!topics.isEmpty()) {
			List<byte[]> items = new ArrayList<>();
			for (Map.Entry<String, String> topic : topics.entrySet()) {
				int[] at = store(records, docs, el(0x61, el(0x62, text(topic.getValue()))));
				items.add(el(0x69, el(0x64, el(0x4B, utf8("rec://" + at[1] + "/" + at[0])), text(topic.getKey()))));
			}
			int[] toc = store(records, docs, el(0x61, el(0x68, items.toArray(new byte[0][]))));
			parts.add(el(0x50, u16(toc[1])));
			parts.add(el(0x51, u16(toc[0])));
		}
		records.add(docs.toByteArray());
		parts.add(el(0x67, list(records, words, articles)));
		int[][] phrases = new int[forms.size()][];
		int i = 0;
		for (String word : forms.values())
			phrases[i++] = new int[] { 0, words.indexOf(word) };
		parts.add(el(0x76, list(records, new ArrayList<>(forms.keySet()), phrases)));
		if (String.join("", entries.values()).contains("{img}")) {
			parts.add(el(0x75, el(0x48, u16(1)), el(0x69, el(0x4A, u16(records.size())), el(0x4B, u16(1)))));
			records.add(el(0x04, png()));
		}
		records.set(0, el(0x60, parts.toArray(new byte[0][])));
		return records.toArray(new byte[0][]);
	}

	/** Appends a document, compressed, to the records; returns its {offset, record}. */
	static int[] store(List<byte[]> records, ByteArrayOutputStream docs, byte[] doc) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed, new Deflater(9, true))) {
			out.write(doc);
		}
		packed.write(0); // the pad byte Inflater(nowrap) asks for
		byte[] element = el(0x04, packed.toByteArray());
		if (docs.size() + element.length > 0xFFFF) {
			records.add(docs.toByteArray());
			docs.reset();
		}
		int[] at = { docs.size(), records.size() };
		docs.write(element);
		return at;
	}

	/** Adds a word-list record of keys with their {level, refs}; returns the header's list items for it. */
	static byte[] list(List<byte[]> records, List<String> keys, int[][] refs) {
		ByteArrayOutputStream table = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
		table.writeBytes(u16(keys.size()));
		for (int i = 0; i < keys.size(); i++) {
			table.writeBytes(u16(refs[i][0]));
			table.writeBytes(u16(refs[i][1]));
			table.writeBytes(u16(text.size()));
			text.writeBytes(utf8(keys.get(i)));
		}
		table.writeBytes(text.toByteArray());
		records.add(table.toByteArray());
		return concat(el(0x48, u16(1)), el(0x69, el(0x4A, u16(records.size() - 1)), el(0x4B, u16(keys.size())), el(0x4C, utf8(keys.get(keys.size() - 1)))));
	}

	/** The entry's headword, then its text in the translation language (language attribute 4F). */
	static byte[] article(String word, String text, List<String> words, String language) {
		List<byte[]> parts = new ArrayList<>(List.of(el(0x4F, utf8(language))));
		Matcher m = MARKUP.matcher(text);
		int last = 0;
		while (m.find()) {
			parts.add(text(text.substring(last, m.start())));
			parts.add(m.group(1) == null ? el(0x6E, el(0x50, utf8("?data&idx=0")))
					: el(0x64, el(0x4B, utf8("?article&open&idx=" + words.indexOf(m.group(1)))), text(m.group(1))));
			last = m.end();
		}
		parts.add(text(text.substring(last)));
		return el(0x61, el(0x62, el(0x63, el(0x40, utf8("hw")), text(word))), el(0x62, parts.toArray(new byte[0][])));
	}

	/** A small picture: the German flag. */
	static byte[] png() throws IOException {
		BufferedImage image = new BufferedImage(30, 18, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 18; y++)
			for (int x = 0; x < 30; x++)
				image.setRGB(x, y, new int[] { 0x000000, 0xDD0000, 0xFFCE00 }[y / 6]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A BER element as the client reads it: tag byte(s), then the length in 7-bit groups, high bit = more. */
	static byte[] el(int tag, byte[]... content) {
		byte[] data = concat(content);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF)
			out.write(tag >> 8);
		out.write(tag);
		for (int shift = 28; shift > 0; shift -= 7)
			if (data.length >> shift != 0)
				out.write(0x80 | (data.length >> shift) & 0x7F);
		out.write(data.length & 0x7F);
		out.writeBytes(data);
		return out.toByteArray();
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	static byte[] text(String s) {
		return el(0x51, utf8(s));
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] u16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}
}
