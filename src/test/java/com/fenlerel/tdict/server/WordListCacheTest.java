/*
 * Builds an AWL.dat in memory, loads it into a FileWordListStorage under a temp folder and asks
 * TDictWordListCache.hasWord about found, missing, first and last words, for lists shorter and
 * longer than the cache's window and in changing lookup order.
 */
package com.fenlerel.tdict.server;

import static org.junit.Assert.assertEquals;

import com.fenlerel.tdict.local.FileWordListStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Word-list rules through WordListCache over AWL.dat in FileWordListStorage. Word i is stored with
 * state 1 + i % 2, which hasWord answers as 2 + i % 2; a missing word answers 1.
 */
public class WordListCacheTest
{
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Words must come in the sort table's order, which for these ASCII lists is plain string
	 * order.
	 */
	TDictWordListCache cacheOf(String[] words) throws Exception
	{
		ByteBuffer awl = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
		awl.putShort((short)1).putShort((short)0).putInt(words.length);
		// Offsets count from the file start, past the 8-byte header and count + 1 entries: for
		// five words the first is 32, and "apple" (2 + 5 bytes) ends at 39.
		int offset = 8 + 4 * (words.length + 1);
		for (String word : words)
		{
			awl.putInt(offset);
			offset += 2 + word.length();
		}
		// The extra last offset marks where the final word ends.
		awl.putInt(offset);
		for (int i = 0; i < words.length; i++)
			awl.putShort((short)(1 + i % 2)).put(words[i].getBytes());

		// v1 sort table with the signature the client adds: one level, weight i for char i.
		ByteArrayOutputStream sort = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sort);
		out.writeBytes("SORTRSCS");
		for (int v : new int[] {1, 1, 0, 8, 12, 14, 0})
			out.writeShort(v);
		for (int i = 0; i < 255; i++)
			out.writeShort(i);

		FileWordListStorage storage = new FileWordListStorage(_folder.newFolder().getPath() + "/",
			new ByteArrayInputStream(awl.array(), 0, awl.position()));
		return new TDictWordListCache(storage, sort.toByteArray());
	}

	@Test
	public void listShorterThanWindow() throws Exception
	{
		TDictWordListCache cache = cacheOf(new String[] {"apple", "bread", "cat", "dog", "house"});
		assertEquals("found", 3, cache.hasWord("bread"));
		// "car" sorts between "bread" and "cat".
		assertEquals("missing inside", 1, cache.hasWord("car"));
		assertEquals("missing after", 1, cache.hasWord("zebra"));
		assertEquals("first", 2, cache.hasWord("apple"));
		assertEquals("last", 2, cache.hasWord("house"));
	}

	@Test
	public void listLongerThanWindow() throws Exception
	{
		String[] words = new String[300];
		for (int i = 0; i < words.length; i++)
			words[i] = String.format("w%03d", i);
		// On a fresh cache the very first lookup goes to the last word; w299 has an odd index, so
		// it answers 3.
		assertEquals("last, first lookup", 3, cacheOf(words).hasWord("w299"));

		TDictWordListCache cache = cacheOf(words);
		assertEquals("first", 2, cache.hasWord("w000"));
		assertEquals("last", 3, cache.hasWord("w299"));
		assertEquals("found", 2, cache.hasWord("w150"));
		// "w1500" sorts between w150 and w151; w001 comes last, after lookups further down the
		// list.
		assertEquals("missing inside", 1, cache.hasWord("w1500"));
		assertEquals("missing before", 1, cache.hasWord("a"));
		assertEquals("found again", 3, cache.hasWord("w001"));
	}
}
