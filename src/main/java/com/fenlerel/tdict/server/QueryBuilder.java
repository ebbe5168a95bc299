/*
 * Builds the sound, string-compare and word-list query URLs sent to the server.
 */
package com.fenlerel.tdict.server;

public interface QueryBuilder {
    String buildQueryForSound(String osOutFmtType, String sWord);

    String buildQueryForStrCmp();

    String buildQueryForList();
}
