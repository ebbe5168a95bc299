package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.BoolRef;
import com.fenlerel.IntRef;
import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyleSheet;
import com.fenlerel.asnView.MSVStylesheetLoader;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MsvDocumentFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A dictionary read record by record from an IDictionaryDb. Record layout:
 * record 0 is the header; its STRCMP_RECORD, CSS_RECORD and LIST items name the comparator, stylesheet and
 * word-list records. A word-list entry's refs is the record and its level the offset of the phrase's article.
 * An article, the special-topics document (header 50/51) and every rec://R/O target is one BER element at
 * record/offset (it may run on into the next records) whose content is the MSV document compressed as raw
 * DEFLATE (Decompressor, no vacant bits). Title and copyright are plain MSV documents inside the header.
 * Image n of IMAGE_LIST is the content of the BER element at offset 0 of item n's record.
 * VARIANT_LIST items are word-list records (sorted by VARIANT_STRCMP_RECORD, else by the main comparator)
 * whose entries' refs is the index of the phrase that the form leads to.
 */
public class DictionaryV2 {
	public interface IRawDataReader {
		int Read(byte[] buf, int len) throws IOException, DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException;
		void Release() throws IOException;
	}

	private IDictionaryDb _db;
	private DictV2Header _header;
	private StrComparatorV2 _comparator;
	private MSVStyleSheet _styleSheet = new MSVStyleSheet();
	private DictV2List _list = new DictV2List();
	private DictV2List _variants;
	private int _phraseCount;

	/** Reads header (record 0), comparator, stylesheet and word list setup. An uncached record starts its caching and
	 *  raises DictionaryInProgressException (as the existing parts do); the caller constructs again later. */
	public DictionaryV2(IDictionaryDb db) throws IOException, DictionaryException {
		_db = db;
		_list.AttachDB(db);
		_header = new DictV2Header(Record(0));
		_comparator = new StrComparatorV2(Record(_header.StrcmpRecord()));
		Parse(new MSVStylesheetLoader(_styleSheet), Record(_header.StylesheetRecord()));
		_list.AttachList(_comparator, _header.ListRecords());
		_phraseCount = DictV2List.ListSize(_header.ListRecords());
		if (_header.VariantListRecords() != null) {
			int nStrcmp = _header.VariantStrcmpRecord();
			_variants = new DictV2List();
			_variants.AttachDB(db);
			_variants.AttachList(nStrcmp == 0xffff ? _comparator : new StrComparatorV2(Record(nStrcmp)), _header.VariantListRecords());
		}
	}

	public short BundleId() { return _header.BundleId(); }
	public short ProductId() { return _header.ProductId(); }
	public short SiteId() { return _header.SiteId(); }
	public String Charset() { return _header.Charset(); }
	public String Publisher() { return _header.Publisher(); }
	public boolean IsSpecialized() { return _header.IsSpecialized(); }
	public boolean HasSpecialTopics() { return _header.SpecialTopicsTOC(new IntRef(), new IntRef()); }
	public int PhraseCount() { return _phraseCount; }

	public String PhraseText(int nPhrase) throws IOException, DictionaryException {
		return _list.GetPhraseText(nPhrase, Charset());
	}

	/** Index of the phrase equal to text, else the nearest following one by the dictionary's comparator
	 *  (clamped to the last phrase); exact.value tells which. */
	public int FindPhrase(String text, BoolRef exact) throws IOException, DictionaryException {
		IntRef pos = new IntRef();
		exact.value = _list.FindPhrase(text.getBytes(Charset()), true, pos);
		return (int) Math.min(pos.value, _phraseCount - 1);
	}

	public MSVDocumentNode LoadArticle(int nPhrase, IMSVFactory factory, IMSVCharsetConverter converter) throws IOException, DictionaryException {
		IntRef offset = new IntRef(), record = new IntRef();
		_list.GetPhraseInfo(nPhrase, offset, record, null, null);
		return LoadDocument((int) record.value, (int) offset.value, factory, converter);
	}

