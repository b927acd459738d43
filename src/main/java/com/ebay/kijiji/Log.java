/*
 * Wraps android.util.Log so that every call is skipped while the static loggable flag is false.
 * The one-argument d and e use a fixed tag; the other methods pass on the caller's tag, and one e
 * overload also passes on an exception.
 */
package com.ebay.kijiji;

public class Log {
	
	/**
	 * Starts true and is public, so any code can switch all logging through this class off or on
	 * at runtime.
	 */
	public static boolean loggable = true;

	public static void d(String message) {
	    if(loggable){
		    android.util.Log.d("Gumtree", message);
	    }
	}
	
	public static void e(String message) {
	    if(loggable){
		    android.util.Log.e("Gumtree", message);
	    }
	}
	
	public static void d(String tag, String message) {
	    if(loggable){
		    android.util.Log.d(tag, message);
	    }
	}

	public static void i(String tag, String message) {
	    if(loggable){
	    	android.util.Log.i(tag, message);
	    }
	}

	public static void e(String tag, String message) {
	    if(loggable){
		    android.util.Log.e(tag, message);
	    }
	}
	
	public static void e(String tag, String message, Exception e) {
	    if(loggable){
		    android.util.Log.e(tag, message, e);
	    }
	}
	
	public static void w(String tag, String message) {
	    if(loggable){
		    android.util.Log.w(tag, message);
	    }
	}
	
	public static void v(String tag, String message) {
	    if(loggable){
		    android.util.Log.v(tag, message);
	    }
	}	
}
