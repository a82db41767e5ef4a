/*
 * Shows the details of one track as a block of "Label: value" lines inside a FrameLayout. The
 * layout is inflated once when the view is constructed, and its text views are cached in fields.
 * Each call to update rebuilds every line from a TrackInfo. The font span is applied to each label
 * and its colon before the value is appended, so only that leading text exists when the span is
 * set.
 */
package biz.valnonix.mdplayer.ui.screens.playback;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackInfo;

public class TrackInfoView extends FrameLayout {

    private TextView mTitleTv;
    private TextView mArtistTv;
    private TextView mAlbumTv;
    private TextView mYearTv;
    private TextView mTrackNumberTv;
    private TextView mGenre;
    private TextView mComposer;
    private TextView mLengthTv;
    private TextView mFileTv;
    private TextView mPathTv;
    /**
     * Kept from init so that update can resolve the label and unit strings without asking the view
     * for its context.
     */
    private Context mContext;

    /**
     * Every constructor ends in init, so the child layout and the cached text views exist
     * whichever constructor the framework or caller uses.
     */
    public TrackInfoView( Context context ) {
        super( context );
        init( context );
    }

    public TrackInfoView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init( context );

    }

    public TrackInfoView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        init( context );
    }

    public TrackInfoView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        super( context, attrs, defStyleAttr, defStyleRes );
        init( context );
    }

    private void init( Context context ) {

        // Inflated with no parent; the addView call below is what attaches it to this FrameLayout.
        View child = View.inflate( context, R.layout.view_info_current_track, null );

        mContext = context;

        addView( child );

        // Lookups run on the inflated child, and the ids must match those in
        // view_info_current_track exactly as spelled.
        mTitleTv = (TextView) child.findViewById( R.id.info_tittle );
        mArtistTv = (TextView) child.findViewById( R.id.info_artist );
        mAlbumTv = (TextView) child.findViewById( R.id.info_album );
        mYearTv = (TextView) child.findViewById( R.id.info_year );
        mTrackNumberTv = (TextView) child.findViewById( R.id.info_track_number );
        mGenre = (TextView) child.findViewById( R.id.info_genre );
        mComposer = (TextView) child.findViewById( R.id.info_composer );
        mLengthTv = (TextView) child.findViewById( R.id.info_length );
        mFileTv = (TextView) child.findViewById( R.id.info_file );
        mPathTv = (TextView) child.findViewById( R.id.info_path );
    }

    public void update( TrackInfo trackInfo ) {

        // A null track leaves every line showing whatever the previous update wrote.
        if ( trackInfo == null ) {
            return;
        }

        // Each plain text field goes through prepareLabel. A null or empty value still produces
        // the label, the colon and a trailing space, so the line never disappears.
        mTitleTv.setText( prepareLabel( mContext.getString( R.string.info_title ), trackInfo.getTitle() ) );
        mArtistTv.setText( prepareLabel( mContext.getString( R.string.info_artist ), trackInfo.getArtist() ) );
        mAlbumTv.setText( prepareLabel( mContext.getString( R.string.info_album ), trackInfo.getAlbum() ) );
        mYearTv.setText( prepareLabel( mContext.getString( R.string.info_year ), trackInfo.getYear() ) );
        mTrackNumberTv.setText( prepareLabel( mContext.getString( R.string.info_track_number ), trackInfo.getTrackNumber() ) );
        mGenre.setText( prepareLabel( mContext.getString( R.string.info_genre ), trackInfo.getGenre() ) );
        mComposer.setText( prepareLabel( mContext.getString( R.string.info_composer ), trackInfo.getComposer() ) );

        // The length line is built here rather than in prepareLabel because its value combines two
        // formats of the same duration.
        SpannableStringBuilder labelLength = new SpannableStringBuilder( mContext.getString( R.string.info_length ) );
        labelLength.append( ":" );
        CustomFontSpanner.setFontSpan( labelLength );
        labelLength.append( " " ).append( MiscUtils.stringForTime( trackInfo.getDuration() ) );
        // The duration is divided by 1000, treating it as milliseconds; for example, 185000
        // becomes "(185 " plus the short seconds string and ")". The resource text is concatenated
        // into the format pattern itself.
        labelLength.append( " " ).append( String.format( "(%d " + mContext.getString( R.string.seconds_short ) + ")", trackInfo.getDuration() / 1000 ) );

        mLengthTv.setText( labelLength );

        // The codec takes the place of the label, so the styled part reads as the codec followed
        // by a colon.
        SpannableStringBuilder labelFile = new SpannableStringBuilder( String.valueOf( trackInfo.getCodec() ) );
        labelFile.append( ":" );
        CustomFontSpanner.setFontSpan( labelFile );

        // Records whether a bit rate was written, so that ", " goes only between two present
        // parts. With a bit rate of 320000 and a size of 8000000, the result is "320" plus the
        // kbps unit, then ", 8000" plus the KB unit. With neither value above zero, only "codec: "
        // remains.
        boolean isFieldNotEmpty = false;

        labelFile.append( " " );
        if ( trackInfo.getBitRate() > 0 ) {
            isFieldNotEmpty = true;
            // Bits per second divided by 1000 gives whole kilobits; integer division drops the
            // remainder.
            labelFile.append( String.format( "%d" + mContext.getString( R.string.kilobits_per_second_short ), trackInfo.getBitRate() / 1000 ) );
        }

        if ( trackInfo.getFileSize() > 0 ) {
            if ( isFieldNotEmpty ) {
                labelFile.append( ", " );
            }

            // The size is divided by 1000, not 1024, so 2,500,000 bytes shows as 2500.
            labelFile.append( String.format( "%d" + mContext.getString( R.string.kilobytes_short ), trackInfo.getFileSize() / 1000 ) );
        }

        mFileTv.setText( labelFile );

        mPathTv.setText( prepareLabel( mContext.getString( R.string.info_path ), trackInfo.getFilePath() ) );
    }

    /**
     * Returns a new builder each time; the content is appended only when TextUtils reports it as
     * non-null and non-empty.
     */
    private CharSequence prepareLabel( String label, String contentString ) {

        SpannableStringBuilder labelAlbum = new SpannableStringBuilder( label );
        labelAlbum.append( ":" );
        CustomFontSpanner.setFontSpan( labelAlbum );
        labelAlbum.append( " " );
        if ( !TextUtils.isEmpty( contentString ) ) {
            labelAlbum.append( contentString );
        }

        return labelAlbum;
    }
}
