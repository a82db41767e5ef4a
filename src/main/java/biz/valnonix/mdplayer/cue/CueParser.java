/*
 * parse throws NotImplementedException for any file and never returns a CueSheet.
 */
package biz.valnonix.mdplayer.cue;

import biz.valnonix.utils.exceptions.NotImplementedException;

import java.io.File;
import java.io.IOException;

public final class CueParser
{
	public static CueSheet parse(final File pCueFile) throws IOException
	{
		throw new NotImplementedException();
	}

}
