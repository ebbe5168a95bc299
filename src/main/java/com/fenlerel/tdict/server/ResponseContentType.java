package com.fenlerel.tdict.server;

import com.fenlerel.tdict.base.TDictErrorIds;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictServerConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Classifies a response Content-Type string by exact, case-insensitive match. A value with
 * parameters, such as "text/plain; charset=...", matches none of them.
 */
public class ResponseContentType {
    // The content type the server sends to client to notify for the wave data
    private static final String WAV_CONTENT_TYPE = "audio/x-wav";
    /**
     * These values must match the server's strings exactly, apart from case.
     */
    private static final String WORDLIST_CONTENT_TYPE = "aplication/x-msdict-audiolist";
    private static final String EMPTYWL_CONTENT_TYPE = "aplication/x-msdict-emptylist";
    private static final String STRCMPDATA_CONTENT_TYPE = "aplication/x-msdict-strcmpdata";

    private static final String PLAIN_CONTENT_TYPE = "text/plain";
    private String _contentType;

    public ResponseContentType(String contentTypeStr) {
        this._contentType = contentTypeStr;
    }

    public boolean isAudioWordList() {
        return ((_contentType != null) && (_contentType.equalsIgnoreCase(WORDLIST_CONTENT_TYPE)));
    }

    public boolean isEmptyWordList() {
        return ((_contentType != null) && (_contentType.equalsIgnoreCase(EMPTYWL_CONTENT_TYPE)));
    }

    public boolean isNull() {
        return (_contentType == null);
    }

    public boolean isPlain() {
        return ((_contentType != null) && (_contentType.equalsIgnoreCase(PLAIN_CONTENT_TYPE)));
    }

    public boolean isStrCmpData() {
        return ((_contentType != null) && (_contentType.equalsIgnoreCase(STRCMPDATA_CONTENT_TYPE)));
    }

    public boolean isWAV() {
        return ((_contentType != null) && (_contentType.equalsIgnoreCase(WAV_CONTENT_TYPE)));
    }

    /**
     * Reads the whole body as the server's error message and throws it. A failure to read or to
     * close throws a connection error.
     */
    public void processError(TDictServerConnection c) throws TDictException {
        InputStream dataIn = null;
        try {
            dataIn = c.getInputStream();

            // The buffer where data is temporarily stored
            ByteArrayOutputStream bs = new ByteArrayOutputStream(128);
            byte[] buffer = new byte[128];

            // indicates the number of bytes read from the server; also works
            // as stop indicator
            int bytesRead = 0;
            while (bytesRead != -1) {
                bytesRead = dataIn.read(buffer);
                if (bytesRead != -1) {
                    bs.write(buffer, 0, bytesRead);
                }
            }
            // toString decodes the bytes with the platform default charset.
            throw new TDictException(TDictErrorIds.ERR_SERVERERROR, bs.toString());
        } catch (IOException ex) {
            throw new TDictException(TDictErrorIds.ERR_CONNECTION, ex.getMessage());
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
            } catch (IOException ex) {
                // An exception thrown here replaces any exception already propagating, including
                // the message exception.
                throw new TDictException(TDictErrorIds.ERR_CONNECTION, ex.getMessage());
            }
        }
    }
}
