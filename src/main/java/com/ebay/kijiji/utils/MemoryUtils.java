/*
 * Persists app data in two separate stores: small values go to the default SharedPreferences, and
 * Serializable objects go to private files named by the key. Every method reaches storage through
 * the static EBayApplication.context. Writes use commit(), which blocks until the preferences are
 * written. Each read returns a fixed default when the key is absent, so callers cannot tell an
 * absent value from a stored default.
 */
package com.ebay.kijiji.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ebay.kijiji.application.EBayApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MemoryUtils {
    /**
     * Keys serve as preference keys or, with saveObjectData and getObjectData, as file names; the
     * same string in both stores refers to two unrelated values.
     */
    public final static String KEY_SESSION = "LOGIN_SESSION";
    public final static String KEY_GCM_REG_ID = "GC_REG_ID";
    public final static String KEY_EMAIL = "EMAIL";
    public final static String KEY_NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    public final static String KEY_CATEGORY_DATA = "CATEGORY_DATA";
    public final static String KEY_RECENT_SEARCH = "RECENT_SEARCH";
    public final static String KEY_RECENT_BROWSE = "RECENT_BROWSE";
    public final static String KEY_RECENT_CATEGORY = "RECENT_CATEGORY";
    public final static String KEY_WATCH_LIST = "WATCH_LIST";
    public final static String KEY_PROMOTIONS = "PROMOTIONS";
    public final static String KEY_POST_AD_ADDRESS = "POSTAD_ADDRESS";
    public final static String KEY_POST_AD_LOCATION = "POSTAD_LOCATION";
    public final static String KEY_TNC_READ = "TNC_READ";
    public final static String KEY_TEMP_PROFILE_PIC = "TEMP_PROFILE_PIC";
    public final static String KEY_TEMP_COVER_IMAGE = "TEMP_COVER_IMAGE";
    public final static String KEY_POPUP_JOBSAPP= "KEY_POPUP_JOBSAPP";
    public final static String KEY_APPLY_JOB_TIPS = "KEY_APPLY_JOB_TIPS";
    public final static String KEY_CACHE_LOCATIONS = "KEY_CACHE_LOCATIONS";
    public final static String FIRST_REPLY = "FIRST_REPLY";
    public final static String KEY_POST_USER_FOLLOWERS = "KEY_POST_USER_FOLLOWERS";
    public final static String SHOWCASE_DISPLAYED = "SHOWCASE_DISPLAYED_V1";

    public static void removeData(String key) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);
        // commit() writes synchronously, and its success result is ignored.
        preferences.edit().remove(key).commit();
    }

    /**
     * Each key should keep one type: reading it back with a getter of another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static void saveData(String key, String value) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);
        preferences.edit().putString(key, value).commit();
    }

    public static void saveData(String key, int value) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);
        preferences.edit().putInt(key, value).commit();
    }

    public static void saveData(String key, float value) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);
        preferences.edit().putFloat(key, value).commit();
    }

    public static void saveData(String key, boolean value) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void saveData(String key, long value) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);
        preferences.edit().putLong(key, value).commit();
    }

    /**
     * Overwrites the file for key with the serialized object; every object it references must also
     * be Serializable, or writing fails with an IOException that is only logged.
     */
    public static void saveObjectData(String key, Serializable object) {
        try {
            FileOutputStream fileOutputStream = EBayApplication.context.
                    openFileOutput(key, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (UIUtils.isDebugMode())
                Log.e("Gumtree IOException", "Save file failed as: " + e);
        }
    }

    /**
     * Returns null on any failure; callers cast the result to the type they saved.
     */
    public static Object getObjectData(String key) {
        Object object = null;
        try {
            FileInputStream fileInputStream = EBayApplication.context.openFileInput(key);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            object = objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (IOException e) {
            // A missing or unreadable file is deleted so a corrupt file does not fail every later
            // read; for a missing file the delete does nothing.
            EBayApplication.context.deleteFile(key);
        } catch (ClassNotFoundException e) {
        }

        // On ClassNotFoundException the file is kept and null is returned, unlike the IOException
        // path.
        return object;
    }

    public static String getStringData(String key) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);

        // An absent key gives "" here, -1 from the int, long and float getters, and false from the
        // boolean one, so a stored -1 or false looks the same as no value.
        return preferences.getString(key, "");
    }

    public static int getIntData(String key) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);

        // Example: getIntData(KEY) returns -1 both after saveData(KEY, -1) and after
        // removeData(KEY).
        return preferences.getInt(key, -1);
    }

    public static long getLongData(String key) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);

        return preferences.getLong(key, -1);
    }

    public static float getFloatData(String key) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);

        return preferences.getFloat(key, -1);
    }

    public static boolean getBooleanData(String key) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(EBayApplication.context);

        // getBooleanData for a flag that was never set, such as KEY_TNC_READ, returns false.
        return preferences.getBoolean(key, false);
    }
}
