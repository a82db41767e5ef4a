/*
 * Immutable holder for one CUE track. The constructor stores number, title and performer once, and
 * the getters return them unchanged, nulls included.
 */
package biz.valnonix.mdplayer.cue;

/**
 * A single TRACK entry of a CUE file.
 */
public class TrackData
{
	private final int number;
	private final String title;
	private final String performer;

	public TrackData(final int pNumber, final String pTitle, final String pPerformer)
	{
		this.number = pNumber;
		this.title = pTitle;
		this.performer = pPerformer;
	}

	public int getNumber()
	{
		return this.number;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getPerformer()
	{
		return this.performer;
	}

}
