package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the talking-dictionary audio server. It answers the path-mode requests the app
 * builds from an audio-server-uri such as http://localhost:8081/tdict/playN?dict=en-de:
 * .../strcmpN?... (sort table), .../audiolistN?... (AWL.dat of the words with sound) and
 * .../playN?...&outFmt=wav&wordId=W (a WAV computed from W). The dict parameter is not read.
 */
public class AudioServer
{
	/** Words with sound: some of the headwords in stubs/data/en-de.txt; the others have none. */
	static final String[] WORDS = {"apple", "book", "cat", "dog", "house", "water"};

	/** While set, the word list is answered only once it is counted down: a list that comes late. */
	public static volatile CountDownLatch listHeld = null;

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/tdict/", AudioServer::answer);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.audio.port", 8081);
		start(port);
		System.out.println("Audio server: http://localhost:" + port + "/tdict/playN?dict=en-de");
	}

	static void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String word = null;
		for (String param : (query == null ? "" : query).split("&"))
			if (param.startsWith("wordId="))
				word = URLDecoder.decode(param.substring(7), "UTF-8");

		if (path.endsWith("/strcmpN"))
			send(exchange, 200, "aplication/x-msdict-strcmpdata", sortTable());
		else if (path.endsWith("/audiolistN"))
		{
			CountDownLatch held = listHeld;
			if (held != null)
				try
				{
					held.await();
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
			send(exchange, 200, "aplication/x-msdict-audiolist", wordList());
		}
		else if (!path.endsWith("/playN"))
			send(exchange, 404, "text/plain", "Unknown request".getBytes(StandardCharsets.UTF_8));
		else if (Arrays.asList(WORDS).contains(word))
			send(exchange, 200, "audio/x-wav", wav(word));
		else
			// 200, so that the client reads the text as the server's error message.
			send(exchange, 200, "text/plain", ("No sound for the word: " + word).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * A v1 sort table without its SORTRSCS signature, big-endian: search strength 1, one level,
	 * flags 0, level table at 8 (replacements at 12, none; weights at 14). Char i weighs i, so the
	 * comparator orders words as unsigned bytes.
	 */
	static byte[] sortTable() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : new int[] {1, 1, 0, 8, 12, 14, 0})
			out.writeShort(value);
		for (int i = 0; i < 255; i++)
			out.writeShort(i);
		return bytes.toByteArray();
	}

	/**
	 * AWL.dat, little-endian: version 1, reserved, word count, count + 1 offsets from the file
	 * start, then each word as state 1 (one sound) and its UTF-8 bytes, in the comparator's order.
	 */
	static byte[] wordList()
	{
		byte[][] words = new byte[WORDS.length][];
		int size = 8 + 4 * (words.length + 1);
		for (int i = 0; i < words.length; i++)
		{
			words[i] = WORDS[i].getBytes(StandardCharsets.UTF_8);
			size += 2 + words[i].length;
		}
		Arrays.sort(words, Arrays::compareUnsigned);

		ByteBuffer awl = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		awl.putShort((short)1).putShort((short)0).putInt(words.length);
		int offset = 8 + 4 * (words.length + 1);
		for (byte[] word : words)
		{
			awl.putInt(offset);
			offset += 2 + word.length;
		}
		awl.putInt(offset);
		for (byte[] word : words)
			awl.putShort((short)1).put(word);
		return awl.array();
	}

	/**
	 * A 44-byte RIFF header and 16 kHz mono 16-bit PCM: a 0.15 s tone for each letter of the word,
	 * its pitch taken from the letter.
	 */
	static byte[] wav(String word)
	{
		int samples = word.length() * 2400;
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short)1).putShort((short)1).putInt(16000).putInt(32000).putShort((short)2).putShort((short)16)
			.put("data".getBytes()).putInt(2 * samples);
		for (int i = 0; i < samples; i++)
		{
			double hz = 220 + 20 * (word.charAt(i / 2400) % 32);
			wav.putShort((short)(8000 * Math.sin(Math.PI * (i % 2400) / 2400) * Math.sin(2 * Math.PI * hz * i / 16000)));
		}
		return wav.array();
	}
}
