package com.ebay.kijiji.model.dbcommon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.ebay.kijiji.model.search.EBaySearchQuery;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Initialize the database file named with an interface of geting the database
 * instance and a method to create database table.
 *
 */
public class EBayDBHelper extends SQLiteOpenHelper {

    private static final int version = 2;

    /**
     * Set by both constructors; used by checkDBFile and deleteDBFile.
     */
    private Context mContext;

    public static final String name = "ebay_SG";

    public EBayDBHelper(Context context) {
        super(context, name, null, version);
        mContext = context;
    }

    public EBayDBHelper(Context context, String name, CursorFactory cursor,
                        int version) {
        super(context, name, cursor, version);
        mContext = context;
    }

    /**
     * get a new instance.
     *
     * @param context
     * @return
     */
    public static EBayDBHelper getInstance(Context context) {
        // Opens "ebay_SG.db", while checkDBFile and deleteDBFile look for the file "ebay_SG" that
        // the one-argument constructor uses.
        return new EBayDBHelper(context, "ebay_SG.db", null,
                version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the EBaySearchQuery table is created; onUpgrade does nothing, so tables are not
        // changed when the version rises.
        db.execSQL(SqlTool.getCreatSql(EBaySearchQuery.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Keys are 22 characters: 14 of yyyyMMddHHmmss time followed by 8 letters.
     */
    public static String genPK() {
        Date time = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Random ran = new Random();
        StringBuilder pk = new StringBuilder("");
        pk.append(sdf.format(time));
        for (int i = 1; i <= 8; i++) {
            // The remainder lies from -24 to 24, so letters run only from 'A' to 'Y'; 'Z' never
            // appears.
            char k = (char) (Math.abs((ran.nextInt()) % 25) + (int) 'A');
            pk.append(k);
        }
        return pk.toString();
    }

    /**
     * check DB file is exist
     *
     * @return
     */
    public boolean checkDBFile() {
        File db = mContext.getDatabasePath(name);

        return db.exists();
    }

    /**
     * delete DB file
     */
    public void deleteDBFile() {
        File db = mContext.getDatabasePath(name);
        db.delete();
    }

}
