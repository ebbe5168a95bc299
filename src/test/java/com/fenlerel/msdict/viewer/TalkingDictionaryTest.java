package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stubserver.AudioServer;

/**
 * The talking dictionary of English-German (res/xml/dictionary.xml) with the stand-in audio server:
 * "apple", "cat" and "dog" have sound, "bread" has none. A WAV of n letters holds n * 2400 samples.
 * The sample articles have no audio link (the stand-in's markup has none), so the article's onLink
 * is given the href form the engine runs.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkingDictionaryTest {
	final ByteArrayOutputStream _played = new ByteArrayOutputStream();
	final List<AudioTrack> _tracks = new ArrayList<>();
	final ShadowAudioTrack.OnAudioDataWrittenListener _track = (track, data, format) -> {
		synchronized (_played) {
			_played.writeBytes(data);
			_tracks.add(track);
		}
	};
	final ProxySelector _proxies = ProxySelector.getDefault();
	/** The stand-in of answering() and the connections it took; closed when the test ends. */
	final List<Closeable> _local = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener(_track);
	}

	@After
	public void tearDown() {
		if (AudioServer.listHeld != null)
			AudioServer.listHeld.countDown();
		AudioServer.listHeld = null;
		ShadowAudioTrack.removeAudioDataListener(_track);
		ProxySelector.setDefault(_proxies);
		synchronized (_local) {
			for (Closeable c : _local)
				try {
					c.close();
				} catch (IOException e) {
				}
		}
	}

	/** The word list comes after the list is drawn, while no operation runs. */
	@Test
	public void listShowsPlayIconForWordsWithSound() throws Exception {
		AudioServer.listHeld = new CountDownLatch(1);
		ListActivity list = Host.start();
		DictionaryJobsTest.list(list);
		assertEquals(R.drawable.missing_sound, icon(list, "apple"));
		AudioServer.listHeld.countDown();
		Host.waitFor(() -> icon(list, "apple") == R.drawable.play_sound);
		assertEquals(R.drawable.missing_sound, icon(list, "bread"));
		assertFalse(play(list, "bread").isClickable());
	}

	/** The word list comes while an article is in front; back on the list its rows show the icons. */
	@Test
	public void playIconsComeBackFromArticleWithLateWordList() throws Exception {
		AudioServer.listHeld = new CountDownLatch(1);
		ListActivity list = Host.start();
		DictionaryJobsTest.list(list);
		list.onPause();
		openArticle(list, "bread");
		AudioServer.listHeld.countDown();
		Host.waitFor(() -> MSDictApp.getEngine().getTDictMgr().hasWord("apple") == 2);
		Thread.sleep(200); // the download thread posts its report to the main looper
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.missing_sound, icon(list, "apple"));
		list.onResume();
		Host.waitFor(() -> icon(list, "apple") == R.drawable.play_sound);
	}

	@Test
	public void playSendsSoundFromServerThenFromCache() throws Exception {
		ListActivity list = startWithWordList();
		byte[] sound = playAndWait(() -> play(list, "apple").performClick());
		assertEquals(5 * 2400 * 2, sound.length);
		byte[] cached = Files.readAllBytes(new File(MSDictApp.getEngine().getStoragePathForAudio(),
				"localhost:8081.tdict.playN.dict=en-de/wav/apple.wav").toPath());
		assertArrayEquals(Arrays.copyOfRange(cached, 44, cached.length), sound);

		serverDown();
		assertArrayEquals(sound, playAndWait(() -> play(list, "apple").performClick()));
		assertEquals("the first word's track is released", AudioTrack.STATE_UNINITIALIZED, _tracks.get(0).getState());
	}

	/** A download that breaks off is not kept: the next tap gets the whole sound from the server. */
	@Test
	public void brokenDownloadIsNotCached() throws Exception {
		ListActivity list = startWithWordList();
		answering("HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
				+ "x".repeat(0x400) + "\r\n");
		play(list, "apple").performClick();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		ProxySelector.setDefault(_proxies);
		assertEquals(5 * 2400 * 2, playAndWait(() -> play(list, "apple").performClick()).length);
	}

	/**
	 * The server takes the request for "apple" and sends nothing: a word asked for meanwhile on
	 * another thread waits (not spinning) until that download ends with an error, then plays.
	 */
	@Test
	public void stalledDownloadEndsAndNextWordWaitsForIt() throws Exception {
		ListActivity list = startWithWordList();
		answering(null);
		play(list, "apple").performClick();
		Host.waitFor(() -> _local.size() > 1);
		ProxySelector.setDefault(_proxies);
		Thread next = new Thread(() -> MSDictApp.getEngine().playSound("cat"));
		next.start();
		Host.waitFor(() -> next.getState() == Thread.State.WAITING);
		Host.waitFor(() -> played().length > 0);
		assertEquals(3 * 2400 * 2, played().length);
		assertNotNull(ShadowToast.getLatestToast());
	}

	@Test
	public void audioLinkInArticlePlays() throws Exception {
		ArticleActivity article = openArticle(Host.start(), "dog");
		assertEquals(3 * 2400 * 2, playAndWait(() -> article.onLink("?audio&txt=dog")).length);
	}

	@Test
	public void serverDownShowsError() throws Exception {
		ArticleActivity article = openArticle(Host.start(), "cat");
		serverDown();
		article.onLink("?audio&txt=cat");
		Host.waitFor(() -> Host.latestAlert() != null);
		TextView message = Host.latestAlert().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith(article.getString(R.string.msg_cannotplaysound)));
	}

	ListActivity startWithWordList() throws IOException {
		ListActivity list = Host.start();
		Host.waitFor(() -> icon(list, "apple") == R.drawable.play_sound);
		return list;
	}

	/** Taps the word in the list and starts the article screen as the platform would. */
	ArticleActivity openArticle(ListActivity list, String word) {
		ListView rows = DictionaryJobsTest.list(list);
		int i = rows.indexOfChild((View) play(list, word).getParent());
		rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		Host.waitFor(() -> ((ArticleView) article.findViewById(R.id.article)).getDocumnetLength() > 0);
		return article;
	}

	byte[] playAndWait(Runnable play) {
		synchronized (_played) {
			_played.reset();
		}
		play.run();
		Host.waitFor(() -> played().length > 0);
		return played();
	}

	byte[] played() {
		synchronized (_played) {
			return _played.toByteArray();
		}
	}

	/** From now on the app's connections to port 8081 go to a closed port; the shared server runs on. */
	void serverDown() {
		redirect(1);
	}

	/**
	 * From now on the app's connections to port 8081 go to a stand-in on this machine: it reads the
	 * first request and sends the answer, then closes; given null it sends nothing and keeps it open.
	 */
	void answering(String answer) throws IOException {
		ServerSocket server = new ServerSocket(0);
		_local.add(server);
		new Thread(() -> {
			try {
				Socket socket = server.accept();
				_local.add(socket);
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
					;
				if (answer != null) {
					socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
					socket.close();
				}
			} catch (IOException e) {
			}
		}).start();
		redirect(server.getLocalPort());
	}

	void redirect(int port) {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(uri.getPort() != 8081 ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** The play icon of the word's row on screen. */
	static ImageView play(ListActivity list, String word) {
		ListView rows = list.findViewById(R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (word.equals(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString()))
				return rows.getChildAt(i).findViewById(R.id.play);
		return null;
	}

	static int icon(ListActivity list, String word) {
		ImageView play = play(list, word);
		return play == null ? 0 : shadowOf(((BitmapDrawable) play.getDrawable()).getBitmap()).getCreatedFromResId();
	}
}
