/*
 * Base fragment that ties Rx subscriptions to the fragment's lifetime and reports a screen view on
 * attach. One CompositeDisposable is created with the fragment, wrapped in a DisposableCollector
 * in onCreate and disposed in onDestroy, so subscriptions handed to the collector end with the
 * fragment.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.utils.DisposableCollector;
import biz.valnonix.utils.RxUtils;

import io.reactivex.disposables.CompositeDisposable;

public class BaseFragment extends Fragment
{
	private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
	private DisposableCollector mDisposableCollector;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDisposableCollector = new DisposableCollector(mCompositeDisposable);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		AnalyticsEventHelper.sendScreenEvent(getActivity(), getClass().getSimpleName(), this.getClass().getSimpleName());
	}

	@Override
	public void onDestroy()
	{
		RxUtils.dispose(mCompositeDisposable);
		super.onDestroy();
	}

	/**
	 * Null until onCreate has run.
	 */
	protected DisposableCollector getDisposableCollector()
	{
		return mDisposableCollector;
	}

	/**
	 * The button's background must be an AnimationDrawable or the cast throws.
	 */
	protected AnimationDrawable getAnimDrawable(ImageButton button)
	{
		return ((AnimationDrawable) button.getBackground());
	}

	/**
	 * Passing restart as true makes the animation begin again from its first frame.
	 */
	protected void prepareAnimDrawableAndStartAnimation(AnimationDrawable animationDrawable)
	{
		animationDrawable.setVisible(true, true);
		animationDrawable.start();
	}

	protected MainFragmentHolderActivity getMainActivity()
	{
		return ((MainFragmentHolderActivity) super.getActivity());
	}
}
