/*
 * Shared constants for the shared-element and reveal transitions. The string values are extra and
 * bundle keys or transition names, such as the reveal centre coordinates, titles, up indicators
 * and the library and artwork ids. The int values set the timing of each animation phase.
 */
package biz.valnonix.mdplayer.misc;

public class SharedTransitionParams {

    public static final String DEFAULT_TRANSITION_NAME = "empty_cover_transition";

    public static final String HAS_SHARED_VIEWS = "has_shared_views";

    // Constants for revealable libraries animation (transition and subviews)
    public static final int PRE_TRANSITION_ITEMS_DURATION = 150;

    /**
     * The following int values are durations and delays; callers must use them in the same time
     * unit.
     */
    public static final int SHARED_TRANSITION_DURATION = 350;

    public static final String TRANSLATION_NAME_FAB = "FAB";

    public static final String TRANSLATION_NAME_TOOLBAR = "toolbar";

    public static final int PRE_TOOLBAR_DELAY = 200;

    public static final int TOOLBAR_DURATION = 250;

    public static final int TOOLBAR_REVERSE_DURATION = 250;

    /**
     * Keys for the x and y centre of the reveal.
     */
    public static final String CX_EXTRA = "cx";

    public static final String CY_EXTRA = "cy";

    public static final String PREVIOUS_TITLE = "previous_title";

    public static final String NEXT_TITLE_EXTRA = "next_title";

    public static final String PREVIOUS_UP_INDICATOR = "previous_up_indicator";

    public static final String NEXT_UP_INDICATOR_EXTRA = "next_up_indicator";

    public static final String LIBRARY_ID_EXTRA = "library_id";

    public static final String ARTWORK_ID_EXTRA = "cover_id";

    public static final int REVEAL_DURATION = 450;

    /**
     * Two alternative hide-after values for the reveal, for callers to choose between.
     */
    public static final int REVEAL_HIDE_AFTER_1 = 270;

    public static final int REVEAL_HIDE_AFTER_2 = 500;

    public static final int REVEAL_REVERSE_TRANSITION_DURATION = 400;

    public static final int REVEAL_POST_TASKS_DELAY = 400;

    public static final int REVEAL_POST_TASKS_DURATION = 150;

    public static final int REVEAL_DELAY = 50;

    public static final int HOLD_PREVIOUS_SCREEN_DURATION = 300;

    public static final int CONTENT_ANIMATION_DELAY = 300;

    public static final int CONTENT_TRANSLATION_DURATION = 250;

    public static final int CONTENT_ALPHA_DURATION = 200;
}
