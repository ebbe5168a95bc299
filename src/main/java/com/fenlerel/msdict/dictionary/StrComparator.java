/*
 * Parses a binary string-comparison record from a seekable stream and exposes its tables for
 * comparing byte strings. The constructor checks an eight-byte signature and reads a big-endian
 * header. It then follows 16-bit offsets, each stored relative to the end of the signature, to
 * load per-phase replacement tables, an optional suffix table, character weight segments and
 * per-phase weight tables. Every referenced string is read with readZeroTerminatedString, and the
 * read position is restored after each jump so the enclosing table can continue. Both Strcmp
 * overloads hand the loaded record to StringUtil.strcmp.
 */
package com.fenlerel.msdict.dictionary;

import com.fenlerel.NumbReader;
import com.fenlerel.SeekableInputStream;
import com.fenlerel.debug.DebugUtils;

import java.io.IOException;
import java.util.Vector;

/*+------------------------------------------------------------------------------------+
	| StrComparator class.                                                               |
	+------------------------------------------------------------------------------------+*/
public class StrComparator implements StrcmpRecordInterface
{
	
		/**
		 * Reads a zero-terminated string in two passes: it first scans to count the non-zero
		 * bytes, then seeks back and reads exactly that many bytes plus the terminator, leaving
		 * the stream just past the zero. A zero-length string yields null, as does a mismatch on
		 * the second read; reaching end of stream before the terminator means the record is
		 * corrupt.
		 */
		protected static byte[] readZeroTerminatedString (SeekableInputStream _inputStream) throws IOException, DictionaryCorruptedException
			{
			// Remembered so the second pass can restart at the first byte of the string.
			int	_sourceOffset = _inputStream.getCurrentOffset();
			for (int i = 0; ; )
				switch (_inputStream.read())
					{
					case -1:
						throw new DictionaryCorruptedException();
						
					case 0:
						{
						_inputStream.seekBeg(_sourceOffset);
						byte[]	_result;
						if (i == 0)
							_result = null;
						else
							{
							_result = new byte[i];
							// Both the byte count and the trailing zero must match what the first
							// pass saw.
							if ((_inputStream.read(_result) != i) || (_inputStream.read() != 0))
								{
								DebugUtils.Assert(false);
								_result = null;
								}
							}
						return _result;
						}
						
					default:
						// guards against the length counter overflowing
						if (++i < 0)
							throw new IllegalArgumentException();
						break;
					}
			}
		
