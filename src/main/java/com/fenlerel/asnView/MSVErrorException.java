/*
 * Unchecked exception carrying one of the numeric msvError codes below, telling callers why an
 * operation failed.
 */
package com.fenlerel.asnView;

public class MSVErrorException extends RuntimeException {
    public static final int msvErrorNone = 0;
    public static final int msvErrorOutOfMemory = 1;
    public static final int msvErrorUnexpected = 2;
    public static final int msvErrorNeedMore = 3;

    public int msvError;

    public MSVErrorException(int error) {
        msvError = error;
    }
}
