/*
 * Downloads the channel playlist XML, parses it into channels, smart choices and app version data,
 * and refreshes it on a repeating timer. The first instance created becomes the shared one. Each
 * timer tick builds a throwaway instance that downloads a fresh copy. In consume, that copy is
 * either matched by MD5 against the shared copy, so only guides are re-checked, or parsed and
 * handed to the shared instance through onReplaceReady after its guides load. Guides load on one
 * background thread that pauses during playback and can jump to a requested channel.
 */
package com.solmevo.crystaltv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.solmevo.http.DownloadAndConsumeTask;
import com.solmevo.http.HttpDataFetcher;
import com.solmevo.http.IConsumer;
import com.solmevo.smartchoice.SmartChoice;
import com.solmevo.video.R;
import com.evnezo.crashreporter.CrashReportingThreadFactory;
import com.evnezo.crashreporter.MemLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Service for playlist management
 *
 */
public class Playlist implements IConsumer, Channel.ChannelReadyListener {

	/**
	 * One worker thread, so guide tasks from successive playlists run one after another and never
	 * overlap; it is static, so all instances share it.
	 */
	private static final ExecutorService guideUpdater = Executors.newSingleThreadExecutor(new CrashReportingThreadFactory());
	/**
	 * 3600 * 1000 = 3,600,000 ms; extractAbout reuses a cached about document younger than this.
	 */
	private static final long MILLIS_IN_HOUR = 3600 * 1000;
	private List<Channel> channels = new ArrayList<Channel>();

	/**
	 * Guides of this instance's task that ended FAILED or READY; GuideUpdateTask loops until it
	 * reaches the channel count.
	 */
	private int checkedGuidesCount = 0;

	/**
	 * Set once a parse has filled the channels; cleared by forceUpdate and by notifyException when
	 * the failure threshold is hit.
	 */
	private volatile boolean ready = false;
	/**
	 * Index set by requestGuideUpdateForChannel so the guide worker takes that channel next; -1
	 * means scan for the first BLANK or CANCELLED guide.
	 */
	private volatile int guideIndexToUpdateNext = -1;
	/**
	 * Guide the worker is checking, or null between guides; it is read from other threads by
	 * requestGuideUpdateForChannel.
	 */
	private volatile Guide currentrlyUpdatingGuide;
	/** Currently playing channel
	 */
	private int currentChannelIndex = CHANNEL_NONE;
	private Context context;
	/**
	 * The first Playlist constructed; the timer's later instances report their results into it.
	 */
	private static Playlist sharedInstance;
	
	//how many update ticks have skipped
	private int missedUpdateCount = 0;
	/**
	 * Set when parsing starts; the guide task logs total update time measured from it.
	 */
	private long startTime;
	
	private static final int CHANNEL_NONE = -1;
	/**
	 * Every iteration and change is guarded by synchronizing on the list itself.
	 */
	private ArrayList<PlaylistEventsListener> listeners;
	/**
	 * MD5 of the raw playlist text, used in consume to skip reparsing identical content.
	 */
	private String sourceHash;
	
	/**
	 * Milliseconds of the last about download; only the shared instance's value is read.
	 */
	private long lastAboutDownloadTime = 0;
	
	/**
	 * VERSION_* values are what checkVersion returns.
	 */
	public static final int VERSION_LATEST = 0;
	public static final int VERSION_NEW_OFFERED = 1;
	public static final int VERSION_NEW_REQUIRED = 2;
	/**
	 * Initial delay in milliseconds used by forceUpdate.
	 */
	private static final int IMMEDIATELY = 10;
	
	/**
	 * Read from the player and version elements; they stay 0 if those elements are missing.
	 */
	public int versionOffered = 0;
	private int versionRequired = 0;
	
	public String appUpdateUrl;
	/**
	 * Failures since the last successful notifyParsed; drives the listener threshold in
	 * notifyException.
	 */
	private volatile int exceptionCount = 0;
	
	/**
	 * While true, the guide worker sleeps and timer ticks count as missed instead of downloading.
	 */
	public volatile boolean isInPlayback = false;
	/**
	 * Static, so only one refresh schedule exists across all instances; every reschedule cancels
	 * the previous one.
	 */
	private static volatile ScheduledFuture<?> updateTask = null;
	private ArrayList<SmartChoice> smartChoices = new ArrayList<SmartChoice>();
	
