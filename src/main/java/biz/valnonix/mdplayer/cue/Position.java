package biz.valnonix.mdplayer.cue;

import biz.valnonix.utils.exceptions.NotImplementedException;

/**
 * A generic class to hold, at any time, a combined pointer value of the form 00:00:00 (mm:ss:ff).
 * 
 */
public class Position
{

	public Position()
	{
	}

	public Position(final int pMinutes, final int pSeconds, final int pFrames)
	{
	}

	public int getFrames()
	{
		throw new NotImplementedException();
	}

	public int getMinutes()
	{
		throw new NotImplementedException();
	}

	public int getSeconds()
	{
		throw new NotImplementedException();
	}

}
