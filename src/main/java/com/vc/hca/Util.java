package com.vc.hca;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Util {
	
	/**
	 * trim strings for startwith() and endwith()
	 * 
	 * Example input:
	 * 1. "\r\n  abc  \r\n  " to "abc"
	 * 2. "\r\nabc\r\n" to "abc"
	 * 3. "abc" to "abc"
	 * 4. " abc " to "abc"
	 * 
	 * @param input string to trim
	 * @return String after trim
	 */
	public static String trim(String input){
		int len = input.length();
	    int st = 0;
	    int right = len - 1;
	    // This strips characters that are Unicode space separators or Java whitespace, so
	    // non-breaking spaces are removed as well.
	    while ((st <= right) && (Character.isSpaceChar(input.charAt(st)) || Character.isWhitespace(input.charAt(st)))) {
			st++;
		}
	    while ((right >= st) && (Character.isSpaceChar(input.charAt(right)) || Character.isWhitespace(input.charAt(right)))) {
		        right--;
		}
	    // Returns the same instance when nothing was stripped. Null input throws
	    // NullPointerException at the first line.
	    return  ((st != 0) || (right != len - 1)) ? input.substring(st, right + 1) : input;
	}
	
	/**
	 * Get version of an Android application or null if package not found
	 * @param context
	 * @return version code as a string, or null
	 */
	public static String getAppVersion(Context context) {
	    PackageInfo pInfo;
		String version = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// This is the numeric versionCode as a string, not versionName. Any failure yields
			// null.
			version = Integer.toString(pInfo.versionCode);
		} catch (Exception e) {
			version = null;
		}
		return version;
	}
	
	
	/**
	 * Date format template
	 * @return formatter
	 */
	public static DateFormat getDateFormat() {
		// Each call gets a new SimpleDateFormat, since instances are not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd");
	}
	
	/**
	 * Time format template
	 * @return formatter
	 */
	public static DateFormat getTimeFormat() {
		// The "00" is literal text, so seconds always print as 00 and parsing requires ":00".
		return new SimpleDateFormat("HH:mm:00");
	}
	
}
