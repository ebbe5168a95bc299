/*
 * Builds server query URLs by editing a fixed server URI that already holds the play command and
 * its parameters. The sound query appends the output format and the escaped word, while the list
 * and string-compare queries swap the playN? command name for audiolistN? or strcmpN?.
 */
package com.fenlerel.tdict.server;

public class QBuilderByPath implements QueryBuilder {

    private static final String S_CMD_GETSTRCMP = "strcmpN?";
    private static final String S_CMD_GETLIST = "audiolistN?";
    private static final String S_CMD_GETAUDIO = "playN?";

    private static final String S_OUT_FORMAT = "outFmt";
    private static final String S_WORD_ID = "wordId";

    protected String _ServerURI;

    public QBuilderByPath(String serverURI) {
        _ServerURI = serverURI;
    }

    /**
     * Replaces each occurrence of o from left to right without rescanning inserted text. For
     * example, x/playN?a=1 with playN? replaced by audiolistN? gives x/audiolistN?a=1, and input
     * with no match comes back unchanged.
     */
    private String replaceString(String input, String o, String n) {
        StringBuffer retBuf = new StringBuffer();
        int nIndex = input.indexOf(o);
        int nLen = o.length();
        int nPrev = 0;
        while (nIndex != -1) {
            retBuf.append(input.substring(nPrev, nIndex)).append(n);
            nPrev = nIndex + nLen;
            nIndex = input.indexOf(o, nPrev);
        }

        retBuf.append(input.substring(nPrev, input.length()));
        return retBuf.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenlerel.tdict.server.QueryBuilder#buildQueryForList()
     */
    @Override
    public String buildQueryForList() {
        return replaceString(_ServerURI, S_CMD_GETAUDIO, S_CMD_GETLIST);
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

        // With osOutFmtType =wav& and the word ab this gives the URI followed by
        // &outFmt=wav&wordId=ab, so the caller's format string supplies the equals sign and the
        // trailing ampersand.
        return _ServerURI + "&" + S_OUT_FORMAT + osOutFmtType + S_WORD_ID + "=" + sbWord.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenlerel.tdict.server.QueryBuilder#buildQueryForStrCmp()
     */
    @Override
    public String buildQueryForStrCmp() {
        return replaceString(_ServerURI, S_CMD_GETAUDIO, S_CMD_GETSTRCMP);
    }

}
