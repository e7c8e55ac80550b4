/*
 * Plays the shared playlist's current channel full screen and lays four overlays over the video:
 * the status bar (top), volume, brightness, exit, picture-in-picture and prev/next controls
 * (middle), channel info with the scale and VoD controls (bottom), and a preview for browsing
 * other channels. onStart hands the current channel to switchToChannel, which stops the old
 * stream, syncs the playlist, checks access, builds the URL and starts playback. The prepared
 * callback then reveals the video and, for VoD, attaches a VoDConroller. Each overlay hides itself
 * through its own future on the application scheduler, and all four hide callbacks are marshalled
 * onto the UI thread. Playlist events arrive through the listener registered in onResume and
 * removed in onPause; any exit path clears the shared playlist's isInPlayback flag.
 */
package com.solmevo.crystaltv;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmevo.video.AbstractVideoView;
import com.solmevo.video.CrystalVideoView;
import com.solmevo.video.R;
import com.solmevo.video.StreamVideoView;
import com.evnezo.crashreporter.MemLog;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Screen
		extends PaymentActivity
		implements Playlist.PlaylistEventsListener
{
	/**
	 * Parent that showView and hideView attach overlays to and detach them from. The video view is
	 * inserted at index 0 so every overlay added later draws above it.
	 */
	private FrameLayout rootLayout;
	/**
	 * An overlay counts as shown only while it is attached to rootLayout and VISIBLE.
	 * isPreviewVisible reads just the visibility flag, which hideView sets to INVISIBLE.
	 */
	private RelativeLayout previewOverlay, bottomOverlay;
	private LinearLayout middleOverlay;

	private SeekBar controlVolume, controlPosition;

	private View scaleToggleWrapper, playToggleWrapper;

	/**
	 * Can hold a channel other than the playing one while the user browses, so code compares its
	 * channel with playlist.getCurrent() or channel before acting.
	 */
	private Preview channelPreview;

	private TextView channelTitle, channelProgramm, channelTime, bufferingPercentage;

	private ImageView channelIcon, scaleToggle, playToggle;

	private View screenOpeningWrapper;

	private AudioManager am;

	/**
	 * Non-null only after a VoD channel has been prepared. switchToChannel detaches and nulls it
	 * before opening another channel.
	 */
	private VoDConroller vodController;

	private Bitmap defaultBitmap;

	private AbstractVideoView screen;

	/**
	 * The channel being played: taken from the playlist in onCreate and replaced by each
	 * switchToChannel call.
	 */
	private Channel channel;

	private Playlist playlist;

	/**
	 * Tracks whether the status bar is forced visible; toggleTop decides whether to show or hide
	 * it from this field.
	 */
	private boolean isStatusBarShown;

	/**
	 * Set in onCreate to false on old CPUs. In that case every call that sets or clears
	 * FLAG_FORCE_NOT_FULLSCREEN is skipped, and no top hide timer is scheduled.
	 */
	protected boolean isStatusbarAllowed = false;

	/**
	 * Pending auto-hide jobs, one per panel. Each reset method cancels the previous future before
	 * scheduling, so at most one job per panel is waiting.
	 */
	private Future<?> hideTopTask, hideMiddleTask, hideBottomTask;

	private final AbstractVideoView.OnPreparedListener onScreenPreparedListener = new AbstractVideoView.OnPreparedListener()
	{
		@Override
		public void onPrepared()
		{
			// The prepared work touches views, so it is posted to the UI thread rather than run on
			// whatever thread delivers the callback.
			runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							// The video view stays hidden until now while the opening indicator,
							// shown by switchToChannel, covers it.
							screen.setVisibility(View.VISIBLE);
							hideView(screenOpeningWrapper);

							showView(bottomOverlay);
							resetHideBottomTimer();

							if(isStatusbarAllowed)
							{
								getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
								isStatusBarShown = true;
								resetHideTopTimer();
							}

							// A fresh controller is built for each prepared VoD stream; it starts
							// its own one-second refresh task in attachTo.
							if(channel.isVoD())
							{
								vodController = new VoDConroller();
								vodController.attachTo(controlPosition, playToggle, channelTime, screen);
							}
						}
					}
			);
		}
	};

	private final AbstractVideoView.OnErrorListener onScreenErrorListener = new AbstractVideoView.OnErrorListener()
	{
		@Override
		public boolean onError(int what, int extra)
		{
			runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							// A playback error shows a toast, clears the playback flag, forces a
							// playlist refresh and closes the screen.
							Toast.makeText(Screen.this, R.string.OpenErr, Toast.LENGTH_LONG).show();
							Playlist.getSharedInstance().isInPlayback = false;
							Playlist.getSharedInstance().forceUpdate();
							finish();
						}
					}
			);

			// Returning true reports that the error has been handled here.
			return true;
		}
	};

	private final AbstractVideoView.OnBufferingUpdateListener onScreenBufferingUpdateListener = new AbstractVideoView.OnBufferingUpdateListener()
	{
		@Override
		public void onBufferingUpdate(int percent)
		{
			// The percentage is shown as received, e.g. 42 becomes "42%". For VoD the position bar
			// is refreshed too, so its secondary buffer progress follows.
			bufferingPercentage.setText(String.valueOf(percent)+"%");
			if(vodController != null)
			{
				vodController.setProgress();
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener onVolumeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress maps one to one onto the music stream volume, because onCreate sets the
			// bar's max to the stream's maximum. Flags 0 means no system volume UI is shown.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// Hide timers are suspended while the thumb is held, so the panel cannot vanish under
			// the finger; onStopTrackingTouch restarts them.
			cancelTimers();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			resetTimers();
		}
	};

	private final SeekBar.OnSeekBarChangeListener onBrightnessSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The bar's max is 90, so brightness runs from 0.10 to 1.00. For example, the initial
			// progress of 50 gives (50 + 10) / 100 = 0.60.
			lp.screenBrightness = (float)(progress + 10) / 100.0f;
			getWindow().setAttributes(lp);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			cancelTimers();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			resetTimers();
		}
	};

	private final View.OnClickListener onExitClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Leaving by the exit button only clears the playback flag and finishes; onPause then
			// stops the stream.
			Playlist.getSharedInstance().isInPlayback = false;
			Screen.this.finish();
		}
	};

	private final View.OnClickListener onPipClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Opens the preview on the playing channel and cancels all timers, so the preview and
			// bottom panel stay up until the user dismisses them.
			cancelTimers();
			showView(previewOverlay);
			channelPreview.setChannel(playlist.getCurrent());
			channelPreview.startUpdates();
			setBottomPanelInfo(playlist.getCurrent());
			showView(bottomOverlay);
			hideView(middleOverlay);

			if(isStatusbarAllowed)
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			isStatusBarShown = false;
		}
	};

	private final View.OnClickListener onPrevClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			cancelTimers();
			hideOSD();
			// Wraps backwards: from index 0 it goes to the last channel. If the current channel is
			// not in the list, indexOf gives -1, which becomes -2 and also wraps to the last
			// channel.
			int desiredChannelIndex = playlist.getChannels().indexOf(playlist.getCurrent());
			desiredChannelIndex--;
			if(desiredChannelIndex < 0)
			{
				desiredChannelIndex = playlist.getChannels().size() - 1;
			}
			switchToChannel(playlist.getChannels().get(desiredChannelIndex));
		}
	};

	private final View.OnClickListener onNextClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			cancelTimers();
			hideOSD();
			// Wraps forwards: from the last index it returns to 0. A missing current channel (-1)
			// becomes 0, the first channel.
			int desiredChannelIndex = playlist.getChannels().indexOf(playlist.getCurrent());
			desiredChannelIndex++;
			if(desiredChannelIndex == playlist.getChannels().size())
			{
				desiredChannelIndex = 0;
			}
			switchToChannel(playlist.getChannels().get(desiredChannelIndex));
		}
	};

	private final View.OnClickListener onPreviewNextClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MemLog.d("ctv", "previewNext::onClick");
			// Steps the preview only, with the same wrap-around as playback. The playing stream is
			// untouched until the preview itself is tapped.
			int nextPreviewChannelIndex = playlist.getChannels().indexOf(channelPreview.getChannel());
			nextPreviewChannelIndex++;
			if(nextPreviewChannelIndex == playlist.getChannels().size())
			{
				nextPreviewChannelIndex = 0;
			}
			channelPreview.setChannel(playlist.getChannels().get(nextPreviewChannelIndex));
			channelPreview.startUpdates();
			setBottomPanelInfo(playlist.getChannels().get(nextPreviewChannelIndex));
		}
	};

	private final View.OnClickListener onPreviewPrevClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MemLog.d("ctv", "previewPrev::onClick");
			int prevPreviewChannelIndex = playlist.getChannels().indexOf(channelPreview.getChannel());
			prevPreviewChannelIndex--;
			if(prevPreviewChannelIndex < 0)
			{
				prevPreviewChannelIndex = playlist.getChannels().size() - 1;
			}
			channelPreview.setChannel(playlist.getChannels().get(prevPreviewChannelIndex));
			channelPreview.startUpdates();
			setBottomPanelInfo(playlist.getChannels().get(prevPreviewChannelIndex));
		}
	};

	private final View.OnClickListener onPreviewClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MemLog.d("ctv", "channelPreview::onClick");
			// Compares references; tapping a preview of the channel already playing just closes
			// the preview without restarting the stream.
			if(playlist.getCurrent() != channelPreview.getChannel())
			{
				switchToChannel(channelPreview.getChannel());
			}
			hideView(previewOverlay);
			channelPreview.stopUpdates();
			resetHideBottomTimer();
		}
	};

	private final View.OnClickListener onBottomPanelClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Clicking the bottom panel toggles between preview mode and normal mode. Leaving
			// preview restarts the hide timers and shows the middle panel; entering it cancels the
			// timers and hides the middle panel.
			if(isPreviewVisible())
			{
				resetHideTopTimer();
				resetHideMiddleTimer();
				resetHideBottomTimer();
				hideView(previewOverlay);
				channelPreview.stopUpdates();
				setBottomPanelInfo(playlist.getCurrent());
				showView(middleOverlay);
				if(isStatusbarAllowed)
				{
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
				isStatusBarShown = true;
			} else
			{
				cancelTimers();
				showView(previewOverlay);
				channelPreview.setChannel(playlist.getCurrent());
				channelPreview.startUpdates();
				setBottomPanelInfo(playlist.getCurrent());
				hideView(middleOverlay);
				if(isStatusbarAllowed)
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
				isStatusBarShown = false;
			}
		}
	};

	// Scale modes cycle: default -> fit width -> fill -> default
	private final View.OnClickListener onScaleClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Each branch tests the current mode, so a mode outside these three is left unchanged.
			// resetTimers afterwards restarts the countdown to hiding.
			if(screen.getMode() == AbstractVideoView.MODE_DEFAULT)
			{
				screen.setMode(AbstractVideoView.MODE_FIT_WIDTH);
				scaleToggle.setImageResource(R.drawable.scale_fit_width);
			}
			else
			if(screen.getMode() == AbstractVideoView.MODE_FIT_WIDTH)
			{
				screen.setMode(AbstractVideoView.MODE_FILL);
				scaleToggle.setImageResource(R.drawable.scale_fill);
			}
			else
			if(screen.getMode() == AbstractVideoView.MODE_FILL)
			{
				screen.setMode(AbstractVideoView.MODE_DEFAULT);
				scaleToggle.setImageResource(R.drawable.scale_default);
			}
			resetTimers();
		}
	};

	@Override
	public void onPlaylistParsed()
	{
		// If the playing channel vanished from the reparsed playlist, the screen closes with a
		// toast; the preview check below is still posted.
		if(playlist.getChannelById(channel.getId()) == null)
		{
			runOnUiThread(onChannelStopBroadcastHandler);
		}

		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// A preview channel that was removed falls back to the playing channel.
						// Updates are restarted only if the preview was actively updating.
						if(channelPreview.getChannel() != null &&
							playlist.getChannelById(channelPreview.getChannel().getId()) == null)
						{
							if(channelPreview.active)
							{
								channelPreview.stopUpdates();
								channelPreview.setChannel(playlist.getCurrent());
								channelPreview.startUpdates();
							}
							else
							{
								channelPreview.setChannel(playlist.getCurrent());
							}
							// The bottom panel describes the previewed channel while the preview
							// is shown, otherwise the playing one.
							if(isPreviewVisible())
							{
								setBottomPanelInfo(channelPreview.getChannel());
							}
							else
							{
								setBottomPanelInfo(playlist.getCurrent());
							}
						}
					}
				}
		);
	}

	@Override
	public void onPlaylistException(Exception playlistException) { }

	@Override
	public void onPlaylistLogosSetUpdated()
	{
		runOnUiThread(onPlaylistLogosSetUpdatedHandler);
	}

	@Override
	public void onPlaylistUpdateStart() { }

	@Override
	protected void onPaymentCanceled()
	{
		// Closing payment without paying leaves nothing to play, so the screen ends.
		Playlist.getSharedInstance().isInPlayback = false;
		finish();
	}

	private class ScreenTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				MemLog.e("ctv", "Interrupted while touchsleep", e);
			}
			// Only ACTION_DOWN is handled. While the preview is shown, any tap closes it and
			// returns to the middle panel, whichever third was touched.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				float tappedPointY = event.getY();
				Display display = getWindowManager().getDefaultDisplay();
				int height = display.getHeight();
				if(isPreviewVisible())
				{
					hideView(previewOverlay);
					showView(middleOverlay);
					resetHideBottomTimer();
					resetHideMiddleTimer();
					channelPreview.stopUpdates();
					setBottomPanelInfo(playlist.getCurrent());
					return true;
				}
				// The display is split into thirds by height. For example, with a height of 720, a
				// tap above 240 toggles the top, one between 240 and 480 toggles the middle, and
				// one below 480 toggles the bottom.
				if(tappedPointY < height / 3)
				{
					toggleTop();
					return true;
				}
				if(tappedPointY > height / 3 && tappedPointY < height * 2 / 3)
				{
					toggleMiddle();
					return true;
				}
				if(tappedPointY > height * 2 / 3)
				{
					toggleBottom();
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Binds the position bar, play toggle and time text to the player. The bar's progress is
	 * treated as per-mille of the duration. A scheduler job refreshes the widgets once a second on
	 * the UI thread until detach cancels it.
	 */
	private class VoDConroller
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
	{
		SeekBar mBar;

		TextView mTime;

		ImageView mPlayToggle;

		MediaController.MediaPlayerControl mPlayer;

		ScheduledFuture<?> updateUiTask;

		/**
		 * While true, setProgress leaves the bar alone so the player's position does not snap the
		 * thumb back during a drag.
		 */
		boolean mDragging;

		/**
		 * Target position in milliseconds chosen during a drag; it is applied only when the drag
		 * ends.
		 */
		private long mSeekTo;

		/**
		 * stringForTime clears this builder before each format, so the returned string holds just
		 * the latest time.
		 */
		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		public void attachTo(SeekBar bar, ImageView playToggle, TextView time, MediaController.MediaPlayerControl mpc)
		{
			mBar = bar;
			mPlayer = mpc;
			mTime = time;
			mPlayToggle = playToggle;
			mBar.setOnSeekBarChangeListener(this);
			playToggleWrapper.setOnClickListener(this);
			setProgress();
			// First refresh after one second, then every second. The scheduler thread only posts
			// updateUiRunnable, because setProgress touches views.
			updateUiTask = AndroidTVApplication.scheduler.scheduleAtFixedRate(
					new Runnable()
					{
						@Override
						public void run()
						{
							runOnUiThread(updateUiRunnable);
						}
					},
					1, 1, TimeUnit.SECONDS
			);
		}

		public void detach()
		{
			if(updateUiTask != null)
			{
				// cancel(true) also interrupts the job if it is running at that moment.
				updateUiTask.cancel(true);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
		{
			if(fromuser)
			{
				// Previews the time without seeking. For example, a duration of 600000 ms at
				// progress 250 gives 150000 and "02:30 / 10:00".
				long duration = mPlayer.getDuration();
				long newposition = (duration * progress) / 1000L;
				mSeekTo = newposition;
				if(mTime != null)
				{
					mTime.setText(stringForTime((int) newposition) + " / " + stringForTime((int) duration));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			mDragging = true;
			cancelTimers();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			mDragging = false;
			// Seeks once, on release, then redraws at once instead of waiting for the next tick.
			mPlayer.seekTo((int) mSeekTo);
			setProgress();
			resetTimers();
		}

		private int setProgress()
		{
			// Skips the update when no player is attached, during a drag, while the bottom panel
			// is hidden, or while the preview shows another channel whose info fills the panel. In
			// those cases it returns 0; otherwise it returns the position.
			if(mPlayer == null || mDragging || bottomOverlay.getVisibility() != View.VISIBLE ||
					(isPreviewVisible() && channelPreview.getChannel() != channel))
			{
				return 0;
			}
			int position = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			if(mBar != null)
			{
				if(duration > 0)
				{
					// For example, position 90000 with duration 600000 gives 150 per mille. A
					// duration of 0 or less skips this step and avoids dividing by zero.
					long pos = 1000L * position / duration;
					mBar.setProgress((int) pos);
				}
				int percent = mPlayer.getBufferPercentage();
				// Scales the buffer percentage from 0..100 to the bar's 0..1000 range.
				mBar.setSecondaryProgress(percent * 10);
			}

			if(mTime != null)
			{
				mTime.setText(stringForTime(position) + " / " + stringForTime(duration));
			}

			if(mPlayer.isPlaying())
			{
				mPlayToggle.setImageResource(R.drawable.pause);
			} else
			{
				mPlayToggle.setImageResource(R.drawable.play);
			}

			return position;
		}

		private String stringForTime(int timeMs)
		{
			// For example, 3725000 ms is 3725 s, formatted as "1:02:05". Under an hour the hours
			// are dropped, so 125000 ms gives "02:05".
			int totalSeconds = timeMs / 1000;

			int seconds = totalSeconds % 60;
			int minutes = (totalSeconds / 60) % 60;
			int hours = totalSeconds / 3600;

			mFormatBuilder.setLength(0);
			if(hours > 0)
			{
				return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
			} else
			{
				return mFormatter.format("%02d:%02d", minutes, seconds).toString();
			}
		}

		private Runnable updateUiRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				setProgress();
			}
		};


		@Override
		public void onClick(View view)
		{
			// The icon shows the action the next tap will take: play while paused, pause while
			// playing.
			if(mPlayer.isPlaying())
			{
				mPlayer.pause();
				mPlayToggle.setImageResource(R.drawable.play);
			} else
			{
				mPlayer.start();
				mPlayToggle.setImageResource(R.drawable.pause);
			}
		}
	}

	@Override
	public void onGuideStateChanged(Guide guide)
	{
		// Closes the screen if the playing channel is gone; otherwise refreshes the programme text
		// on the UI thread.
		if(playlist.getChannelById(channel.getId()) == null)
		{
			runOnUiThread(onChannelStopBroadcastHandler);
		}
		else
		{
			runOnUiThread(onGuideStateChangedHandler);
		}
	}

	protected boolean isPreviewVisible()
	{
		return previewOverlay.getVisibility() == View.VISIBLE;
	}

	public void setBottomPanelInfo(Channel c)
	{
		// A null channel blanks the icon, programme and time fields.
		if(c == null)
		{
			channelIcon.setImageBitmap(null);
			channelProgramm.setText(null);
			channelTime.setText(null);
		}
		else
		{
			Bitmap logo = null;
			if(c.logo == null)
			{
				logo = defaultBitmap;
			}
			else
			{
				logo = c.logo;
			}

			if(logo == null)
			{
				logo = defaultBitmap;
			}

			channelIcon.setImageBitmap(logo);

			Guide guide = c.guide;

			channelProgramm.setText(guide.getCurrentProgrammTitle());

			int dimHeight, dimButtonsMarginBottom;
			Resources res = getResources();

			// The taller VoD layout is used only for the playing VoD channel. A previewed channel
			// gets the TV layout, where channelTime shows the schedule instead of the position.
			if(channel == c && channel.isVoD())
			{
				dimHeight = res.getDimensionPixelSize(
						R.dimen.screenBottomOverlayVodHeight
				);
				dimButtonsMarginBottom = res.getDimensionPixelSize(
						R.dimen.screenBottomOverlayVodButtonsMarginBottom
				);
				channelProgramm.setLines(2);
				controlPosition.setVisibility(View.VISIBLE);
				playToggleWrapper.setVisibility(View.VISIBLE);
				if(vodController != null)
				{
					vodController.setProgress();
				}
			}
			else
			{
				dimHeight = res.getDimensionPixelSize(
						R.dimen.screenBottomOverlayTvHeight
				);
				dimButtonsMarginBottom = res.getDimensionPixelSize(
						R.dimen.screenBottomOverlayTvButtonsMarginBottom
				);
				channelProgramm.setLines(4);
				controlPosition.setVisibility(View.GONE);
				playToggleWrapper.setVisibility(View.GONE);
				channelTime.setText(guide.getCurrentProgrammSchedule());
			}

			// The cast holds because rootLayout, a FrameLayout, is the parent showView gives the
			// bottom overlay.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomOverlay.getLayoutParams();
			lp.height = dimHeight;
			bottomOverlay.setLayoutParams(lp);

			RelativeLayout.LayoutParams lpb = (RelativeLayout.LayoutParams) scaleToggle.getLayoutParams();
			lpb.setMargins(0, 0, 0, dimButtonsMarginBottom);
			scaleToggle.setLayoutParams(lpb);
		}
	}

	@SuppressWarnings("deprecation")
	protected void switchToChannel(Channel c)
	{
		if(c != null)
		{
			// The old stream is stopped before any state changes, so a failed switch below does
			// not leave it running.
			screen.stopPlayback();
			channel = c;
			// Syncs the playlist's current channel so that prev/next, the saved last channel and
			// the preview all refer to this channel.
			if(c != playlist.getCurrent())
			{
				playlist.switchTo(
						playlist.getChannels().indexOf(c)
				);
			}
			// Detaching stops the old controller's once-a-second refresh before a new stream is
			// opened.
			if(vodController != null)
			{
				vodController.detach();
				vodController = null;
			}
			setBottomPanelInfo(c);
			channelPreview.setChannel(c);

			// Without access the channel goes to PaymentActivity.onOpenChannel and nothing starts;
			// a cancel result comes back through onPaymentCanceled.
			if(!channel.accessGranted())
			{
				super.onOpenChannel(c);
				return;
			}

			// A null or empty stream URL leaves nothing to play, so the screen closes with a
			// toast.
			if(c.streamUrl == null || c.streamUrl.length() == 0)
			{
				Toast.makeText(this, R.string.NothingToPlay, Toast.LENGTH_LONG).show();
				Playlist.getSharedInstance().isInPlayback = false;
				finish();
				return;
			}

			String url;

			if(ApplicationInfo.getInstance().isNativeEngineUsed(this))
			{
				if (c.isVoD())
				{
					// The native engine plays VoD from the channel's cast base plus the query part
					// of streamUrl. For example, streamUrl "x/y?t=1" contributes "?t=1".
					url = channel.cast +
							channel.streamUrl.substring(channel.streamUrl.indexOf("?"));
				} else
				{
					url = channel.streamUrl;
				}
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					url = channel.streamUrl;
				}
				else
				{
					// Before Honeycomb, the non-native engine gets the network status appended as
					// an extra path segment.
					url = String.format(
						"%s/netstatus_%s",
						channel.streamUrl, ApplicationInfo.getInstance().getNetstatus(this)
					);
				}
			}
			MemLog.d("ctv", "Screen: opening stream: "+url);

			// The counter is reset for each stream and shown only for the non-native engine.
			bufferingPercentage.setText("0%");

			screen.setVideoURI(Uri.parse(url));

			showView(screenOpeningWrapper);

			if(ApplicationInfo.getInstance().isNativeEngineUsed(this))
			{
				bufferingPercentage.setVisibility(View.GONE);
			}
			else
			{
				bufferingPercentage.setVisibility(View.VISIBLE);
			}

			channelTitle.setText(c.name);

			screen.start();
		}
		else
		{
			MemLog.e("ctv", "Screen: switchToChannel(): null channel provided");
		}
	}

	protected void toggleBottom()
	{
		if(bottomOverlay.getVisibility() == View.VISIBLE)
		{
			// Hiding by hand also cancels the pending hide job, so it cannot fire later against a
			// panel the user reopened.
			hideView(bottomOverlay);
			if(hideBottomTask != null)
				hideBottomTask.cancel(true);
		}
		else
		{
			showView(bottomOverlay);
			resetHideBottomTimer();
		}
	}

	protected void toggleTop()
	{
		if(isStatusbarAllowed)
		{
			// Showing the bar forces it over the fullscreen window and starts its hide timer;
			// hiding clears the flag and cancels that timer.
			if (isStatusBarShown)
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				isStatusBarShown = false;
				if (hideTopTask != null)
					hideTopTask.cancel(true);
			} else
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				isStatusBarShown = true;
				resetHideTopTimer();
			}
		}
	}

	private void resetHideBottomTimer()
	{
		if(hideBottomTask != null)
			hideBottomTask.cancel(true);
		// Fires once after Settings.HIDE_HUD_DELAY ms on the scheduler thread, then posts the view
		// change to the UI thread.
		hideBottomTask = AndroidTVApplication.scheduler.schedule(
				new Runnable()
				{
					@Override
					public void run()
					{
						runOnUiThread(
								new Runnable()
								{
									@Override
									public void run()
									{
										hideView(bottomOverlay);
									}
								}
						);
					}
				},
				Settings.HIDE_HUD_DELAY,
				TimeUnit.MILLISECONDS
		);
	}

	private void resetHideTopTimer()
	{
		if(hideTopTask != null)
			hideTopTask.cancel(true);
		// The previous top job is always cancelled, but a new one is scheduled only when the
		// status bar may be shown.
		if(isStatusbarAllowed)
		{
			hideTopTask = AndroidTVApplication.scheduler.schedule(
					new Runnable()
					{
						@Override
						public void run()
						{
							runOnUiThread(
									new Runnable()
									{
										@Override
										public void run()
										{
											getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
											isStatusBarShown = false;
										}
									}
							);
						}
					},
					Settings.HIDE_HUD_DELAY,
					TimeUnit.MILLISECONDS
			);
		}
	}

	protected void toggleMiddle()
	{
		if(middleOverlay.getVisibility() == View.VISIBLE)
		{
			// Hiding the middle panel takes the bottom panel and status bar with it and cancels
			// all timers, since nothing remains to hide.
			hideView(middleOverlay);
			hideView(bottomOverlay);
			if(isStatusbarAllowed)
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			isStatusBarShown = false;
			cancelTimers();
		}
		else
		{
			showView(bottomOverlay);
			showView(middleOverlay);
			if(isStatusbarAllowed)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			isStatusBarShown = true;
			// The volume bar is resynced on opening, because the volume may have changed through
			// hardware keys or other apps.
			controlVolume.setProgress(
					am.getStreamVolume(AudioManager.STREAM_MUSIC)
			);
			resetTimers();
		}
	}

	private void resetHideMiddleTimer()
	{
		if(hideMiddleTask != null)
			hideMiddleTask.cancel(true);
		hideMiddleTask = AndroidTVApplication.scheduler.schedule(
				new Runnable()
				{
					@Override
					public void run()
					{
						runOnUiThread(
								new Runnable()
								{
									@Override
									public void run()
									{
										hideView(middleOverlay);
									}
								}
						);
					}
				},
				Settings.HIDE_HUD_DELAY,
				TimeUnit.MILLISECONDS
		);
	}

	private final Runnable onPlaylistLogosSetUpdatedHandler = new Runnable()
	{
		@Override
		public void run()
		{
			// Falls back to the default logo only when neither the preview nor a current channel
			// applies; a channel with no logo shows an empty icon.
			Bitmap logo = defaultBitmap;
			if(isPreviewVisible())
			{
				logo = channelPreview.getChannel().logo;
			} else if(playlist.getCurrent() != null)
			{
				logo = playlist.getCurrent().logo;
			}
			channelIcon.setImageBitmap(logo);
		}
	};

	private final Runnable onChannelStopBroadcastHandler = new Runnable()
	{
		@Override
		public void run()
		{
			// Shared by the parsed-playlist and guide callbacks when the playing channel
			// disappears from the playlist.
			Toast.makeText(
					Screen.this,
					R.string.ConnectionClosedText,
					Toast.LENGTH_LONG
			).show();

			Playlist.getSharedInstance().isInPlayback = false;
			finish();
		}
	};

	private final Runnable onGuideStateChangedHandler = new Runnable()
	{
		@Override
		public void run()
		{
			// Uses the previewed channel's guide while the preview is shown; with no channel
			// available, the text is left as it was.
			Guide guide = null;
			if(isPreviewVisible())
			{
				guide = channelPreview.getChannel().guide;
			}
			else
			if(playlist.getCurrent() != null)
			{
				guide = playlist.getCurrent().guide;
			}
			if(guide != null)
			{
				channelProgramm.setText(guide.getCurrentProgrammTitle());
				channelTime.setText(guide.getCurrentProgrammSchedule());
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window starts fullscreen; the top panel later overrides this with
		// FLAG_FORCE_NOT_FULLSCREEN.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		isStatusBarShown = false;
		isStatusbarAllowed = !ApplicationInfo.getInstance().isOldCPU();

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen);

		try
		{
			// If decoding runs out of memory, defaultBitmap stays null and places that fall back
			// to it show an empty icon.
			defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_logo);
		}
		catch (OutOfMemoryError e)
		{
			// Ok, no default logo, so what? I hope.
		}

		playlist = Playlist.getSharedInstance();

		channel = playlist.getCurrent();

		rootLayout = (FrameLayout)findViewById(R.id.screenEnclosingLayout);

		bottomOverlay = (RelativeLayout) findViewById(R.id.screenBottomOverlay);

		middleOverlay = (LinearLayout) findViewById(R.id.screenMiddleOverlay);

		previewOverlay = (RelativeLayout) findViewById(R.id.screenPreviewOverlay);

		channelIcon = (ImageView) findViewById(R.id.screenChannelIcon);
		channelProgramm = (TextView) findViewById(R.id.screenChannelProgramm);
		channelTime = (TextView) findViewById(R.id.screenChannelTime);

		screenOpeningWrapper = findViewById(R.id.screenOpeningWrapper);
		channelTitle = (TextView) findViewById(R.id.screenChannelTitle);
		scaleToggle = (ImageView) findViewById(R.id.screenScaleToggle);
		playToggle = (ImageView) findViewById(R.id.screenPlayToggle);
		scaleToggleWrapper = findViewById(R.id.screenScaleToggleWrapper);
		playToggleWrapper = findViewById(R.id.screenPlayToggleWrapper);
		controlPosition = (SeekBar) findViewById(R.id.screenControlPosition);
		bufferingPercentage = (TextView) findViewById(R.id.screenBuffering);

		ImageView controlExit = (ImageView) findViewById(R.id.screenControlExit),
		          controlPIP = (ImageView) findViewById(R.id.screenControlPip),
		          controlPrev = (ImageView) findViewById(R.id.screenControlPrev),
		          controlNext = (ImageView) findViewById(R.id.screenControlNext);

		controlVolume = (SeekBar) findViewById(R.id.screenControlVolume);

		SeekBar controlBrightness = (SeekBar) findViewById(R.id.screenControlBrightness);

		rootLayout.setBackgroundColor(Color.BLACK);

		rootLayout.setOnTouchListener(new ScreenTouchListener());

		// The engine setting picks the video view. The native one hides the scale toggle, whose
		// click handler would otherwise cycle modes.
		if(ApplicationInfo.getInstance().isNativeEngineUsed(this))
		{
			screen = new CrystalVideoView(this);
			scaleToggle.setVisibility(View.INVISIBLE);
		}
		else
		{
			screen = new StreamVideoView(this);
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER
		);

		// Index 0 puts the video beneath overlays that are already inside rootLayout and those
		// showView appends later.
		rootLayout.addView(
				screen, 0, lp
		);


		screen.setOnPreparedListener(onScreenPreparedListener);
		screen.setOnErrorListener(onScreenErrorListener);
		screen.setOnBufferingUpdateListener(onScreenBufferingUpdateListener);

		// Hardware volume keys then adjust the music stream, the same stream the volume bar
		// controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		controlVolume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		controlVolume.setOnSeekBarChangeListener(onVolumeSeekBarChangeListener);

		controlBrightness.setMax(90);
		controlBrightness.setProgress(50);
		controlBrightness.setOnSeekBarChangeListener(onBrightnessSeekBarChangeListener);

		controlExit.setOnClickListener(onExitClickListener);
		controlPIP.setOnClickListener(onPipClickListener);
		controlPrev.setOnClickListener(onPrevClickListener);
		controlNext.setOnClickListener(onNextClickListener);

		channelPreview = (Preview)findViewById(R.id.screenNextChannelPreview);
		// Only the preview's picture is used here; its own label and logo are hidden because the
		// bottom panel shows that information.
		channelPreview.label.setVisibility(View.INVISIBLE);
		channelPreview.logo.setVisibility(View.INVISIBLE);
		ImageView previewPrev = (ImageView) findViewById(R.id.screenPrevChannelButton);
		ImageView previewNext = (ImageView) findViewById(R.id.screenNextChannelButton);
		previewNext.setOnClickListener(onPreviewNextClickListener);
		previewPrev.setOnClickListener(onPreviewPrevClickListener);
		channelPreview.setOnClickListener(onPreviewClickListener);

		bottomOverlay.setOnClickListener(onBottomPanelClickListener);

		scaleToggleWrapper.setOnClickListener(onScaleClickListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stops preview updates and releases its host before playback stops, so no refresh reaches
		// a paused screen.
		channelPreview.stopUpdates();
		channelPreview.setHost(null);

		if(playlist.getCurrent() != null)
		{
			// Stores the playing channel's id as lastChannelId in the private atv_prefs file;
			// commit writes it synchronously.
			getSharedPreferences("atv_prefs", MODE_PRIVATE).edit()
					.putString("lastChannelId", playlist.getCurrent().getId())
					.commit();
		}

		screen.stopPlayback();

		Playlist.getSharedInstance().isInPlayback = false;
		// Unregistering here, paired with registering in onResume, keeps playlist callbacks away
		// from a paused screen.
		Playlist.getSharedInstance().removeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A VoD channel's one-second refresh runs until detached; the leaving screen detaches it.
		if(vodController != null)
		{
			vodController.detach();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		channelPreview.setHost(this);
		channelPreview.setChannel(playlist.getCurrent());

		Playlist.getSharedInstance().isInPlayback = true;
		Playlist.getSharedInstance().addListener(this);

		// If the screen was paused in preview mode, the preview state is restored: timers stay
		// cancelled, updates restart and the middle panel and status bar stay hidden.
		if(isPreviewVisible())
		{
			cancelTimers();
			channelPreview.startUpdates();
			setBottomPanelInfo(playlist.getCurrent());
			showView(bottomOverlay);
			hideView(middleOverlay);
			if(isStatusbarAllowed)
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			isStatusBarShown = false;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// onPause stopped the stream, so every start reopens the current channel unless the
		// playlist is outdated or empty.
		if(Playlist.getSharedInstance().isOutdated())
		{
			Playlist.getSharedInstance().isInPlayback = false;
			finish();
		}
		else
		if(Playlist.getSharedInstance().getCurrent() != null)
		{
			switchToChannel(Playlist.getSharedInstance().getCurrent());
		}
		else
		{
			Toast.makeText(this, R.string.NothingToPlay, Toast.LENGTH_LONG).show();
			Playlist.getSharedInstance().isInPlayback = false;
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();

		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// Keeps the on-screen volume bar in step with hardware keys; the event still goes on
			// to the default handling that changes the volume.
			controlVolume.setProgress(
					am.getStreamVolume(AudioManager.STREAM_MUSIC)
			);
		}
		return super.dispatchKeyEvent(event);
	}

	public void resetTimers()
	{
		// Timers are not restarted while the preview is shown, so preview mode keeps its panels
		// until dismissed.
		if(!isPreviewVisible())
		{
			resetHideBottomTimer();
			resetHideMiddleTimer();
			resetHideTopTimer();
		}
	}

	@Override
	public void onPaidPlaylistUpdate()
	{
		runOnUiThread(onPaidPlaylistUpdateHandler);
	}

	private final Runnable onPaidPlaylistUpdateHandler = new Runnable()
	{
		@Override
		public void run()
		{
			// A paid playlist update ends playback; the screen closes instead of staying on a
			// changed playlist.
			Playlist.getSharedInstance().isInPlayback = false;
			finish();
		}
	};

	/**
	 * Cancels all three hide jobs; the futures themselves are kept, and later resets replace them.
	 */
	private void cancelTimers()
	{
		if(hideTopTask != null)
			hideTopTask.cancel(true);
		if(hideMiddleTask != null)
			hideMiddleTask.cancel(true);
		if(hideBottomTask != null)
			hideBottomTask.cancel(true);
	}

	/**
	 * Hides both panels and the status bar at once, as prev/next do before switching.
	 */
	private void hideOSD()
	{
		hideView(bottomOverlay);
		hideView(middleOverlay);
		if(isStatusbarAllowed)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		isStatusBarShown = false;
	}


	private void showView(View view)
	{
		// A view already in rootLayout is only made visible again. Otherwise it is detached from
		// any other parent and appended, which draws it above the video and earlier overlays.
		if(view.getParent() != rootLayout)
		{
			if(view.getParent() != null)
			{
				view.clearAnimation();
				((ViewGroup)view.getParent()).removeView(view);
			}
			rootLayout.addView(view);
		}
		view.setVisibility(View.VISIBLE);
	}

	private void hideView(View view)
	{
		// Hidden overlays are detached, not just made invisible, so they take no touches and
		// showView re-adds them on top.
		if(view.getParent() != null)
		{
			view.clearAnimation();
			((ViewGroup)view.getParent()).removeView(view);
		}
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 finishes the screen on either OK or cancel; other codes and results leave
		// it running.
		if(requestCode == 0)
		{
			if(resultCode == RESULT_CANCELED || resultCode == RESULT_OK)
			{
				finish();
			}
		}
	}
}
