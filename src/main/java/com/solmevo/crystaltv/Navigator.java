/*
 * Runs the TV navigator screen: a list or gallery of channel logos, a live preview of the current
 * channel, and a per-day programme guide with a weekday gallery. Playlist and guide events arrive
 * through the listener methods, and each one posts one of the Runnable fields with runOnUiThread,
 * so every view change happens on the UI thread. Those handlers switch the screen between
 * progress, no-network and content states. Once the playlist is parsed, restoreChannel picks a
 * channel and switchToChannel refreshes the preview, asks for a guide when needed and passes it to
 * onGuideStateChanged, whose READY handler fills the weekday gallery and the listing.
 * chosenDayOfWeek, programPositioningNeeded and isSelectionSetProgrammaticaly are shared by those
 * handlers and the touch and selection listeners, and together they decide which day is shown and
 * whether the listing scrolls to the running programme.
 */
package com.solmevo.crystaltv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solmevo.smartchoice.Wizard;
import com.solmevo.video.R;
import com.evnezo.crashreporter.CrashReporter;
import com.evnezo.crashreporter.MemLog;

import java.util.Calendar;
import java.util.List;

public class Navigator extends PaymentActivity implements Playlist.PlaylistEventsListener {
	/**
	 * Marks "no day chosen" in chosenDayOfWeek and "no current programme" in the guide's index
	 * result, so valid indexes start at 0.
	 */
	private static final int NONE = -1;
	/**
	 * Put on the weekday gallery whenever the channel changes; the READY handler checks for an
	 * ArrayAdapter to know it must build a fresh day adapter.
	 */
	private ArrayAdapter<String> emptyGalleryAdapter;
	private LogosAdapter logosAdapter;

	private AdapterView<LogosAdapter> channelIconList;
	private Gallery programmWeekdays;
	private ImageView matrixButton;
	/**
	 * Day index shown in the guide; NONE makes the READY handler fall back to the guide's current
	 * day.
	 */
	private int chosenDayOfWeek = NONE;
	private ListView programmListing;
	private TextView programmDayLabel;
	private Preview previewScreen;
	private Menu menu;
	private Playlist playlist = null;
	private boolean hidden = false;
	private ProgressBar progress;
	private TextView noNetworkLabel;

	/**
	 * Id of the channel whose guide views are filled; a different id in switchToChannel clears the
	 * weekday gallery, listing and day label.
	 */
	private String currentChannelId = null;
	/**
	 * When true, the READY handler scrolls the listing to the running programme; a touch on the
	 * listing clears it so later guide updates leave the user's scroll position alone.
	 */
	private boolean programPositioningNeeded = true;
	/**
	 * Lets switchToChannel position the logo list only on its first call, so later channel
	 * switches don't jump the list.
	 */
	private boolean initIconListPosition = true;
	// time interval from model update to view, when isSelectedProgrammatica == true - selection event won't be
	// generated
	private volatile boolean isSelectionSetProgrammaticaly = false;

