package biz.valnonix.mdplayer.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enum to match dialog id with his saved state.
 * Dialog Id required to show different dialog with equal settings,
 * Dialog Id saved to bundle on dialog's onSaveInstanceState call,
 * later when activity recreated you can check dialog id and
 * remove inside dialog listeners or reset they to new context. 
 */
public enum DialogIdEnum implements Parcelable {
    /**
     * Default value constant.
     */
    Default,

    LibraryMainSortOptionsDialog,

    LibraryMainPlayListOptionsDialog,
    LibraryMainFolderOptionsDialog,
    LibraryMainRenamePlaylistDialog,
    LibraryMainPlaylistDeleteConfirmDialog,
    LibraryMainEditDeleteConfirmationDialog,
    CreatePlayListNameDialog,
    SearchViewFilterDialog,


    AddToNewPlayListNameDialog,
    AddToExistingPlaylistDialog,

    ArtistsViewSortOptionsDialog,
    ArtistsViewPlayListOptionsDialog,

    GenresViewSortOptionsDialog,
    GenresViewPlayListOptionsDialog,

    TracksViewRenamePlaylistDialog,
    TracksViewDeletePlaylistConfirmDialog,
    TracksViewSortOptionsDialog,
    TracksViewTrackOptionsDialog,
    TracksViewDeleteTrackOptionsDialog,
    TracksViewDeleteTrackAlert,
    TracksViewDeleteCheckedOptionsDialog,
    TracksViewDeleteCheckedConfirmationDialog,

    Cp1251WorOptionDialog,
    TrackDisplayOptions,
    HeadPhonesPlugIn;

    @Override
    public int describeContents() {
        // Returns 0 because nothing besides an int is written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Only the ordinal is stored. Reordering or inserting constants changes what saved values
        // mean, so new constants belong at the end.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<DialogIdEnum> CREATOR = new Parcelable.Creator<DialogIdEnum>() {

        @Override
        public DialogIdEnum createFromParcel(Parcel source) {
            DialogIdEnum value;
            try {
                // An out-of-range index falls back to Default. For example, with 26 constants, a
                // stored 26 or -1 restores Default.
                value = DialogIdEnum.values()[source.readInt()];
            } catch (ArrayIndexOutOfBoundsException e) {
                value = DialogIdEnum.Default;
            }
            return value;
        }

        @Override
        public DialogIdEnum[] newArray(int size) {
            return new DialogIdEnum[size];
        }
    };

}
