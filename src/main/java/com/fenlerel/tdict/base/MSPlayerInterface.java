package com.fenlerel.tdict.base;

/**
 * Sound output for a talking dictionary. The order is startPlaying, then writeBuffer calls, then
 * stopPlaying (or abortPlaying). playFile replaces the buffer writes.
 */
public interface MSPlayerInterface
{
	// writes the buffer to the player.
	public void writeBuffer(byte buf[], int nCnt) throws TDictException;

	// starts the playing process.
	public void startPlaying(String szOpenParam) throws TDictException;

	// notifies the player to stop playing.
	// this is called when the writing to the player finished.
	public void stopPlaying() throws TDictException;

	// called instead of stopPlaying when the data could not be written to its end;
	// drops what was written.
	public void abortPlaying();

	// this is called instead of writeBuffer if required format is a file
	public void playFile(String szFileURL) throws TDictException;
};
