/*
 * Checks how a media list item restyles its thumbnail, title and artist as it moves off and onto
 * the centre of a wearable list. The item is built by hand from views that carry the three ids,
 * and onFinishInflate is called directly so it finds them as an inflated layout would.
 */
package biz.valnonix.mdplayer;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.hdodenhof.circleimageview.CircleImageView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaListItemLayoutTest {

    @Test
    public void offCentreItemsFadeAndShrinkAndCentredOnesAreWhole() {
        Application app = RuntimeEnvironment.getApplication();
        // A list item as inflated from a layout with the three ids.
        MediaListItemLayout item = new MediaListItemLayout(app);
        CircleImageView thumbnail = new CircleImageView(app);
        thumbnail.setId(R.id.thumbnail);
        TextView title = new TextView(app);
        title.setId(R.id.title);
        title.setTextSize(20);
        TextView artist = new TextView(app);
        artist.setId(R.id.artist);
        artist.setTextSize(10);
        item.addView(thumbnail);
        item.addView(title);
        item.addView(artist);
        item.onFinishInflate();
        // The sizes are captured after inflation and are the baseline for the scaled values.
        float titleSize = title.getTextSize();
        float artistSize = artist.getTextSize();

        // Off centre, each view fades to 0.5, the thumbnail scales to 0.85 and each text size
        // becomes 0.85 of its captured size.
        item.onNonCenterPosition(true);
        assertEquals(0.5f, thumbnail.getAlpha(), 0);
        assertEquals(0.85f, thumbnail.getScaleX(), 0);
        assertEquals(0.85f, thumbnail.getScaleY(), 0);
        assertEquals(0.5f, title.getAlpha(), 0);
        assertEquals(titleSize * 0.85f, title.getTextSize(), 0.01);
        assertEquals(0.5f, artist.getAlpha(), 0);
        assertEquals(artistSize * 0.85f, artist.getTextSize(), 0.01);

        // A second off-centre call leaves the size at 0.85 of the original, not 0.85 squared, so
        // the shrink is not compounded.
        item.onNonCenterPosition(false);
        assertEquals(titleSize * 0.85f, title.getTextSize(), 0.01);

        // Back at the centre, every view returns to full alpha and scale, and each text returns to
        // its exact captured size.
        item.onCenterPosition(true);
        assertEquals(1f, thumbnail.getAlpha(), 0);
        assertEquals(1f, thumbnail.getScaleX(), 0);
        assertEquals(1f, title.getAlpha(), 0);
        assertEquals(titleSize, title.getTextSize(), 0);
        assertEquals(1f, artist.getAlpha(), 0);
        assertEquals(artistSize, artist.getTextSize(), 0);
    }
}
