/*
 * Styles a list row by its place in a WearableListView. The centred row is shown at full opacity
 * and size; every other row is shown at half opacity and 85% size. Text sizes are read once from
 * the inflated views, so each change is computed from the original values.
 */
package biz.valnonix.mdplayer;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Custom {@code LinearLayout} for list items;
 * it fades and scales its views down while the item is not in the center position.
 */
public class MediaListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private CircleImageView thumbnail;
    private TextView titleView;
    private TextView artistView;

    /**
     * The original sizes in pixels. Scaling these instead of the current size keeps repeated calls
     * from shrinking the text further.
     */
    private float titleTextSize;
    private float artistTextSize;

    private final float fadedAlpha = 0.5f;
    private final float fadedScale = 0.85f;

    public MediaListItemLayout(Context context) {
        this(context, null);
    }

    public MediaListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The animate flag is not read, so the changes take effect at once.
     */
    @Override
    public void onCenterPosition(boolean animate) {
        thumbnail.setAlpha(1f);
        thumbnail.setScaleX(1f);
        thumbnail.setScaleY(1f);
        titleView.setAlpha(1f);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        artistView.setAlpha(1f);
        artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, artistTextSize);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        thumbnail.setAlpha(fadedAlpha);
        thumbnail.setScaleX(fadedScale);
        thumbnail.setScaleY(fadedScale);
        titleView.setAlpha(fadedAlpha);
        // Example: a 20 px title becomes 17 px, and the thumbnail shrinks by the same 0.85 through
        // view scaling.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize*fadedScale);
        artistView.setAlpha(fadedAlpha);
        artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, artistTextSize*fadedScale);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both proximity callbacks use these references, so the row layout must contain all three
        // ids.
        thumbnail = (CircleImageView) findViewById(R.id.thumbnail);
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.artist);

        titleTextSize = titleView.getTextSize();
        artistTextSize = artistView.getTextSize();
    }
}