	public interface PlaylistEventsListener {
		void onPlaylistParsed();
		void onPlaylistException(Exception e);
		void onPlaylistLogosSetUpdated();
		void onGuideStateChanged(Guide guide);
		void onPlaylistUpdateStart();
	}

	//Constructor
	/**
	 * Make a playlist with an URL provided
	 * @param url URL of an playlist
	 */
	public Playlist(Context ctx, String url) {
		this.context = ctx;
		listeners = new ArrayList<PlaylistEventsListener>();
		
		// Only the first instance becomes shared, and later ones never replace it.
		if (getSharedInstance() == null) setSharedInstance(this);
		// Hands the URL and this consumer to the downloader; the downloaded bytes come back
		// through consume.
		DownloaderExecutor.download(new DownloadAndConsumeTask(url, this));
		
		// Only the first construction schedules; instances built by the timer find updateTask
		// already set.
		if (updateTask == null) scheduleUpdates(Settings.PLAYLIST_UPDATE_TIMEOUT, Settings.PLAYLIST_UPDATE_TIMEOUT, false);
	}
	
	/**
	 * Cancels any existing schedule before starting a new fixed-rate one. With force, the first
	 * tick runs even when the app is hidden or playing.
	 */
	private synchronized void scheduleUpdates(long delay, long period, final boolean force) {
		if (updateTask != null) updateTask.cancel(true);
		updateTask = AndroidTVApplication.scheduler.scheduleAtFixedRate(new Runnable() {
			
			// Copy of force cleared after the first run, so later ticks again depend on visibility
			// and playback.
			private boolean f = force;
			
			@Override
			public void run() {
				// The shared instance's state decides, because the refresh exists to update that
				// instance.
				if (f || getSharedInstance().isPlaylistUpdateEnabled()) {
					f = false;
					//here is playlist update itself
					synchronized (listeners) {
						for (PlaylistEventsListener l : listeners) l.onPlaylistUpdateStart();
					}
					
					ApplicationInfo ai = ApplicationInfo.getInstance();
					
					// The constructor starts the download, and the result reaches the shared
					// instance through consume, so the reference is not kept.
					@SuppressWarnings("unused")
					Playlist newest = new Playlist(Playlist.this.context, String.format(
							"%s/tv/playlist.xml?brand=%s&system=Android&deviceinfo=%s&sysVersion=%s&version=%d&deviceclass=%d&platformclass=%s&netstatus=%s&%s", 
							ApplicationInfo.getInstance().getServiceHostName(),  
							Playlist.this.context.getString(R.string.brand),
							Settings.deviceInfo, Build.VERSION.RELEASE, 
							ApplicationInfo.getInstance().getAppBuild(),
							ai.getDeviceclass(Playlist.this.context),
							"13",
							ai.getNetstatus(Playlist.this.context),
							ai.getUidString(true)));
					// Success resets the counter that isOutdated compares with
					// Settings.MAX_PLAYLIST_UPDATE_MISS_COUNT.
					missedUpdateCount=0;
				} else {
					missedUpdateCount++;
				}	
			}
		}, delay, period, TimeUnit.MILLISECONDS);
	}

	public void forceUpdate() {
		isInPlayback = false;
		MemLog.i("ctv", "Playlist: update forced");
		ready = false;
		// Clearing the hash means the next download is parsed again instead of being matched
		// against the current content.
		sourceHash = "";
		scheduleUpdates(IMMEDIATELY, Settings.PLAYLIST_UPDATE_TIMEOUT, true);
	}
	
	/**
	 * @return MD5 hash of an parsed playlist-source, for the differentiation between old and new playlists of MD5
	 */
	public String getSourceHash() {
		return sourceHash;
	}

	/**
	 * @param ID - Channel ID 
	 * @return Channel with selected ID or null if no chanel with such id
	 */
	public Channel getChannelById(String ID) {
		// Linear scan returning the first channel with an equal id; String.compareTo throws if ID
		// is null.
		Channel res = null;
		for (Channel c : getChannels()) {
			if (c.getId().compareTo(ID) == 0) {
				res = c;
				break;
			}
		}
		return res;
	}

	/**
	 * @return Current channel being played
	 */

	public Channel getCurrent() {
		// Returns null when no channel is selected or the stored index no longer fits the list.
		Channel res = null;
		if (currentChannelIndex != CHANNEL_NONE) {
			if ((currentChannelIndex >= 0) && (currentChannelIndex < getChannels().size())) {
				res = getChannels().get(currentChannelIndex);
			}
		}
		return res;
	}

