package com.ebay.kijiji.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A small cache of Serializable objects, one file per key in the app's cache folder, each kept
 * for the time given when it was put.
 */
public class ACache {

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    private File file(String key) {
        return new File(dir, StringUtils.md5(key));
    }

    /**
     * Stores value under key for saveTime seconds.
     */
    public void put(String key, Serializable value, int saveTime) {
        try {
            // Putting an existing key truncates and replaces its file, expiry included.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
            try {
                // The expiry instant comes first, in milliseconds. For example, saveTime 3600
                // stored at t gives t + 3,600,000. 1000L keeps the product a long, so a large
                // saveTime cannot overflow int.
                out.writeLong(System.currentTimeMillis() + saveTime * 1000L);
                out.writeObject(value);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The object stored under key, or null when there is none or its time is over (the file is
     * then removed).
     */
    public Object getAsObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                if (in.readLong() > System.currentTimeMillis()) {
                    return in.readObject();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on expiry and on any read failure, such as a class that no longer deserializes,
        // so unreadable entries are removed too.
        file.delete();
        return null;
    }
}