		/**
		 * Fails with DictionaryCorruptedException whenever a read comes up short, a seek cannot
		 * reach its target, or a numeric read hits end of stream.
		 */
		public StrComparator (SeekableInputStream _inputStream)
			throws DictionaryCorruptedException, java.io.IOException
			{
			try	{
				byte[]	_validField = new byte[] {
					83,	// 'S'
					79,	// 'O'
					82,	// 'R'
					84,	// 'T'
					82,	// 'R'
					83,	// 'S'
					67,	// 'C'
					83	// 'S'
				   };
				   
				byte[]	_validData = new byte[_validField.length];
				// read may return fewer bytes than requested, and anything short of the full
				// signature is treated as corruption.
				int		_idx = _inputStream.read (_validData);
				if (_idx != _validData.length)
					throw new DictionaryCorruptedException();
				// Compares from the last byte down to index 0; _idx starts at the signature
				// length, so it is decremented before each use.
				do
					{
					--_idx;
					if (_validData[_idx] != _validField[_idx])
						throw new DictionaryCorruptedException();
					}
				while (_idx != 0);
						
				// Four 16-bit big-endian header values follow the signature.
				NumbReader	_numbReader = new NumbReader (_inputStream, NumbReader.BIG_ENDIAN);
				_PhasesNonStrict = _numbReader.read2Unsigned();
				_PhasesStrict    = _numbReader.read2Unsigned();
				_Flags           = _numbReader.read2Unsigned();
				// Stored offsets count from the end of the signature, so its length is added to
				// get a stream position; a stored 20 becomes 28.
				this.navigationOffset = _numbReader.read2Unsigned() + _validField.length;
				
				if (_inputStream.seekBeg (this.navigationOffset) != this.navigationOffset)
					throw new DictionaryCorruptedException();
					
				// Holds two offsets per strict phase: the even slot points at the phase's
				// replacement table, the odd slot at its weight table. The non-strict phase count
				// is only stored and sizes nothing here.
				int[]	_phaseOffsets	= new int[_PhasesStrict * 2];
				for (int i = 0; i < _phaseOffsets.length; ++i)
					_phaseOffsets [i] = _numbReader.read2Unsigned() + _validField.length;
	
				// The suffix and segment offsets follow the phase offsets only when their flags
				// are set, in this order, so each read must stay behind its flag check.
				int	_evaluateSuffixTableOffset = -1;	
				if ((_Flags & StrcmpRecordInterface.EVALUATE_SUFFIX) == StrcmpRecordInterface.EVALUATE_SUFFIX)	
					_evaluateSuffixTableOffset = _numbReader.read2Unsigned() + _validField.length;
	
				int	_weightedInfoOffset;
				if ((_Flags & StrcmpRecordInterface.SEGMENTED) == StrcmpRecordInterface.SEGMENTED)
					_weightedInfoOffset = _numbReader.read2Unsigned() + _validField.length;	
				else
					_weightedInfoOffset = 0;
					
				for (int _phaseIdx = 0; _phaseIdx < _PhasesStrict; ++_phaseIdx)
					{
					// _phaseIdx << 1 picks the even slot, the replacement table offset.
					int _phaseOffset = _phaseOffsets[_phaseIdx << 1];
					if (_inputStream.seekBeg (_phaseOffset) != _phaseOffset)
						throw new DictionaryCorruptedException();
					int	_charCount = _numbReader.read2Unsigned();
					TReplacement[] _replacements = new TReplacement[_charCount];
					for (int i = 0; i < _charCount; ++i)
						{
						_replacements[i] = new TReplacement();
						// With UTF8ENCODED the source character is a 16-bit value; otherwise it is
						// a single byte, and end of stream there means corruption.
						if ((_Flags & StrcmpRecordInterface.UTF8ENCODED) == StrcmpRecordInterface.UTF8ENCODED)
							{
							_replacements[i]._Character = (char)_numbReader.read2Unsigned();
							}
						else
							{
							int 	_byte = _inputStream.read();
							if (_byte == -1)
								throw new DictionaryCorruptedException();
							_replacements[i]._Character = (char)_byte;							
							}
	
						int _replacementOffset = _numbReader.read2Unsigned() + _validField.length;
						// The position after the offset is saved and restored so that the next
						// entry of this table is read after following the string pointer.
						int _sourceOffset = _inputStream.getCurrentOffset();
						if (_inputStream.seekBeg (_replacementOffset) != _replacementOffset)
							throw new DictionaryCorruptedException();
						_replacements[i]._Replacement = readZeroTerminatedString(_inputStream);
						_inputStream.seekBeg(_sourceOffset);
						}
					
					// Adds one TReplacement array per strict phase, in phase order.
					_ReplacePhases.addElement(_replacements);
					}
					
				if ((_Flags & StrcmpRecordInterface.EVALUATE_SUFFIX) == StrcmpRecordInterface.EVALUATE_SUFFIX)
					{
					if (_inputStream.seekBeg (_evaluateSuffixTableOffset) != _evaluateSuffixTableOffset)
						throw new DictionaryCorruptedException();
						
					// Each suffix entry is one byte followed by the offset of its zero-terminated
					// string, read the same way as replacements.
					int	_suffixTableSize = _numbReader.read2Unsigned();
					_SuffixEvaluateTable =
							new Suffix[_suffixTableSize];
	
					for (int _suffixIdx = 0; _suffixIdx < _suffixTableSize; ++_suffixIdx)
						{
						_SuffixEvaluateTable[_suffixIdx] = new Suffix();
		
						int _byte = _inputStream.read();
						if (_byte == -1)
							throw new DictionaryCorruptedException();							
						_SuffixEvaluateTable[_suffixIdx].ch = (byte)_byte;
							
						int _stringOffset = _numbReader.read2Unsigned() + _validField.length;
						int _sourceOffset = _inputStream.getCurrentOffset();
						if (_inputStream.seekBeg (_stringOffset) != _stringOffset)
							throw new DictionaryCorruptedException();						
						_SuffixEvaluateTable[_suffixIdx].str = 	readZeroTerminatedString (_inputStream);
						_inputStream.seekBeg(_sourceOffset);
						}
					}
	
				int _charsInCharTable = 0;
				
				// Segments give ranges of character codes, and each weight table holds one entry
				// per code across all segments, so the sum of their counts sizes the tables;
				// segments (65, 26) and (1040, 32) give 58 entries.
				if ((_Flags & StrcmpRecordInterface.SEGMENTED) == StrcmpRecordInterface.SEGMENTED)
					{
					if (_inputStream.seekBeg (_weightedInfoOffset) != _weightedInfoOffset)
						throw new DictionaryCorruptedException();							
					_SegmentCount = _numbReader.read2Unsigned();
					_Segments = new TCharWeightSegment[_SegmentCount];
					for (int i = 0; i < _SegmentCount; ++i)
						{
						_Segments[i] = new TCharWeightSegment();
						_Segments[i]._FirstCharCode = _numbReader.read2Unsigned();
						_Segments[i]._CharCount     = _numbReader.read2Unsigned();
						_charsInCharTable			+= _Segments[i]._CharCount;
						}
					}
				else
					{
					// Without SEGMENTED, a single segment covering codes 0 through 255 is assumed.
					_SegmentCount = 1;
					_Segments = new TCharWeightSegment[_SegmentCount];
					_Segments[0] = new TCharWeightSegment();
					_Segments[0]._FirstCharCode = 0;
					_Segments[0]._CharCount = 256;
					_charsInCharTable = 256;
					}
				
				for (int i = 0; i < _PhasesStrict; ++i)
					{
					short[]	_charTable = new short[_charsInCharTable];
					// Each weight is stored as two bytes, so 58 entries need 116 bytes.
					byte[] _traceTable = new byte[_charsInCharTable * 2];

					// (i << 1) + 1 picks the odd slot, the weight table offset.
					int _tableOffset = _phaseOffsets[(i << 1) + 1];
					if (_inputStream.seekBeg (_tableOffset) != _tableOffset)
						throw new DictionaryCorruptedException();							
					if (_inputStream.read (_traceTable) != _traceTable.length)
						throw new DictionaryCorruptedException();
					// Combines each byte pair big-endian into a short; bytes 0x01 and 0x02 give
					// 258, and values of 0x8000 and above come out negative.
					for (int j = 0; j < _charsInCharTable; ++j)
						_charTable[j] = (short)((((short)(_traceTable[j << 1] & 255)) << 8) + (_traceTable[(j << 1) + 1] & 255));
					
					_WeightPhases.addElement(_charTable);
					}
				}
				
				catch (NumbReader.NumbReaderStreamEndException _ex)
					{
						// A numeric read past the end of stream means the record is truncated.
						throw new DictionaryCorruptedException();
					}						
			}
		
