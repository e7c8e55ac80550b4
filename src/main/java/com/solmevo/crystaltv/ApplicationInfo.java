/*
 * A process-wide singleton that answers questions about the device, the installed package and the
 * app's identity for the rest of the program. Most instance methods read the Context stored by
 * setContext, so that call must come first; methods that take a Context parameter use that one
 * instead. The device class is worked out from the SDK level, /proc/cpuinfo, a stored preference
 * and the display aspect ratio. Identity strings come from the Android ID, a hash of the Wi-Fi MAC
 * and a UUID kept in the "atv_prefs" preferences file, and getDefaultVariables bundles them with
 * version and SIM state. The screen-state receiver and the load-balancing host index are the other
 * state shared between calls.
 */
package com.solmevo.crystaltv;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.solmevo.http.HttpDataFetcher;
import com.solmevo.video.CrystalVideoView;
import com.evnezo.crashreporter.MemLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ApplicationInfo {
	public static final int VERSION_UNKNOWN = -1;
	/**
	 * Device class codes returned by getDeviceclass.
	 */
	public static final int DC_C2_ARM6          = 6;
	public static final int DC_MPEG4            = 5;
	public static final int DC_H264_NORMAL      = 3;
	public static final int DC_H264_WIDE        = 14;
	public static final int DC_HONEYCOMB        = 25;
	
	/**
	 * Marks currentHostIndex as not yet chosen.
	 */
	private final static int NONE = -1; 
	
	private static final ApplicationInfo INSTANCE = new ApplicationInfo();
	
	private Context context;
	/**
	 * Index into Settings.BALANCING_HOSTS, or NONE until getServiceHostName picks one at random.
	 */
	private int currentHostIndex;
	/**
	 * Only a true result is cached; a false result makes the next call run the native probe again.
	 */
	private boolean isJniHackWorkingCachedValue;
    
	private boolean mCachedIsInAppBillingAvailableValue;
	
	public ApplicationInfo() {
		currentHostIndex = NONE;
		isJniHackWorkingCachedValue = false;
		}

	public boolean isNativeBitmapBufferAvailable()
		{
		// From Froyo on, the native bitmap buffer is assumed to be available; older releases ask
		// CrystalVideoView's probe.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			{
			return true;
			}
		else
			{
			return isJniHackWorkingCachedValue || (isJniHackWorkingCachedValue = CrystalVideoView.isJniHackWorking());
			}      
		}
	
	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public static ApplicationInfo getInstance()
		{
		return INSTANCE;
		}
  
	public void setContext(Context context)
		{
		this.context = context;
		}
  
	public Intent getMarketIntent()
		{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solmevo.crystaltv"));
		}
  
	public boolean isNativeEngineUsed(Context context)
		{
		// True only when the "prefsUseCrystalEngine" preference (default false) is set and the
		// native bitmap buffer is available.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean r = prefs.getBoolean("prefsUseCrystalEngine", false);

		return r && isNativeBitmapBufferAvailable();
	}
  
	public int getDeviceclass(Context context)
		{
				// Kept when no rule below matches: a pre-Honeycomb device whose screen is wider
				// than 4:3 and whose cpuinfo Hardware name is not "hero".
				int device = DC_H264_WIDE;
				// Honeycomb and later skip all the hardware and screen checks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					device = DC_HONEYCOMB;
				else
					{
  					WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
  					Display display = wm.getDefaultDisplay();
  
  					boolean oldCPU = isOldCPU();
  					// An ARMv6 CPU gets the ARMv6 class only when the native engine is in use;
  					// otherwise it falls through to the ratio test like any other device.
  					if (oldCPU && isNativeEngineUsed(context))
  						{
  						device = DC_C2_ARM6;
  						}
  					else
  						{
  						float ratio;
  						// The ratio is always the long side over the short side, so an 800x480
  						// landscape screen and a 480x800 portrait screen both give 1.67.
  						if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
  							ratio = (float)display.getWidth() / display.getHeight();
  						else
  							ratio = (float)display.getHeight() / display.getWidth();
  						// A ratio of at most 4:3, for example 640x480 giving 1.33, selects the
  						// normal H.264 class; a wider screen gets MPEG-4 only on "hero" hardware.
  						if (ratio <= (float)4/3) {
  							device = DC_H264_NORMAL;
  						} else if ("hero".equalsIgnoreCase(ApplicationInfo.getInstance().getModel())) {
  							device = DC_MPEG4;
  						}
  					}
				}
				return device;
		}
  
	private boolean start = true;
	
	/**
	 * Uses the stored Context. Unregistering must go through the same Context and only after this
	 * call, because the receiver field stays null until then.
	 */
	public void registerScreenStateReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateReceiver = new ScreenReceiver();
		context.registerReceiver(screenStateReceiver, filter);
	}
	
	public void unregisterScreenStateReceiver() {
		context.unregisterReceiver(screenStateReceiver);
	}
	
	/**
	 * Starts true, so isAppVisible relies on process importance alone until the first screen-off
	 * broadcast.
	 */
	private boolean isScreenOn = true;
	private ScreenReceiver screenStateReceiver;
	
	   /**
	    * Writes the outer instance's isScreenOn, which isAppVisible reads.
	    */
	   private class ScreenReceiver extends BroadcastReceiver {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	                isScreenOn = false;
	            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	                isScreenOn = true;
	            }
	        }

	    }
	
	/**
	 * Finds this app's process by matching process name against package name, and the first match
	 * decides. Lower importance values are more foreground, so IMPORTANCE_VISIBLE or anything
	 * below it counts as visible. If no process matches, the result is false.
	 */
	public boolean isAppVisible() {
		ActivityManager actvityManager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
	    List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
	    boolean isProcessVisible = false;
	    for (int i = 0; i < procInfos.size(); i++) {
	      ActivityManager.RunningAppProcessInfo info = procInfos.get(i);
	    	if (info.processName.equals(context.getPackageName())) {
	    		isProcessVisible = (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE); 
	    		break; 
	    	}
	    }
	    
	    return isProcessVisible && isScreenOn;
	}
    
	public int getAppBuild()
		{
		// Stays VERSION_UNKNOWN if the package lookup throws.
		int build = VERSION_UNKNOWN;
		try
			{
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0); 
			build = info.versionCode; 
			}
		catch(Exception e)
			{
		    MemLog.e("ctv", "ApplicationInfo: getAppVersion()", e);
			}
		return build;
		}

	public String getAppVersion()
		{
		// Stays null if the package lookup throws.
		String version = null;
		try
			{
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0); 
			version = info.versionName; 
			}
		catch(Exception e)
			{
		    MemLog.e("ctv", "ApplicationInfo: getAppVersion()", e);
			}
		return version;
		}

	public String getModel()
		{
		// Returns the text after the colon on the last line containing "Hardware", so "Hardware :
		// foo" gives "foo", or an empty string when no line matches.
		String[] lines = readLines("/proc/cpuinfo");
		String res = "";
		for (String line : lines)
			if (line.contains("Hardware"))
				res = line.split(":")[1].trim();
		return res;
		}
		
	public String getFrequency()
		{
		String[] lines = readLines("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
		// The first line of the file, trimmed, as the kernel writes it.
		return lines[0].trim();
		}
	
	protected String[] readLines(String fromFile)
		{
		File f = new File(fromFile);
		FileInputStream input = null;
		
		try {
			input = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			// not expected on a device
			MemLog.w("ctv", "Navigator: readLines(): file not found " + fromFile + ", WTF?! Running windows?");
		}

		String content = "";
		try {
			// If readStream throws, content stays empty and the split yields a one-element array
			// holding an empty string, so callers indexing [0] still get a value.
			content = new String(HttpDataFetcher.readStream(input));
		} catch (IOException e) {
      MemLog.w("ctv", "Navigator: getFrequency(): " + e.toString());
		}
		
		return content.split("\n");
		}
		
	public boolean isOldCPU()
		{
		// True as soon as any cpuinfo line contains both "Processor" and "ARMv6".
		String[] lines = readLines("/proc/cpuinfo");
		for (String line : lines)
			if (line.contains("Processor") && line.contains("ARMv6"))
				return true;
		return false;
		}
			
	public boolean isAppDebuggable()
		{
		// Stays false if the package lookup throws; otherwise it reflects the FLAG_DEBUGGABLE bit
		// of the application flags.
		boolean b = false;
		try
			{
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0); 
			b = ((info.applicationInfo.flags &= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0); 
			}
		catch(Exception e)
			{
		    MemLog.e("ctv", "ApplicationInfo: getAppVersion()", e);
			}
		return b;
		}
	
	public boolean isInAppBillingAvailable() {
		// Always false, so getDefaultVariables always sends "0" for in-app billing.
		return false;
		}

	/**
	 * Put in front of the identifiers built below.
	 */
	private static String PARAM_PREFIX = "and-"; 
		
	public String getAndroidId(Context context) {
		return getAndroidId(context, true);
		}
	
	private String getAndroidId(Context context, boolean prefixed) {
		String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		String res;
		// A null or empty Android ID becomes "none", so the prefixed form is then "and-none".
		if (id == null || id.length() <= 0)
			res = "none";
		else
			res = id;
		
		if (prefixed)
			res = PARAM_PREFIX + res;
		return res;
	}
	
	/**
	 * Hashes the unprefixed Android ID joined with the MAC through Utils.md5. Returns "and-none"
	 * when no MAC is available or MD5 is missing.
	 */
	public String getHashedMac(Context context)
		{
		String defaultRes = PARAM_PREFIX + "none";
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String mac = wm.getConnectionInfo().getMacAddress();
		if (mac == null || mac.length() <= 0)
			return defaultRes;
		try
			{
			return PARAM_PREFIX + Utils.md5(getAndroidId(context, false) + mac);
			}
		catch (NoSuchAlgorithmException e)
			{
			return defaultRes;
			}
		}

	public String getUniqueId()
		{
		SharedPreferences settings = context.getSharedPreferences("atv_prefs",  Context.MODE_PRIVATE);
		String uuid = settings.getString("uuid", null);
		// Created and committed only once; later calls, and getUidString, read the same "uuid" key
		// back.
		if (uuid == null || uuid.length() <= 0)
			{
			uuid = UUID.randomUUID().toString();
			settings.edit().putString("uuid", uuid).commit();
			}
		return PARAM_PREFIX + uuid;		
		}
		
	/**
	 * Keeps two values in "atv_prefs". "hashedmac" is written once, at the first call that can
	 * read a MAC. "uuid" is written once if absent: the MAC hash when a MAC exists, otherwise a
	 * random UUID. The saved MAC hash is preferred as the id. With url true the result is a query
	 * fragment such as deviceuid=and-H, with &deviceuid2=and-U added only when the saved uuid
	 * differs from the hash. With url false it is the prefixed id alone.
	 */
	public String getUidString(boolean url)
		{
		SharedPreferences settings = context.getSharedPreferences("atv_prefs",  Context.MODE_PRIVATE);
		String savedUid = settings.getString("uuid", null);

		String mac = null;
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		try
			{
			// A missing permission leaves mac null, which the checks below treat as having no MAC.
			mac = wm.getConnectionInfo().getMacAddress();
			}
		catch (SecurityException e)
			{
			// ignore
			}
		String androidId = getAndroidId(context, false);
		String macBasedUid = null;
		try
			{
			macBasedUid = Utils.md5(androidId + mac);
			}
		catch (NoSuchAlgorithmException e1)
			{
			e1.printStackTrace();
			}
		// The stored hash is only ever computed from a real, non-empty MAC.
		if (!settings.contains("hashedmac") && androidId != null && mac != null && mac.length() > 0)
			settings.edit().putString("hashedmac", macBasedUid).commit();

		// A uuid already written, for example by getUniqueId, is never replaced.
		if (savedUid == null)
			{
			if (androidId == null || mac == null || mac.length() <= 0)
				{
				String uuid = UUID.randomUUID().toString();
				settings.edit().putString("uuid", uuid).commit();
				}
			else
				{
				settings.edit().putString("uuid", macBasedUid).commit();
				}
			}
		
		// Read again after the commits above, so it includes a uuid written during this call.
		String deviceuid2 = settings.getString("uuid", null);
		String savedHashedMac = settings.getString("hashedmac", null);
		StringBuilder res = new StringBuilder();
		if (url)
			{
			if (savedHashedMac != null)
				{
				res.append("deviceuid=").append(PARAM_PREFIX).append(savedHashedMac);
				if (!savedHashedMac.equals(deviceuid2))
					res.append("&deviceuid2=").append(PARAM_PREFIX).append(deviceuid2);
				}
			else
				{
				res.append("deviceuid=").append(PARAM_PREFIX).append(deviceuid2);
				}
			}
		else
			{
			if (savedHashedMac != null)
				{
				res.append(PARAM_PREFIX).append(savedHashedMac);
				}
			else
				{
				res.append(PARAM_PREFIX).append(deviceuid2);
				}
			}
		return res.toString();
		}
		
	public HashMap<String, String> getDefaultVariables(Context context)
		{
		HashMap<String, String>res = new HashMap<String, String>();
		res.put("id", getUidString(false));
		// Formatted as name and build code, e.g. "2.1 (45)", or "null (-1)" when both lookups
		// fail.
		res.put("version", getAppVersion() + " (" + getAppBuild() + ")");
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// "1" only when the SIM is ready, the same check AutoSendSMSAction makes before sending.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
			res.put("auto-sms", "1");
		else
			res.put("auto-sms", "0");
		res.put("platformclass", "13");
		res.put("platform", "Android");
		res.put("android-in-app-billing", isInAppBillingAvailable() ? "1" : "0");
		
		return res;
		}
		
	public String getServiceHostName()
		{
		if (currentHostIndex == NONE)
			 currentHostIndex = (int)Math.floor(Math.random() * Settings.BALANCING_HOSTS.length);
		String res = Settings.BALANCING_HOSTS[currentHostIndex];
		// A set balancer port is appended as host:port.
		if (mBalancerPort != null)
			res = res + ":" + mBalancerPort;
		return res;
		}
		
	private String mBalancerPort = null;

	public void setBalancerPort(String balancerPort)
		{
		this.mBalancerPort	= balancerPort;
		}
		
	public boolean isBalanced()
		{
		return mBalancerPort != null;
		}
		
	public void switchHost()
		{
		 // Advances round-robin with wrap-around: with three hosts, index 2 becomes 0. Called
		 // before any host is chosen, it moves from NONE (-1) to 0.
		 currentHostIndex++;
		 if (currentHostIndex == Settings.BALANCING_HOSTS.length)
		 	currentHostIndex = 0;
		}
		
	public boolean hasMarket()
		{
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solmevo.crystaltv"));
		// True when any activity resolves the same store intent that getMarketIntent builds.
		List<ResolveInfo> result = context.getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return !result.isEmpty();
		}
		
	protected String getNetstatus(Context context)
		{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		String netstatus;
		// Returns "[null]" when there is no active network, and "cellular" for every type other
		// than Wi-Fi.
		if (ni == null)
			netstatus = "[null]";
		else if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			{
			netstatus = "wifi";
			}
		else
			{
			netstatus = "cellular";
			}
		return netstatus;
		}
	}
