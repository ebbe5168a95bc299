/*
 * Tests DictionaryV2 over a WirelessDictionaryDB that fetches records from a local HTTP dictionary
 * server into a temporary file cache. A call that needs a record not yet cached throws
 * DictionaryInProgressException. When the database finishes, CALLBACK stores any error and bumps a
 * shared completion counter. cached() retries an operation until it stops throwing, waiting on
 * that counter between tries. The shared dict is opened once before all tests, and the server is
 * stopped after them.
 */
package com.fenlerel.msdict.dictionary.v2;

import static org.junit.Assert.*;

import com.fenlerel.BoolRef;
import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvDocumentFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.dbimpl.DictionaryDbCallback;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.DictionaryServer;

public class DictionaryV2Test {
	/**
	 * An operation that may throw any exception, DictionaryInProgressException included.
	 */
	interface Op<T> { T run() throws Exception; }

	static final IMSVFactory FACTORY = MsvDocumentFactory::new;
	static final MSVCharsetConvertor UTF8 = new MSVCharsetConvertor("utf-8");
	/**
	 * Counts finished fetches; the array is also the lock and monitor that cached() waits on.
	 */
	static final int[] completed = { 0 };
	/**
	 * The error passed by the latest callback; null when the fetch succeeded.
	 */
	static Throwable error;
	/**
	 * Updates error and the count under the lock, and notifyAll wakes any cached() call waiting
	 * for a fetch.
	 */
	static final DictionaryDbCallback CALLBACK = (db, e) -> {
		synchronized (completed) {
			error = e;
			completed[0]++;
			completed.notifyAll();
		}
	};
	static HttpServer server;
	static String cacheRoot;
	static String url;
	static DictionaryV2 dict;

	/** Runs op again after each record it had to fetch, as the engine does. */
	static <T> T cached(Op<T> op) throws Exception {
		while (true) {
			// The count is read before op runs, so a fetch that ends between the throw and the
			// wait is still noticed.
			int seen;
			synchronized (completed) {
				seen = completed[0];
			}
			try {
				return op.run();
			} catch (DictionaryInProgressException e) {
				synchronized (completed) {
					// Waits only if no fetch has finished since seen was read; the 10 s wait is a
					// cap, after which the assertion fails the test.
					if (completed[0] == seen)
						completed.wait(10000);
					assertNotEquals("record not fetched", seen, completed[0]);
					assertNull(error);
				}
			}
		}
	}

	@BeforeClass
	public static void open() throws Exception {
		server = DictionaryServer.start(0);
		// The URL uses the port the server reports it is bound to.
		url = "http://localhost:" + server.getAddress().getPort() + "/dict?en-de";
		cacheRoot = Files.createTempDirectory("dictv2").toString();
		WirelessDictionaryDB db = new WirelessDictionaryDB(url, new FileSystemCache(url, cacheRoot), CALLBACK);
		// The constructor reads records itself, so it may throw DictionaryInProgressException and
		// goes through cached() too.
		dict = cached(() -> new DictionaryV2(db));
	}

	@AfterClass
	public static void close() {
		server.stop(0);
	}

	static String text(MSVDocumentNode node) {
		StringBuilder s = new StringBuilder();
		// Walks the flow from node and joins the text of every EText node, skipping all other node
		// types.
		for (; node != null; node = node.NextInFlow())
			if (node.Type() == MSVDocumentNode.EText)
				s.append(node.Text());
		return s.toString();
	}

	static MSVDocumentNode find(MSVDocumentNode node, int type) {
		while (node != null && node.Type() != type)
			node = node.NextInFlow();
		return node;
	}

	@Test
	public void opensAndCounts() {
		assertEquals(18, dict.PhraseCount());
		assertEquals("utf-8", dict.Charset());
		assertEquals("Sample Press", dict.Publisher());
		assertTrue(dict.HasSpecialTopics());
	}

	@Test
	public void phraseText() throws Exception {
		assertEquals("apple", cached(() -> dict.PhraseText(0)));
		assertEquals("window", cached(() -> dict.PhraseText(17)));
	}

	@Test
	public void findsPhrase() throws Exception {
		BoolRef exact = new BoolRef();
		// FindPhrase returns the nearest index even without a match: 'hous' gives house's 12 with
		// exact false, and 'zebra', past every phrase, gives the last index 17.
		assertEquals(12, (int) cached(() -> dict.FindPhrase("House", exact)));
		assertTrue(exact.value);
		assertEquals(12, (int) cached(() -> dict.FindPhrase("hous", exact)));
		assertFalse(exact.value);
		assertEquals(17, (int) cached(() -> dict.FindPhrase("zebra", exact)));
		assertFalse(exact.value);
	}