	/**
	 * Shows the spinner and stops the preview from opening the channel; onPlaylistParsedhandler
	 * makes the preview clickable again.
	 */
	private final Runnable onPaidPlaylistUpdateHandler = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.VISIBLE);
			previewScreen.setClickable(false);
		}
	};

	/**
	 * Hides all content and shows only the no-network label, including the spinner an update start
	 * may have shown.
	 */
	private final Runnable onPlaylistExceptionHandler = new Runnable() {
		@Override
		public void run() {
			channelIconList.setVisibility(View.INVISIBLE);
			matrixButton.setVisibility(View.INVISIBLE);
			programmWeekdays.setVisibility(View.INVISIBLE);
			programmDayLabel.setVisibility(View.INVISIBLE);
			programmListing.setVisibility(View.INVISIBLE);
			previewScreen.setVisibility(View.INVISIBLE);
			noNetworkLabel.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}
	};

	private final Runnable onPlaylistLogosSetUpdatedHandler = new Runnable() {
		@Override
		public void run() {
			/* If logo icons changed update list */
			if (channelIconList.getAdapter() != null) {
				channelIconList.getAdapter().notifyDataSetChanged();
			}
		}
	};

	/**
	 * Takes over the screen with the spinner only when the shared playlist is outdated or not
	 * ready; otherwise the current content stays visible during the update.
	 */
	private final Runnable onPlaylistUpdateStartHandler = new Runnable() {
		@Override
		public void run() {
			if (Playlist.getSharedInstance().isOutdated() || !Playlist.getSharedInstance().isReady()) {
				channelIconList.setVisibility(View.INVISIBLE);
				matrixButton.setVisibility(View.INVISIBLE);
				programmWeekdays.setVisibility(View.INVISIBLE);
				programmDayLabel.setVisibility(View.INVISIBLE);
				programmListing.setVisibility(View.INVISIBLE);
				previewScreen.setVisibility(View.INVISIBLE);
				noNetworkLabel.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
			}
		}
	};

	private final OnClickListener onPreviewScreenClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens whatever channel the playlist currently holds, so it follows the latest
			// switchToChannel.
			onOpenChannel(playlist.getCurrent());
		}
	};
	private final OnTouchListener onProgrammTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Returning false leaves the touch to the list's own scrolling; the listener only
			// records that the user has taken control of the position.
			programPositioningNeeded = false;
			return false;
		}
	};
	private final OnItemClickListener onChannelListItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
			// A tapped channel starts at its current programme, and switchToChannel then also
			// resets the day to today.
			programPositioningNeeded = true;
			switchToChannel(pos);
		}
	};

	private final OnItemSelectedListener onWeekItemSelectedListener = new OnItemSelectedListener() {
		// View argument may be null if selection firing controlled by model changes
		// changing model may lead to double guide's view update
		// isSelectedProrgammatica flag restricts model updating in this cases
		@Override
		public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
			// Consumes the single selection event caused by the READY handler's setAdapter and
			// setSelection, so that event doesn't reload the guide a second time.
			if (isSelectionSetProgrammaticaly) isSelectionSetProgrammaticaly = false;
			else {
				// A selection by the user: the day adapter highlights it and the guide is rebuilt
				// for that day, scrolled to its current programme.
				programPositioningNeeded = true;
				((DayItemGalleryAdapter) parent.getAdapter()).selectItem(pos);
				switchGuideToDay(pos);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private final OnClickListener onMatrixButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplication(), Grid.class);
			startActivity(intent);
		}
	};

	private final Runnable onGuideEmpty = new Runnable() {
		@Override
		public void run() {
			programmWeekdays.setVisibility(View.INVISIBLE);
			programmDayLabel.setVisibility(View.INVISIBLE);
			programmListing.setVisibility(View.INVISIBLE);
		}
	};

	private final Runnable onGuideParsing = new Runnable() {
		@Override
		public void run() {
			programmWeekdays.setVisibility(View.INVISIBLE);
			programmDayLabel.setVisibility(View.INVISIBLE);
			programmListing.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * One instance is reused for every READY event. setGuide runs on the listener's thread and run
	 * on the UI thread, so the field is volatile and run reads it once, using the guide set last.
	 */
	private final class OnGuideReadyHandler implements Runnable {
		private volatile Guide currentGuide;

		public void setGuide(Guide guide) {
			currentGuide = guide;
		}

		@Override
		public void run() {
			// Reads the volatile field once, so a setGuide call made while run is working can't
			// mix two guides in one pass.
			Guide currentGuide = this.currentGuide;
			// For example, after a channel tap chosenDayOfWeek is NONE, and if getCurrentDayIndex
			// returns 3 the label, gallery and listing all show day 3.
			if (chosenDayOfWeek == NONE) {
				chosenDayOfWeek = currentGuide.getCurrentDayIndex();
			}
			programmDayLabel.setText(currentGuide.getFormattedDateForDay(chosenDayOfWeek));
			/* Restore weeks bar */
			if ((programmWeekdays.getAdapter() != null) && !(programmWeekdays.getAdapter() instanceof ArrayAdapter)) {
				DayItemGalleryAdapter adapter = (DayItemGalleryAdapter) programmWeekdays.getAdapter();
				adapter.selectCurrent(currentGuide.getCurrentDayIndex());
				adapter.selectItem(chosenDayOfWeek);
				adapter.notifyDataSetChanged();
			} else {
				// The gallery holds the empty ArrayAdapter, which happens after a channel change,
				// so a new day adapter is built for this guide.
				DayItemGalleryAdapter daysAdapter = new DayItemGalleryAdapter(Navigator.this, currentGuide);
				daysAdapter.selectItem(chosenDayOfWeek);
				daysAdapter.selectCurrent(currentGuide.getCurrentDayIndex());
				// Set before setAdapter and setSelection so the selection listener skips the event
				// they trigger.
				isSelectionSetProgrammaticaly = true;
				programmWeekdays.setAdapter(daysAdapter);
				programmWeekdays.setSelection(chosenDayOfWeek);
			}
			// A non-empty adapter is refilled in place; a null adapter, which switchGuideToDay and
			// channel changes leave behind, or an empty one is replaced with a new adapter.
			if ((programmListing.getAdapter() != null) && !programmListing.getAdapter().isEmpty()) {
				List<GuideItem> items = currentGuide.getItemsForDay(chosenDayOfWeek);
				GuideItemsAdapter gia = (GuideItemsAdapter) programmListing.getAdapter();
				gia.setItems(items);
				gia.notifyDataSetChanged();
			} else {
				List<GuideItem> items = currentGuide.getItemsForDay(chosenDayOfWeek);
				GuideItemsAdapter gia = new GuideItemsAdapter(items);
				programmListing.setAdapter(gia);
			}
			if (programPositioningNeeded) {
				int index = currentGuide.getCurrentProgramIndexForDay(chosenDayOfWeek);
				// The guide returns NONE when no programme of that day is running, for example on
				// a past or future day, and then the scroll position is left as it is.
				if (index != NONE) programmListing.setSelection(index);
			}
			programmWeekdays.setVisibility(View.VISIBLE);
			programmDayLabel.setVisibility(View.VISIBLE);
			programmListing.setVisibility(View.VISIBLE);
		}
	}

	// class OnGuideReadyHandler
	private final OnGuideReadyHandler onGuideReadyHandler = new OnGuideReadyHandler();

	/**
	 * Cursor binder for programme rows: it returns false when SimpleCursorAdapter should bind the
	 * column as text and true when the column has been handled here.
	 */
	private class ProgramBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			switch (columnIndex) {
			case Base.PROGRAMMS_INDEX_SUBTITLE: // subtitle
				String st = cursor.getString(Base.PROGRAMMS_INDEX_SUBTITLE);
				// An empty subtitle hides its view. A non-empty one falls through to the title
				// case and is bound as plain text.
				if (st == null || st.length() == 0) {
					view.setVisibility(View.GONE);
					return false;
				}
			case Base.PROGRAMMS_INDEX_TITLE:
				return false; // Text value
			case Base.PROGRAMMS_INDEX_START: // Start date
				try {
					long now = Calendar.getInstance().getTimeInMillis();
					long start = cursor.getLong(Base.PROGRAMMS_INDEX_START);
					long finish = cursor.getLong(Base.PROGRAMMS_INDEX_FINISH);
					// property for List.View is Drawable
					View item = (View) view.getParent().getParent();
					// Both ends are inclusive: a programme running 20:00–21:00 is highlighted at
					// exactly 21:00 as well.
					if ((start <= now) && (now <= finish))
						item.setBackgroundResource(R.drawable.selected_item_border);
					else item.setBackgroundResource(0);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(start);
					((TextView) view).setText(String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY),
							cal.get(Calendar.MINUTE)));
				} catch (SQLiteException e) {
					((TextView) view).setText("");
				}
				return true;
			default:
				// Any other column is reported as handled, so it is never bound.
				return true;
			}
		}
	}

	/**
	 * Adapter for one day's GuideItem list. setItems and notifyDataSetChanged let the READY
	 * handler refill it in place, and a null list shows as empty.
	 */
	private class GuideItemsAdapter extends BaseAdapter {
		private List<GuideItem> items;

		public void setItems(List<GuideItem> items) {
			this.items = items;
		}

		private GuideItemsAdapter(List<GuideItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int i) {
			return items == null ? null : items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position is the id, so ids are only stable while the list is unchanged.
			return i;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = null;
			Holder h = null;
			// Only LinearLayout rows are reused, which relies on guide_item inflating to a
			// LinearLayout root; other views are replaced.
			if (convertView != null && convertView instanceof LinearLayout) {
				// recycled hit
				view = convertView;
				h = (Holder) view.getTag();
			} else {
				// recycle miss
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.guide_item, null);
				h = new Holder();
				h.start = (TextView) view.findViewById(R.id.guideItemStart);
				h.title = (TextView) view.findViewById(R.id.guideItemTitle);
				h.subtitle = (TextView) view.findViewById(R.id.guideItemSubtitle);
				// The Holder kept in the tag saves the findViewById lookups when the row is
				// recycled.
				view.setTag(h);
			}
			GuideItem item = items.get(pos);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(item.start);
			h.start.setText(String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
			h.title.setText(item.title);
			// Only a null subtitle is hidden; an empty string keeps the row's subtitle space.
			if (item.subtitle != null) {
				h.subtitle.setVisibility(View.VISIBLE);
				h.subtitle.setText(item.subtitle);
			} else {
				h.subtitle.setVisibility(View.GONE);
			}
			// mark current program
			long now = Calendar.getInstance().getTimeInMillis();
			// Colours and background are set in both branches because a recycled row may still
			// carry the highlight of the programme it showed before.
			if ((item.start <= now) && (now <= item.finish)) {
				view.setBackgroundResource(R.drawable.selected_item_border);
				h.start.setTextColor(getResources().getColor(R.color.textPrimarySelected));
				h.title.setTextColor(getResources().getColor(R.color.textPrimarySelected));
				h.subtitle.setTextColor(getResources().getColor(R.color.textSecondarySelected));
			} else {
				h.start.setTextColor(getResources().getColor(R.color.textPrimary));
				h.title.setTextColor(getResources().getColor(R.color.textPrimary));
				h.subtitle.setTextColor(getResources().getColor(R.color.textSecondary));
				view.setBackgroundResource(0);
			}
			return view;
		}

		private class Holder {
			TextView start;
			TextView title;
			TextView subtitle;
		}
	}

	/**
	 * Static so it outlives this activity. The update offered dialog appears once per offered
	 * version for the life of the process, while the update required dialog appears on every parse
	 * with checkVersion VERSION_NEW_REQUIRED.
	 */
	protected static int lastVersionOffered = 0;
	/**
	 * Makes sure the "about" wizard check runs only on the first parse seen by this activity
	 * instance.
	 */
	private boolean fsmTriggered = false;

	private final Runnable onPlaylistParsedhandler = new Runnable() {
		@Override
		public void run() {
			// The wizard is started only when the app reports it is starting up and the playlist
			// has an "about" smart choice, and then only if that choice needs the activity.
			if (!fsmTriggered && ApplicationInfo.getInstance().isStart() 
					&& (playlist.getSmartChoiseById("about") != null)) {
				// Set even when no wizard is started, as long as the "about" choice exists.
				wizardRequestedActivity = Navigator.this;

				if (playlist.getSmartChoiseById("about").needActivity(Navigator.this)) {
					Intent intent = new Intent(getApplication(), Wizard.class);
					intent.putExtra("smartChoiceId", "about");
					startActivity(intent);
				}
				fsmTriggered = true;
			}
			if (menu != null)
				menu.findItem(R.id.menuTvGuideSummary).setEnabled(true);
			progress.setVisibility(View.INVISIBLE);
			noNetworkLabel.setVisibility(View.INVISIBLE);
			channelIconList.setVisibility(View.VISIBLE);
			matrixButton.setVisibility(View.VISIBLE);
			previewScreen.setVisibility(View.VISIBLE);
			previewScreen.setClickable(true);
			// The logos adapter is created on the first parse only; later parses just refresh it.
			if (logosAdapter == null) {
				logosAdapter = new LogosAdapter(Navigator.this);
				channelIconList.setAdapter(logosAdapter);
			} else logosAdapter.notifyDataSetChanged();
			// special case for pop-up dialogues on start
			if ((playlist.checkVersion() == Playlist.VERSION_NEW_OFFERED) && (lastVersionOffered != playlist.versionOffered)) {
				showDialog(DIALOG_UPDATE_OFFERED);
				lastVersionOffered = playlist.versionOffered;
			}
			// Unlike the offered dialog, the required dialog is shown after every parse that
			// reports it.
			if (playlist.checkVersion() == Playlist.VERSION_NEW_REQUIRED) showDialog(DIALOG_UPDATE_REQUIRED);
			// Runs last so the logo list is set up before a channel is selected from it.
			restoreChannel();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Initiate crash reporter */
		Thread.currentThread().setUncaughtExceptionHandler(
													new CrashReporter(Thread.currentThread()
															.getUncaughtExceptionHandler()));
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.navigator);
		
		// there is no way to clear adapter, use empty one
		emptyGalleryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_gallery_item, android.R.id.text1,
				new String[] {});
		// Keys pressed without a focused target start a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		/* Link code with views */
		previewScreen = (Preview) findViewById(R.id.navPreview);
		programmListing = (ListView) findViewById(R.id.navProgrammListing);
		programmDayLabel = (TextView) findViewById(R.id.navProgrammDayLabel);
		programmWeekdays = (Gallery) findViewById(R.id.navProgrammWeekdays);
		matrixButton = (ImageView) findViewById(R.id.navButtonMatrix);
		progress = (ProgressBar) findViewById(R.id.navProgress);
		noNetworkLabel = (TextView) findViewById(R.id.navNoNetworkLabel);

		previewScreen.setOnClickListener(onPreviewScreenClickListener);
		previewScreen.logo.setVisibility(View.INVISIBLE);

		programmListing.setVerticalFadingEdgeEnabled(false);
		// Rows don't pass focus to their children, so clicks and long clicks go to the list item.
		programmListing.setItemsCanFocus(false);
		TextView emptyView = (TextView) getLayoutInflater().inflate(R.layout.empty_list_view, programmListing, false);
		programmListing.setEmptyView(emptyView);
		programmListing.setOnTouchListener(onProgrammTouchListener);
		// Long presses on programmes are handled by GuideItemHandler, which is given the listing.
		programmListing.setOnItemLongClickListener(new GuideItemHandler(programmListing));

		// TODO: check this solution, or find something better
		// Can't use relative layout in gallery, choose video screen or icons gallery depending on screen size
		float width = (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().densityDpi);
		float height = (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().densityDpi);
		// Half the product of the two whole-inch sizes; for example 4 by 2 gives 4, which chooses
		// the large landscape layout below.
		float diag = (width * height / 2.f);
		MemLog.d("ctv", "Width pixels " + getResources().getDisplayMetrics().widthPixels + " width "
				+ width + " height " + height + " diag " + diag);
		/* If in portrait mode video takes 60% of width, hack for huge vs phones */
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			/* Find icons list view */
			channelIconList = (AdapterView<LogosAdapter>) findViewById(R.id.navChannelIconsList);
			channelIconList.setVerticalFadingEdgeEnabled(false);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewScreen.getLayoutParams();
			float heightMod = 0.6f;
			// The preview is 60% as tall as the screen is wide: 720 px gives a height of 432.
			lp.height = (int) (getResources().getDisplayMetrics().widthPixels * heightMod);
			previewScreen.setLayoutParams(lp);
		} else {
			// Add a masked list margin for a huge hardware
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewScreen.getLayoutParams();
			/* If in landscape mode occupy 45% of width if not huge */
			float widthMod;
			// Large screens get a 65% wide preview placed above the matrix button; smaller ones
			// get 45% and a top margin of a tenth of the height, for example 48 px on an 800x480
			// screen.
			if (diag >= 4) {
				widthMod = 0.65f;
				lp.addRule(RelativeLayout.ABOVE, R.id.navButtonMatrix);
			} else {
				lp.topMargin = (int) (getResources().getDisplayMetrics().heightPixels * 0.1f);
				widthMod = 0.45f;
			}
			lp.width = (int) (getResources().getDisplayMetrics().widthPixels * widthMod);
			// Landscape uses the gallery view of the logos and portrait uses the list view, so
			// later code only relies on AdapterView.
			channelIconList = (AdapterView<LogosAdapter>) findViewById(R.id.navChannelIconsGallery);
		}
		channelIconList.setOnItemClickListener(onChannelListItemClickListener);

		// Selection events fire only after a fling stops, so flinging across days loads only the
		// day it lands on.
		programmWeekdays.setCallbackDuringFling(false);
		programmWeekdays.setOnItemSelectedListener(onWeekItemSelectedListener);
		matrixButton.setOnClickListener(onMatrixButtonClickListener);

	}
	
	private void loadPlaylist() {
		MemLog.d("ctv", "Navigator: playlist loading");
		
		ApplicationInfo ai = ApplicationInfo.getInstance();
		MemLog.i("ctv", String.format("Got id: %s", ai.getUidString(true)));
		
		// The query carries brand, device, OS, build and network details, with the UID string
		// appended as a raw query fragment at the end.
		playlist = new Playlist(
				getApplicationContext(),
				String.format(
						"%s/tv/playlist.xml?brand=%s&system=Android&deviceinfo=%s&sysVersion=%s&version=%d&deviceclass=%d&platformclass=%s&netstatus=%s&%s",
						ApplicationInfo.getInstance().getServiceHostName(), getString(R.string.brand), Settings.deviceInfo,
						Build.VERSION.RELEASE, ApplicationInfo.getInstance().getAppBuild(), ai.getDeviceclass(this),
						"13", ai.getNetstatus(this), ai.getUidString(true)));
		
		// The listener is registered here because onResume's null branch doesn't register one.
		playlist.addListener(this);
	}

	protected void switchGuideToDay(int day) {
		if (playlist.getCurrent() != null) {
			chosenDayOfWeek = day;
			Guide guide = playlist.getCurrent().guide;
			// Removing the adapter makes the READY handler build a new GuideItemsAdapter for the
			// new day.
			programmListing.setAdapter(null);
			// Called directly instead of waiting for a guide event; the guide's current state
			// decides which handler is posted.
			onGuideStateChanged(guide);
		}
	}

	protected void switchToChannel(int pos) {
		// Preview updates are stopped before the switch and restarted below only while the
		// activity is visible.
		previewScreen.stopUpdates();
		playlist.switchTo(pos);
		if (channelIconList.getAdapter() != null) {
			channelIconList.getAdapter().notifyDataSetChanged();
		}
		if (initIconListPosition) {
			/* Min element here means complete icon's list gallery */
			long maxPaddingItemCount = Math.min(2, playlist.getChannels().size());
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) channelIconList
					.setSelection((int) Math.max(pos, maxPaddingItemCount));
			else channelIconList.setSelection((int) Math.max(0, pos - maxPaddingItemCount));
			initIconListPosition = false;
		}
		previewScreen.setChannel(playlist.getCurrent());
		if (!hidden) {
			previewScreen.setHost(this);
			previewScreen.startUpdates();
		}
		// A tap or first selection resets the day so the READY handler shows today.
		if (programPositioningNeeded) chosenDayOfWeek = NONE;
		Guide guide = playlist.getCurrent().guide;
		// Guides that were never fetched or were cancelled are requested again; guides that failed
		// are only shown as empty.
		if ((guide.getState() == Guide.State.BLANK) || (guide.getState() == Guide.State.CANCELLED)) {
			playlist.requestGuideUpdateForChannel(playlist.getCurrent());
		}
		// currentChannelId is null the first time, and equalsIgnoreCase(null) is false, so the
		// first switch always clears the guide views.
		if (!playlist.getCurrent().getId().equalsIgnoreCase(currentChannelId)) {
			programmWeekdays.setAdapter(emptyGalleryAdapter);
			programmListing.setAdapter(null);
			programmDayLabel.setText("");
		}
		currentChannelId = playlist.getCurrent().getId();
		// Shows whatever the guide already has; a download started above reports back later
		// through onGuideStateChanged.
		onGuideStateChanged(guide);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While hidden, switchToChannel sets the preview's channel but doesn't start its updates.
		hidden = true;
		if (menu != null) {
			menu.findItem(R.id.menuExit).setVisible(false);
			menu.findItem(R.id.menuSearch).setVisible(false);
		}
		previewScreen.stopUpdates();
		// Frees memory held for previews while the screen isn't visible.
		playlist.freePreviewsMemory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		hidden = false;
		playlist = Playlist.getSharedInstance();
		// There is no shared playlist, so a new one is loaded and its parse event will fill the
		// screen.
		if (playlist == null) {
			// Null reference can happen if activity unloaded by system
			// during interval between initialization and playlist loaded
			// activity is started again playlist is alive
			// in all other cases playlist is initialized

			loadPlaylist();
		} else {
			// Registers again on resume; onDestroy is where the listener is removed.
			playlist.addListener(this);

			if (playlist.isReady()) {
				// invocation is required explicitly, playlist won't
				// notify, that fetch and parsing complete
				onPlaylistParsed();
				if (playlist.getCurrent() != null) {
					previewScreen.setChannel(playlist.getCurrent());
					previewScreen.setHost(this);
					previewScreen.startUpdates();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		playlist.removeListener(this);
	}

	// TODO: update or remove restaurer icon if fetch failed
	@Override
	public void onPlaylistException(java.lang.Exception e) {
		runOnUiThread(onPlaylistExceptionHandler);
	}

	@Override
	public void onGuideStateChanged(Guide guide) {
		// Events for guides of other channels are ignored, since only the current channel's guide
		// is shown; any other state changes nothing.
		if (((guide.getState() == Guide.State.DOWNLOADING) || (guide.getState() == Guide.State.BLANK)
				|| (guide.getState() == Guide.State.CANCELLED) || (guide.getState() == Guide.State.FAILED))
				&& isCurrentChannelGuide(guide)) {
			runOnUiThread(onGuideEmpty);
		} else if ((guide.getState() == Guide.State.PARSING) && isCurrentChannelGuide(guide)) {
			runOnUiThread(onGuideParsing);
		} else if ((guide.getState() == Guide.State.READY) && isCurrentChannelGuide(guide)) {
			// The guide is stored before posting because the same handler instance is posted for
			// every READY event.
			onGuideReadyHandler.setGuide(guide);
			runOnUiThread(onGuideReadyHandler);
		}
	}

	private boolean isCurrentChannelGuide(Guide guide) {
		// Returns false while no channel is current, so guide events before the first switch are
		// dropped.
		return (playlist.getCurrent() != null) && (guide.channelId.equals(playlist.getCurrent().getId()));
	}

	@Override
	public void onPlaylistParsed() {
		runOnUiThread(onPlaylistParsedhandler);
	}

	protected void restoreChannel() {
		// Only reads the saved id; an unknown or missing id falls back to the first channel.
		String channelId = getSharedPreferences("atv_prefs", Context.MODE_PRIVATE).getString(
				"lastChannelId", null);
		int savedChannelIndex = NONE;
		if ((channelId != null) && (playlist.getChannelById(channelId) != null)) {
			savedChannelIndex = playlist.getChannels().indexOf(playlist.getChannelById(channelId));
		}
		// An empty channel list selects nothing, so the preview and guide stay as they are.
		if (playlist.getChannels().size() > 0) {
			switchToChannel((savedChannelIndex != NONE) ? savedChannelIndex : 0);
		}
	}

	@Override
	public void onPlaylistLogosSetUpdated() {
		runOnUiThread(onPlaylistLogosSetUpdatedHandler);
	}

	@Override
	public void onPaidPlaylistUpdate() {
		runOnUiThread(onPaidPlaylistUpdateHandler);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps the menu so onPause and the parsed handler can change its items later.
		this.menu = menu;
		// Makes Exit and Search visible again after onPause has hidden them.
		menu.findItem(R.id.menuExit).setVisible(true);
		menu.findItem(R.id.menuSearch).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menuExit:
			MemLog.i("ctv", "closing from menu");
			((AndroidTVApplication) getApplication()).terminate();
			// Kills this process right after the application terminates, so the return value below
			// has no effect in this case.
			Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void closeCursor() {
		Adapter adapter = programmListing.getAdapter();
		if (adapter != null) {
			// Expects the listing's adapter to be a SimpleCursorAdapter; nothing is closed when
			// there is no adapter or no cursor.
			Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onPlaylistUpdateStart() {
		runOnUiThread(onPlaylistUpdateStartHandler);
	}

}
