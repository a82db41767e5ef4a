/*
 * Both constructors discard their arguments, and each accessor throws NotImplementedException, so
 * no file name, index list or track list can be read back.
 */
package biz.valnonix.mdplayer.cue;

import biz.valnonix.utils.exceptions.NotImplementedException;

import java.util.List;

public class FileData
{
	public FileData(final CueSheet pAssociatedCueSheet, final String pFile, final String pWaveForm)
	{

	}

	public FileData(final CueSheet associatedCueSheet)
	{

	}

	public List<Index> getAllIndices()
	{
		throw new NotImplementedException();
	}

	public String getFile()
	{
		throw new NotImplementedException();
	}

	public List<TrackData> getTrackData()
	{
		throw new NotImplementedException();
	}

}