	/**
	 * Channel switch
	 * @param channelIndex - Index of a channel to activate
	 */

	public void switchTo(int channelIndex) {
		// Reselecting the current index does nothing, and out-of-range indexes are ignored; a
		// valid switch stores the channel id under lastChannelId.
		if (channelIndex == currentChannelIndex) return;
		if ((channelIndex >= 0) && (channelIndex < getChannels().size())) {
			currentChannelIndex = channelIndex;
			
			SharedPreferences settings = context.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastChannelId", getCurrent().getId());
			editor.commit();
		}
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Three paths: the shared instance parses its own data; a refresh with unchanged content only
	 * re-checks guides on the shared channels; changed content is parsed here and then swapped
	 * into the shared instance.
	 */
	@Override
	public void consume(Object data) {
		try {
			// Decodes the bytes with the platform default charset.
			final String xml = new String((byte[])data);
			sourceHash = Utils.md5(xml);		
			// Pauses the timer while this copy is processed; both the success and the failure path
			// reschedule it.
			if (updateTask != null) updateTask.cancel(true);
			if (isSingleton()) {
				parse(xml);
				GuideUpdateTask gut = new GuideUpdateTask();
				gut.setChannels(getChannels());
				guideUpdater.submit(gut);
			} else {
				//if this playlist (probably even unparsed) is equal to the parsed one
				if ((getSharedInstance().getSourceHash() != null) && (sourceHash.compareTo(getSharedInstance().getSourceHash()) == 0)) {	
					GuideUpdateTask gut = new GuideUpdateTask();
					gut.setChannels(getSharedInstance().getChannels());
					guideUpdater.submit(gut);
					getSharedInstance().notifyParsed();
				} else {
					parse(xml);
					GuideUpdateTask gut = new GuideUpdateTask();
					gut.setChannels(getChannels());
					Future<?> guideUpdatingLock = guideUpdater.submit(gut);
					// Blocks until the guide task finishes. The executor is single-threaded, so
					// earlier guide tasks finish first as well, and the swap happens with guides
					// already checked.
					guideUpdatingLock.get();
					getSharedInstance().onReplaceReady(this);
					getSharedInstance().sourceHash = sourceHash;
				}
			}
			// A success returns the timer to the normal period.
			getSharedInstance().scheduleUpdates(Settings.PLAYLIST_UPDATE_TIMEOUT,Settings.PLAYLIST_UPDATE_TIMEOUT, false);
		} catch (Exception e) {
			MemLog.w("ctv", "Playlist: consume(): ", e);
			// On failure, a balanced setup drops its balancer port; otherwise the next host is
			// tried, and retries use the short period.
			if (ApplicationInfo.getInstance().isBalanced()) {
				ApplicationInfo.getInstance().setBalancerPort(null);
			} else {
				ApplicationInfo.getInstance().switchHost();
			}
			getSharedInstance().notifyException(e);			
			getSharedInstance().scheduleUpdates(Settings.PLAYLIST_UPDATE_TIMEOUT_SHORT,Settings.PLAYLIST_UPDATE_TIMEOUT_SHORT, false);
		}
	}
	
	/**
	 * Example with a limit of 3 while not ready: listeners hear the 3rd, 6th, 9th failure. While
	 * ready they first hear on the 15th, which clears ready, so the 16th onward follows the modulo
	 * rule.
	 */
	private void notifyException(Exception e) {
		exceptionCount++;
		if ((!ready && ((exceptionCount % Settings.PLAYLIST_EXCEPTIONS_COUNT_LIMIT) == 0)) || (ready && (exceptionCount >= 15))) {
			ready = false;
			synchronized (listeners) {
				for (PlaylistEventsListener listener : listeners) {
					listener.onPlaylistException(e);
				}
			}
		}
	}

	/**
	 * A successful parse restarts the failure count.
	 */
	private void notifyParsed() {
		exceptionCount = 0;
		synchronized (listeners) {
			for (PlaylistEventsListener listener : listeners) {
				listener.onPlaylistParsed();
			}
		}
	}

	private boolean isSingleton() {
		return this == getSharedInstance();
	}

	private void parse(String data) throws Exception {
		startTime = System.currentTimeMillis();
		Element root;
		// Drops everything before the first newline, e.g. the XML declaration line, before
		// parsing.
		data = data.substring(data.indexOf("\n"));
		DocumentBuilder builder;
		builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		InputSource msg = new InputSource(new StringReader(data));
		Document document = builder.parse(msg);
		root = document.getDocumentElement();
		
		// Any missing version element is only logged; values read before it are kept.
		try {
			
			Element versionNode = (Element)root.getElementsByTagName("player").item(0);
			versionOffered = Integer.parseInt(versionNode.getAttribute("version"));			
			versionNode = (Element)root.getElementsByTagName("version").item(0);
			versionRequired = Integer.parseInt(versionNode.getAttribute("required"));		
			versionNode = (Element)root.getElementsByTagName("player").item(0);
			appUpdateUrl = versionNode.getAttribute("url");
			
		} catch (Exception e) {MemLog.e("ctv","Malformed playlist, versions missing!");}	
		
		// The balancer and user elements are required; if either is missing, this throws and
		// consume treats it as a failed download.
		Element balancerNode = (Element)root.getElementsByTagName("balancer").item(0);
		String balancerPort = balancerNode.getAttribute("port");
		ApplicationInfo.getInstance().setBalancerPort(balancerPort);		
		
		Element userNode = (Element)root.getElementsByTagName("user").item(0);
		String region = userNode.getAttribute("region");
		
		HashMap<String, String> defaultVariables = ApplicationInfo.getInstance().getDefaultVariables(context);
		defaultVariables.put("user-region", region);
		
		// The about entry is built first but appended last, after the playlist's own smart
		// choices.
		SmartChoice about = extractAbout(root, defaultVariables); 
		
		NodeList smartChoisesList = root.getElementsByTagName("smartchoise");
		for(int i = 0; i< smartChoisesList.getLength(); i++) {
			smartChoices.add(new SmartChoice(smartChoisesList.item(i), defaultVariables));
		}
		smartChoices.add(about);
		
		extractChannels(root);

		// The list is frozen; the shared instance later receives this same unmodifiable list.
		channels = Collections.unmodifiableList(getChannels());

		long endTime = System.currentTimeMillis();

		MemLog.d("ctv", "Playlist parsing time: " + (endTime - startTime));

		// A refresh fills the shared instance at once only if it has never become ready, e.g.
		// after its first download failed; otherwise the swap waits for onReplaceReady.
		if (isSingleton()) {
			ready = true;
			getSharedInstance().notifyParsed();
		} else {
			if (!getSharedInstance().isReady()) {
				getSharedInstance().ready = true;
				getSharedInstance().channels = getChannels();
				getSharedInstance().smartChoices = smartChoices;
				getSharedInstance().notifyParsed();
			}
		}
		initLogos();
	}

	/**
	 * The name, logo, guide and cast elements are required per channel; a missing one throws and
	 * aborts the whole parse.
	 */
	private void extractChannels(Element root) {
		NodeList chanelslist = root.getElementsByTagName("channel");
		for (int i=0; i<chanelslist.getLength(); i++) {
			Element channelItem = (Element)chanelslist.item(i);
			String id = channelItem.getAttribute("id");//Channel id
			String name = channelItem.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();//Channel name
			String logo = channelItem.getElementsByTagName("logo").item(0).getFirstChild().getNodeValue();//Logo URL
			String guide = channelItem.getElementsByTagName("guide").item(0).getFirstChild().getNodeValue();//Guide URL
						
			Node castNode = channelItem.getElementsByTagName("cast").item(0);		
			String cast = null;
			if (castNode.getFirstChild() != null) {
				// Strips the wrapper, e.g. "{vod:abc}" becomes "abc".
				cast = castNode.getFirstChild().getNodeValue().replaceAll("\\{vod:", "").replaceAll("\\}", "");				
			}
						
			String preview = null;
			NodeList pval = channelItem.getElementsByTagName("preview");
			// The last preview element without a high attribute wins.
			for (int j = 0; j < pval.getLength(); j++) {
				if (!((Element) pval.item(j)).hasAttribute("high")) {
					preview = pval.item(j).getFirstChild().getNodeValue();
				}
			}
			String pkg = null;
			
			HashMap<String,AbstractAction> actions = new HashMap<String,AbstractAction>();
			NodeList alist = channelItem.getElementsByTagName("action");
			for (int j = 0; j < alist.getLength(); j++)
			{
				Element elem = (Element)alist.item(j);
				// The id test runs last, so id="smartchoise" overrides any type. Actions are keyed
				// by getType, so a later action of the same type replaces an earlier one.
				if (elem.hasAttribute("type") || elem.getAttribute("id").equalsIgnoreCase("smartchoise")) {
					AbstractAction action = null;
					if (elem.getAttribute("type").equalsIgnoreCase("sms-auto")) {
						action = new AutoSendSMSAction();
					}
					if (elem.getAttribute("type").equalsIgnoreCase("sms-code")) {
						action = new ManualSMSAction();
					}
					if (elem.getAttribute("id").equalsIgnoreCase("smartchoise")) {
						action = new SmartChoiceAction();
					}
					
					if (action != null) {
						action.constructFromNode(context, alist.item(j));
						actions.put(action.getType(), action);
					}
				}
				
				// The last action carrying a package attribute sets the channel package.
				if (elem.hasAttribute("package")) {
					pkg = elem.getAttribute("package");
				}
			}
			StringBuilder stream = new StringBuilder();
		
			// pick the first non-preview stream whose protocol suits the OS version and playback engine
			NodeList urllist = channelItem.getElementsByTagName("url");
			for (int j = 0; j < urllist.getLength(); j++)
			{
				Element elem = (Element)urllist.item(j);
				if (!elem.getAttribute("comment").contains("preview") && (
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && elem.getAttribute("protocol").equals("iphone") ||
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && elem.getAttribute("protocol").equals("rtsp") ||
						Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && ApplicationInfo.getInstance().isNativeEngineUsed(context) && !elem.getAttribute("protocol").equals("rtsp") ||
						Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !ApplicationInfo.getInstance().isNativeEngineUsed(context) && elem.getAttribute("protocol").equals("rtsp")
						)) {
					// The URL text may be split over several child nodes, so their values are
					// joined; if no url matches, the stream stays empty.
					NodeList nl = elem.getChildNodes();
					for (int ii = 0; ii < nl.getLength(); ii++) {
						if (nl.item(ii) != null)
						{
							
							stream.append(nl.item(ii).getNodeValue());
						}
					}
					break;
				}
			}	

			
			String streamUrl = stream.toString();
			if (streamUrl.startsWith("iphone"))
			{
				streamUrl=streamUrl.replaceFirst("iphone", "http");
			}
			Channel newChannel = new Channel(context, id, pkg, name, actions, streamUrl, logo, 
					preview, guide, cast, this);

			newChannel.initGuide();
		
			getChannels().add(newChannel);
			
			// A refresh copies cached preview, logo, logo timestamp and guide from the shared
			// channel with the same id. Because the guide object is shared, already-loaded guides
			// are not BLANK and the worker skips them.
			if (!isSingleton()) {
				Channel prototype = getSharedInstance().getChannelById(id);
				if (prototype != null) {
					newChannel.cachedPreview = prototype.cachedPreview;
					newChannel.logo = prototype.logo;
					newChannel.lastLogoUpdateMillis = prototype.lastLogoUpdateMillis;
					newChannel.guide = prototype.guide;
					newChannel.updateLogo();
				}
			}
		}
	}

	/**
	 * A refresh reuses the shared about entry while it is under an hour old; otherwise the
	 * document is downloaded with up to Settings.MAX_DOWNLOAD_RETRY_COUNT tries and an IOException
	 * when all fail.
	 */
	private SmartChoice extractAbout(Element docroot, HashMap<String, String> defaultVariables) throws IOException {
		SmartChoice res;
		if (!isSingleton() && getSharedInstance().getSmartChoiseById("about") != null 
				&& Calendar.getInstance().getTimeInMillis() - getSharedInstance().lastAboutDownloadTime < MILLIS_IN_HOUR) {
			res = getSharedInstance().getSmartChoiseById("about");
		} else {
			SharedPreferences settings = context.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE);
					
			Element elem = (Element)docroot.getElementsByTagName("about").item(0);
			String aboutUrl = elem.getAttribute("url");
			byte [] aboutBytes = null;
			int retryCount = 0;
			while (retryCount < Settings.MAX_DOWNLOAD_RETRY_COUNT && aboutBytes == null) {
				aboutBytes = HttpDataFetcher.get(aboutUrl);
				retryCount++;
			}
			if (aboutBytes == null) {
				throw new IOException("About downloading failed");
			}
			
			// Tagging the package as "about" lets getSmartChoiseById("about") find it.
			String aboutData = new String(aboutBytes).replace("<smartchoise>", "<smartchoise package=\"about\">");			
			
			Document aboutDoc;
			Element aboutRoot = null;
			try {
				DocumentBuilder aboutBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				aboutData = aboutData.substring(aboutData.indexOf("\n"));
				aboutDoc = aboutBuilder.parse(new InputSource(new StringReader(aboutData)));
				aboutRoot = aboutDoc.getDocumentElement();
			} catch (ParserConfigurationException e) {
				MemLog.w("ctv", "About parsing error", e);
			} catch (SAXException e) {
				MemLog.w("ctv", "About parsing error", e);
			} 
			
			HashMap<String, String> defaults = new HashMap<String, String>(defaultVariables);
			// Adds the stored eula flag, defaulting to "0", as a variable for the about entry.
			defaults.put("eula", settings.getString("eula", "0"));
			res = new SmartChoice(aboutRoot, defaults);
			// Stamped on the shared instance, because the freshness check reads it there.
			getSharedInstance().lastAboutDownloadTime =  Calendar.getInstance().getTimeInMillis();
		}
		return res;
	}
	
