package com.fenlerel.msdict.dictionary;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlerel.ByteArraySeekableInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Comparison rules of StringUtil through StrComparator, read from a v1 sort table: one phase,
 * weight i for char i, and the replacement 'ß' -> "ss".
 */
public class StringUtilTest
{
	static StrComparator comparator(int flags) throws Exception
	{
		boolean wide = (flags & StrcmpRecordInterface.UTF8ENCODED) != 0;
		int strings = 14 + (wide ? 4 : 3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("SORTRSCS");
		// phases, flags, level table at 8 (offsets count from the end of the signature)
		for (int v : new int[] {1, 1, flags, 8, 12, strings + 3, 1})
			out.writeShort(v);
		if (wide)
			out.writeShort('ß');
		else
			out.writeByte('ß');
		out.writeShort(strings);
		out.writeBytes("ss\0");
		for (int i = 0; i < 256; i++)
			out.writeShort(i);
		return new StrComparator(new ByteArraySeekableInputStream(bytes.toByteArray()));
	}

	static int cmp(StrComparator c, String s1, String s2)
	{
		return c.Strcmp(s1.getBytes(UTF_8), s2.getBytes(UTF_8), false);
	}

	@Test
	public void encodedCharacterReplacedByTwoBytes() throws Exception
	{
		assertEquals(0, cmp(comparator(StrcmpRecordInterface.UTF8ENCODED), "straße", "strasse"));
	}

	@Test
	public void indexInFront() throws Exception
	{
		StrComparator c = comparator(StrcmpRecordInterface.INDEX_IN_FRONT);
		assertTrue(cmp(c, "1a", "1b") < 0);
		assertTrue(cmp(c, "12", "13") < 0);
		assertEquals(0, cmp(c, "2.apple", "apple"));
	}

	@Test
	public void switchedLetterPair() throws Exception
	{
		StrComparator c = comparator(StrcmpRecordInterface.LETTER_CHECK | StrcmpRecordInterface.SWITCH_LETTER_PLACES);
		assertTrue(cmp(c, "a, A", "b, B") < 0);
	}
}
