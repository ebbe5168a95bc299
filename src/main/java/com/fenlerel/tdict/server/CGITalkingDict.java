/*
 * Plays a word's pronunciation through the player given to setPlayer, either from a local WAV
 * cache when the file exists or by downloading it from the server on a new thread. sayWord builds
 * the cache path and waits on the class-wide _downloadInProgress flag. It then either plays the
 * cached file at once or claims the flag, builds the query with the QueryBuilder chosen by the
 * constructor and hands it to playSoundFromServer. The download thread streams the body to the
 * player, closes the stream and connection, clears the flag, wakes any waiters and reports through
 * playingFinished. setPlayer must be called before sayWord.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictErrorIds;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictInterface;
import com.fenlerel.tdict.base.TDictServerConnection;

import java.io.IOException;
import java.io.InputStream;

public class CGITalkingDict implements TDictInterface {
    protected QueryBuilder _qBuilder;
    protected String _uri;
    protected MSDictEngineBase _callback;
    /**
     * Must be set by setPlayer before sayWord, which throws ERR_MEDIAPLAYER_UNINITIALIZED while it
     * is null.
     */
    protected MSPlayerInterface mPlayer = null;

    /**
     * The running download thread; playingFinished sets it back to null.
     */
    protected Thread _thread;

    /*
     * Set while a sound is being downloaded from the server; sayWord waits
     * until it is cleared before starting another request.
     */
    protected static volatile boolean _downloadInProgress = false;

    public CGITalkingDict(MSDictEngineBase callback, String serverURI) throws IOException {
        _callback = callback;
        _uri = serverURI;
        _qBuilder = new QBuilderByPath(serverURI);

        initWavCache();
    }

    /**
     * Builds queries from the numeric ids and language instead of from the URI path. Both
     * constructors register the WAV cache for serverURI, so an IOException there fails
     * construction.
     */
    public CGITalkingDict(MSDictEngineBase callback, String serverURI, short pubId, short prodId, short siteId,
            short bundleId, int version, String languageId) throws IOException {
        _callback = callback;
        _uri = serverURI;
        _qBuilder = new QBuilderByProps(serverURI, languageId, pubId, prodId, siteId, bundleId, version);

        initWavCache();
    }

    private void initWavCache() throws IOException {
        _callback.getCacheFactory().initWavCache(_uri);
    }

    private static String getWavCachePath(String uri, QueryBuilder qbuilder) {
        return uri;
    }

    /**
     * Creates a new instance on each call; no existing dictionary is looked up.
     */
    public static CGITalkingDict searchForDictionary(MSDictEngineBase callback, String serverURI) throws IOException {
        return new CGITalkingDict(callback, serverURI);
    }

    public static CGITalkingDict searchForDictionary(MSDictEngineBase callback, String serverURI, short pubId,
            short prodId, short siteId, short bundleId, int version, String languageId) throws IOException {
        return new CGITalkingDict(callback, serverURI, pubId, prodId, siteId, bundleId, version, languageId);
    }

    /**
     * Starts the download on its own thread and returns at once. contentDisposition carries the
     * cache file name, which is handed to the player's startPlaying.
     */
    void playSoundFromServer(final TDictServerConnection connection, final String query, final String contentDisposition) {
        class Operation implements Runnable {
            TDictServerConnection _connection;
            String _query;
            String _contentDisposition;

            Operation(TDictServerConnection connection, String query, String contentDisposition) {
                _connection = connection;
                _query = query;
                _contentDisposition = contentDisposition;
            }

            @Override
            public void run() {
                InputStream dataIn = null;
                TDictException error = null;
                boolean receiving = false;
                try {
                    _connection.openConnection(_query); // thread hangs until the connection is
                                                        // established
                    ResponseContentType contentType = new ResponseContentType(_connection.getContentType());
                    // Only audio/x-wav goes on to streaming. A missing or unknown type fails with
                    // ERR_CONNECTION, and text/plain goes through processError, which reads the
                    // body as the server's message and always throws.
                    if (contentType.isNull()) {
                        throw new TDictException(TDictErrorIds.ERR_CONNECTION);
                    } else if (contentType.isWAV()) {
                        // wave data follows
                    } else if (contentType.isPlain()) {
                        contentType.processError(_connection);
                    } else {
                        throw new TDictException(TDictErrorIds.ERR_CONNECTION);
                    }

                    // The input stream to read the data from the server
                    dataIn = _connection.getInputStream();

                    // The buffer where data is temporarily stored
                    byte[] buffer = new byte[4096];
                    // indicates the number of bytes read from the server; also
                    // works as stop indicator
                    int bytesRead = 0;

                    // Set before startPlaying so that any failure from here on, including one in
                    // startPlaying itself, makes the finally block call abortPlaying.
                    receiving = true;
                    mPlayer.startPlaying(_contentDisposition);

                    while (bytesRead != -1) {
                        bytesRead = dataIn.read(buffer);
                        if (bytesRead != -1) {
                            // bytesRead bounds the write because a read can fill less than the
                            // 4096-byte buffer, e.g. 1500 bytes on the last block.
                            mPlayer.writeBuffer(buffer, bytesRead);
                        }
                    }

                    // Reached only when the whole stream was read; after an exception the player
                    // drops what it was given (finally).
                    receiving = false;
                    mPlayer.stopPlaying();

                }

                catch (IOException exception) {
                    // An IOException from the connection or a read becomes ERR_CANNOTPLAYSOUND
                    // with the original message.
                    error = new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, exception.getMessage());
                } catch (TDictException exception) {
                    error = exception;
                    // A response whose body is not read still holds its connection.
                    if (dataIn == null) {
                        try {
                            _connection.closeConnection();
                        } catch (IOException closeError) {
                        }
                    }
                }

                finally {
                    if (receiving) {
                        mPlayer.abortPlaying();
                    }
                    // The stream is closed before the connection, and each close is tried
                    // separately so that one failing does not skip the other. A close error
                    // becomes the reported error only when nothing failed earlier.
                    if (dataIn != null) {
                        try {
                            try {
                                dataIn.close();
                            } catch (IOException exception) {
                                if (error == null) {
                                    error = new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, exception.getMessage());
                                }
                            }
                            try {
                                _connection.closeConnection();
                            } catch (IOException exception) {
                                if (error == null) {
                                    error = new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, exception.getMessage());
                                }
                            }
                        } catch (Exception exception) {
                            if (error == null) {
                                error = new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, exception.getMessage());
                            }
                        }
                    }

                    // free the dictionary
                    synchronized (CGITalkingDict.class) {
                        // Cleared on every outcome, since sayWord would otherwise wait forever.
                        // notifyAll wakes every caller blocked in sayWord, and the flag is cleared
                        // before playingFinished so that its callback can start the next word.
                        _downloadInProgress = false;
                        CGITalkingDict.class.notifyAll();
                    }

                    playingFinished(error);
                }

            }

        }

        _thread = new Thread(new Operation(connection, query, contentDisposition));
        _thread.setPriority(Thread.MAX_PRIORITY);
        _thread.start();
    }

    /**
     * Called on the download thread with null on success or with the first error. It clears
     * _thread and forwards to the callback last stored by sayWord, if any.
     */
    void playingFinished(Throwable th) {
        _thread = null;
        if (_callback != null) {
            _callback.audioPlayingFinished(th);
        }
    }

    @Override
    public void sayWord(MSDictEngineBase callback, String word) throws TDictException {
        // Replaces the stored callback, so playingFinished reports to the engine of the latest
        // caller.
        _callback = callback;
        if (mPlayer == null)
            throw new TDictException(TDictErrorIds.ERR_MEDIAPLAYER_UNINITIALIZED);

        // If getWavCachePath returns cache/ and the word is apple, this gives cache/apple.wav; the
        // word is appended as is, without escaping.
        String cacheFileName = _callback.getCacheFactory().getWavCachePath(_uri) + word + ".wav";

        // Waits until any running download has finished before checking the cache; the wait, the
        // check and the claim of a new download are one step for all callers.
        synchronized (CGITalkingDict.class) {
            while (_downloadInProgress) {
                try {
                    CGITalkingDict.class.wait();
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the call with ERR_CANNOTPLAYSOUND, and no
                    // download is claimed.
                    throw new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, e.getMessage());
                }
            }

            if (_callback.getCacheFactory().wavCacheExists(cacheFileName)) {
                // On a cache hit the file is played while the class lock is held, and completion
                // is reported at once with no error, on the caller's thread.
                mPlayer.playFile(cacheFileName);
                if (callback != null)
                    callback.audioPlayingFinished(null);
            } else {
                // Set while the lock is held so that no other caller can start a second download;
                // the download thread clears it.
                _downloadInProgress = true;

                // =wav& completes the outFmt parameter, so QBuilderByPath yields the server URI
                // followed by &outFmt=wav&wordId=apple.
                String serverQuery = _qBuilder.buildQueryForSound("=wav&", word);
                // The connection comes from the factory of the callback passed to this call.
                TDictServerConnection connection = callback.getServerConnectionFactory().createConnection();
                playSoundFromServer(connection, serverQuery, cacheFileName);
            }
        }

    }

    @Override
    public void setPlayer(MSPlayerInterface player) {
        mPlayer = player;
    }

}
