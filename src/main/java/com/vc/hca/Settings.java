/*
 * Holds app-wide constants, namely the server base URL, the messaging project number and a Thai
 * locale. Static helpers detect debuggable builds, parse server timestamps, build locale-bound
 * date formats and open the package-named private preferences.
 */
package com.vc.hca;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Settings {
	// A run or a test points the app at another server with the system property serverURL.
	public static final String serverURL = System.getProperty("serverURL", "https://server.example/telemed/");

	// FOR GCM
	public static final String projectNumber = "YOUR_GCM_PROJECT_NUMBER";

	// OTHER
	public static final Locale defaultLocale = new Locale("th", "TH");

	/**
	 * True when the FLAG_DEBUGGABLE bit is clear in the installed app's flags.
	 */
	public static boolean isReleaseVersion(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	/**
	 * A null or empty input returns null instead of throwing.
	 */
	public static Date getDateFromFormat(String datetime) throws ParseException {
		Date date = null;
		if (datetime != null && !datetime.isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Turns an ISO-style "yyyy-MM-ddTHH:mm:ss" into the pattern's space form. Parsing uses
			// the default time zone and ignores trailing text such as fractional seconds.
			date = sdf.parse(datetime.replace("T", " "));
		}
		return date;
	}

	public static DateFormat getDefaultDateTimeFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, defaultLocale);
	}

	public static DateFormat getDefaultDateFormat() {
		return DateFormat.getDateInstance(DateFormat.LONG, defaultLocale);
	}

	public static DateFormat getDefaultTimeFormat() {
		return DateFormat.getTimeInstance(DateFormat.SHORT, defaultLocale);
	}

	/**
	 * The file name is the package name, opened in private mode.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
	}

}
