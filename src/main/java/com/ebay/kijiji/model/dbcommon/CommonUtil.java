package com.ebay.kijiji.model.dbcommon;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommonUtil {

	/**
	 * all the fields include the super fields
	 * 
	 * @param clazz
	 * @return
	 */
	public static Field[] getFields(Class<?> clazz) {
		// Collects the class's own fields first, then each superclass's, up to Object; private and
		// static fields are included.
		List<Field> lst = new ArrayList<Field>();
		while (clazz != null) {
			Collections.addAll(lst, clazz.getDeclaredFields());
			clazz = clazz.getSuperclass();
		}
		return lst.toArray(new Field[lst.size()]);
	}

	/**
	 * look for the annotation [type] for either field or getter methods
	 * @param prop
	 * @param cls
	 * @param anClass
	 * @return
	 */
	public static Annotation getAnnotation(Field prop,Class<?> cls,Class<? extends Annotation> anClass){
		Annotation ann = prop.getAnnotation(anClass);
		if (ann == null){
			// Falls back to the getter only when the field itself carries no annotation, so a
			// field annotation wins over one on the getter.
			Method getter = getGetterMethod(cls, prop.getName());
			if(getter != null)
				ann = getter.getAnnotation(anClass);
		}
		return ann;
	}

	/**
	 * look for a getter method for a property
	 * @param cls
	 * @param property
	 * @return
	 */
	public static Method getGetterMethod(Class<?> cls,String property){
		String methodName = getGetterMethodName(property);
		Method re = null;
		// Walks up the superclasses until a no-argument method with that name is found; a missing
		// method ends as null, not an exception.
		while(re == null && cls != null){
			try {
				re = cls.getDeclaredMethod(methodName);
			} catch (Exception e) {
			}
			cls = cls.getSuperclass();
		}
		return re;
	}

	/**
	 * get method name for a property
	 * @param property
	 * @return
	 */
	public static String getGetterMethodName(String property){
		return getMethodName(property,1);
	}

	/**
	 * get method name
	 * @param property
	 * @param type 0-is Set,1-is Get
	 * @return
	 */
	public static String getMethodName(String property,int type) {
		StringBuilder re = new StringBuilder("");
		// The underscore index is taken from the raw property, before spaces, brackets and dots
		// are stripped, so it only lines up when none of those come before it.
		int index = property.indexOf("_");

		if(type == 0)
			re.append("set");
		else
			re.append("get");

		String propName = property.replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("\\.", "");
		// An empty name, or one made only of stripped characters, throws here.
		re.append(("" + propName.charAt(0)).toUpperCase());
		// Only the first underscore is handled: "ad_id" gives "getAdId", while "a_b_c" gives
		// "getAB_c".
		if(index > 0 && index < propName.length() - 1){
			re.append(propName.substring(1, index));
			re.append(("" + propName.charAt(index + 1)).toUpperCase());
			int start = index + 2;
			if(start < propName.length())
				re.append(propName.substring(start));
		}
		else{
			re.append(propName.substring(1));
		}
		return re.toString();
	}

}
