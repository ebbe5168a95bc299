package com.fenlerel.msdict.dictionary.v2.url;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UriTest {
	static String reprint(String uri) {
		UriParser parser = new UriParser();
		parser.Parse(uri);
		return parser.toString();
	}

	@Test
	public void aParsedUriPrintsAsItWas() {
		assertEquals("rec://3/120", reprint("rec://3/120"));
		assertEquals("msdict:localhost.dict.en-de?article&locate&txt=home", reprint("msdict:localhost.dict.en-de?article&locate&txt=home"));
	}
}
