/*
 * Builds a locate query in German for 'Haus' and prints it. It then checks that QueryParser reads
 * back the language, the text and the search location method that locate maps to.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryBuilderTest {
	@Test
	public void aQueryWithALanguageParsesBack() {
		QueryBuilder builder = new QueryBuilder();
		builder.setOperation(Query.OPERATION_LOCATE);
		builder.setLanguage("de");
		builder.setText("Haus");
		QueryParser parser = new QueryParser();
		assertTrue(parser.Parse(builder.toString()));
		assertEquals("de", parser.getLanguage());
		assertEquals(Query.LOCATION_METHOD_SEARCH, parser.getLocationMethod());
		assertEquals("Haus", parser.text());
	}
}
