/*
 * Runs a standalone MSDictEngine against the local dictionary server, with a callback that logs
 * reports as strings in _calls. run(url) clears the log, hands the url to exec and turns the main
 * looper until completed is logged, so each assertion sees one operation's reports. A url gives
 * the dictionary id, then a query of kind, action and parameter. Later urls leave out the id and
 * act on the dictionary already open, as the document urls with the full id show.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's rules: each query url leads to its operation, an operation waits for uncached
 * records and runs again, related dictionaries.
 */
@RunWith(RobolectricTestRunner.class)
public class MSDictEngineBaseTest {
	static final String EN_DE = "localhost.dict.en-de";

	/** What the engine reports, in order. */
	List<String> _calls = new ArrayList<String>();
	MSDictEngine _engine;

	@Before
	public void createEngine() throws Exception {
		Host.startServers();
		// Reports the tests never check are left empty so they add nothing to the log.
		_engine = new MSDictEngine(RuntimeEnvironment.getApplication(), new MSDEngineCallback() {
			public void operationCompleted() {
				_calls.add("completed");
			}

			public void setSearchText(String text) {
			}

			public void imageLoaded(String name, InputStream is) {
				_calls.add("image " + name);
			}

			public void loadDocument(String name, MSVDocumentNode document, String url) {
				_calls.add("document " + name + " " + url);
			}

			public void scrollList(int pos) {
				_calls.add("scroll " + pos);
			}

			public void listUpdated() {
			}

			public void documentNotFound(String name) {
				_calls.add("not found");
			}

			public void dictionaryChanged() {
				_calls.add("changed");
			}

			public void networkOperationStarted() {
				_calls.add("waiting");
			}

			public void networkOperationFinnished() {
			}
		});
		// The cache stays on the phone, so records fetched from the server are kept between
		// operations of one test.
		_engine.setCacheFolder(MSDictEngine.CACHE_LOCATION_PHONE);
	}

	List<String> run(String url) {
		_calls.clear();
		_engine.exec(url);
		// The log can hold reports from before completion, such as waiting and changed, which the
		// next test reads.
		Host.waitFor(() -> _calls.contains("completed"));
		return _calls;
	}

	@Test
	public void aQueryUrlRunsItsOperation() {
		// Locating hous scrolls to row 12, the row that opening idx=12 shows to be house.
		assertTrue(run(EN_DE + "?article&locate&txt=hous").contains("scroll 12"));
		assertTrue(run("?article&open&idx=12").contains("document house " + EN_DE + "?article&open&idx=12"));
		// Variant lookup turns houses into the house article, and zebra has no match, so it is
		// reported as not found.
		assertTrue(run("?article&variants&txt=houses").contains("document house " + EN_DE + "?article&open&idx=12"));
		assertTrue(run("?article&variants&txt=zebra").contains("not found"));
		assertTrue(run("?article&variant-list&txt=hous").contains("scroll 12"));
		// A special record is loaded as a document with a null name.
		assertTrue(run("?special&locate&idx=0").contains("document null " + EN_DE + "?special&locate&idx=0"));
		assertTrue(run("?data&idx=0").contains("image ?data&idx=0"));
	}

	@Test
	public void anOperationWaitsForItsRecordsAndRunsAgain() {
		// The tree records are not cached yet, so the engine first reports waiting, changes
		// dictionary once, then reruns and ends with scroll 15 and completed.
		List<String> calls = run(EN_DE + "?article&locate&txt=tree");
		assertEquals("waiting", calls.get(0));
		assertEquals(1, calls.stream().filter("changed"::equals).count());
		assertEquals(List.of("scroll 15", "completed"), calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void relatedDictionaryIsTheOtherDirectionOrNone() {
		assertEquals("localhost.dict.de-en", _engine.findRelatedDictionary(EN_DE).getId());
		// A null id has no related dictionary.
		assertNull(_engine.findRelatedDictionary(null));
		// With a language, the result is whichever of the pair uses it: de gives German-English,
		// en gives English-German itself, and fr gives none.
		assertEquals("localhost.dict.de-en", _engine.findRelatedDictionary(EN_DE, "de").getId());
		assertEquals(EN_DE, _engine.findRelatedDictionary(EN_DE, "en").getId());
		assertNull(_engine.findRelatedDictionary(EN_DE, "fr"));
	}
}
