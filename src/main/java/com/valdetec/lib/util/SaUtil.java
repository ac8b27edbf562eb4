/*
 * Static helpers for date arithmetic, date parsing and formatting with SimpleDateFormat patterns
 * taken from Codes, weekday selections, enum lookup by name, reading a whole stream as text, and
 * building a Gson set to the Codes date-time-zone pattern. Weekday selections are seven-character
 * strings of '0' and '1' indexed Sunday first, and dayNames uses the same positions. A static
 * initializer seeds the shared Random from the clock and fills the name table before any method
 * runs. The parse methods never throw on bad text; they log the error and return the current time,
 * so callers cannot tell a failed parse from "now".
 */
package com.valdetec.lib.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Static utility functions for dates, weekdays, streams and enums.
 */
public class SaUtil {
    /**
     * Prefix for the messages logged by the parse methods.
     */
    private static String logTag = "SAUtil";
    private static Random random = new Random();
    private static Map<String,Integer> zoneOffsets;
    /**
     * Three-letter names, 0 = Sun through 6 = Sat, matching the positions of the weekday bit
     * strings.
     */
    private static String[] dayNames;
    
    public static enum DiffUnit {
        MIN(0), HOUR(1), DAY(2), YEAR(3);
        private int code;
        DiffUnit(int code) { this.code = code; }
    }
    
    static {
    	// Seeding from the clock gives a different random sequence on each process start.
    	random.setSeed((new Date()).getTime());
    
    	zoneOffsets = new HashMap<>();
    	zoneOffsets.put("EST", 4);
    	zoneOffsets.put("CST", 5);
    	zoneOffsets.put("MST", 6);
    	zoneOffsets.put("PST", 7);
    	zoneOffsets.put("PST-1", 6);
    	zoneOffsets.put("PST-2", 5);
    	zoneOffsets.put("PST-3", 4);
    	zoneOffsets.put("PST-4", 3);
    	zoneOffsets.put("PST-5", 2);
    	zoneOffsets.put("PST-6", 1);
    	zoneOffsets.put("PST-7", 0);
    	zoneOffsets.put("GMT+1", 1);
    	zoneOffsets.put("EST+1", 5);
    	
    	dayNames = new String[] {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};

    }

    /**
     * Subtracts epoch milliseconds and divides by the length of the unit, truncating toward zero,
     * so the result is negative when endDate precedes startDate; e.g. 150 minutes apart gives 2
     * for HOUR and 0 for DAY. YEAR assumes fixed 365-day years and needs a long divisor because
     * 31,536,000,000 ms overflows int; the other divisors fit in int.
     */
    public static int getDifference(Date startDate,	Date endDate, SaUtil.DiffUnit diffUnit){
    	int ret_diff = 0;
    	long milDiff;
    	milDiff = endDate.getTime() - startDate.getTime();
    	switch (diffUnit) {
    	case MIN:
    		ret_diff = (int) (milDiff / (60 * 1000));
    		break;
    	case HOUR:
    		ret_diff = (int) (milDiff / (60 * 60 * 1000));
    		break;
    	case DAY:
    		ret_diff = (int) (milDiff / (24 * 60 * 60 * 1000));
    		break;
    	case YEAR:
    		ret_diff = (int) (milDiff / (365 * 24 * 60 * 60 * 1000L));
    		break;
    	}
    	return ret_diff;
    }
    
    public static long nextRandomLong() {
    	return random.nextLong();
    }

