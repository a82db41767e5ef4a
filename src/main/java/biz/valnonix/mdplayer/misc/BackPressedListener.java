package biz.valnonix.mdplayer.misc;

public interface BackPressedListener {
    /**
     * @return {@code true} if back press is not supposed to propagate further
     * and should be postponed until current fragment method finishes execution
     */
    boolean allowBack();
    /**
     * Performs the back action itself, separately from the allowBack check.
     */
    void doBack();
}