	public MSVDocumentNode LoadTitle(IMSVCharsetConverter converter) throws DictionaryCorruptedException {
		return HeaderDocument(_header.Title(), converter);
	}

	public MSVDocumentNode LoadCopyright(IMSVCharsetConverter converter) throws DictionaryCorruptedException {
		return HeaderDocument(_header.Copyright(), converter);
	}

	/** The table-of-contents document (header tags 50/51), null when the dictionary has none. */
	public MSVDocumentNode LoadSpecialTopics(IMSVFactory factory, IMSVCharsetConverter converter) throws IOException, DictionaryException {
		IntRef record = new IntRef(), offset = new IntRef();
		if (!_header.SpecialTopicsTOC(record, offset))
			return null;
		return LoadDocument((int) record.value, (int) offset.value, factory, converter);
	}

	/** Any document stored at record/offset: the targets of rec://R/O links in the table of contents. */
	public MSVDocumentNode LoadDocument(int nRecord, int nOffset, IMSVFactory factory, IMSVCharsetConverter converter) throws IOException, DictionaryException {
		IRawDataReader reader = new RawDataReaderImpl(_db, nRecord, nOffset);
		ByteArrayOutputStream packed = new ByteArrayOutputStream(), doc = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = reader.Read(buf, buf.length)) > 0; )
			packed.write(buf, 0, n);
		reader.Release();
		byte[] data = packed.toByteArray();
		Decompressor decompressor = new Decompressor();
		decompressor.start(data, 0, data.length, (byte) 0, data, 0);
		while (!decompressor.finished())
			doc.write(buf, 0, decompressor.get(buf));
		return Document(factory.CrateDocumentFactory(_styleSheet, converter), doc.toByteArray());
	}

	/** The data of image nData of the header's IMAGE_LIST, as a stream (RawDataInputStream over RawDataReaderImpl).
	 *  Articles refer to it with <img src="?data&idx=N">. */
	public InputStream OpenData(int nData) throws IOException, DictionaryException {
		int nRecord = _header.ImageListRecord()[nData].nRecord;
		_list.CacheIfMissing(nRecord);
		return new RawDataInputStream(new RawDataReaderImpl(_db, nRecord, 0));
	}

	/** Phrase indexes that a word form leads to: through the header's VARIANT_LIST where there is one, else the
	 *  exact phrase; empty when none. */
	public int[] FindVariants(String text) throws IOException, DictionaryException {
		DictV2List list = _variants != null ? _variants : _list;
		IntRef first = new IntRef(), count = new IntRef(), refs = new IntRef();
		list.FindPhrase(text.getBytes(Charset()), true, first, count);
		int[] phrases = new int[(int) count.value];
		for (int i = 0; i < phrases.length; i++) {
			phrases[i] = (int) first.value + i;
			if (_variants != null) {
				_variants.GetPhraseInfo(phrases[i], null, refs, null, null);
				phrases[i] = (int) refs.value;
			}
		}
		return phrases;
	}

	private byte[] Record(int nRecord) throws IOException, DictionaryException {
		_list.CacheIfMissing(nRecord);
		byte[] data = new byte[_db.RecordLength(nRecord)];
		_db.Read(nRecord, 0, data);
		return data;
	}

	private MSVDocumentNode HeaderDocument(byte[] data, IMSVCharsetConverter converter) throws DictionaryCorruptedException {
		return data == null ? null : Document(new MsvDocumentFactory(_styleSheet, converter), data);
	}

	private static MSVDocumentNode Document(MsvDocumentFactory factory, byte[] data) throws DictionaryCorruptedException {
		Parse(factory, data);
		return factory.Document();
	}

	private static void Parse(IBERDataHandler handler, byte[] data) throws DictionaryCorruptedException {
		BERParser parser = new BERParser();
		parser.SetDataHandler(handler);
		try {
			if (parser.Parse(data))
				throw new DictionaryCorruptedException();
		} catch (RuntimeException e) {
			throw new DictionaryCorruptedException(e);
		}
	}
}