	public void initLogos() {
		for (Channel chan : getChannels()) {
			chan.initLogo();
		}
	}
	
	/**
	 * A refresh forwards logo updates to the shared listeners only while the shared instance is
	 * not ready, i.e. when it adopted these channels directly in parse.
	 */
	@Override
	public void onChannelLogoReady() {
		synchronized (listeners) {
			if (isSingleton()) {
				for (PlaylistEventsListener listener : listeners) {
					listener.onPlaylistLogosSetUpdated();
				}
			} else if (!getSharedInstance().isReady()) {
				for (PlaylistEventsListener listener : getSharedInstance().listeners) {
					listener.onPlaylistLogosSetUpdated();
				}
			}
		}
	}
	
	private static void setSharedInstance(Playlist p) {
		sharedInstance = p;
	}

	public static Playlist getSharedInstance() {
		return sharedInstance;
	}

	public boolean isCurrent(int position) {
		return position == currentChannelIndex;
	}
	
	/**
	 * As an inner class it uses the creating Playlist's counters and current guide, even when it
	 * is given the shared instance's channels.
	 */
	private class GuideUpdateTask implements Runnable {

		private List<Channel> channels;

		public void setChannels(List<Channel> channels) {
			this.channels = channels;
		}

		@Override
		public void run() {
			try {
			while (checkedGuidesCount < channels.size()) {
				// Polls once a second until playback stops.
				if (getSharedInstance().isInPlayback) {
					Thread.sleep(1000);
				} else {
					if (guideIndexToUpdateNext == -1) {
						currentrlyUpdatingGuide = null;
						for (int guideIndex = 0; guideIndex < channels.size(); guideIndex++) {
							if (channels.get(guideIndex).guide.getState() == Guide.State.BLANK 
									||  channels.get(guideIndex).guide.getState() == Guide.State.CANCELLED) {
								currentrlyUpdatingGuide = channels.get(guideIndex).guide;
								break;
							}
						}
						// No blank or cancelled guide is left to update
						if (currentrlyUpdatingGuide == null) break;
					} else {
						currentrlyUpdatingGuide = channels.get(guideIndexToUpdateNext).guide;
						guideIndexToUpdateNext = -1;
					}

					// Only FAILED and READY count as done; a CANCELLED guide is picked up again by
					// the next scan.
					Guide.State updateResult = currentrlyUpdatingGuide.checkActuality();

					if (updateResult == Guide.State.FAILED ||
							updateResult == Guide.State.READY) {
						checkedGuidesCount++;
					}

					synchronized (listeners) {
						for (PlaylistEventsListener listener : listeners) {				
							listener.onGuideStateChanged(currentrlyUpdatingGuide);
						}
					}				
				}
			}
			currentrlyUpdatingGuide = null;
			} catch (Exception e) {
				MemLog.w("ctv", String.format("Playlist: guide update fails: %s", e.toString()));
			} finally {
				// Reported time runs from the start of the parse, so it covers parsing plus guide
				// loading.
				MemLog.i("ctv", String.format("Playlist: total update time: %dms", System.currentTimeMillis() - startTime));
			}
		}		
	}

