/*
 * App-wide constants: log and preference names, server URL templates, retry and thread limits, and
 * timings in milliseconds, plus a device description built once when the class loads.
 */
package com.solmevo.crystaltv;

import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class Settings {

  public static final String LOG_TAG = "ctv";

  public static final String PREFS_NAME = "atv_prefs";

  public static final int MAX_LOG_SIZE = 100;
  public static final int MAX_CRASH_REPORT_LOG_SIZE = 200;

  public static final int HIDE_HUD_DELAY = 5 * 1000;

  /**
   * Filled with String.format: base URL, brand, device info, system version, two ints for version
   * and device class, platform class, network status, and a trailing extra query string.
   */
  public static final String PLAYLIST_URL_TEMPLATE = "%s/tv/playlist.xml?brand=%s&system=Android&deviceinfo=%s&sysVersion=%s&version=%d&deviceclass=%d&platformclass=%s&netstatus=%s&%s";
  public static final String REG_URL_TEMPLATE = "%s/registercode?return=playlist.xml&brand=%s&deviceinfo=%s&package=%s&code=%s&platformclass=%s&%s";

  public static final String platformClass;
  public static final String deviceInfo;
  
  public static final int MAX_DOWNLOAD_RETRY_COUNT = 3;

  /**
   * Threads of DownloaderExecutor: downloads running at the same time.
   */
  public static final int DOWNLOAD_THREADS_COUNT = 2;
  
  public static final long PLAYLIST_UPDATE_TIMEOUT = 60 * 1000;
  public static final long PLAYLIST_UPDATE_TIMEOUT_SHORT = 10 * 1000;
  public static final int MAX_PLAYLIST_UPDATE_MISS_COUNT = 15;

  public static final String APP_MARKET_URL = "market://details?id=com.solmevo.crystaltv";

  public static final String[] BALANCING_HOSTS = {"http://u1.balancer.example", "http://u2.balancer.example"};
  
  public static final int GUIDE_UPDATE_DELAY = 60 * 1000; // 1 минута
  
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
   */
  public static final long LOGO_CACHE_EXPIRATION_DELAY = 24 * 60 * 60 * 1000;
  
  /**
   * Period between preview downloads in PreviewUpdater.
   */
  public static final long TIMEOUT_THUMBNAIL_UPDATE = 6 * 1000;

  public static final int PLAYLIST_EXCEPTIONS_COUNT_LIMIT = 3;

  static {

    // Uri.encode escapes spaces and punctuation so the text can go straight into the deviceinfo=
    // query parameter.
    deviceInfo = Uri.encode("System: Android " + Build.VERSION.RELEASE + ". "
        + "Model: " + Build.MODEL + ". "
        + "Other: " + Build.BOARD + " " + Build.BRAND + " " + Build.DEVICE + " " + Build.PRODUCT + ". "
        + "Language: " + Locale.getDefault().getLanguage());
    platformClass = "13";
  }
}
