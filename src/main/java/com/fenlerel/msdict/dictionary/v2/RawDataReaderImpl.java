/*
 * Pulls BER-encoded data from consecutive records of an IDictionaryDb, starting at a given record
 * and offset, and hands the caller the content that BERParser decodes. Read feeds the parser 1 KB
 * chunks, and the parser calls back AddData. AddData copies the content into the buffer that Read
 * described in _buf, _bytesToRead and _dataLen. Records not yet cached are cached on demand. Once
 * the parser reports the end, each later Read returns 0.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

public class RawDataReaderImpl implements DictionaryV2.IRawDataReader, IBERDataHandler {

	private BERParser _parser;
	private IDictionaryDb _db;
	private int _record;
	private int _offset;
	private byte[] _buf;
	private int _bytesToRead;
	private int _dataLen;
	private boolean _complete;	// don't call _db after Read() returns 0 and releasing the _db in Release()
	
	public RawDataReaderImpl(IDictionaryDb db, int record, int offset) {
		_parser = new BERParser();
		_db = db;
		_record = record;
		_offset = offset;
		_complete = false;
		
		_parser.SetDataHandler(this);
	}
	
	/* (non-Javadoc)
	 * @see com.fenlerel.asnView.IBERDataHandler#AddData(byte[], int, int)
	 */
	@Override
	public void AddData(byte[] src, int srcOffset, int count) {
		// Runs only inside Read's Parse call, appending at _dataLen.
		DebugUtils.Assert(_buf != null);
		DebugUtils.Assert(_dataLen + count <= _bytesToRead);
		System.arraycopy(src, srcOffset, _buf, _dataLen, count);
		_dataLen += count;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.asnView.IBERDataHandler#AppTagInfo(int)
	 */
	@Override
	public BERParser.TTagInfo AppTagInfo(int tag) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.asnView.IBERDataHandler#EndElement(int)
	 */
	@Override
	public void EndElement(int tag) {
		// These element and attribute callbacks only assert, so decoded data reaches the reader
		// only through AddData.
		DebugUtils.Assert(false);		
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.dictionary.v2.DictionaryV2.IRawDataReader#Read(byte[], int)
	 */
	@Override
	public int Read(byte[] buffer, int bufferLength) throws IOException,
			DictionaryInProgressException, DictionaryChangedException,
			DictionaryCorruptedException {
		if (_complete)
			return 0;
		
		_buf = buffer;
		_bytesToRead = bufferLength;
		_dataLen = 0;
		
		byte chunk[] = new byte[1024];
		
		while (true) {
			// check if data exists
			if (!_db.IsCached(_record)) {
				if (!_db.IsCaching())
					_db.Cache(_record);
				// With nothing gathered yet in this call, a still-uncached record raises
				// DictionaryInProgressException so the caller retries. Bytes already gathered are
				// returned instead.
				if (!_db.IsCached(_record) && _dataLen == 0)
					throw new DictionaryInProgressException();
				if (_dataLen > 0)
					return _dataLen;
			}
			
			// read data: 1K chunks
			DebugUtils.Assert(_db.RecordLength(_record) >= _offset);
			// At a record's end, reading moves to the next record at offset 0, and the loop
			// re-checks caching for it. Example: record 5 of length 3000 at offset 3000 becomes
			// record 6 at 0.
			if (_db.RecordLength(_record) == _offset) {
				// moving to the next record
				++_record;
				_offset = 0;
				continue;
			}
			
			// reading data
			int readLen = _db.Read(_record, _offset, chunk);
			if (readLen < 0)
				throw new DictionaryCorruptedException();
			
			// Feeding no more than the room left, and advancing _offset only by what was fed,
			// leaves the rest of the chunk for the next call.
			if (_bytesToRead - _dataLen < readLen)
				readLen = _bytesToRead - _dataLen;
			// Parse returning false marks the end of the data.
			if (_parser.Parse(chunk, readLen) == false) {
				_complete = true;
				return _dataLen;
			}
			_offset += readLen;
			
			if (_dataLen == _bytesToRead)
				return _dataLen;
		}
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.dictionary.v2.DictionaryV2.IRawDataReader#Release()
	 */
	@Override
	public void Release() throws IOException {
		_db = null;
		_parser.SetDataHandler(null);
		_parser = null;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.asnView.IBERDataHandler#SetAttribute(int, byte[], int, int)
	 */
	@Override
	public void SetAttribute(int attrTag, byte[] data, int offset, int length) {
		DebugUtils.Assert(false);		
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.asnView.IBERDataHandler#StartElement(int)
	 */
	@Override
	public void StartElement(int tag) {
		DebugUtils.Assert(false);		
	}

}