		/**
		 * Filled by the constructor with one TReplacement[] per strict phase.
		 */
		private Vector _ReplacePhases = new Vector(); /* of (TReplacement)[] */
		
		/**
		 * These getters return the fields the constructor filled, not copies.
		 */
		public TCharWeightSegment[] getCharWeightSegments()					{return this._Segments;}
		public int getFlags()												{return this._Flags;}
		public int getNavigationOffset()									{return this.navigationOffset;}
		public int getNonStrictPhases()										{return this._PhasesNonStrict;}
		public Vector getReplacePhases()									{return this._ReplacePhases;}
		public int getStrictPhases()										{return this._PhasesStrict;}
		public Suffix[] getSuffixEvaluateTable()							{return this._SuffixEvaluateTable;}
		public Vector getWeightPhases()										{return this._WeightPhases;}
		
		private int _Flags = 0;
		private TCharWeightSegment[] _Segments;
		/**
		 * Equals _Segments.length once construction succeeds.
		 */
		private int _SegmentCount;
		private int _PhasesNonStrict;
		private int _PhasesStrict;
		/**
		 * Holds one short[] per strict phase, with entries in segment order.
		 */
		private Vector _WeightPhases = new Vector(); /* of short[] */
		private Suffix[] _SuffixEvaluateTable;
		/**
		 * Absolute stream position of the navigation table, with the signature length already
		 * added.
		 */
		private int navigationOffset;
		
		/**
		 * Compares the given slices by handing them, with this record, to StringUtil.strcmp;
		 * _Strict is passed through unchanged.
		 */
		public int Strcmp (final byte[] _Str1, int _Off1, int _Len1,
						   final byte[] _Str2, int _Off2, int _Len2,
						   boolean _Strict)
			{	return StringUtil.strcmp (_Str1, _Off1, _Len1, _Str2, _Off2, _Len2, _Strict, this);
			}

		/**
		 * Whole-array variant that hands both arrays and this record to StringUtil.strcmp.
		 */
		public int Strcmp (final byte[] _Str1, final byte[] _Str2, 
						   boolean _Strict)
			{	return StringUtil.strcmp (_Str1, _Str2, _Strict, this);
			}
			
				
}
