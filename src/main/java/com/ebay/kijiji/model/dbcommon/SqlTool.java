/*
 * Builds SQLite table definitions and converts values for storage, using classes annotated with
 * TableMapping and ColumnMapping. getCreatSql reads the table name from the class. It then walks
 * every field of the class and its superclasses, takes each field's ColumnMapping from the field
 * or its getter through CommonUtil, and writes one column definition per annotated field. The
 * shared sdf_sec pattern turns dates into 14-digit strings and back, and putBeanToContentValue
 * uses it so stored Date values have the form changeStringToCursorDate parses.
 */
package com.ebay.kijiji.model.dbcommon;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The tool class of database table.Create the table and return the table
 * name.
 * 
 */
public class SqlTool {

	/**
	 * generate the sql by a class(it is a bean)
	 * 
	 * @param clazz
	 * @return
	 */
	public static String getCreatSql(Class<?> clazz) {
		// The class, or a superclass since TableMapping is @Inherited, must carry TableMapping;
		// otherwise table is null and the next append throws NullPointerException.
		TableMapping table = clazz.getAnnotation(TableMapping.class);
		StringBuilder baseSqlBuilder = new StringBuilder(" create table ");
		baseSqlBuilder.append("'");
		baseSqlBuilder.append(table.tableName());
		baseSqlBuilder.append("'");
		baseSqlBuilder.append(" ( ");
		Field[] flds = CommonUtil.getFields(clazz);
		List<String> mouldString = new ArrayList<String>();

		// 1,decorise the table mapping
		boolean isFirst = true;
		// Columns follow the order of CommonUtil.getFields: the class's own fields come before
		// inherited ones, and each group is in getDeclaredFields order. Unannotated fields are
		// skipped and do not affect the comma logic.
		for (Field fld : flds) {
			ColumnMapping column = (ColumnMapping) CommonUtil.getAnnotation(fld,
					clazz, ColumnMapping.class);
			if (column != null) {
				if (isFirst)
					isFirst = false;
				else
					baseSqlBuilder.append(" , ");
				baseSqlBuilder.append(" '");
				baseSqlBuilder.append(column.columnName());
				baseSqlBuilder.append("' ");
				baseSqlBuilder.append(column.columnType());
				if (column.isPrimary()) {
					baseSqlBuilder.append(" PRIMARY KEY");
				}
				if (column.isAutoincrement()) {
					baseSqlBuilder.append(" AUTOINCREMENT");
				}
				
				// An empty trueValue means no default clause. For example, columnName "id" with
				// columnType "TEXT" and isPrimary true gives " 'id' TEXT PRIMARY KEY", and a
				// trueValue of 0 would add " default '0'".
				if (!column.trueValue().equals("")) {
					baseSqlBuilder.append(" default '");
					baseSqlBuilder.append(column.trueValue());
					baseSqlBuilder.append("'");
				}
			}
		}

		baseSqlBuilder.append(" ); ");
		return baseSqlBuilder.toString();
	}

	/**
	 * parser the table name by the Annotation
	 * 
	 * @param cls
	 * @return
	 */
	public static String getTableName(Class<?> cls) {
		String re = null;
		TableMapping tm = cls.getAnnotation(TableMapping.class);
		if (tm != null) {
			re = tm.tableName();
		}
		return re;
	}

	public static SimpleDateFormat sdf_sec = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.ENGLISH);

	/**
	 * Translate the date string to date type.
	 * 
	 * @param dateString
	 * @return
	 */
	public static Date changeStringToCursorDate(String dateString) {
		Date re = null;
		if (dateString != null && !dateString.equals("")) {
			try {
				re = sdf_sec.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return re;
	}

	/**
	 * Translate the date to string type for appending in cursor.
	 * 
	 * @param date
	 * @return
	 */
	public static String changeDateToCursorString(Date date) {
		String re = null;
		if (date != null && !date.equals("")) {
			re = sdf_sec.format(date);
		}
		return re;
	}

	public static void putBeanToContentValue(String key, Object value,
			ContentValues bean) {
		// A null value writes nothing, so the key stays absent rather than being stored as SQL
		// NULL. Date is tested first and stored as sdf_sec text, and unlisted types fall back to
		// toString().
		if (value != null) {
			if (value instanceof Date) {
				bean.put(key, sdf_sec.format((Date) value));
			} else if (value instanceof java.lang.String) {
				bean.put(key, (java.lang.String) value);
			} else if (value instanceof java.lang.Integer) {
				bean.put(key, (java.lang.Integer) value);
			} else if (value instanceof java.lang.Boolean) {
				bean.put(key, (java.lang.Boolean) value);
			} else if (value instanceof java.lang.Byte) {
				bean.put(key, (java.lang.Byte) value);
			} else if (value instanceof byte[]) {
				bean.put(key, (byte[]) value);
			} else if (value instanceof java.lang.Double) {
				bean.put(key, (java.lang.Double) value);
			} else if (value instanceof java.lang.Float) {
				bean.put(key, (java.lang.Float) value);
			} else if (value instanceof java.lang.Long) {
				bean.put(key, (java.lang.Long) value);
			} else if (value instanceof java.lang.Short) {
				bean.put(key, (java.lang.Short) value);
			} else {
				bean.put(key, value.toString());
			}
		}
	}

}
