/*
 * Plays recorded word sounds through an AudioTrack set to 16 kHz, mono, 16-bit PCM. A sound is
 * either played from a file with playFile, or streamed in: startPlaying opens a file, writeBuffer
 * appends to it, and stopPlaying closes it and plays it, while abortPlaying closes and deletes it
 * instead. startPlaying must run before the other three, since they use the file and stream it
 * sets up. Failures in playing and writing are reported as a TDictException with
 * ERR_CANNOTPLAYSOUND.
 */
package com.fenlerel.tdict.local;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MSPlayerAndroid implements MSPlayerInterface
{
    /**
     * Bytes skipped at the start of each file as a WAV header; the rest is sent to the track as
     * raw samples.
     */
    private static final int WAV_FILE_HEADER_SIZE = 44;
    private AudioTrack _audioTrack;

    @Override
    public void playFile(String strFile) throws TDictException
    {
        try
        {
            // The smallest buffer the device accepts for this format becomes the track's buffer
            // size.
            int minBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // The previous word's track is released before the next one is made.
            if (_audioTrack != null)
                _audioTrack.release();
            _audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                          AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM );
            // The track starts before any data is written; in stream mode each write queues
            // samples to the running track.
            _audioTrack.play();
            
            File file = new File(strFile);
            
            FileInputStream in = new FileInputStream(file);
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] tmp_buf = new byte[1000];
            
            try
            {
                int i = in.read(tmp_buf);

                while( i != -1 )
                {
                    out.write( tmp_buf, 0, i );
                    
                    i = in.read(tmp_buf);
                }
            }
            finally
            {
                in.close();
            }

            byte[] buf = out.toByteArray();
            
            // A file of 32,044 bytes yields 32,000 sample bytes, or 16,000 samples, which is one
            // second at 16000 Hz.
            _audioTrack.write( buf, WAV_FILE_HEADER_SIZE, buf.length - WAV_FILE_HEADER_SIZE );
        }
        catch (Exception e)
        {
            throw new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, e.getMessage());
        }
    }

    @Override
    public void startPlaying(String strFile) throws TDictException
    {
        try
        {
            _tmpFile = new File( strFile );
            
            if ( !_tmpFile.exists() )
            {
                // The folder part is everything up to and including the last slash, e.g.
                // /a/b/w.wav gives /a/b/.
                String strFolder = strFile.substring( 0, strFile.lastIndexOf('/') + 1 );
                
                File file = new File(strFolder);
                
                file.mkdirs();
                
                _tmpFile.createNewFile();
            }
            
            // Marked for deletion when the virtual machine exits.
            _tmpFile.deleteOnExit();
            
            // Truncates any earlier content, so each recording starts from an empty file.
            _outStream = new FileOutputStream(_tmpFile);
        }
        catch (IOException e)
        {
            throw new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, e.getMessage());
        }
    }

    @Override
    public void stopPlaying() throws TDictException
    {
        try
        {
            _outStream.close();
        }
        catch (IOException e)
        {
            throw new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, e.getMessage());
        }
        
        // Plays only after the stream is closed, so every written byte is in the file.
        playFile(_tmpFile.getAbsolutePath());
    }

    @Override
    public void abortPlaying()
    {
        try
        {
            // Null when startPlaying failed before opening its first stream.
            if (_outStream != null)
                _outStream.close();
        }
        catch (IOException e)
        {
        }
        
        // The partly written file is no cached sound.
        _tmpFile.delete();
    }

    @Override
    public void writeBuffer(byte[] buf, int count) throws TDictException
    {
        try
        {
            // Writes the first count bytes of buf.
            _outStream.write(buf, 0, count);
        }
        catch (IOException e)
        {
            throw new TDictException(TDictErrorIds.ERR_CANNOTPLAYSOUND, e.getMessage());
        }
    }

    protected File _tmpFile;
    protected FileOutputStream _outStream;
    protected ByteArrayOutputStream _byteOutStream;
}
