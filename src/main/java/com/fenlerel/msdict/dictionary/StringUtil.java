/*
 * Provides byte-string helpers and a multi-phase, weight-based comparator for dictionary words.
 * The strcmp overloads copy their inputs and pass them to strcmp_int. strcmp_int splits each word
 * into a length and a numeric index (a leading "N." or a trailing "(N)"), optionally applies
 * LetterCheck and suffix evaluation, then calls oxfordCompareRevWeight once per phase. Each phase
 * reads both words through a TCharStream, which decodes multi-byte characters, can skip bracketed
 * text and substitutes replacement sequences, and compares per-character weights from
 * getCharWeight. The flags, phase tables, segments and suffix table of the StrcmpRecordInterface
 * drive every step.
 */
package com.fenlerel.msdict.dictionary;

import com.fenlerel.IntRef;

public class StringUtil
{

    /**
     * Byte values that MS_isDelimiter treats as word separators; the negative entries are bytes at
     * or above 0x80, because Java bytes are signed.
     */
    static byte[] delimiters = { 0x20, 0x2c, 0x2e, 0x21, 0x3f, 0x3a, 0x3b, 0x28, 0x29, 0x22, 0x5b, 0x5d, 0x7b, 0x7d,
            0x2a, 0x2b, 0x2d, 0x09, 0x3c, 0x3e, 0x0a, 0x18, -123, 0x27, -109, -108, 0x2f, -65, -95, -96 };

