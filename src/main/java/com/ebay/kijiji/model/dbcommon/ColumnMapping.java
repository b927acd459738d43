package com.ebay.kijiji.model.dbcommon;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotation of database fields mapping. </br>
 * defined the primary key,the AutoIncrement with the return bool variable as True . </br>
 * All the other return variable will be false.
 * 
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnMapping {
	/**
	 * clumn name
	 * 
	 * @return
	 */
	String columnName();

	/**
	 * clumn type
	 */
	String columnType();

	/**
	 * define primary key
	 * 
	 * @return
	 */
	boolean isPrimary() default false;

	/**
	 * define AutoIncrement
	 * 
	 * @return
	 */
	boolean isAutoincrement() default false;

	/**
	 * define the default value , and if this variable is empty no default value is set
	 * 
	 * @return
	 */
	String trueValue() default "";

}
