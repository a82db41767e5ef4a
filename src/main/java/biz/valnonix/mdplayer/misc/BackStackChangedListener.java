package biz.valnonix.mdplayer.misc;

/**
 * Notifies when fragment pops out of back stack.
 */
public interface BackStackChangedListener {
    /**
     * Called when back stack pops out.
     */
    void onBackStackPop();
}