    /**
     * Recognises a span of the form letter, comma, space or the code 0xa0, letter (for example "B,
     * b", length 4: offsets 0, 1, 2, 3), where the second letter ends exactly at length and
     * isSameLetter accepts the pair. On a match it returns true and rewrites the span. With
     * SWITCH_LETTER_PLACES, pos and length move to the trailing letter. Otherwise pos is kept and
     * length becomes the byte length of the character decoded at index 0 of buffer.
     */
    protected static boolean LetterCheck(byte[] buffer, IntRef pos,
            IntRef length, StrcmpRecordInterface strcmpRecord)
    {
        boolean result = false;
        boolean bEncoded = (strcmpRecord.getFlags() & StrcmpRecordInterface.UTF8ENCODED) == StrcmpRecordInterface.UTF8ENCODED;
        int end = (int) length.value;
        int p = (int) pos.value;
        char ch[] = new char[1];
        char ch2[] = new char[1];
        int len = StringUtil.TCharStream.DecodeChar(buffer, p, ch, bEncoded);
        // A second character is decoded only if the first one leaves bytes within length.
        if (len < end)
        {
            // offset relative to the starting position
            int off = len;
            off += StringUtil.TCharStream.DecodeChar(buffer, p + off, ch2, bEncoded);
            if (off < end && ch2[0] == ',')
            {
                off += StringUtil.TCharStream.DecodeChar(buffer, p + off, ch2,
                        bEncoded);
                if (off < end && (ch2[0] == ' ' || ch2[0] == '\u00a0'))
                {
                    p += off;
                    len = StringUtil.TCharStream.DecodeChar(buffer, p, ch2,
                            bEncoded);
                    // The trailing letter must be the last character, so "A, ab" fails this test.
                    if (p + len == end && isSameLetter(ch[0], ch2[0]))
                    {
                        result = true;
                        if ((strcmpRecord.getFlags() & StrcmpRecordInterface.SWITCH_LETTER_PLACES) == StrcmpRecordInterface.SWITCH_LETTER_PLACES)
                        {
                            pos.value = p;
                            length.value = len;
                        } else
                        {
                            len = StringUtil.TCharStream.DecodeChar(buffer, 0,
                                    ch, bEncoded);
                            length.value = len;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uppercases in place and stops at the first zero byte; only 'a'..'z' change, and negative
     * bytes are left as they are.
     */
    public static void MS_MakeStringUpperCase(byte[] p)
    {
        byte ch;
        for (int i = 0; i < p.length; i++)
        {
            ch = p[i];
            if (ch == 0)
                break;
            if (ch >= 'a' && ch <= 'z')
                p[i] = (byte) (ch - 'a' + 'A');
        }
    }

    /**
     * Bytes 1..31 become 0, which normalizeString takes as the end of the string.
     */
    public static byte MS_ToLower(byte ch)
    {
        if (ch >= 'A' && ch <= 'Z')
        {
            ch = (byte) (ch - 'A' + 'a');
        } else if (ch < 0x20 && ch > 0)
        {
            ch = 0;
        }

        return ch;
    }

    public static byte MS_ToUpper(byte ch)
    {
        if (ch >= 'a' && ch <= 'z')
        {
            ch = (byte) (ch - 'a' + 'A');
        }
        return ch;
    }

    public static boolean MS_isDelimiter(byte ch)
    {
        for (int i = 0; i < delimiters.length; i++)
        {
            if (ch == delimiters[i])
            {
                return true;
            }

        }
        return false;
    }

    /**
     * The reverse mapping, 0xa0 back to a space, happens in getLengthAndSuffix before suffixes are
     * matched.
     */
    public static byte encodeChar(byte b)
    {
        if (b == 0x20)
            return (byte) 0xa0;
        else
            return b;
    }

    /**
     * Copies into dst the first word in which every byte passes Character.isUpperCase, then writes
     * a zero after it; "the NATO pact" yields "NATO". Words are runs between delimiters. dst must
     * hold the word plus one byte, and dst[0] becomes 0 when no word qualifies.
     */
    public static void extractFirstUppers(byte[] src, byte[] dst)
    {
        int end;
        int start = 0;
        boolean isFirst = true;
        // The scan ends at array end or at a byte from 0 to 31, which includes the zero
        // terminator.
        while (start < src.length && (src[start] >= 0x20 || src[start] < 0))
        {
            while (start < src.length && MS_isDelimiter(src[start]))
            { // string mustn't start with delimiter
                start++;
            }
            isFirst = true;
            end = start;
            while (end < src.length && (src[end] >= 0x20 || src[end] < 0) && !MS_isDelimiter(src[end]))
            {
                // Casting a negative byte to char gives a code unit at or above 0xff80, and
                // isUpperCase decides that value.
                if (isFirst && !Character.isUpperCase((char) src[end]))
                {
                    isFirst = false;
                }
                end++;
            }
            if (isFirst)
            {
                int length = end - start;
                System.arraycopy(src, start, dst, 0, length);
                dst[length] = 0;
                return;
            }
            start = end;
        }
        dst[0] = 0;
    }

    /**
     * Segments are consecutive slices of CharWeightTable, so a character's table index is its
     * offset in its segment plus the CharCounts of all earlier segments. For example, with
     * segments {0x41, 26} and {0xC0, 64}, character 0xC1 reads entry 26+1=27. Table weights and
     * the fallback weight ch*2 are doubled, so an ordinary weight is always even, and lastWeight±1
     * for the two marked codes gives an odd value between ordinary weights. Character 0 outside
     * every segment weighs 0, which ends the comparison loop.
     */
    private static int getCharWeight(short[] CharWeightTable,
            TCharWeightSegment[] segments, char ch, int lastWeight)
    {
        int result;
        int itmp;
        // iteration marks take their weight from the preceding character
        if (lastWeight != 0 && ch == ((char) 0x3005))
        {
            result = lastWeight - 1;
        } else if (lastWeight != 0 && ch == ((char) 0x30fc))
        {
            result = lastWeight + 1;
        } else
        {
            itmp = 0;
            for (int iCharSeg = 0; iCharSeg < segments.length; iCharSeg++)
            {
                final TCharWeightSegment s = segments[iCharSeg];
                if (ch >= s._FirstCharCode
                        && ch < s._FirstCharCode + s._CharCount)
                {
                    return CharWeightTable[(char) (ch - s._FirstCharCode)
                            + itmp] << 1;
                }
                itmp += s._CharCount;
            }
            return ch << 1;
        }
        return result;
    }

    /**
     * Counts the bytes before the first zero; src must contain a zero byte.
     */
    public static int getCompressedArticleLength(byte[] src)
    {
        int i = 0;
        for (; src[i] != 0; i++)
        {
        }
        return i;
    }

    /**
     * returns: [0] = len, [1] = index
     */
    public static int[] getLenAndIndex(byte[] src)
    {
        int ibr = -1;
        int index = 1;
        int i = 0;
        for (; i < src.length; i++)
        {
            if (src[i] == 0)
                break;
            if (src[i] == '(')
            {
                ibr = i;
            }
        }
        // A trailing "(N)" with N nonzero, in a string longer than 3 bytes, gives len = position
        // of the last '(' and index = N. "bank(2)" gives {4, 2}, and "bank (2)" gives {5, 2}
        // because the space is kept. Any other string gives its full length and index 1.
        if (i > 3 && ibr != -1 && src[i - 1] == ')')
        {
            index = StringUtil.ms_atoui(src, ibr + 1);
            if (index == 0)
            {
                index = 1;
                ibr = i;
            }
        } else
        {
            ibr = i;
        }

        return new int[] { ibr, index };
    }

    /**
     * fills index: [0] = len, [1] = index
     */
    public static byte[] getLengthAndIndexInFront(byte[] str, int[] index)
    {
        // The length stops at the first zero byte or at array end.
        int ib = 0;
        for (; ib < str.length; ib++)
        {
            if (str[ib] == 0)
                break;
        }
        byte[] f;
        int itmp = StringUtil.ms_atoui(str, 0);
        int idx = 0;
        // Only a one- or two-digit prefix followed by '.' is stripped: "2.bank" gives "bank" with
        // {4, 2}. "123.x" fails the dot test at index 2, so its bytes stay whole and its index is
        // 1.
        if (itmp != 0)
        {
            idx = 1;
            if (itmp > 9)
                idx++;
            if (idx < ib && str[idx] == '.')
            {
                idx++;
                ib -= idx;
            } else
            {
                itmp = 1;
                idx = 0;
            }
        } else
            itmp = 1;

        // The result is a new array, and index[0] equals its length.
        f = new byte[ib];
        System.arraycopy(str, idx, f, 0, ib);

        index[0] = ib;
        index[1] = itmp;
        return f;
    }

    /**
     * Tries the suffix table in order against the bytes ending at pos+len, with 0xa0 bytes read as
     * spaces. The first entry whose str fits within len and matches returns {its ch, len - m}; if
     * none matches, the result is {0, len}. For example, with len 6 over "runnin" and suffix "in",
     * bytes 4..5 are compared and {ch, 4} is returned.
     */
    private static byte[] getLengthAndSuffix(byte[] str, int pos, int len,
            Suffix[] st)
    {
        byte ch = 0;
        int ilen = len;
        int i;
        int m;

        byte[] probe = new byte[str.length - pos];
        System.arraycopy(str, pos, probe, 0, str.length - pos);

        for (i = 0; i < st.length; i++)
        {
            m = st[i].str.length;
            if (m <= ilen)
            {
                int round;
                // buffer starts at the candidate suffix position and runs to the end of the copy,
                // so ms_strncmp checks only the first m bytes.
                byte[] buffer = new byte[probe.length - len + m];
                for (round = 0; round < probe.length - len + m; round++)
                {
                    buffer[round] = probe[round + len - m];
                    if ((buffer[round] & 0xff) == 0xa0)
                    {
                        buffer[round] = ' ';
                    }
                }
                if (StringUtil.ms_strncmp(st[i].str, buffer, m) == 0)
                {
                    ch = st[i].ch;
                    ilen = (char) (ilen - m);
                    break;
                }
            }
        }

        return new byte[] { ch, (byte) ilen };
    }

    /**
     * Swaps the two bytes of a 16-bit value, so 0x1234 becomes 0x3412.
     */
    public static int htons(char val)
    {
        return (val % 256 * 256) + val / 256;
    }

    /**
     * ASCII letters match without regard to case, and either of the two listed codes matches the
     * other. Any other pair, even two identical characters, returns false.
     */
    protected static boolean isSameLetter(char x, char y)
    {

        if (((x >= 'a' && x <= 'z') || (x >= 'A' && x <= 'Z'))
                && ((y >= 'a' && y <= 'z') || (y >= 'A' && y <= 'Z')))
            return (Character.toLowerCase(x) == Character.toLowerCase(y));
        else if (x == 0x152 || x == 0x153)
            return (y == 0x152 || y == 0x153);
        else
            return false;
    }

    /**
     * Parses the decimal digits that start at pos and stops at the first non-digit or zero byte;
     * the result is 0 when no digit is present.
     */
    public static int ms_atoui(byte[] c, int pos)
    {
        int ret = 0;
        int i = pos;
        for (; i < c.length; i++)
        {
            if (c[i] == 0)
                break;
            if (c[i] < '0' || c[i] > '9')
                break;
            ret = ret * 10 + (c[i] - '0');
        }
        return ret;
    }

    /**
     * Compares like C strncmp, where the array end counts as a terminator. If one string ends
     * first, the result is -1 or 1. Otherwise it is the difference of the signed bytes, so bytes
     * at or above 0x80 sort before ASCII.
     */
    public static int ms_strncmp(byte[] s1, byte[] s2, int n)
    {
        int i;
        boolean ends1;
        boolean ends2;
        for (i = 0; i < n; i++)
        {
            ends1 = (i == s1.length || s1[i] == 0);
            ends2 = (i == s2.length || s2[i] == 0);
            if (ends1)
            {
                return ends2 ? 0 : -1;
            }
            if (ends2)
            {
                return ends1 ? 0 : 1;
            }
            if (s1[i] != s2[i])
            {
                return s1[i] - s2[i];
            }
        }
        return 0;
    }

    /**
     * Lowercases each byte. When a norm_table row starts with that byte, the row's remaining
     * nonzero bytes are written instead, so the row {'x','k','s'} turns "x" into "ks"; other bytes
     * are copied as they are. Processing stops at a zero byte or a control byte. out gets no
     * terminator and must be large enough for the expansions.
     */
    public static void normalizeString(byte[] in, byte[] out,
            byte[][] norm_table)
    {
        int i;
        int idx;
        int j;
        byte ch;

        idx = 0;
        for (i = 0; i < in.length; i++)
        {
            ch = in[i];
            if (ch == 0)
                break;
            ch = MS_ToLower(ch);
            if (ch == 0)
            {
                break;
            }
            for (j = 0; j < norm_table.length; j++)
            {
                if (norm_table[j][0] == ch)
                {
                    int k;
                    for (k = 1; k < norm_table[j].length; k++)
                    {
                        if (norm_table[j][k] != 0)
                        {
                            out[idx++] = norm_table[j][k];
                        }
                    }
                    break;
                }
            }
            if (j == norm_table.length)
            {
                out[idx++] = ch;
            }
        }
    }

    /**
     * Runs one comparison phase. Both words are read through a TCharStream with this phase's
     * replacements, and each character is weighted with this phase's table. The previous weight is
     * passed on so the marked codes can use it. The first differing weight gives the result. The
     * loop ends when equal weights reach zero or below, which happens once both streams return 0
     * at their end.
     */
    private static int oxfordCompareRevWeight(byte[] OEdata, int pos1,
            int len1, byte[] compareWord, int pos2, int len2,
            int currentPhaseIndex, StrcmpRecordInterface pSRecord)
    {
        int result = 0;
        int itmp1, itmp2;
        char ch1, ch2;
        boolean bEncoded = (pSRecord.getFlags() & StrcmpRecordInterface.UTF8ENCODED) == StrcmpRecordInterface.UTF8ENCODED;
        boolean bRemoveBrackets = (pSRecord.getFlags() & StrcmpRecordInterface.REMOVE_BRACKETS) == StrcmpRecordInterface.REMOVE_BRACKETS;
        StringUtil.TCharStream CStreamW1 = new StringUtil.TCharStream(
                (TReplacement[]) pSRecord.getReplacePhases()
                        .elementAt(currentPhaseIndex), OEdata, pos1, len1,
                bEncoded, bRemoveBrackets);
        StringUtil.TCharStream CStreamW2 = new StringUtil.TCharStream(
                (TReplacement[]) pSRecord.getReplacePhases()
                        .elementAt(currentPhaseIndex), compareWord, pos2, len2,
                bEncoded, bRemoveBrackets);
        short[] usWeightPhases = (short[]) pSRecord
                .getWeightPhases().elementAt(currentPhaseIndex);
        TCharWeightSegment[] segments = pSRecord.getCharWeightSegments();

        itmp1 = itmp2 = 0;
        do
        {
            ch1 = CStreamW1.getNextChar();
            ch2 = CStreamW2.getNextChar();
            itmp1 = getCharWeight(usWeightPhases, segments, ch1, itmp1);
            itmp2 = getCharWeight(usWeightPhases, segments, ch2, itmp2);
            if (itmp1 != itmp2)
            {
                result = itmp1 - itmp2;
                return result;
            }
        } while (itmp1 > 0);

        return result;
    }

    /**
     * Compares at most 50 bytes and reads missing bytes as 0. It returns the signed difference at
     * the first mismatch, or 0 when both strings end together or the first 50 bytes are equal.
     */
    public static int rawCompare(byte[] arg0, byte[] arg1)
    {
        byte c0 = 0;
        byte c1 = 0;
        for (int f = 0; f < 50; f++)
        {
            c0 = (arg0.length > f ? arg0[f] : 0);
            c1 = (arg1.length > f ? arg1[f] : 0);
            if (c0 == 0 && c1 == 0)
                break;
            if (c0 != c1)
                break;
        }
        return c0 - c1;
    }

    /**
     * Overwrites in place every byte from '(' through the next ')' with spaces, so "a(b)c" becomes
     * "a   c". The length and positions stay the same, there is no nesting, and processing stops
     * at a control byte.
     */
    public static void removeTextInBrackets(byte[] str)
    {
        boolean bInBraket = false;
        int i = 0;
        for (i = 0; i < str.length; i++)
        {
            if (!(str[i] >= 0x20 || str[i] < 0))
                break;
            if (bInBraket)
            {
                if (str[i] == ')')
                    bInBraket = false;
                str[i] = ' ';
                continue;
            }
            if (str[i] == '(')
            {
                str[i] = ' ';
                bInBraket = true;
                continue;
            }
        }
    }

    /**
     * The copied slices mean strcmp_int sees only bytes pos..pos+len, and the slice end acts as a
     * terminator.
     */
    public static int strcmp(byte[] s1, int pos1, int len1, byte[] s2,
            int pos2, int len2, boolean flip,
            StrcmpRecordInterface strcmpRecord)
    {
        byte[] f1 = new byte[len1];
        System.arraycopy(s1, pos1, f1, 0, f1.length);
        byte[] f2 = new byte[len2];
        System.arraycopy(s2, pos2, f2, 0, f2.length);
        return strcmp_int(f1, f2, flip, strcmpRecord);
    }

    public static int strcmp(byte[] s1, byte[] s2, boolean flip,
            StrcmpRecordInterface strcmpRecord)
    {
        byte[] f1 = new byte[s1.length];
        System.arraycopy(s1, 0, f1, 0, f1.length);
        byte[] f2 = new byte[s2.length];
        System.arraycopy(s2, 0, f2, 0, f2.length);
        return strcmp_int(f1, f2, flip, strcmpRecord);
    }

    /**
     * Without flip, only the non-strict phases run, and suffix and index are ignored. With flip,
     * the strict phase count is used, and words whose phases all tie are ordered by suffix byte,
     * then by index. For example, "bank(1)" against "bank(2)" returns 1-2 = -1.
     */
    private static int strcmp_int(byte[] s1, byte[] s2, boolean flip,
            StrcmpRecordInterface strcmpRecord)
    {
        byte[] w1, w2;

        int len1;
        int len2;
        int index1 = 1;
        int index2 = 1;
        byte bSuffix1 = 0;
        byte bSuffix2 = 0;
        int min_phases = strcmpRecord.getNonStrictPhases();
        int max_phases;

        if ((strcmpRecord.getFlags() & StrcmpRecordInterface.INDEX_IN_FRONT) == StrcmpRecordInterface.INDEX_IN_FRONT)
        {
            int[] itmp = new int[2];
            w1 = getLengthAndIndexInFront(s1, itmp);
            len1 = itmp[0];
            index1 = itmp[1];
            w2 = getLengthAndIndexInFront(s2, itmp);
            len2 = itmp[0];
            index2 = itmp[1];
        } else
        {
            int itmp[];
            itmp = getLenAndIndex(s1);
            len1 = itmp[0];
            index1 = itmp[1];
            itmp = getLenAndIndex(s2);
            len2 = itmp[0];
            index2 = itmp[1];
            w1 = s1;
            w2 = s2;
        }

        if (flip)
            max_phases = strcmpRecord.getStrictPhases();
        else
            max_phases = min_phases;

        int phase_loop;
        int result;
        IntRef pos1 = new IntRef();
        IntRef pos2 = new IntRef();
        IntRef tmpLen = new IntRef();

        pos2.value = pos1.value = 0;

        // LetterCheck can move pos and shrink the length to a single letter before any phase runs.
        if ((strcmpRecord.getFlags() & StrcmpRecordInterface.LETTER_CHECK) == StrcmpRecordInterface.LETTER_CHECK)
        {
            tmpLen.value = len1;
            if (LetterCheck(w1, pos1, tmpLen, strcmpRecord))
            {
                len1 = index1 = -1;
            }
            len1 = (int) tmpLen.value;
            tmpLen.value = len2;
            if (LetterCheck(w2, pos2, tmpLen, strcmpRecord))
            {
                len2 = index2 = -1;
            }
            len2 = (int) tmpLen.value;
        }

        // Suffix evaluation runs after LetterCheck, so it works on the possibly narrowed span.
        if ((strcmpRecord.getFlags() & StrcmpRecordInterface.EVALUATE_SUFFIX) == StrcmpRecordInterface.EVALUATE_SUFFIX)
        {
            byte[] tmp;
            tmp = getLengthAndSuffix(w1, (int) pos1.value, len1,
                    strcmpRecord.getSuffixEvaluateTable());
            bSuffix1 = tmp[0];
            len1 = tmp[1];
            tmp = getLengthAndSuffix(w2, (int) pos2.value, len2,
                    strcmpRecord.getSuffixEvaluateTable());
            bSuffix2 = tmp[0];
            len2 = tmp[1];
        }

        for (phase_loop = 0; phase_loop < max_phases; phase_loop++)
        {
            result = oxfordCompareRevWeight(w1, (int) pos1.value, len1, w2,
                    (int) pos2.value, len2, phase_loop, strcmpRecord);
            if (result != 0)
            {
                return result;
            }
        }

        if (flip)
        {
            if (bSuffix1 - bSuffix2 != 0)
            {
                return bSuffix1 - bSuffix2;
            }
            return index1 - index2;
        }

        return 0;

    }

    /**
     * Yields characters from buf in the range [pos, pos+length), and returns 0 once that range is
     * used up. replpos indexes into the current replacement sequence: each call returns one
     * replacement byte while pos stays on the replaced character, and pos moves past it only after
     * the sequence is exhausted.
     */
    public static class TCharStream
    {
        private byte[] buf;
        private TReplacement[] replacements;
        boolean _Encoded, m_bRemoveTextInBrackets;
        private int pos;
        private int replpos;
        private int m_len;

        public TCharStream(TReplacement[] repl, byte[] text, int pos,
                int length, boolean Encoded, boolean bRemoveTextInBrackets)
        {
            replacements = repl;
            buf = text;
            m_len = pos + length;
            this._Encoded = Encoded;
            m_bRemoveTextInBrackets = bRemoveTextInBrackets;
            this.pos = pos;
            this.replpos = 0;
        }

        /**
         * Decodes UTF-8-style sequences: the count of 1-bits after the top bit of the lead byte
         * gives the continuation count, and only 1 or 2 are accepted. For example, C3 A9 gives len
         * 1, the lead bits 0xC3&63=3, then (3<<6)|0x29 = 0xE9, and the method returns 2. A lone
         * continuation byte, a longer lead or a bad trailing byte is returned as a single byte
         * character.
         */
        public static int DecodeChar(byte[] a, int pos, char[] ch, boolean unicode)
        {
            int len = 1;
            if (!unicode || (a[pos] & 0x80) != 0x80)
            {
                ch[0] = MSByteToChar(a[pos]);
                len = 1;
            } else
            {
                // We have the high bit, calculate number of bytes
                len = 0;
                // The shift binds tighter than &, so each step tests bit 64>>len of the lead byte.
                while ((a[pos] & 64 >> len) != 0)
                {
                    len++;
                }
                if (len != 0 && len <= 2)
                {
                    // Right length, extract correct bits
                    ch[0] = (char) (127 >> len);
                    ch[0] &= a[pos];
                    int i;
                    for (i = 1; i <= len; i++)
                    {
                        if ((a[pos + i] & 192) != 128)
                        {
                            // Not a trailing byte... ->
                            // take the leading byte as normal character
                            ch[0] = MSByteToChar(a[pos]);
                            return 1;
                        } else
                        {
                            ch[0] <<= 6;
                            ch[0] |= a[pos + i] & 63;
                        }
                    }
                    len++;
                } else
                {
                    // Data error, return leading byte as serialchar
                    ch[0] = MSByteToChar(a[pos]);
                    len = 1;
                }
            }

            return len;
        }

        /**
         * Returns the unsigned value 0..255 of the byte, widened to a char.
         */
        public static char MSByteToChar(byte val)
        {
            return (char) ((val & 255) << 0);
        }

        public static int MSByteToUnsigned(byte val)
        {
            return (val & 255) << 0;
        }

        public char getNextChar()
        {
            char[] ch = { 0 }, lookahead = { 0 };
            char result;
            if (pos < m_len)
            {
                int len = DecodeChar(buf, pos, ch, _Encoded);
                if (len <= 0)
                    return (char) 0;
                // The text from '(' through ')' is skipped, and the character after ')' is
                // returned. The result is 0 if the range ends inside or right after the brackets.
                if (m_bRemoveTextInBrackets && ch[0] == '(')
                {
                    do
                    {
                        pos += len;
                        if (pos == m_len)
                        {
                            return (char) 0;
                        }
                        len = DecodeChar(buf, pos, lookahead, _Encoded);
                        if (len > 0)
                            ch[0] = lookahead[0];
                        else
                            return (char) 0;
                    } while (ch[0] != ')');
                    pos += len;
                    if (pos == m_len)
                    {
                        return (char) 0;
                    }
                    len = DecodeChar(buf, pos, lookahead, _Encoded);
                    if (len > 0)
                        ch[0] = lookahead[0];
                    else
                        return (char) 0;
                }
                int i;

                // Only the first entry with a matching _Character applies. A null _Replacement
                // drops the character, and the recursion then reads the next one.
                for (i = 0; i < replacements.length; i++)
                {
                    if (replacements[i]._Character == ch[0])
                    {
                        if (replacements[i]._Replacement != null
                                && replacements[i]._Replacement.length > replpos)
                        {
                            if (replacements[i]._Replacement.length == 0)
                            {
                                this.replpos = 0;
                                pos += len;
                                return getNextChar();
                            }
                            result = MSByteToChar(replacements[i]._Replacement[replpos]);
                            this.replpos++;
                            return result;

                        } else
                        {
                            this.replpos = 0;
                            pos += len;
                            return getNextChar();
                        }
                    }
                }
                pos += len;
            }
            return ch[0];
        }
    }

}
