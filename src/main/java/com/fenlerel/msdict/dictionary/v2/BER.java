/*
 * Defines the one-byte application tag numbers, 0x00 through 0x18, of the elements and attributes
 * in a dictionary header. DictV2Header looks a tag up by using its number as an index into its tag
 * table, so each constant's value must equal the position of its entry in that table.
 */
package com.fenlerel.msdict.dictionary.v2;

@SuppressWarnings("unused") interface BER
{
	public final byte HEADER = 0x00;
	public final byte SHORT_NAME = 0x01;
	public final byte TITLE = 0x02;
	public final byte COPYRIGHT = 0x03;
	public final byte PRODUCT_ID = 0x04;
	public final byte SITE_ID = 0x05;
	public final byte BUNDLE_ID = 0x06;
	public final byte LIST = 0x07;
	public final byte LIST_RECORD_COUNT = 0x08;
	public final byte LIST_ITEM = 0x09;
	public final byte LIST_ITEM_RECORD = 0x0a;
	public final byte LIST_ITEM_PHRASE_COUNT = 0x0b;
	public final byte LIST_ITEM_LAST_PHRASE = 0x0c;
	public final byte STRCMP_RECORD = 0x0d;
	public final byte CSS_RECORD = 0x0e;
	public final byte ENCODING = 0x0f;
	public final byte SPECIAL_ARTICLES_TOC_RECORD = 0x10;
	public final byte SPECIAL_ARTICLES_TOC_OFFSET = 0x11;
	public final byte PUBLISHER = 0x12;
	public final byte LANGUAGE = 0x13;
	public final byte SPECIALIZED = 0x14;
	public final byte IMAGE_LIST = 0x15;
	public final byte VARIANT_LIST = 0x16;
	public final byte VARIANT_STRCMP_RECORD = 0x17;
	public final byte VERSION = 0x18;
}
