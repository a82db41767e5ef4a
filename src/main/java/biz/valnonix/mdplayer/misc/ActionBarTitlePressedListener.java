package biz.valnonix.mdplayer.misc;

/**
 * Interface that can be used to toggle GUI changes during
 * pressing process of fragment header.
 */
public interface ActionBarTitlePressedListener {
    /**
     * Fired when the header of the current fragment is pressed.
     */
    void onActionBarTitlePressed();
}
