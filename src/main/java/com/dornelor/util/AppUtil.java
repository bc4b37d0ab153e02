/*
 * Static and instance helpers that take a file extension from a path and build or parse date
 * strings with SimpleDateFormat in the default locale and time zone. The alert-model helper hands
 * its audio path to the extension helper. Each date helper builds a fresh formatter per call, so
 * no state is shared between calls. Parse failures print a stack trace and return null instead of
 * throwing.
 */
package com.dornelor.util;

import android.annotation.SuppressLint;

import com.selsatia.model.ALertUnitModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AppUtil {
	public static String getAudioExtensionFromAlertModel(ALertUnitModel alertModel){
		return getExtenstionFromFile(alertModel.getAudioClipPath());
	}
	public static String getExtenstionFromFile(String fileName){
		String extensionFile = "";
		int index = fileName.lastIndexOf('.');
		// Requiring index > 0 rejects both a missing dot (-1) and a leading dot, so "clip.mp3"
		// gives "mp3" while "clip" and ".hidden" give "".
		if (index > 0) {
			 extensionFile = fileName.substring(index + 1);
		}
		return extensionFile;
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getCurrentDate(){
		Calendar now = Calendar.getInstance();
		// "MMM dd" gives an abbreviated month and a two-digit day, such as "Jan 05".
		SimpleDateFormat format1 = new SimpleDateFormat("MMM dd");
		return format1.format(now.getTime());
	}
	public String getTomorrowDate(){
		GregorianCalendar cal = new GregorianCalendar();
		// Adding to DAY_OF_MONTH rolls over month ends, so Jan 31 becomes "Feb 01".
		cal.add(Calendar.DAY_OF_MONTH, 1);
		Date tomorrow = cal.getTime();
		SimpleDateFormat outFormat= new SimpleDateFormat("MMM dd");
		return outFormat.format(tomorrow);
	}
	public static String getCurrentFullMonthDate(){
		Calendar now = Calendar.getInstance();
		SimpleDateFormat format1 = new SimpleDateFormat("MMMM dd");
		return format1.format(now.getTime());
	}
	public static String getNextFullMonthDate(){
		Calendar calendar = Calendar.getInstance();
	    Date today = calendar.getTime();
	    // DAY_OF_YEAR also rolls over the year, so Dec 31 gives "January 01".
	    calendar.add(Calendar.DAY_OF_YEAR, 1);
	    Date tomorrow = calendar.getTime();

	    DateFormat dateFormatter = new SimpleDateFormat("MMMM dd");

	    String todayAsString = dateFormatter.format(today);
	    String tomorrowAsString = dateFormatter.format(tomorrow);
	    System.out.println("todayAsString: " +todayAsString);
	    System.out.println("tomorrowAsString: " +tomorrowAsString);
	    return tomorrowAsString;
	}
	public static Date getDateFromStringZ(String dateAsString){
		// The quoted T and Z are matched as literal characters, so the time is read in the default
		// zone, not UTC.
		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");  
		Date date = null;
		try {
			date = simpleDateFormat.parse(dateAsString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;

	}
	public static Date getDateFromStringT(String dateAsString){
		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");  
		try {
			return simpleDateFormat.parse(dateAsString);
		} catch (ParseException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

}
