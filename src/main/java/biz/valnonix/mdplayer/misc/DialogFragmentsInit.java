package biz.valnonix.mdplayer.misc;

import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;

/**
 * Called by Ok-Cancel dialogs to allow calling view to initialise
 * them with proper data.
 */
public interface DialogFragmentsInit {
    /**
     * Is called each time at the end <code>onCreate</code> of the
     * {@link AbstractOkCancelDialog} instance.
     * @param dialog the dialog to be initialised.
     */
    void initDialogFragments(AbstractOkCancelDialog dialog);
}
