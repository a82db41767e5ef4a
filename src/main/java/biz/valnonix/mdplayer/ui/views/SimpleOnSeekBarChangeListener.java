package biz.valnonix.mdplayer.ui.views;

import android.widget.SeekBar;

/**
 * Class simplifies creation of a class implementing the OnSeekBarChangeListener interface.
 */
public class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Empty callbacks, so subclasses override only the ones they need.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