	public synchronized List<Channel> getChannels() {
		return channels;
	}

	/**
	 * Remaps the selection by id, e.g. current id at old index 4 and new index 2 gives 2; an id
	 * absent from the new list gives CHANNEL_NONE.
	 */
	public synchronized void onReplaceReady(Playlist playlist) {
		ready = true;
		if (getCurrent() != null) {
			Channel newChannel = playlist.getChannelById(getCurrent().getId()); 
			currentChannelIndex = (newChannel == null) ? CHANNEL_NONE : playlist.getChannels().indexOf(newChannel);
		}
		sourceHash = playlist.getSourceHash();
		smartChoices = playlist.smartChoices;
		versionOffered = playlist.versionOffered;
		versionRequired = playlist.versionRequired;
		appUpdateUrl = playlist.appUpdateUrl;
		channels = playlist.getChannels();
		for (Channel c : getChannels()) {
			// Channels now report logo readiness to the shared instance instead of the
			// replacement.
			c.setListener(this);
		}

		// The replacement keeps no listeners once its data moves here.
		playlist.abandonListeners();
		notifyParsed();
		// Listeners get a full refresh: logos once, then every channel's guide state.
		synchronized (listeners) {
			for (PlaylistEventsListener listener : listeners) {
				listener.onPlaylistLogosSetUpdated();
			}
			for (Channel c : getChannels()) {
				for (PlaylistEventsListener listener : listeners) {
					listener.onGuideStateChanged(c.guide);
				}
			}
		}
	}
	

