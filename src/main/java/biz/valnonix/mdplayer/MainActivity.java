/*
 * Runs the watch's main screen: a two-dimensional pager of pages over an artwork background,
 * driven by intents broadcast within the app. Navigation intents change the adapter's page type
 * and move the pager, often after a short delay. Metadata and state intents redraw the artwork
 * from the values cached in MDPlayerWearApplication. The activity registers the application's
 * Wearable listeners and its own receiver in onCreate, asks the phone to launch its service, and
 * removes both registrations in onDestroy. Paging back to column 0 while a non-default page type
 * is shown broadcasts an intent that resets it.
 */
package biz.valnonix.mdplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;

/**
 * Hosts a GridViewPager with {@code MainPagerAdapter} as its adapter.
 */
public class MainActivity extends Activity {
    
    private GridViewPager pager;
    private ImageView artworkPlaceholder;
    private MainPagerAdapter pagerAdapter;
    private boolean roundScreen;
    private DotsPageIndicator pageIndicator;

    /**
     * Handles navigation, metadata, state and error broadcasts.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("biz.valnonix.mdplayer.SHOW_CURRENT_PLAYLIST".equals(intent.getAction())) {
                pagerAdapter.setPageType(MainPagerAdapter.PageType.CURRENT_PLAYLIST);
                // The smooth scroll to row 0, column 1 is posted 100 ms after the page type
                // changes, so it runs after that change has been made.
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0, 1, true);
                    }
                }, 100);
            } else if ("biz.valnonix.mdplayer.SHOW_SEARCH".equals(intent.getAction())) {
                pagerAdapter.setPageType(MainPagerAdapter.PageType.SEARCH);
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0, 1, true);
                    }
                }, 100);
            } else if ("biz.valnonix.mdplayer.SHOW_PLAYLISTS".equals(intent.getAction())) {
                pagerAdapter.setPageType(MainPagerAdapter.PageType.PLAYLISTS);
                // Jumps without animation to row 1, column 0, then slides to column 1 after 200
                // ms.
                pager.setCurrentItem(1, 0, false);
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(1, 1, true);
                    }
                }, 200);
            } else if ("biz.valnonix.mdplayer.SHOW_DEFAULT".equals(intent.getAction())) {
                // Moves to row 0, column 0 first and resets the page type only 200 ms later, then
                // sets the same position again after the reset.
                pager.setCurrentItem(0, 0, true);
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.setPageType(MainPagerAdapter.PageType.DEFAULT);
                        pager.setCurrentItem(0, 0, true);
                    }
                }, 200);
            } else if ("biz.valnonix.mdplayer.HIDE_PLAYLISTS_SCREEN".equals(intent.getAction())) {
                pager.setCurrentItem(1, 0, true);
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.setPageType(MainPagerAdapter.PageType.DEFAULT);
                        // After the reset, the dots indicator is told directly that row 1, column
                        // 0 is selected.
                        pageIndicator.onPageSelected(1, 0);
                    }
                }, 200);
            } else if ("biz.valnonix.mdplayer.FOLDERS_PLAYLISTS".equals(intent.getAction())) {
                pagerAdapter.setPageType(MainPagerAdapter.PageType.PLAYLISTS);
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(1, 1, true);
                    }
                }, 100);
            } else if ("biz.valnonix.mdplayer.METADATA_UPDATED".equals(intent.getAction())) {
                // A false flag means the artwork id did not change, so the current image stays.
                if (MDPlayerWearApplication.isMetadataChanged()) {
                    if (MDPlayerWearApplication.getArtwork() != null) {
                        showArtwork(MDPlayerWearApplication.getArtwork());
                    } else {
                        showDefaultArtwork();
                    }
                }
            } else if ("biz.valnonix.mdplayer.STATE_UPDATED".equals(intent.getAction())) {
                // The player is not prepared, so the default cover replaces any track artwork.
                if (!MDPlayerWearApplication.isPrepared()) {
                    showDefaultArtwork();
                }
            } else if ("biz.valnonix.mdplayer.CLOSE_APP".equals(intent.getAction())) {
                finish();
            } else if ("biz.valnonix.mdplayer.SHOW_ERROR".equals(intent.getAction())) {
                // The extra is set by MDPlayerWearApplication.sendPlaylistStartError.
                String errorType = intent.getStringExtra("error_type");
                handleError(errorType);
            }
        }
    };

    private void showArtwork(Bitmap bitmap) {
        ArtworkLoader.displayArtwork(artworkPlaceholder, bitmap);
    }

    private void handleError(String errorType) {
        // Only error_playlist_start is recognised; any other type does nothing.
        switch (errorType) {
            case "error_playlist_start":
                UserMessages.showPlaylistStartError(this);
                break;
        }
    }

    private void showDefaultArtwork() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // RGB_565 uses two bytes per pixel instead of the four used by ARGB_8888. A 200×200 image
        // therefore takes 80,000 bytes rather than 160,000, and it has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        showArtwork(BitmapFactory.decodeResource(getResources(), R.drawable.muslib_ic_nocover_small, options));
    }

    public MainPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * False until the first window insets arrive through the listener set in onCreate.
     */
    public boolean isRoundScreen() {
        return roundScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View contentFrame = findViewById(R.id.content_frame);
        View content = findViewById(android.R.id.content);
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                roundScreen = insets.isRound();
                // The insets are also passed on to the content view's own handling, and the frame
                // gets bottom padding equal to the system window's bottom inset.
                content.onApplyWindowInsets(insets);

                contentFrame.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());

