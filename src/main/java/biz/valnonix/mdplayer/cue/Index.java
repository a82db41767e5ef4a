/*
 * Takes a number and a Position; the constructor keeps neither, and both getters throw
 * NotImplementedException.
 */
package biz.valnonix.mdplayer.cue;

import biz.valnonix.utils.exceptions.NotImplementedException;

public class Index
{
	public Index(final int pNumber,final Position pTimeStamp)
	{

	}

	public int getNumber()
	{
		throw new NotImplementedException();
	}

	public Position getPosition()
	{
		throw new NotImplementedException();
	}

}
