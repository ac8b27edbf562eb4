/*
 * Holds app-wide tunables as static fields, shared number formatters and a fixed list of complaint
 * categories built once when the class loads.
 */
package com.valdetec.lib.util;

import com.valdetec.lib.model.BasicPairLongStr;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AppConfig {

	/**
	 * Fields are static but not final, so any code can change a limit at runtime and every reader
	 * sees the new value.
	 */
	public static final class Limits{
		
		public static int batchSize=2000;
		public static int maxRecords=4000;
		public static int maxAttempts=14;
		public static int maxRows=4000;
		public static int pageSize=30;
		public static int thumbSize=120;
		public static int maxTextLength=80;
		public static int maxDescLength=250;
		/**
		 * 450 × 1000 = 450,000 ms; connectTimeoutMs multiplies the same factors in the other order
		 * for the same value.
		 */
		public static long requestTimeoutMs=450*1000L;//7.5 minutes
		public static long connectTimeoutMs=1000*450L;//7.5 minutes
		public static float maxPhotoKb=250F;
		public static long pollIntervalMs=180*1000L;//3 minutes
		public static long sessionTimeoutMs=1800*1000L;//30 minutes
		public static long cacheTimeoutMs=3600*1000L;//1 hour
		/**
		 * One hour in milliseconds, 3,600,000, the same value as cacheTimeoutMs.
		 */
		public static long HOUR_MS=3600*1000L;
	}
	
	public static final class Ratios{
		public static double ratio=15.0;
	}
	/**
	 * Each pattern prints at least one integer digit and a fixed count of decimals, e.g. 3.456
	 * prints as "3" here, "3.5" with oneDecimalFormat and "3.46" with twoDecimalFormat.
	 */
	public static DecimalFormat intFormat = new DecimalFormat("####0");
	public static DecimalFormat oneDecimalFormat = new DecimalFormat("####0.0");
	public static DecimalFormat twoDecimalFormat = new DecimalFormat("####0.00");
	/**
	 * Filled once in the static block with ids 0 to 6; the getter returns this same list, so
	 * changes made by a caller are seen by every later caller.
	 */
	private static List<BasicPairLongStr> complaintCategories = new ArrayList();
	
	static{
		complaintCategories.add(new BasicPairLongStr(0,"General Complaints"));	
		complaintCategories.add(new BasicPairLongStr(1,"Report Suspicious Activities"));	
		complaintCategories.add(new BasicPairLongStr(2,"Request Mgt Issues"));	
		complaintCategories.add(new BasicPairLongStr(3,"Service Profiles"));	
		complaintCategories.add(new BasicPairLongStr(4,"User Setup"));	
		complaintCategories.add(new BasicPairLongStr(5,"Dispute Payments"));	
		complaintCategories.add(new BasicPairLongStr(6,"Other"));	
	}

	public static List<BasicPairLongStr> getComplaintCategories(){
		return complaintCategories;
	}
}
