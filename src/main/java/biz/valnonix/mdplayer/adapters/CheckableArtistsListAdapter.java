/*
 * Binds artist rows into checkable list items that show the artist name, a cover for the artist's
 * track list and the row's checkbox state. The superclass bind runs first. The label is then set
 * and passed to checkMatchText, and the checkbox is set by cursor position.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

public class CheckableArtistsListAdapter extends PositionIdCheckableListAdapter {

    private final String mUnknownArtist;

    public CheckableArtistsListAdapter(Context context) {
        super(context);
        mUnknownArtist = context.getString(R.string.unknown_artist);
    }

    @Override
    public void bindView(View view, Cursor c) {
        super.bindView(view, c);
        final TextView label = view.findViewById(R.id.label1);
        final int position = c.getPosition();
        final String artist = c.getString(c.getColumnIndex("artist"));
        final ImageView typeImage = view.findViewById(R.id.type_image);
        String displayName = artist;

        // mUnknownId comes from the superclass, and matching artists get the localized
        // unknown-artist label.
        if (mUnknownId.equals(artist)) {
            displayName = mUnknownArtist;
        }

        setTypeface(label, displayName);
        setCoverImage(displayName, typeImage, TrackListsManager.getArtistTrackList(String.valueOf(artist)));
        checkMatchText(label);
        setCheckBox(view, position, typeImage);
    }
}
