/*
 * Takes a CueSheet and a track file, but the constructor keeps neither. Every method, getter or
 * static, throws NotImplementedException, so any call on a wrapper raises that exception.
 */
package biz.valnonix.mdplayer.cue;

import biz.valnonix.utils.exceptions.NotImplementedException;

import java.io.File;

public class CueSheetWrapper
{
	/**
	 * Declares IllegalArgumentException, but the empty body never throws it.
	 */
	public CueSheetWrapper(final CueSheet pCueSheet, final File pTrackFile) throws IllegalArgumentException
    {

    }

	public FileData getFileData()
	{
		throw new NotImplementedException();
	}

	/**
	 * Calls getFileData, so it passes on that method's exception and never returns false.
	 */
	public boolean hasFileData()
	{
		return this.getFileData() != null;
	}

	public File getTrackFile()
	{
		throw new NotImplementedException();
	}

	public long getTrackId()
	{
		throw new NotImplementedException();
	}

	/**
	 * Static, and throws whatever TrackData it gets.
	 */
	public static int getAbsolutePosMillis(final TrackData pTrackData)
	{
		throw new NotImplementedException();
	}

	public String getYear()
	{
		throw new NotImplementedException();
	}

	public int getBitRate()
	{
		throw new NotImplementedException();
	}

	public String getCodec()
	{
		throw new NotImplementedException();
	}

	public int getTotalDuration()
	{
		throw new NotImplementedException();
	}

	public String getAlbum()
	{
		throw new NotImplementedException();
	}

	public String getGenre()
	{
		throw new NotImplementedException();
	}

	public String getComposer()
	{
		throw new NotImplementedException();
	}
}
