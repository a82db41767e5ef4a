/*
 * Entry screen that chooses between a first-start user agreement dialog and going straight to the
 * main screen. onResume shows the dialog until first launch and the agreement answer are settled;
 * the dialog's onFirstLaunch callback runs one-time setup, which stores the encoding flag and the
 * device's bitmap size limit read from a drawn view before launching. proceedLaunch starts the
 * playback service, opens the main activity and finishes this one.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import biz.valnonix.mdplayer.dialogs.UserDataGatheringDialogFragment;
import biz.valnonix.mdplayer.misc.DebugProfilingUtil;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

public class LauncherActivity extends BaseActivity implements UserDataGatheringDialogFragment.FirsStartListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugProfilingUtil.stopMethodTracing();
		DebugProfilingUtil.startMethodTracing("trace_calc_launcher");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (MDPlayerPreferences.getFirstLaunch() || !MDPlayerPreferences.isUserAgreementAnswerReceived()) {
			// The tag check keeps a repeated resume from stacking a second dialog.
			if (getSupportFragmentManager().findFragmentByTag("UserDataGatheringDialogFragment") == null) {
				UserDataGatheringDialogFragment.getInstance(this)
					.show(getSupportFragmentManager(), "UserDataGatheringDialogFragment");
			}
		} else {
			proceedLaunch();
		}
	}

	@Override
	public void onFirstLaunch()
	{
		runFirstStart();
	}

	private void runFirstStart()
	{
		MDPlayerPreferences.saveCp1251PatchEnabled(MiscUtils.isLocaleSuitableForCp1251Patch());
		// A real canvas is needed to read the device's maximum bitmap size
		View maxTextureViewMock = new View(this) {
			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				int bitmapMaxWidth = canvas.getMaximumBitmapWidth();
				int bitmapMaxHeight = canvas.getMaximumBitmapHeight();
				// The larger of the two limits is kept, e.g. 4096 by 8192 stores 8192.
				int maxTextureSize = bitmapMaxWidth >= bitmapMaxHeight ? bitmapMaxWidth : bitmapMaxHeight;
				MDPlayerPreferences.saveMaxTextureSize(maxTextureSize);
				proceedLaunch();
			}
		};
		setContentView(maxTextureViewMock);
	}

	private void proceedLaunch()
	{
		startService(new Intent(this, PlaybackService.class));
		startActivity(getMainActivityIntent());
		finish();
	}

	private Intent getMainActivityIntent()
	{
		Intent launcherIntent = getIntent();
		Intent mainIntent = new Intent(this, MainFragmentHolderActivity.class);
		String action = launcherIntent.getAction();
		// Only a play-from-search launch forwards its action and extras; any other launch opens
		// the main screen plainly.
		if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
			mainIntent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
				.putExtras(launcherIntent);
		}
		return mainIntent;
	}
}
