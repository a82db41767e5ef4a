/*
 * Binds genre rows into checkable list items with the genre name, a cover for the genre's track
 * list and the row's checkbox state, after the superclass bind runs.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

public class CheckableGenresListAdapter extends PositionIdCheckableListAdapter {

    private final String mUnknownGenre;

    public CheckableGenresListAdapter(Context context) {
        super(context);
        mUnknownGenre = context.getString(R.string.unknown_genre);
    }

    @Override
    public void bindView(View view, Cursor c) {
        super.bindView(view, c);
        final String genre = c.getString(c.getColumnIndex("genre"));
        final TextView label = view.findViewById(R.id.label1);
        final ImageView typeImage = view.findViewById(R.id.type_image);
        final int position = c.getPosition();
        // The untagged slot holds the cursor row minus one, so row 1 is tagged 0, and R.id.name
        // keeps the raw genre value.
        view.setTag(position - 1);
        view.setTag(R.id.name, genre);
        String displayName = genre;
        // Rows matching the inherited unknown marker get the localized unknown-genre label.
        if (mUnknownId.equals(genre)) {
            displayName = mUnknownGenre;
        }
        setTypeface(label, displayName);
        setCoverImage(displayName, typeImage, TrackListsManager.getGenreTrackList(String.valueOf(genre)));
        checkMatchText(label);
        setCheckBox(view, position, typeImage);
    }
}
