package biz.valnonix.mdplayer.ui.views;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Class simplifies creation of a class implementing the TextWatcher interface.
 */
public class CustomTextWatcher implements TextWatcher {
    /**
     * Empty callbacks, so subclasses override only the ones they need.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {}
}
