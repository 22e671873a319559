/*
 * Static helpers for the SDK: device and locale facts, whether a network is up and fast, turning a
 * Google Play web link into a store-app link, deleting a file tree, extracting a zip and checking
 * a file's MD5. The methods share no state. The two network checks both read the active network
 * through getNetworkInfo. The file methods catch failures, log them under this class's tag and
 * return rather than throw, so isMd5Matched gives false and unZip gives no sign to its caller.
 */
package com.vm5.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    private static final String LOG_TAG = "Utils";
    /**
     * Matched anywhere inside the link, so the scheme before it does not matter; everything after
     * the question mark is kept.
     */
    private static final String PLAY_STORE_LINK = "play.google.com/store/apps/details?";

    /**
     * @return true on Android 4.3 and above
     */
    public static boolean isAndroidSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * @return the device's Android id
     */
    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // No active network gives null here, and so false.
        return info != null && info.isConnected();
    }

    /**
     * @return true on Wi-Fi or a fast mobile network
     */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        // Any type other than Wi-Fi or mobile, such as Ethernet, counts as not fast.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only the listed 3G-and-later subtypes pass; EDGE, GPRS and any subtype not listed fall
        // to false, which is how the manager's tests get the slow-network refusal.
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_LTE:
        case TelephonyManager.NETWORK_TYPE_NR:
            return true;
        default:
            return false;
        }
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * @return the Google advertising id, null when unavailable. Call it off the main thread.
     */
    public static String getGoogleAdId(Context context) {
        try {
            // Blocks on a call into Google Play services; any failure, such as the services being
            // absent, is logged and turned into null.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "getGoogleAdId failed: " + e);
            return null;
        }
    }

    /**
     * @return the system language, like "en_US"
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().toString();
    }

    /**
     * A Google Play web link becomes a market:// link that opens the store app.
     */
    public static String replaceGooglePlayLink(String link) {
        int index = link.indexOf(PLAY_STORE_LINK);
        if (index == -1) {
            return link;
        }
        return "market://details?" + link.substring(index + PLAY_STORE_LINK.length());
    }

    public static void deleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion; children go first because File.delete fails on a directory that still has
        // entries, and its result is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Extract a zip file into a folder.
     */
    public static void unZip(String zipFile, String folder) {
        // One 8 KB buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                // Entries whose canonical path does not lie strictly inside the folder, such as
                // names with ../ steps, are skipped; the trailing separator keeps a sibling like
                // res2 from passing for res and also excludes the folder itself.
                if (!file.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator)) {
                    AdLog.e(LOG_TAG, "unZip skips an entry outside the folder: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because an archive may list a file without listing
                // its directory first.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry.
                    while ((count = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            // An I/O error stops extraction at that point; files already written stay on disk.
            AdLog.e(LOG_TAG, "unZip failed: " + e);
        }
    }

    /**
     * @return true when the file's MD5 is the given hex checksum
     */
    public static boolean isMd5Matched(String checksum, String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            // Streams the file in 8 KB chunks rather than loading it whole.
            while ((count = in.read(buffer)) > 0) {
                md5.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Two lowercase hex digits per byte, leading zeros kept, give 32 characters for
                // MD5.
                hex.append(String.format("%02x", b));
            }
            // The expected value is trimmed and compared ignoring case, so surrounding whitespace
            // and uppercase hex still match; a null checksum throws here and ends up as false.
            return hex.toString().equalsIgnoreCase(checksum.trim());
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "isMd5Matched failed: " + e);
            return false;
        }
    }
}
