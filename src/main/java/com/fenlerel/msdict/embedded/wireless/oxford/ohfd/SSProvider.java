package com.fenlerel.msdict.embedded.wireless.oxford.ohfd;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

/**
 * Contentprovider used to feed search suggestion with data
 */
public class SSProvider extends SearchSugguestionsProvider
{
    // empty
}