                return insets;
            }
        });

        pager = (GridViewPager) findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(this, getFragmentManager());
        pager.setAdapter(pagerAdapter);

        pageIndicator = (DotsPageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setPager(pager);
        pageIndicator.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        pageIndicator.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                                       int rowOffsetPixels, int columnOffsetPixels) {

            }

            @Override
            public void onPageSelected(int row, int column) {
                // The user paged back to column 0 of row 0 or row 1 while another page type was
                // shown; the broadcast returns to actionReceiver, which restores the default
                // pages.
                if (row == 0 && column == 0 && !pagerAdapter.isDefaultPageType()) {
                    sendBroadcast(new Intent("biz.valnonix.mdplayer.SHOW_DEFAULT"));
                } else if (row == 1 && column == 0 && !pagerAdapter.isDefaultPageType()) {
                    sendBroadcast(new Intent("biz.valnonix.mdplayer.HIDE_PLAYLISTS_SCREEN"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });

        artworkPlaceholder = (ImageView)findViewById(R.id.artwork_placeholder);
        
        // The application, not this activity, is registered for Wearable events; it reports them
        // as broadcasts handled by actionReceiver.
        MDPlayerWearApplication.registerListeners();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("biz.valnonix.mdplayer.SHOW_CURRENT_PLAYLIST");
        filter.addAction("biz.valnonix.mdplayer.FOLDERS_PLAYLISTS");
        filter.addAction("biz.valnonix.mdplayer.SHOW_PLAYLISTS");
        filter.addAction("biz.valnonix.mdplayer.SHOW_SEARCH");
        filter.addAction("biz.valnonix.mdplayer.SHOW_DEFAULT");
        filter.addAction("biz.valnonix.mdplayer.HIDE_PLAYLISTS_SCREEN");
        filter.addAction("biz.valnonix.mdplayer.METADATA_UPDATED");
        filter.addAction("biz.valnonix.mdplayer.STATE_UPDATED");
        filter.addAction("biz.valnonix.mdplayer.CLOSE_APP");
        filter.addAction("biz.valnonix.mdplayer.SHOW_ERROR");
        // An action not added to this filter never reaches actionReceiver, even if the receiver
        // has a branch for it.
        registerReceiver(actionReceiver, filter);

        // Sent on every creation of the activity, as a fire-and-forget message to the first
        // connected node.
        MDPlayerWearApplication.sendMessageToPhone("/launch_phone_service");
        
        // Draws the artwork already cached, since broadcasts sent before the receiver was
        // registered were missed.
        updateArtwork();
    }

    private void updateArtwork() {
        // Cached artwork is shown only for a prepared player with a non-null bitmap; every other
        // case gets the default cover.
        if (MDPlayerWearApplication.isPrepared()) {
            if (MDPlayerWearApplication.getArtwork() != null) {
                showArtwork(MDPlayerWearApplication.getArtwork());
            } else {
                showDefaultArtwork();
            }
        } else {
            showDefaultArtwork();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the registrations made in onCreate, in matching pairs.
        MDPlayerWearApplication.unregisterListeners();
        unregisterReceiver(actionReceiver);
    }
}