	@Test
	public void findsVariants() throws Exception {
		assertArrayEquals(new int[] { 10 }, cached(() -> dict.FindVariants("went")));
		assertArrayEquals(new int[] { 12 }, cached(() -> dict.FindVariants("house")));
		// An unknown word yields an empty array rather than null.
		assertEquals(0, cached(() -> dict.FindVariants("zebra")).length);
	}

	@Test
	public void loadsArticle() throws Exception {
		MSVDocumentNode article = cached(() -> dict.LoadArticle(12, FACTORY, UTF8));
		assertEquals("housedas Haus; see also home.", text(article));
		// The link in the house article points to index 11, the entry just before house at 12.
		assertEquals("?article&open&idx=11", find(article, MSVDocumentNode.EAnchor).Attribute(MSVDocumentNode.EAttrHref));
	}

	@Test
	public void loadsTitleAndCopyright() throws Exception {
		assertEquals("English–German Sample Dictionary", text(dict.LoadTitle(UTF8)));
		assertEquals("© Sample Press. Sample data for testing only.", text(dict.LoadCopyright(UTF8)));
	}

	@Test
	public void loadsTableOfContents() throws Exception {
		DictV2TOC toc = new DictV2TOC(cached(() -> dict.LoadSpecialTopics(FACTORY, UTF8)));
		assertEquals(2, toc.ItemCount());
		assertEquals("Nouns", toc.ItemText(1));
		IntRef record = new IntRef(), offset = new IntRef();
		assertTrue(toc.GetItemArticleData(1, record, offset));
		// The TOC item supplies a record and an offset, and LoadDocument reads the topic from
		// there.
		assertTrue(text(cached(() -> dict.LoadDocument((int) record.value, (int) offset.value, FACTORY, UTF8))).startsWith("German nouns"));
	}

	@Test
	public void opensImageData() throws Exception {
		MSVDocumentNode article = cached(() -> dict.LoadArticle(7, FACTORY, UTF8));
		assertEquals("?data&idx=0", find(article, MSVDocumentNode.EImage).Attribute(MSVDocumentNode.EAttrSrc));
		byte[] png;
		// Opening data can also need a fetch, so the stream is opened through cached().
		try (InputStream in = cached(() -> dict.OpenData(0))) {
			png = in.readAllBytes();
		}
		// The first eight bytes must be the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, Arrays.copyOf(png, 8));
		assertEquals(30, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
	}

	@Test
	public void rawDataKeepsWhatItReadBeforeARecordThatArrivesLater() throws Exception {
		// one element of 4 content bytes: 2 in record 0, 2 in record 1, which is not cached at first
		byte[][] records = { { 0x04, 0x04, 'a', 'b' }, { 'c', 'd' } };
		// Record 1 counts as uncached until the first DictionaryInProgressException. The reader
		// must then resume after the two content bytes it already took, so the result is 'abcd'
		// with no bytes repeated or lost.
		boolean[] cached = { true, false };
		IDictionaryDb db = new IDictionaryDb() {
			public void Cache(int record) {}
			public boolean IsCached(int record) { return cached[record]; }
			public boolean IsCaching() { return false; }
			public boolean IsWholeDbCached() { return false; }
			public int RecordCount() { return records.length; }
			public int RecordLength(int record) { return records[record].length; }
			public int Read(int record, int offset, byte[] buf) {
				// Returns everything from offset to the record's end in one call.
				System.arraycopy(records[record], offset, buf, 0, records[record].length - offset);
				return records[record].length - offset;
			}
			public void close() {}
		};
		DictionaryV2.IRawDataReader reader = new RawDataReaderImpl(db, 0, 0);
		byte[] buf = new byte[4];
		String read = "";
		// n starts at -1 only to enter the loop, which ends when Read returns 0; a throw leaves n
		// as it was, so the loop reads again.
		for (int n = -1; n != 0; ) {
			try {
				n = reader.Read(buf, buf.length);
				read += new String(buf, 0, n, "ASCII");
			} catch (DictionaryInProgressException e) {
				cached[1] = true;
			}
		}
		assertEquals("abcd", read);
	}

	@Test
	public void keywordFilterMatchesAWordAfterAPartlyMatchingOne() {
		assertTrue(FilterUtils.correspondToWordFilter("in ink", "ink"));
		// 'ink' inside 'think' is not a whole-word match.
		assertFalse(FilterUtils.correspondToWordFilter("think", "ink"));
	}

	@Test(expected = DictionaryCorruptedException.class)
	public void corruptedHeaderRaises() throws Exception {
		FileSystemCache cache = new FileSystemCache(url, Files.createTempDirectory("dictv2bad").toString());
		// Record 0 is bytes the header reader cannot accept, so the constructor must throw
		// DictionaryCorruptedException.
		cache.setRecord(0, new byte[] { 0x60, 0x10, 0x41, 0x02, 'e' });
		new DictionaryV2(new WirelessDictionaryDB(url, cache, CALLBACK));
	}
}
