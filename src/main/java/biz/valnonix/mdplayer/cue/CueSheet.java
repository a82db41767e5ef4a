package biz.valnonix.mdplayer.cue;

/**
 * A parsed CUE file. Nothing reads a member of it yet.
 */
public class CueSheet
{
}
