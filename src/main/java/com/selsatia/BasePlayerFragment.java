/*
 * Base for video fragments: it wires a surface view, a play/pause icon and a progress bar, and its
 * controls act on the MediaPlayer that a subclass stores in mMediaPlayer. A tap on the surface
 * toggles the icon and, in landscape, the inherited header, reporting the change through
 * onVisibilityChange. Helpers size the surface to the video's aspect ratio inside the window and
 * format millisecond durations as clock text. showVideo(false) calls the releasePlayer hook before
 * hiding the surface.
 */
package com.selsatia;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public abstract class BasePlayerFragment extends BaseTabFragment  {

	private static final String TAG = "BasePlayerFragment";

	private Handler mHandler;
	protected SurfaceView mSurface;
	protected ProgressBar mPlayingPb;
	protected ImageView mPlayPauseIv;
	protected String mVideoPath = null;
	private SurfaceHolder mSurfaceHolder;
	// The subclass that plays sets its player here, for the controls below.
	protected MediaPlayer mMediaPlayer = null;
	/**
	 * mSeekTime holds the latest seek bar progress; the width and height hold the last size given
	 * to setSize.
	 */
	private int mSeekTime = 0, mVideoWidth, mVideoHeight;
	private static final int VIDEO_SIZE_CHANGED = -1;
	/**
	 * Both animations keep their end state; the shared listener clears the icon's animation when
	 * one ends.
	 */
	private Animation mFadeInAnim, mFadeOutAnim;
	/**
	 * Scratch fields overwritten by every getTime call.
	 */
	private int mHours, mMinutes, mSeconds;


	/**
	 * Records each progress value in mSeekTime.
	 */
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			mSeekTime = progress;
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
				}
			}
		}
	};

	/**
	 * Toggles on the player's current state; does nothing when no player is set.
	 */
	private View.OnClickListener mPlayPauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				} else {
					mMediaPlayer.start();
				}
			}

		}
	};

	private View.OnClickListener mSurfaceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the video toggles the play/pause icon. In landscape it also toggles the
			// header, which only the player screen has, and reports the change to the subclass.
			mPlayPauseIv.setVisibility(mPlayPauseIv.getVisibility() == View.VISIBLE? View.GONE: View.VISIBLE);
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mHeaderLayout != null) {
				if(mHeaderLayout.containerView.getVisibility() == View.VISIBLE) {
					mHeaderLayout.containerView.setVisibility(View.GONE);
					onVisibilityChange(false);
				}else {
					mHeaderLayout.containerView.setVisibility(View.VISIBLE);
					onVisibilityChange(true);
				}
			}
			// The inherited content listener is called after the local toggles, on every tap.
			if (mOnContentClickListener != null) {
				mOnContentClickListener.onClick(v);
			}

		}
	};

	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Clearing the animation drops the filled end state, so the icon's own visibility
			// controls it again.
			mPlayPauseIv.clearAnimation();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		mFadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
		mFadeInAnim.setAnimationListener(mAnimationListener);
		mFadeInAnim.setFillAfter(true);
		mFadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
		mFadeOutAnim.setAnimationListener(mAnimationListener);
		mFadeOutAnim.setFillAfter(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// All views come from the layout ids below; the holder is kept for setSize.
		mSurface = (SurfaceView) view.findViewById(R.id.surface_view);
		mSurface.setOnClickListener(mSurfaceClickListener);
		mSurfaceHolder = mSurface.getHolder();
		mPlayPauseIv = (ImageView) view.findViewById(R.id.play_pause_iv);
		// The icon stays hidden until the first tap on the surface.
		mPlayPauseIv.setVisibility(View.GONE);
		mPlayPauseIv.setOnClickListener(mPlayPauseClickListener);

		mPlayingPb = (ProgressBar) view.findViewById(R.id.playing_pb);

	}

	/**
	 * This and the next two helpers do nothing when no player is set.
	 */
	public void playIfPaused() {
		if (mMediaPlayer != null) {
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
		}
	}

	public void pauseIfPlaying() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
	}

	public void stopPlayer() {
		if (mMediaPlayer != null) {
				mMediaPlayer.stop();
		}
	}

	/**
	 * Hiding releases the player first and then uses INVISIBLE, so the surface keeps its layout
	 * space.
	 */
	public void showVideo(boolean show) {
		if (mSurface != null) {
			if (!show) {
				releasePlayer();
			}
			mSurface.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Fits the surface inside the window while keeping the video's aspect ratio. For a 1080x1920
	 * portrait window and a 1280x720 video, the ratio is 1.778 and the window's is 0.5625, so the
	 * height becomes 1080/1.778 = 607. A 1920x1080 landscape window with a 640x480 video gives a
	 * width of 1080*1.333 = 1440. A size whose product is 1 or less, such as 0x0, is stored but
	 * ignored.
	 */
	private void setSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		if (mVideoWidth * mVideoHeight <= 1) {
			return;
		}

		if (mSurfaceHolder != null && mSurface != null) {
			int mLayoutWidth = getActivity().getWindow().getDecorView().getWidth();
			int mLayoutHeight = getActivity().getWindow().getDecorView().getHeight();
			boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// The window size is swapped when its longer side does not match the reported
			// orientation.
			if ((mLayoutWidth > mLayoutHeight && portrait) || (mLayoutWidth < mLayoutHeight && !portrait)) {
				int mTemp = mLayoutWidth;
				mLayoutWidth = mLayoutHeight;
				mLayoutHeight = mTemp;
			}
			float mVideoAspectRatio = (float) mVideoWidth / (float) mVideoHeight;
			int mSurfaceWidth = mLayoutWidth;
			int mSurfaceHeight = mLayoutHeight;
			float mSrcAspectRatio = (float) mLayoutWidth / mLayoutHeight;
			if (mSrcAspectRatio < mVideoAspectRatio) {
				// too tall, decrease mLayoutHeight
				mSurfaceHeight = (int) (mLayoutWidth / mVideoAspectRatio);
			} else {
				// too wide, decrease mLayoutWidth
				mSurfaceWidth = (int) (mLayoutHeight * mVideoAspectRatio);
			}
			// The buffer takes the video's own size, while the layout params scale the view on
			// screen.
			mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
			ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
			lp.width = mSurfaceWidth;
			lp.height = mSurfaceHeight;
			mSurface.setLayoutParams(lp);
			mSurface.invalidate();
		}

	}


	/**
	 * Converts milliseconds to mm:ss, or hh:mm:ss once an hour is reached. 3,725,000 ms gives
	 * "01:02:05" and 59,000 ms gives "00:59"; a negative value gives "".
	 */
	protected String getTime(long duration) {
		String mStringTime = "";
		if (duration >= 0) {
			mSeconds = (int) (duration / 1000);
			mMinutes = mSeconds / 60;
			mSeconds %= 60;
			mHours = mMinutes / 60;
			mMinutes %= 60;
			if (mHours == 0) {
				mStringTime = getTwoDigit(mMinutes) + ":" + getTwoDigit(mSeconds);
			} else {
				mStringTime = getTwoDigit(mHours) + ":" + getTwoDigit(mMinutes) + ":" + getTwoDigit(mSeconds);
			}
		}
		return mStringTime;
	}

	/**
	 * Pads values below 10 with a leading zero; larger values print as they are, so 100 hours
	 * shows three digits.
	 */
	private String getTwoDigit(int time) {
		return "" + (time > 9 ? Integer.toString(time) : "0" + time);
	}
	/**
	 * Called from a surface tap in landscape, with the header's new visibility.
	 */
	protected abstract void onVisibilityChange(boolean visible);
	/**
	 * Empty by default; showVideo(false) calls it before hiding the surface.
	 */
	protected void releasePlayer(){}

}