	/**
	 * When the worker is busy with another channel, that guide is cancelled and this channel
	 * queued next. When the worker is idle, the check runs on the caller's thread. If c is not in
	 * the list, indexOf returns -1, which the worker reads as "scan".
	 */
	public void requestGuideUpdateForChannel(Channel c) {
		if (currentrlyUpdatingGuide != null) {					
			if (!c.getId().equals(currentrlyUpdatingGuide.channelId)) {					
				guideIndexToUpdateNext = getChannels().indexOf(c);
				currentrlyUpdatingGuide.cancelUpdate();
			}
		} else {
			currentrlyUpdatingGuide = c.guide;
			currentrlyUpdatingGuide.checkActuality();
		}
	}

	public void removeListener(PlaylistEventsListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Adding a listener that is already present does nothing.
	 */
	public void addListener(PlaylistEventsListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void abandonListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/**
	 * Drops cached previews of every channel except the one playing.
	 */
	public void freePreviewsMemory() {
		for (Channel c : getChannels()) {
			if (c != getCurrent()) {
				c.cachedPreview = null;			
			}
		}
	}
	
	private boolean isPlaylistUpdateEnabled() { 
		boolean isAppVisible = ApplicationInfo.getInstance().isAppVisible();
		MemLog.i("ctv", String.format("app is %s visible, playback %s, playlist update %s", isAppVisible ? "" : "not",	isInPlayback ? "running" : "stopped", isAppVisible && !isInPlayback ? "enabled" : "disabled"));
		return isAppVisible && !isInPlayback;
	}
	
	/**
	 * Example with required 100 and offered 120: build 90 gives NEW_REQUIRED, 110 gives
	 * NEW_OFFERED, 120 gives LATEST. An unknown build always gives LATEST.
	 */
	public int checkVersion() {
		int appVersion = ApplicationInfo.getInstance().getAppBuild();
		if (appVersion == ApplicationInfo.VERSION_UNKNOWN) return Playlist.VERSION_LATEST;
		if (appVersion < versionRequired) return Playlist.VERSION_NEW_REQUIRED;
		if (appVersion >= versionRequired && appVersion < versionOffered) return Playlist.VERSION_NEW_OFFERED;
		return Playlist.VERSION_LATEST;
	}
	
	public boolean isOutdated() {
		return missedUpdateCount >= Settings.MAX_PLAYLIST_UPDATE_MISS_COUNT;
	}
	
	/**
	 * Case-insensitive and first match wins; the about entry is last, so a playlist choice with
	 * package "about" shadows it.
	 */
	public SmartChoice getSmartChoiseById(String id) {
		for (SmartChoice sc : smartChoices) {
			if (sc.pkg.equalsIgnoreCase(id)) return sc;
		}
		return null;
	}
	
	/**
	 * Returns a new list of ids built from the current channel list.
	 */
	public List<String> getChannelIds() {
		ArrayList<String> channelIds = new ArrayList<String>();
		for (Channel c : getChannels()) {
			channelIds.add(c.getId());
		}
		return channelIds;
	}
}
