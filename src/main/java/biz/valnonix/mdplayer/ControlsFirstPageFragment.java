/*
 * Shows the first page of playback controls and turns its button clicks into command paths sent to
 * the phone. Next and previous are first checked against the playlist-empty flag cached by
 * MDPlayerWearApplication, while volume commands are sent without any check.
 */
package biz.valnonix.mdplayer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public class ControlsFirstPageFragment extends Fragment {
    void nextClick() {
        // The flag comes from the last /state item the phone sent; when it is set, a message is
        // shown and no command goes out.
        if (MDPlayerWearApplication.isPlaylistEmpty()) {
            UserMessages.showPlaylistEmpty(getActivity());
        } else {
            MDPlayerWearApplication.sendMessageToPhone("/next");
        }
    }
    
    void prevClick() {
        if (MDPlayerWearApplication.isPlaylistEmpty()) {
            UserMessages.showPlaylistEmpty(getActivity());
        } else {
            MDPlayerWearApplication.sendMessageToPhone("/prev");
        }
    }
    
    void volumeDownClick() {
        MDPlayerWearApplication.sendMessageToPhone("/volume_down");
    }

    void volumeUpClick() {
        MDPlayerWearApplication.sendMessageToPhone("/volume_up");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.controls_first_page_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding wires the four button clicks to the methods above, so the inflated layout must
        // contain all four buttons.
        ButterKnife.bind(this, view);
    }
}
