package com.ebay.kijiji.model.dbcommon;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SqlToolTest {

    @TableMapping(tableName = "recent")
    static class Row {
        @ColumnMapping(columnName = "id", columnType = "INTEGER", isPrimary = true, isAutoincrement = true)
        Integer id;
        @ColumnMapping(columnName = "keyword", columnType = "TEXT")
        String keyword;
        @ColumnMapping(columnName = "saved", columnType = "TEXT", trueValue = "none")
        Date saved;
    }

    @Test
    public void aBeanBecomesATableAndARowThatReadsBack() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(SqlTool.getCreatSql(Row.class));

        Date saved = new Date(1700000000000L);
        ContentValues values = new ContentValues();
        SqlTool.putBeanToContentValue("keyword", "bike", values);
        SqlTool.putBeanToContentValue("saved", saved, values);
        SqlTool.putBeanToContentValue("id", null, values);
        assertFalse(values.containsKey("id"));
        db.insert(SqlTool.getTableName(Row.class), null, values);
        db.insert("recent", "keyword", new ContentValues());

        Cursor c = db.rawQuery("select id, keyword, saved from recent order by id", null);
        c.moveToFirst();
        assertEquals("bike", c.getString(1));
        assertEquals(SqlTool.changeDateToCursorString(saved), c.getString(2));
        assertEquals(saved.getTime() / 1000, SqlTool.changeStringToCursorDate(c.getString(2)).getTime() / 1000);
        c.moveToNext();
        assertEquals(2, c.getInt(0));
        assertEquals("none", c.getString(2));
        c.close();
        db.close();
    }
}
