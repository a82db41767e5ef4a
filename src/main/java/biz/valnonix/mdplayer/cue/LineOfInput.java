/*
 * The constructor receives a line number, the input text and a CueSheet but stores none of them,
 * and each getter throws NotImplementedException instead of returning a value.
 */
package biz.valnonix.mdplayer.cue;

import biz.valnonix.utils.exceptions.NotImplementedException;

/**
 * 
 * Represents a single unit of input from the CUE.
 * 
 */
class LineOfInput
{
	public LineOfInput(final int pLineNumber, final String pInput, final CueSheet pDelegatedCueSheet)
	{

	}

	public CueSheet getAssociatedSheet()
	{
		throw new NotImplementedException();
	}

	public String getInput()
	{
		throw new NotImplementedException();
	}

	public int getLineNumber()
	{
		throw new NotImplementedException();
	}

}
