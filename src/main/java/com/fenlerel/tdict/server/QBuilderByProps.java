/*
 * Builds server query URLs by appending a command name and the publisher, product, site, bundle,
 * version and language parameters to a base server URI. The sound query also adds the output
 * format and the escaped word, and the list and string-compare queries differ only in their
 * command.
 */
package com.fenlerel.tdict.server;

public class QBuilderByProps implements QueryBuilder {
    private static final String S_CMD_GETSTRCMP = "strcmp?";
    private static final String S_CMD_GETLIST = "audiolist?";
    private static final String S_CMD_GETAUDIO = "play?";

    private static final String S_PUBLISHER_ID = "publisherId";
    private static final String S_PRODUCT_ID = "productId";
    private static final String S_LANGUAGE = "languageId";
    private static final String S_SITE_ID = "siteId";
    private static final String S_BUNDLE_ID = "bundleId";
    private static final String S_VERSION = "version";

    private static final String S_OUT_FORMAT = "outFmt";
    private static final String S_WORD_ID = "wordId";

    protected String _ServerURI;
    protected short _publisher;
    protected short _product;
    protected short _site;
    protected short _bundle;
    protected int _version;
    /**
     * Appended as is; a null language becomes the text null in every query.
     */
    protected String _language;

    public QBuilderByProps(String serverURI, String language, short pubId, short prodId, short siteId, short bundleId,
            int version) {
        _ServerURI = serverURI;
        _language = language;
        _publisher = pubId;
        _product = prodId;
        _site = siteId;
        _bundle = bundleId;
        _version = version;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenlerel.tdict.server.QueryBuilder#buildQueryForList()
     */
    @Override
    public String buildQueryForList() {

        // Ids are written as signed decimals. For example, ids 1, 2, 3 and 4, version 5 and
        // language en give
        // audiolist?publisherId=1&productId=2&siteId=3&bundleId=4&version=5&languageId=en.
        String cmdAndParams = S_CMD_GETLIST + S_PUBLISHER_ID + "=" + _publisher + "&" + S_PRODUCT_ID + "="
                + _product + "&" + S_SITE_ID + "=" + _site + "&" + S_BUNDLE_ID + "=" + _bundle + "&" + S_VERSION
                + "=" + _version + "&" + S_LANGUAGE + "=" + _language;

        // No separator is added, so the server URI must end exactly where the command name should
        // start, e.g. with a slash.
        return _ServerURI + cmdAndParams;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenlerel.tdict.server.QueryBuilder#buildQueryForSound(java.lang.String, java.lang.String)
     */
    @Override
    public String buildQueryForSound(String osOutFmtType, String sWord) {
        StringBuffer sbWord = new StringBuffer();
        for (int ii = 0; ii < sWord.length(); ii++) {
            com.fenlerel.msdict.dictionary.v2.url.QueryBuilder.EscapeChar(sWord.charAt(ii), sbWord);
        }

        // Same parameters as the list query, followed by &outFmt, the caller's format string and
        // wordId= with the escaped word; with =wav& this ends in
        // &languageId=en&outFmt=wav&wordId=ab.
        String cmdAndParams = S_CMD_GETAUDIO + S_PUBLISHER_ID + "=" + _publisher + "&" + S_PRODUCT_ID + "="
                + _product + "&" + S_SITE_ID + "=" + _site + "&" + S_BUNDLE_ID + "=" + _bundle + "&" + S_VERSION
                + "=" + _version + "&" + S_LANGUAGE + "=" + _language + "&" + S_OUT_FORMAT + osOutFmtType
                + S_WORD_ID + "=" + sbWord.toString();

        return _ServerURI + cmdAndParams;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenlerel.tdict.server.QueryBuilder#buildQueryForStrCmp()
     */
    @Override
    public String buildQueryForStrCmp() {
        // Differs from the list query only in the strcmp? command.
        String cmdAndParams = S_CMD_GETSTRCMP + S_PUBLISHER_ID + "=" + _publisher + "&" + S_PRODUCT_ID + "="
                + _product + "&" + S_SITE_ID + "=" + _site + "&" + S_BUNDLE_ID + "=" + _bundle + "&" + S_VERSION
                + "=" + _version + "&" + S_LANGUAGE + "=" + _language;
        return _ServerURI + cmdAndParams;
    }

}
