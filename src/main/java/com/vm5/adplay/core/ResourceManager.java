/*
 * Keeps the ad's interface images and a shared resource package on local storage under the app's
 * files directory, and caches decoded drawables keyed by negative integer resource ids.
 * initCommonResource asks MaterialRequestClient for the latest material version and package URL.
 * It compares that version with the number stored in version.txt, then either verifies file
 * checksums or clears the folder and downloads the zip through ResourceFetchTask. Every download
 * result goes to notifyFetchResult. For the package it unzips the file, re-verifies checksums,
 * posts a handler message, records the version and deletes the zip. Callers map ids to file names
 * and paths and call getResource, which decodes a file on first use and scales it by screen
 * density.
 */
package com.vm5.adplay.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.adplay.Constants;
import com.vm5.network.FileDownloadClient;
import com.vm5.network.MaterialRequestClient;
import com.vm5.utils.AdLog;
import com.vm5.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {
  public static final String TAG = "ResourceManager";
  public static final int BITMAP_ONE_QUATER = 4;
  public static final int BITMAP_HALF = 2;

  private static final String RESOURCE_DIR_NAME = "adplay_res";

  public static final int ADPLAY_WORDING_RESOURCE_ID = -98;
  public static final String ADPLAY_WORDING = "adplay_wording.json";
  public static final int RESOURCE_PACKAGE_RESOURCE_ID = -99;
  public static final String RESOURCE_PACKAGE = "android.zip";
  public static final int APK_BG_RESOURCE_ID = -100;
  public static final String APK_BG = "apk_bg.jpg";
  public static final int APK_BLUR_RESOURCE_ID = -101;
  public static final String APK_BLUR = "apk_blur.jpg";
  public static final int APK_ICON_RESOURCE_ID = -102;
  public static final String APK_ICON = "apk_icon.png";
  public static final int APK_TUTORIAL_RESOURCE_ID = -103;
  public static final String APK_TUTORIAL = "apk_tutorial.gif";

  public static final int CLOSE_BUTTON_DOWN_RESOURCE_ID = -1;
  public static final String CLOSE_BUTTON_DOWN = "exit_buttondown.png";
  public static final int CLOSE_BUTTON_UP_RESOURCE_ID = -2;
  public static final String CLOSE_BUTTON_UP = "exit_buttonup.png";
  public static final int BADNET_WORDING_RESOURCE_ID = -3;
  public static final String BADNET_WORDING = "badnet_wording.png";
  public static final int TRIAL_NOW_WORDING_RESOURCE_ID = -4;
  public static final String TRIAL_NOW_WORDING = "trial_now_wording.png";
  public static final int INTRO_EXCEPTION_WORDING_RESOURCE_ID = -5;
  public static final String INTRO_EXCEPTION_WORDING = "intro_exception_wording.png";
  public static final int POORNET_WORDING_RESOURCE_ID = -6;
  public static final String POORNET_WORDING = "poornet_wording.png";
  public static final int OOPS_WORDING_RESOURCE_ID = -7;
  public static final String OOPS_WORDING = "oops.png";
  public static final int ADPLAY_LOGO_RESOURCE_ID = -8;
  public static final String ADPLAY_LOGO = "adplay_logo.png";
  public static final int POWERED_BY_ADPLAY_RESOURCE_ID = -9;
  public static final String POWERED_BY_ADPLAY = "powerby_adplay.png";

  public static final String RESOURCE_VERSION = "version.txt";
  public static final String RESOURCE_FILELIST = "filelist.txt";

  public static final String PNG_POSTFIX = ".png";

  /**
   * Path-type codes read by getFilePath; any other value falls through to the root folder.
   */
  public static final int ROOT = 0;
  public static final String PORTRAIT_DIR = "/portrait";
  public static final int PORTRAIT = 1;
  public static final String LANDSCAPE_DIR = "/landscape";
  public static final int LANDSCAPE = 2;
  public static final String COMMON_DIR = "/common";
  public static final int COMMON = 3;

  private Context context;
  private Handler handler;

  // resources path
  private String rootPath;
  private String portraitPath;
  private String landscapePath;
  private String commonPath;

  /**
   * Filled only by buildResourceFromFile, which stores BitmapDrawable instances alone;
   * releaseResource and release depend on that when they cast.
   */
  private HashMap<Integer, Drawable> drawableCache;
  /**
   * Maps absolute file path to the checksum read from filelist.txt; verifyChecksums rebuilds it on
   * every run.
   */
  private HashMap<String, String> checksumMap;
  /**
   * Version of the package currently being downloaded; 0 means no update is pending, so
   * writeLocalVersion writes nothing.
   */
  private int pendingCommonVersion = 0;

  // resource map
  private String[] resourceFileNames = { CLOSE_BUTTON_DOWN, CLOSE_BUTTON_UP, BADNET_WORDING, TRIAL_NOW_WORDING,
      INTRO_EXCEPTION_WORDING, POORNET_WORDING, OOPS_WORDING, ADPLAY_LOGO, POWERED_BY_ADPLAY, ADPLAY_WORDING,
      RESOURCE_PACKAGE };

  /**
   * Parallel to resourceFileNames: the id at index i names the file at index i, so both arrays
   * must be reordered or extended together or idToName returns the wrong file.
   */
  private int[] resourceIds = { CLOSE_BUTTON_DOWN_RESOURCE_ID, CLOSE_BUTTON_UP_RESOURCE_ID, BADNET_WORDING_RESOURCE_ID,
      TRIAL_NOW_WORDING_RESOURCE_ID, INTRO_EXCEPTION_WORDING_RESOURCE_ID, POORNET_WORDING_RESOURCE_ID,
      OOPS_WORDING_RESOURCE_ID, ADPLAY_LOGO_RESOURCE_ID, POWERED_BY_ADPLAY_RESOURCE_ID, ADPLAY_WORDING_RESOURCE_ID,
      RESOURCE_PACKAGE_RESOURCE_ID, };

  /**
   * Initialize the resource storage, create resource folder if needed.
   * 
   * @param context
   * @param handler
   */
  public ResourceManager(Context context, Handler handler) {
    drawableCache = new HashMap<Integer, Drawable>();
    checksumMap = new HashMap<String, String>();

    this.handler = handler;
    this.context = context;

    // create resource folder under the app's files directory
    File adplayResDir = new File(context.getFilesDir(), RESOURCE_DIR_NAME);
    // A plain file already named adplay_res cannot hold subfolders, so in that case the root falls
    // back to the files directory itself.
    if (adplayResDir.exists()) {
      if (adplayResDir.isDirectory()) {
        rootPath = adplayResDir.getAbsolutePath();
      } else {
        rootPath = context.getFilesDir().getAbsolutePath();
      }
    } else {
      // The result of mkdirs is not checked; rootPath points at the folder either way.
      adplayResDir.mkdirs();
      rootPath = adplayResDir.getAbsolutePath();
    }
    // These subfolder paths are only computed here; folders are created later, when
    // ResourceFetchTask calls mkdirs on a download's parent folder.
    portraitPath = rootPath + PORTRAIT_DIR;
    landscapePath = rootPath + LANDSCAPE_DIR;
    commonPath = rootPath + COMMON_DIR;

    AdLog.d(TAG, "mAdplayResAbsPath = " + rootPath);
    AdLog.d(TAG, "mAdplayResAbsPortraitPath = " + portraitPath);
    AdLog.d(TAG, "mAdplayResAbsLandscapePath = " + landscapePath);
    AdLog.d(TAG, "mAdplayResAbsCommonPath = " + commonPath);
  }

  /**
   * Returns the integer on the first line of version.txt in the root folder, or 0 when the file is
   * missing, empty or unreadable. A first line that is not a plain integer makes parseInt throw
   * NumberFormatException, which is not caught here.
   */
  private int readLocalVersion() {
    int version = 0;
    File versionFile = new File(getFilePath(RESOURCE_VERSION));
    if (versionFile != null && versionFile.exists()) {
      InputStream input = null;
      try {
        input = new FileInputStream(versionFile);
      } catch (FileNotFoundException e) {
        if (AdLog.isErrorLoggingEnabled()) {
          e.printStackTrace();
        }
        return version;
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      try {
        String line = reader.readLine();
        if (line != null) {
          version = Integer.parseInt(line);
        }
      } catch (IOException e) {
        if (AdLog.isErrorLoggingEnabled()) {
          e.printStackTrace();
        }
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return version;
  }

  /**
   * Runs only from notifyFetchResult after the extracted package has passed verifyChecksums, so
   * version.txt advances only for content that matched its checksums.
   */
  private void writeLocalVersion() {
    if (pendingCommonVersion == 0) {
      return;
    }

    File versionFile = new File(getFilePath(RESOURCE_VERSION));

    FileWriter filewriter = null;
    try {
      filewriter = new FileWriter(versionFile);
      filewriter.write(String.valueOf(pendingCommonVersion));
    } catch (IOException e) {
      if (AdLog.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    } finally {
      if (filewriter != null) {
        try {
          filewriter.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Get absolute file path.
   * 
   * @param fileName
   * @return absolute file path.
   */
  public String getFilePath(String fileName) {
    // Resolves the name directly in the root folder with no subfolder.
    return getFilePath(fileName, ROOT, null);
  }

  /**
   * Get absolute file path.
   * 
   * @param fileName
   * @return absolute file path.
   */
  public String getFilePath(String fileName, int path_type, String sub_dir) {
    // Builds root, orientation or common folder plus optional subfolder plus name; for example
    // "oops.png" with PORTRAIT and sub_dir "x" gives rootPath + "/portrait/x/oops.png". new File
    // drops the trailing slash added below.
    String path;
    switch (path_type) {
    case PORTRAIT:
      path = portraitPath;
      break;
    case LANDSCAPE:
      path = landscapePath;
      break;
    case COMMON:
      path = commonPath;
      break;
    case ROOT:
    default:
      path = rootPath;
      break;
    }

    if (sub_dir != null) {
      path = path + "/" + sub_dir + "/";
    }

    return (new File(path, fileName)).getAbsolutePath();
  }

  /**
   * Init Common Resource
   */
  public void initCommonResource() {
    // The callbacks run after the request completes, so the version check and any download happen
    // asynchronously; the outcome reaches the caller only through handler messages.
    MaterialRequestClient.get(new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AdLog.d(TAG, "MaterialRequestClient get success: " + response.toString());

        // The local version is read inside the callback, after the server has answered.
        int current_ver = readLocalVersion();

        int latest_ver = 0;
        String url = null;
        try {
          // If either field is missing, latest_ver stays 0 and url stays null. The version test
          // then fails, and if checksums also fail the update starts with a null url, which
          // ResourceFetchTask.start rejects without sending any message.
          latest_ver = response.getInt("material_version");
          url = response.getString("pack_url");
        } catch (JSONException e) {
          if (AdLog.isErrorLoggingEnabled()) {
            e.printStackTrace();
          }
        }
        AdLog.d(TAG, "latest_ver: " + latest_ver + ", local_ver: " + current_ver);

        // Example: a server version of 5 against a local version of 3 downloads the package. Equal
        // versions of 3 fall to checksum verification, which downloads only if a listed file is
        // missing or altered.
        if (latest_ver > current_ver) {
          updateCommonResource(url, latest_ver);
        } else { // check md5
          if (verifyChecksums()) {
            // Local files already match, so success is reported without downloading.
            Message msg = handler.obtainMessage(Constants.MSG_COMMON_RESOURCE_LOADED);
            handler.sendMessage(msg);
          } else {
            updateCommonResource(url, latest_ver);
          }
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        AdLog.e(TAG, "MaterialRequestClient get failed: " + statusCode);
        // Both failure overloads report the package id, so the handler gets
        // MSG_RESOURCE_LOADED_FAILED with arg1 set to the package id.
        notifyFetchResult(RESOURCE_PACKAGE_RESOURCE_ID, false);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        AdLog.e(TAG, "MaterialRequestClient get failed: " + response);
        notifyFetchResult(RESOURCE_PACKAGE_RESOURCE_ID, false);
      }
    });
  }

  /**
   * Update common resource.
   * 
   * @param pkg_url
   * @param version
   */
  private void updateCommonResource(String pkg_url, int version) {
    AdLog.d(TAG, "updateCommonResource: url = " + pkg_url + ", ver = " + version);

    // Stored before the download so notifyFetchResult can persist it once the extracted files
    // verify.
    pendingCommonVersion = version;

    // Passes the root folder to Utils.deleteRecursive before downloading, so files from the old
    // package do not mix with the new one.
    cleanResourceFiles();

    // The drawable cache never holds the package id through the shown paths, so fetchResource
    // starts a real download here.
    fetchResource(context, pkg_url, RESOURCE_PACKAGE_RESOURCE_ID, null, RESOURCE_PACKAGE);
  }

  /**
   * Convert resource id to file name.
   * 
   * @param id
   *          resource id.
   * @return corresponding resource file name.
   */
  public String idToName(int id) {
    // Searches the parallel arrays first; ids found there never reach the switch below.
    for (int i = 0; i < resourceIds.length; i++) {
      if (resourceIds[i] == id) {
        return resourceFileNames[i];
      }
    }

    String name = null;
    switch (id) {
    case RESOURCE_PACKAGE_RESOURCE_ID:
      name = RESOURCE_PACKAGE;
      break;
    case APK_ICON_RESOURCE_ID:
      name = APK_ICON;
      break;
    case APK_BG_RESOURCE_ID:
      name = APK_BG;
      break;
    case APK_TUTORIAL_RESOURCE_ID:
      name = APK_TUTORIAL;
      break;
    default:
      break;
    }

    // Unknown ids, including APK_BLUR_RESOURCE_ID, return null. Passing that null on to
    // getFilePath fails, because java.io.File rejects a null child name.
    return name;
  }

  /**
   * Check the file if exists.
   * 
   * @param key
   *          resource id.
   * @param res_type
   *          resource type PORTRAIT | LANDSCAPE.
   * @param sub_dir
   *          resource sub directory.
   * @return whether the file exists.
   */
  public boolean isResourceDownloaded(int key, int res_type, String sub_dir) {
    // Checks only the file on disk in the given folder; a drawable in the cache does not count.
    String fileName = idToName(key);
    File file = new File(getFilePath(fileName, res_type, sub_dir));
    return file.exists();
  }

  /**
   * Check the drawable cache if has the resource.
   * 
   * @param key
   *          resource id.
   * @return has the resource or not.
   */
  public boolean hasResource(int key) {
    // Checks only the in-memory cache, not whether the file exists on disk.
    return drawableCache.get(key) != null;
  }

  /**
   * Get drawable refer to the resource id.
   * 
   * @param key
   *          resource id.
   * @return the drawable.
   */
  public Drawable getResource(int key) {
    // Sample size 1 decodes at full resolution from the root folder.
    return getResource(key, 1, ROOT, null);
  }

  /**
   * Get drawable refer to the resource id.
   * 
   * @param key
   *          resource id.
   * @param res_type
   *          resource type.
   * @param sub_dir
   *          resource sub directory.
   * @return the drawable.
   */
  public Drawable getResource(int key, int res_type, String sub_dir) {
    return getResource(key, 1, res_type, sub_dir);
  }

  /**
   * Get drawable refer to the resource id and inSampleSize.
   * 
   * @param key
   *          resource id.
   * @param inSampleSize
   *          inSampleSize
   * @param res_type
   *          resource type.
   * @param sub_dir
   *          resource sub directory.
   * @return the drawable.
   */
  public Drawable getResource(int key, int inSampleSize, int res_type, String sub_dir) {
    // A cache hit ignores inSampleSize, res_type and sub_dir, so the same id loaded from the
    // portrait and landscape folders shares one cached drawable until releaseResource removes it.
    Drawable image;
    if (hasResource(key)) {
      image = drawableCache.get(key);
    } else {
      String fileName = idToName(key);
      // On a miss, builds from disk; if the file is missing or cannot be decoded, nothing is
      // cached and null is returned.
      buildResourceFromFile(context, getFilePath(fileName, res_type, sub_dir), key, inSampleSize);
      image = drawableCache.get(key);
    }
    return image;
  }

  /**
   * Remove resource from drawable cache.
   * 
   * @param key
   *          resource id.
   */
  public void releaseResource(int key) {
    if (hasResource(key)) {
      // Recycling frees the bitmap's pixels, so no view may still be drawing this drawable when it
      // is released.
      BitmapDrawable bitmap_drawable = (BitmapDrawable) drawableCache.remove(key);
      if (bitmap_drawable != null) {
        if (bitmap_drawable.getBitmap() != null) {
          bitmap_drawable.getBitmap().recycle();
        }
      }
    }
  }

  /**
   * Release resource.
   */
  public void release() {
    // Recycles every cached bitmap before clearing the map, so any drawable handed out earlier
    // becomes unusable.
    for (Map.Entry<Integer, Drawable> entry : drawableCache.entrySet()) {
      BitmapDrawable bitmap_drawable = (BitmapDrawable) entry.getValue();
      if (bitmap_drawable != null) {
        if (bitmap_drawable.getBitmap() != null) {
          bitmap_drawable.getBitmap().recycle();
        }
      }
    }
    drawableCache.clear();

    // Only requests a collection; the VM may ignore it.
    System.gc();
  }

  /**
   * Delete all resource files.
   */
  private void cleanResourceFiles() {
    AdLog.d(TAG, "cleanResourceFiles");

    File file = new File(rootPath);
    if (file != null && file.exists() && file.isDirectory()) {
      Utils.deleteRecursive(file);
    }
  }

  /**
   * Download resource from server and store to local.
   * 
   * @param context
   *          context.
   * @param url
   *          resource url.
   * @param id
   *          resource id.
   * @param sub_dir
   *          resource sub directory.
   * @param fileName
   *          resource file name.
   */
  public void fetchResource(Context context, String url, int id, String sub_dir, String fileName) {
    // A cached drawable for the id counts as already fetched: success is reported at once and
    // nothing is downloaded or overwritten.
    if (drawableCache.get(id) == null) {
      new ResourceFetchTask(context, url, id, sub_dir, fileName).start();
    } else {
      notifyFetchResult(id, true);
    }
  }

  /**
   * Holds the arguments for one download and reports back through the outer notifyFetchResult.
   */
  private class ResourceFetchTask {
    int resourceId;
    String url;
    String folder;
    String fileName;
    Context context;

    public ResourceFetchTask(Context context, String url, int resourceId, String sub_dir, String fileName) {
      this.context = context;
      this.resourceId = resourceId;
      this.url = url;
      this.folder = sub_dir;
      this.fileName = fileName;

      AdLog.d("FetchImageTask resid: " + resourceId + ", url: " + url);
    }

    public void start() {
      // Missing inputs stop the task with only a log line; the handler gets no message for this
      // id.
      if (context == null || this.url == null || this.fileName == null) {
        AdLog.e(TAG, "FetchImageTask will not execute.");
        return;
      }

      // Always resolves under the root folder plus sub_dir, never the portrait, landscape or
      // common folders.
      File file = new File(getFilePath(this.fileName, ROOT, this.folder));
      // Creates any missing subfolders so the response handler can write the file.
      file.getParentFile().mkdirs();
      // The false flag makes the response overwrite the target file instead of appending to it.
      FileDownloadClient.get(this.url, new FileAsyncHttpResponseHandler(file, false) {
        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
          AdLog.d("FileDownloadClient success: " + file.getAbsolutePath());
          // For the package id this triggers unzip and verification inside notifyFetchResult; for
          // other ids it only posts MSG_RESOURCE_LOADED.
          notifyFetchResult(resourceId, true);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
          AdLog.e("FileDownloadClient failed: " + url + ", " + statusCode + ", " + throwable.getMessage());
          notifyFetchResult(resourceId, false);
        }
      });
    }
  }

  /**
   * Build resource from file.
   * 
   * @param context
   *          context.
   * @param filePath
   *          resource file path.
   * @param key
   *          resource id.
   */
  public void buildResourceFromFile(Context context, String filePath, int key) {
    buildResourceFromFile(context, filePath, key, 1);
  }

  /**
   * Build resource from file.
   * 
   * @param context
   *          context.
   * @param filePath
   *          resource file path.
   * @param key
   *          resource id.
   * @param inSampleSize
   *          inSampleSize.
   */
  public void buildResourceFromFile(Context context, String filePath, int key, int inSampleSize) {
    // A missing file is logged and leaves the cache unchanged, so getResource returns null.
    File imageFile = new File(filePath);
    if (!imageFile.exists()) {
      AdLog.e("buildResourceFromFile non-existed: " + filePath);
      return;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    // BitmapFactory decodes each dimension at 1/inSampleSize, rounding to a power of two; for
    // example, 2 turns a 400x200 file into 200x100.
    options.inSampleSize = inSampleSize;
    try {
      Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
      if (bitmap != null) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();
        // Treats the decoded pixel size as dp and converts it for this screen. At density 1.5 a
        // 75-pixel width becomes 112.5, truncated to 112; at density 1.0 the sizes match and no
        // copy is made.
        int display_bitmap_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmap_width, metrics);
        int display_bitmap_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmap_height, metrics);
        if (display_bitmap_width != bitmap_width || display_bitmap_height != bitmap_height) {
          Bitmap display_bitmap = Bitmap.createScaledBitmap(bitmap, display_bitmap_width, display_bitmap_height, true);
          BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), display_bitmap);
          if (bitmapDrawable != null) {
            drawableCache.put(key, bitmapDrawable);
          }
          // The unscaled original is no longer needed once the scaled copy exists; the sizes
          // differ on this branch, so the copy is a separate bitmap.
          bitmap.recycle();
        } else {
          BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
          if (bitmapDrawable != null) {
            drawableCache.put(key, bitmapDrawable);
          }
        }
      }
    } catch (Exception e) {
      if (AdLog.isErrorLoggingEnabled()) {
        AdLog.e("buildResourceFromFile failed:");
        e.printStackTrace();
      }
    }
  }

  /**
   * True when the id appears in resourceIds; the APK ids from -100 to -103 are not in that array.
   */
  private boolean isKnownResourceId(int srcId) {
    boolean result = false;
    for (int i = 0; i < resourceIds.length; i++) {
      if (resourceIds[i] == srcId) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * When an earlier verification filled checksumMap, this only checks that every listed file
   * exists and skips hashing. With an empty map it falls back to full checksum verification.
   */
  private boolean isCommonResourceComplete() {
    if (!checksumMap.isEmpty()) {
      for (Iterator<String> iterator = checksumMap.keySet().iterator(); iterator.hasNext();) {
        String path = iterator.next();
        File file = new File(path);
        if (!file.exists()) {
          return false;
        }
      }

      return true;

    } else { // check md5
      return verifyChecksums();
    }
  }

  /**
   * Reads filelist.txt from the root and checks every listed file against its checksum, stopping
   * at the first mismatch.
   */
  private boolean verifyChecksums() {
    boolean result = false;

    AdLog.d("Starting check common resource checksum...");
    // Cleared first so paths from an earlier list don't linger; after a mismatch the map holds
    // only the lines read up to that point.
    checksumMap.clear();

    String fileListPath = getFilePath(RESOURCE_FILELIST);
    File checksumFile = new File(fileListPath);
    if (!checksumFile.exists()) {
      AdLog.e("Missing File list: " + fileListPath);
      return result;
    }

    InputStream input = null;
    try {
      input = new FileInputStream(checksumFile);
    } catch (FileNotFoundException e) {
      if (AdLog.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
      return result;
    }

    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    try {
      String line = null;
      while ((line = reader.readLine()) != null) {
        // Each line must contain a space: the text before the first space is a path relative to
        // the root, and the rest is the checksum. For example, "<path> <sum>" maps rootPath/<path>
        // to <sum>.
        int index = line.indexOf(' ');
        String filepath = getFilePath(line.substring(0, index));
        String checksum = line.substring(line.indexOf(' ') + 1, line.length());
        checksumMap.put(filepath, checksum);
        AdLog.d("filename = " + filepath + ", checksum = " + checksum);

        // One mismatched or missing file ends the scan with false.
        if (Utils.isMd5Matched(checksum, filepath)) {
          continue;
        } else {
          AdLog.e(TAG, "MD5 mismatch: " + filepath);
          return result;
        }
      }
    } catch (IOException e) {
      if (AdLog.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
      return result;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
    }

    // Reached only when every line matched; an empty file list also yields true.
    result = true;
    return result;
  }

  /**
   * Notify the fetch result to the handler.
   * 
   * @param srcId
   * @param result
   */
  private void notifyFetchResult(int srcId, boolean result) {
    // Routes a download result to the handler; with a null handler nothing happens at all, not
    // even unzipping the package.
    Message msg;
    if (handler != null) {
      if (result) {
        if (srcId == RESOURCE_PACKAGE_RESOURCE_ID) {
          // Ready to extract
          AdLog.d("Starting to unzip the " + RESOURCE_PACKAGE + "...");
          String zipFilePath = getFilePath(RESOURCE_PACKAGE);
          // Extracts into the root folder, where verifyChecksums then expects filelist.txt and the
          // files it lists.
          Utils.unZip(zipFilePath, rootPath);

          if (verifyChecksums()) {
            msg = handler.obtainMessage(Constants.MSG_COMMON_RESOURCE_LOADED);
            handler.sendMessage(msg);

            // The version is recorded only after verification, so an interrupted or corrupt update
            // is retried on the next initCommonResource.
            writeLocalVersion();

            // The zip is deleted only on success; after a failed verification it stays on disk and
            // version.txt is not updated.
            Utils.deleteRecursive(new File(zipFilePath));

            AdLog.d("CommonResourceFinished...");
          } else {
            // arg1 carries the package id so the handler can tell which fetch failed.
            msg = handler.obtainMessage(Constants.MSG_RESOURCE_LOADED_FAILED, srcId, 0);
            handler.sendMessage(msg);
          }

        } else {
          // AdPlay resource download finished
          msg = handler.obtainMessage(Constants.MSG_RESOURCE_LOADED, srcId, 0);
          handler.sendMessage(msg);
        }
      } else {
        msg = handler.obtainMessage(Constants.MSG_RESOURCE_LOADED_FAILED, srcId, 0);
        handler.sendMessage(msg);
      }
    }
  }
}
