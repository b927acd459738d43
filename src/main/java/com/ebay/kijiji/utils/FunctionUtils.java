/*
 * Static helpers for AES string encryption with a padded key and Base64 text, network and internet
 * checks, URL encoding, SDK level tests, process name lookup and launcher app detection.
 * dataEncode and dataDecode both derive their key through getEncryptionKey, so text encoded with
 * one key string decodes only with that same key string. Several helpers read the static
 * EBayApplication.context, which must be set before they run.
 */
package com.ebay.kijiji.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.ebay.kijiji.application.EBayApplication;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FunctionUtils {
    public static final int SPEECH_REQUEST_CODE = 1234;

    /**
     * Pads the key with digits (index % 10) up to the next length of 16, 24 or 32 characters, or
     * cuts it to 32: "abc" becomes "abc3456789012345"; a 16-character key is not kept as is but
     * padded to 24 by appending "67890123"; a null key throws.
     */
    public static String getEncryptionKey(String key) {
        String new_key = key;
        int count = new_key.length();
        if (count < 16) {
            for (int index = count; index < 16; index++)
                new_key = new_key + (index % 10);
            return new_key;
        } else if (count < 24) {
            for (int index = count; index < 24; index++)
                new_key = new_key + (index % 10);
            return new_key;
        } else if (count < 32) {
            for (int index = count; index < 32; index++)
                new_key = new_key + (index % 10);
            return new_key;
        } else
            return new_key.substring(0, 32);
    }

    public static String dataEncode(String key, String data) {
        // Key bytes use the default charset, and the "AES" transformation leaves mode and padding
        // to the provider, so decoding must run with the same provider defaults.
        SecretKeySpec skeySpec = new SecretKeySpec(getEncryptionKey(key).getBytes(), "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(data.getBytes());
            // NO_WRAP gives a single line of Base64 with no newlines; any failure returns null
            // rather than throwing.
            String encryptedString = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            return encryptedString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String dataDecode(String key, String data) {
        SecretKeySpec skeySpec = new SecretKeySpec(getEncryptionKey(key).getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Expects NO_WRAP Base64 as produced by dataEncode; bad Base64 or a failed decryption
            // ends in null.
            byte[] decrypted = Base64.decode(data, Base64.NO_WRAP);
            String decryped_string = new String(cipher.doFinal(decrypted));
            return decryped_string;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean checkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) EBayApplication.context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // True when an active network is connected or connecting; this does not test whether the
        // internet is reachable.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static String stringEncode(String str, String format) {
        String encoded_str = str;
        try {
            // If the charset name is unsupported, the input string is returned unencoded.
            encoded_str =  URLEncoder.encode(str, format);

            return encoded_str;
        } catch (UnsupportedEncodingException  e) {
            return encoded_str;
        }
    }

    public static boolean isSDKVersion(int sdkVersion) {
        // Example: on a device at API 21, isSDKVersion(19) is true and isSDKVersion(23) is false.
        return (Build.VERSION.SDK_INT >= sdkVersion);
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // The system may return null instead of a list; that case and an unmatched pid both give
        // null.
        if (runningAppProcesses == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    // checks internet connection by resolving a host name
    public static boolean isInternetConnected() {
        boolean result = true;
        try {

            // The lookup blocks on network I/O; any exception, including failed resolution or a
            // call on the main thread, yields false.
            InetAddress ipAddr = InetAddress.getByName("google.com");
            if (ipAddr.equals("")) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean checkInstalledApp(String packageName) {
        boolean isAppInstalled = false;

        // Only packages with a launcher activity are found, so an installed app without one
        // reports false; the package name must match exactly.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList =
                EBayApplication.context.getPackageManager().queryIntentActivities( mainIntent, 0);

        for(int index = 0; index < pkgAppsList.size(); index++) {
            if (packageName.equals(pkgAppsList.get(index).activityInfo.packageName)) {
                isAppInstalled = true;
                break;
            }
        }

        return isAppInstalled;
    }
}