    /**
     * Returns the first constant in declaration order whose name matches s ignoring case; a null
     * or unmatched s throws IllegalArgumentException.
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> e, String s) {
        for (T t : e.getEnumConstants()) {
            if(t.name().equalsIgnoreCase(s)) {
                return t;
            }
        }
        throw new IllegalArgumentException("There is no value with name '" + s + " in Enum "+e.getName());
    }

    /**
     * Cuts a 19-character window out of stringDate at an offset chosen by dateField, then rebuilds
     * it from fixed character positions. Format 0 gives the full layout, 1 drops the last two
     * pieces, 2 keeps positions 10 to 16, and 3 keeps the first three characters. An unlisted
     * dateField or format yields an empty string, and a stringDate too short for its offset throws
     * StringIndexOutOfBoundsException.
     */
    public static String formatDateField(int dateField, String stringDate, int format) {
        String dt = "";
        switch (dateField) {
            case 2:
                dt = stringDate.substring(8,27);
                break;
            case 3:
                dt = stringDate.substring(10,29);
                break;
            case 5:
                dt = stringDate.substring(10,29);
                break;
            case 6:
                dt = stringDate.substring(8,27);
                break;
            case 7:
                dt = stringDate.substring(7,26);
                break;
            case 8:
                dt = stringDate.substring(12,31);
                break;
            case 9:
                dt = stringDate.substring(8,27);
                break;
            case 10:
                dt = stringDate.substring(9,28);
                break;
            case 11:
                dt = stringDate.substring(9,28);
                break;
            default:
                break;
        }
        // With the window ABCDEFGHIJKLMNOPQRS, format 1 yields "ABC, EFG HI, 20RS", format 2
        // yields "KLMNO PQ" and format 3 yields "ABC".
        if (!dt.equals("")) {
            if (format == 0)
                dt = dt.substring(0, 3) + ", " +
                        dt.substring(4, 7) + " " +
                        dt.substring(7, 9) + ", 20" +
                        dt.substring(17, 19) + " " +
                        dt.substring(10, 15) + " " +
                        dt.substring(15, 17);
            else if (format == 1) {
                dt = dt.substring(0, 3) + ", " +
                        dt.substring(4, 7) + " " +
                        dt.substring(7, 9) + ", 20" +
                        dt.substring(17, 19);
            }
            else if (format == 2) {
                dt = dt.substring(10, 15) + " " +
                        dt.substring(15, 17);
            }
            else if (format == 3) {
                dt = dt.substring(0, 3);
            }
            else {
                dt = "";
            }
            return dt;
        }
        else return "";
    }

    /**
     * Joins every line with its terminator dropped, so multi-line text comes back as one line. It
     * decodes with the platform default charset, and closing the reader also closes is.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader bf = new BufferedReader(new InputStreamReader(is));
        String line;
        String res = "";
        while ((line = bf.readLine()) != null) {
            res += line;
        }
        bf.close();
        return res;
    }

    /**
     * Turns a Sunday-first bit string into comma-separated names, e.g. "0100010" gives "Mon,Fri".
     * Each name is added with a leading comma and the first comma is cut at the end. Empty input
     * gives an empty string, a non-empty string shorter than seven throws
     * StringIndexOutOfBoundsException, and characters past the seventh are ignored.
     */
    public static String weekdayBitsToNames(String bits) {
    	String days = "";

    	if (!bits.equals("")) {
	    	days += (bits.charAt(0) == '1') ? ",Sun" : "";
	    	days += (bits.charAt(1) == '1') ? ",Mon" : "";
	    	days += (bits.charAt(2) == '1') ? ",Tue" : "";
	    	days += (bits.charAt(3) == '1') ? ",Wed" : "";
	    	days += (bits.charAt(4) == '1') ? ",Thu" : "";
	    	days += (bits.charAt(5) == '1') ? ",Fri" : "";
	    	days += (bits.charAt(6) == '1') ? ",Sat" : "";
	
	    	days = (days.length() > 0) ? days.substring(1) : "";
    	}
    	
    	return days;
    }
    
