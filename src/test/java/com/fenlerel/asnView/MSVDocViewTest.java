package com.fenlerel.asnView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvDocumentFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MsvFactory;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The article view over documents built as the engine builds them (stylesheet loader, document
 * factory of the dictionary): cursor, words, visible text and drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MSVDocViewTest {
	/** A BER element: tag byte(s), then the length in 7-bit groups, high bit = more. */
	static byte[] el(int tag, byte[]... content) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : content)
			data.writeBytes(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF)
			out.write(tag >> 8);
		out.write(tag);
		for (int shift = 28; shift > 0; shift -= 7)
			if (data.size() >> shift != 0)
				out.write(0x80 | (data.size() >> shift) & 0x7F);
		out.write(data.size() & 0x7F);
		out.writeBytes(data.toByteArray());
		return out.toByteArray();
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] text(String s) {
		return el(0x51, utf8(s));
	}

	/** A style of the stylesheet record: its name and one attribute with a one-byte value. */
	static byte[] style(String name, int attribute, int value) {
		return el(0x7F41, el(0x5F4D, utf8(name)), el(attribute, new byte[] { (byte) value }));
	}

	/** The article's body (one element) laid out in a view of the given size. */
	static ArticleView view(int width, int height, byte[] body, byte[]... styles) {
		MSVStyleSheet sheet = new MSVStyleSheet();
		BERParser parser = new BERParser();
		parser.SetDataHandler(new MSVStylesheetLoader(sheet));
		assertFalse(parser.Parse(el(0x7F40, styles)));
		MsvDocumentFactory factory = new MsvFactory().CrateDocumentFactory(sheet, new MSVCharsetConvertor("utf-8"));
		parser = new BERParser();
		parser.SetDataHandler(factory);
		assertFalse(parser.Parse(el(0x61, body)));
		ArticleView view = new ArticleView(RuntimeEnvironment.getApplication(), null);
		view.setDocument(factory.Document());
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return view;
	}

	/** The offsets at which the lines of a one-paragraph document start. */
	static List<Integer> lineStarts(MSVDocView doc) {
		List<Integer> starts = new ArrayList<>(List.of(0));
		for (int o = 1; o < doc.DocumentLength(); o++)
			if (doc.DocOffsetToPoint(o).y > doc.DocOffsetToPoint(starts.get(starts.size() - 1)).y)
				starts.add(o);
		return starts;
	}

	static ArticleView paragraph() {
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < 60; i++)
			words.append("word").append(i).append(' ');
		return view(200, 60, el(0x62, text(words.toString())));
	}

	/** Moved to the start of its third line, the view shows that line first. */
	@Test
	public void firstVisibleCharIsTheStartOfTheTopLine() {
		ArticleView view = paragraph();
		int third = lineStarts(view.getDocView()).get(2);
		view.MoveTo(third);
		assertEquals(third, view.FirstVisibleCharOffset());
	}

	/** The cursor goes down two lines at once, and down one from where a move put it. */
	@Test
	public void cursorMovesDownLineByLine() {
		MSVDocView doc = paragraph().getDocView();
		List<Integer> lines = lineStarts(doc);
		doc.SetCursorPos(0, false);
		doc.MoveCursorDown(2, false);
		assertEquals(lines.get(2).intValue(), doc.cursorPos());
		doc.MoveTo(0, 0, 0);
		doc.MoveCursorDown(1, false);
		assertEquals(lines.get(1).intValue(), doc.cursorPos());
	}

	/** A word that runs on past its text node (a symbol in its own element) is selected whole with the D-pad. */
	@Test
	public void dpadSelectsAWordAcrossTextNodes() {
		ArticleView view = view(300, 100, el(0x62, text("in Hawai\u02BBi")));
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("in", view.getSelectedText());
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("Hawai\u02BBi", view.getSelectedText());
	}

	/** The second of two pictures that follow larger text stands on the line as the text after it. */
	@Test
	public void pictureAfterPictureKeepsItsLine() {
		ArticleView view = view(300, 100, el(0x62, text("a "), el(0x63, el(0x40, utf8("big")), text("Big")), el(0x6E), el(0x6E), text("tail")),
				style("span.big", 0x5F48, 3));
		MSVDocView doc = view.getDocView();
		assertEquals(doc.DocOffsetToPoint(7).y, doc.DocOffsetToPoint(6).y);
	}

	/** A list whose style numbers it shows the numbers before its items. */
	@Test
	public void numberedListShowsNumbers() {
		ArticleView view = view(300, 100, el(0x68, el(0x69, text("one")), el(0x69, text("two"))), style("ul", 0x5F5B, 1));
		List<String> drawn = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] t, int index, int count, float x, float y, Paint paint) {
				drawn.add(new String(t, index, count));
			}
		});
		assertTrue(drawn.toString(), drawn.containsAll(List.of("1. ", "2. ", "one", "two")));
	}
}
