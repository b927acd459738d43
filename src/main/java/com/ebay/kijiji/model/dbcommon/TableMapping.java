/*
 * Names the SQLite table for a bean class; SqlTool reads it, and subclasses inherit it through
 * @Inherited.
 */
package com.ebay.kijiji.model.dbcommon;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *  the annotation of database tables mapping.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface TableMapping {

	String tableName();

}
