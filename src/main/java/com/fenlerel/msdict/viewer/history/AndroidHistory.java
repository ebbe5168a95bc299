package com.fenlerel.msdict.viewer.history;

import android.content.SharedPreferences;
import android.net.Uri;

/**
 * History of opened articles: each entry is the article's url and its display text. It is stored
 * in preferences as "<prefix>size" and "<prefix>uri<i>" / "<prefix>text<i>", newest first.
 */
public class AndroidHistory extends History {
	static final int MAX_SIZE = 50;

	static class Entry {
		Uri uri;
		String text;

		Entry(Uri uri, String text) {
			this.uri = uri;
			this.text = text;
		}
	}

	public AndroidHistory() {
		super(MAX_SIZE);
	}

	/**
	 * Null when nothing is stored under the prefix.
	 */
	public static AndroidHistory readFromPrefs(SharedPreferences prefs, String prefix) {
		int size = prefs.getInt(prefix + "size", -1);
		if (size < 0)
			return null;
		AndroidHistory history = new AndroidHistory();
		for (int i = size; --i >= 0;)
			history.add(Uri.parse(prefs.getString(prefix + "uri" + i, "")), prefs.getString(prefix + "text" + i, ""));
		return history;
	}

	public void writeToPrefs(SharedPreferences.Editor prefs, String prefix) {
		prefs.putInt(prefix + "size", size());
		for (int i = 0; i < size(); i++) {
			Entry entry = (Entry) entryAt(i);
			prefs.putString(prefix + "uri" + i, entry.uri.toString());
			prefs.putString(prefix + "text" + i, entry.text);
		}
	}

	public void add(Uri uri, String text) {
		add(new Entry(uri, text));
	}

	/**
	 * Removes the entry and returns its url; the article adds itself again when it opens.
	 */
	public Uri open(int i) {
		return ((Entry) super.open(i)).uri;
	}

	public String displayTextAt(int i) {
		return ((Entry) entryAt(i)).text;
	}

	@Override
	protected boolean eq(Object item, Object existing) {
		return ((Entry) item).uri.equals(((Entry) existing).uri);
	}
}