    /** 
     * Formats a date with the pattern of the given {@link Codes.DateTimeFormat}.
     * 
     * @param date
     * 			Date to be formatted.
     * @param dateFormat
     * 			Format whose pattern is used.
     */
    public static String formatDate( Date date, Codes.DateTimeFormat dateFormat ) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe and must
        // not be shared between callers.
        return new SimpleDateFormat(Codes.DateTimeFormat.getLabel(dateFormat)).format(date);
    }

    public static String formatDateTime( Date date, Codes.DateFormatPattern pattern ) {
        return new SimpleDateFormat(pattern.getLabel()).format(date);
    }

    /**
     * Moves forward to the first quarter hour at least 30 minutes past the given minute. Minute 0
     * goes to :30, 1-15 to :45, 16-30 to the next hour's :00, 31-45 to :15 and 46-59 to :30, so
     * 10:20 becomes 11:00 and 10:50 becomes 11:30. Works in the default time zone, and adding the
     * hour rolls into the next day when needed.
     */
    public static Calendar roundToQuarterHour(Date date) {
	    Calendar cal = Calendar.getInstance();
	    int min;
	    cal.setTime(date);
	    min = cal.get(Calendar.MINUTE);
	    if (min == 0)
	         cal.set(Calendar.MINUTE, 30);
	    else if (min > 0 && min <= 15)
	         cal.set(Calendar.MINUTE, 45);
	    else if (min > 15 && min <= 30) {
	         cal.add(Calendar.HOUR, 1);
	         cal.set(Calendar.MINUTE, 0);
	    }
	    else if (min > 30 && min <= 45) {
	         cal.add(Calendar.HOUR, 1);
	         cal.set(Calendar.MINUTE, 15);
	    } else if (min > 45 && min < 60) {
	         cal.add(Calendar.HOUR, 1);
	         cal.set(Calendar.MINUTE, 30);
	    }

	    // Clearing seconds and milliseconds makes the result land exactly on the quarter.
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    
	    return cal;
 	
    }
    
    /**
     * Lists the days selected in the bit string, starting the day after the named day and wrapping
     * around, so the named day itself, if selected, comes last. iSel holds a one-based position,
     * so 0 means the name was not found. Example: "Wed" (iSel 4) with "1100011" gives keys Fri 5,
     * Sat 6, Sun 7 and Mon 8, and so "Fri,Sat,Sun,Mon". An unknown name, or a bit string whose
     * length is not exactly seven, yields an empty string.
     */
    public static String weekdaysAfter(String day, String days) {
    	int iSel = 0;
    	int ixd = 0;

    	for (ixd = 0; ixd < 7; ixd++) {
    		if (dayNames[ixd].equals(day)) {
    			iSel = ++ixd;
    			break;
    		}
    	}

    	String occurs = "";

    	if (iSel > 0 && iSel < 8) {
    		if (days.length() == 7) {
    	    	Map<Integer, String> map = new TreeMap<>();
    			// Positions before iSel are shifted by seven, so the ascending key order of the
    			// TreeMap puts them after the later days of the week.
    			for (int ix = 0; ix < days.length(); ix++) {
    				if (days.charAt(ix) == '1')
    					map.put((ix < iSel) ? ix+7 : ix,dayNames[ix]);
    			}
    			for (Map.Entry<Integer, String> entry : map.entrySet()) {
    				occurs += "," + entry.getValue();
    			}
    		}
    	}
    	return (!occurs.equals("")) ? occurs.substring(1) : "";
    }

    /**
     * On a ParseException this logs at info level and returns the current time instead of
     * throwing.
     */
    public static Date parseDate(String sDate, Codes.DateTimeFormat fmt) {
        Date date = new Date();
        try {
            date = new SimpleDateFormat(Codes.DateTimeFormat.getLabel(fmt)).parse(sDate);
        } catch (ParseException px) {
        	Log.i("SwiftApp",logTag+".getDate(String sDate, SAEUtil.DT_FMT fmt)--->PX<" + px.getMessage() + ">");
        }
        return date;
    }

    public static Date parseDateTime(String sDate, Codes.DateFormatPattern fmt) {
        Date date = new Date();
        try {
            date = new SimpleDateFormat(fmt.getLabel()).parse(sDate);
        } catch (ParseException px) {
        	Log.i("SwiftApp",logTag+".getDate(String sDate, SAEUtil.DT_TM_FMT fmt)--->PX<" + sDate + "><" + px.getMessage() + ">");
        }
        return date;
    }

    /**
     * The zone is set on the formatter, so text without a zone field of its own is read as
     * wall-clock time in tz, and the same string gives different instants for different zones.
     */
    public static Date parseDateTimeInZone(String sDate, Codes.DateFormatPattern fmt, TimeZone tz) {
        Date date = new Date();
    	SimpleDateFormat sdf;

        try {
            sdf = new SimpleDateFormat(fmt.getLabel());
        	sdf.setTimeZone(tz);
            date = sdf.parse(sDate);
        } catch (ParseException px) {
        	Log.i("SwiftApp",logTag+".getDate(String sDate, SAEUtil.DT_TM_FMT fmt, TimeZone tz)--->PX<" + sDate + "><" + px.getMessage() + ">");
        }
        return date;
    }

    /**
     * Formats the date as it reads in the given zone, the counterpart of parseDateTimeInZone.
     */
    public static String formatDateTimeInZone(Date date, Codes.DateFormatPattern pattern, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern.getLabel());
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    /**
     * The Gson built here reads and writes Date fields only in the DT_TM_Z_FMT pattern, so JSON
     * dates in any other layout fail to parse.
     */
    public static Gson createGson() {
    	return new GsonBuilder().setDateFormat(Codes.DateFormatPattern.DT_TM_Z_FMT.getLabel()).create();
    }
    
    /**
     * Appends midnight to the date-only DT_FMT_INTL text, giving the first second of the day;
     * formatEndOfDay gives the last second, so together they bound a whole-day range.
     */
    public static String formatStartOfDay(Date date) {
        return formatDate(date, Codes.DateTimeFormat.DT_FMT_INTL) + " 00:00:00";
    }

    public static String formatEndOfDay(Date date) {
        return formatDate(date, Codes.DateTimeFormat.DT_FMT_INTL) + " 23:59:59";
    }
    
    /**
     * Gives the same result as formatDateTime with DT_TM_FMT.
     */
    public static String formatTimestamp(Date date) {
    	return new SimpleDateFormat(Codes.DateFormatPattern.DT_TM_FMT.getLabel()).format(date);
    }

}
