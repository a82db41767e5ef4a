/*
 * Plays the tracks of a cue sheet that all live in one audio file. The second value of each list
 * pair is a cue track number. getTrackInfo turns that number into a CueTrackInfo holding the
 * track's start offset in the file and a duration that lasts until the next track starts.
 * preparePlayer opens the shared file and hands the player that offset and length. Favorites and
 * partial-play reports do nothing for these tracks.
 */
package biz.valnonix.mdplayer.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Pair;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.cue.TrackData;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.models.TrackInfo;

import java.io.IOException;
import java.util.List;

public class CuePlaybackList extends AbstractPlaybackList {

    private static final String TAG = CuePlaybackList.class.getSimpleName();

    private final CueSheetWrapper mCueSheetWrapper;
    private final Uri mFileUri;

    CuePlaybackList(List<Pair<Integer, Long>> originalPlayList, int loopMode, CueSheetWrapper cueSheetWrapper) {
        // The super constructor already calls moveToPos(0), which reaches getTrackInfo while
        // mCueSheetWrapper is still null, so that call yields null.
        super(originalPlayList, loopMode);
        mCueSheetWrapper = cueSheetWrapper;
        // Each track shares this one file URI and differs only in offset and length.
        mFileUri = Uri.fromFile(mCueSheetWrapper.getTrackFile());

        // Repeats the move now that the cue data is assigned, so the first track gets real info
        // instead of the null produced during the super constructor.
        moveToPos(0);
    }


    @Override
    public TrackInfo preparePlayer(CustomPlayer player, MediaPlayer.OnCompletionListener onCompletionListener) {
        TrackInfo currentTrack = getCurrentTrack();
        if (isEmpty() || currentTrack == null) {
            player.reset();
            return null;
        }
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(MDPlayerApplication.getInstance(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(onCompletionListener);
        player.setOnConsiderTrackPlayedListener(this);
        try {
            player.setDataSource(MDPlayerApplication.getInstance(), mFileUri);
            // The cast holds because the current track only ever comes from getTrackInfo, which
            // returns a CueTrackInfo or null.
            CueTrackInfo cueTrack = (CueTrackInfo) currentTrack;
            // Passes the track's start offset and length so that only its section of the shared
            // file is played.
            player.prepare(cueTrack.mStartPos, (int) cueTrack.getDuration());
            return currentTrack;
        } catch (IOException ex) {
            Logger.e(TAG, ex);
            return null;
        }
    }

    @Override
    public synchronized TrackInfo getTrackInfo(int position) {
        // The position indexes the current list, whether original or shuffled; its second value is
        // compared to cue track numbers below.
        Pair<Integer, Long> track = getCurrentPlayList().get(position);
        if (mCueSheetWrapper != null && mCueSheetWrapper.getFileData() != null) {
            List<TrackData> trackDatas = mCueSheetWrapper.getFileData().getTrackData();
            int duration;
            for (int i = 0; i < trackDatas.size(); i++) {
                TrackData trackData = trackDatas.get(i);
                if (trackData.getNumber() == ((long) track.second)) {
                    // Track lasts until the next one starts, the last one until the end of file
                    if (i < trackDatas.size() - 1) {
                        // Example: if this track starts at 60000 and the next at 245000, the
                        // duration is 185000; for the last track with total 600000 and start
                        // 540000 it is 60000.
                        duration = CueSheetWrapper.getAbsolutePosMillis(trackDatas.get(i + 1)) - CueSheetWrapper.getAbsolutePosMillis(trackData);
                    } else {
                        duration = mCueSheetWrapper.getTotalDuration() - CueSheetWrapper.getAbsolutePosMillis(trackData);
                    }
                    return CueTrackInfo.buildFromCueTrackData(mCueSheetWrapper, trackData, duration);
                }
            }
        }

        // Reached when there is no cue data or no track number matches.
        return null;
    }

    @Override
    public int setCurrentTrackFavorite(boolean favorite) {
        // No favorite is stored for cue tracks; 0 is always returned.
        return 0;
    }

    @Override
    public void trackPartPlayed() {

    }

    static class CueTrackInfo extends TrackInfo {

        /**
         * Absolute start of the track within the shared file, in the same units as the duration.
         */
        int mStartPos;

        static CueTrackInfo buildFromCueTrackData(CueSheetWrapper cueSheetWrapper,
                                                  TrackData cueTrackData, int duration) {

            CueTrackInfo cueTrack = new CueTrackInfo();
            cueTrack.setId(cueTrackData.getNumber());
            // An order of -1 makes moveToTrack match this track by its id, which is the cue track
            // number, rather than by playlist order.
            cueTrack.setOrderInPlaylist(-1);
            cueTrack.setArtist(cueTrackData.getPerformer());
            cueTrack.setTitle(cueTrackData.getTitle());
            cueTrack.setTrackNumber(cueTrackData.getNumber());
            cueTrack.setYear(cueSheetWrapper.getYear());
            cueTrack.setAlbum(cueSheetWrapper.getAlbum());
            cueTrack.setGenre(cueSheetWrapper.getGenre());
            cueTrack.setComposer(cueSheetWrapper.getComposer());
            cueTrack.setYear(cueSheetWrapper.getYear());
            cueTrack.setBitRate(cueSheetWrapper.getBitRate());
            cueTrack.setCodec(cueSheetWrapper.getCodec());
            // Builds a name such as "Performer - Title." from the cue entry, trailing dot
            // included.
            cueTrack.setFileName(String.format("%s - %s.", cueTrackData.getPerformer(), cueTrackData.getTitle()));
            // Points at the shared audio file, the same for every track of the sheet.
            cueTrack.setFilePath(cueSheetWrapper.getTrackFile().getPath());

            cueTrack.mStartPos = CueSheetWrapper.getAbsolutePosMillis(cueTrackData);
            cueTrack.setDuration(duration);

            return cueTrack;
        }


    }
}
