/*
 * Checks SaUtil's date helpers against fixed inputs. It covers reading the date and time back out
 * of a request's RefId, the default start time, naming repeat days from a seven-character mask,
 * parsing wall-clock text in a zone, the Gson and text round trips of a date, and whole years
 * between two dates. The helpers at and hhmm build times on 5 March 2024 in the default zone and
 * show a calendar's 24-hour time.
 */
package com.valdetec.lib.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.valdetec.lib.model.SvcReq;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The date rules that the request forms, rows and dialogs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SaUtilTest {

    @Test
    public void refIdDatePartsReadBackForEveryCategory() {
        // A request form builds its RefId as label_Day_MonDD_hh:mmAMyy plus the user's initial.
        for (Codes.ServiceCategory cat : Codes.ServiceCategory.values()) {
            // The trailing 24 is read as the year 2024, and the final A is the initial, not part
            // of the time.
            String refId = Codes.ServiceCategory.getLabel(cat) + "_Tue_Mar05_10:30AM24A";
            // Field 0 gives the whole date and time, 1 the date, 2 the time and 3 the weekday; the
            // category name labels a failure.
            assertEquals(cat.name(), "Tue, Mar 05, 2024 10:30 AM", SaUtil.formatDateField(cat.getCode(), refId, 0));
            assertEquals("Tue, Mar 05, 2024", SaUtil.formatDateField(cat.getCode(), refId, 1));
            assertEquals("10:30 AM", SaUtil.formatDateField(cat.getCode(), refId, 2));
            assertEquals("Tue", SaUtil.formatDateField(cat.getCode(), refId, 3));
        }
        // Code 4 with the label Unknown gives empty text rather than an exception.
        assertEquals("", SaUtil.formatDateField(4, "Unknown_Tue_Mar05_10:30AM24A", 1));
    }

    @Test
    public void defaultStartIsTheQuarterHourAtLeastThirtyMinutesAhead() {
        // Thirty minutes are added, then the time moves to a quarter hour: 10:00:17 becomes
        // 10:30:17 and gives 10:30, while 10:07 becomes 10:37 and goes up to 10:45, so seconds
        // never push the result on.
        assertEquals("10:30", hhmm(SaUtil.roundToQuarterHour(at(10, 0))));
        assertEquals("10:45", hhmm(SaUtil.roundToQuarterHour(at(10, 7))));
        assertEquals("11:00", hhmm(SaUtil.roundToQuarterHour(at(10, 20))));
        assertEquals("11:00", hhmm(SaUtil.roundToQuarterHour(at(10, 30))));
        // 10:50 plus thirty minutes is 11:20, which goes up to 11:30.
        assertEquals("11:30", hhmm(SaUtil.roundToQuarterHour(at(10, 50))));
        Calendar late = SaUtil.roundToQuarterHour(at(23, 20));
        // 23:20 plus thirty minutes is 23:50, so the quarter hour crosses midnight into the 6th.
        assertEquals("00:00", hhmm(late));
        assertEquals(6, late.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void repeatDaysAreNamedFromTheSundayFirstMask() {
        // The mask starts at Sunday, so positions 1 and 5 are Monday and Friday.
        assertEquals("Mon,Fri", SaUtil.weekdayBitsToNames("0100010"));
        assertEquals("", SaUtil.weekdayBitsToNames(""));
        // The mask sets Sunday, Wednesday and Saturday; listing starts after the given day and
        // wraps round, so they come as Saturday, Sunday, then Wednesday last.
        assertEquals("Sat,Sun,Wed", SaUtil.weekdaysAfter("Wed", "1001001"));
        // An unknown day name, or a mask shorter than seven, gives empty text.
        assertEquals("", SaUtil.weekdaysAfter("Xyz", "1001001"));
        assertEquals("", SaUtil.weekdaysAfter("Wed", "100"));
    }

    @Test
    public void requestTimeIsReadInTheLocationsZoneAndTravelsWithItsOffset() {
        String wall = "Tue, Mar 05, 2024 10:30 AM";
        Date ny = SaUtil.parseDateTimeInZone(wall, Codes.DateFormatPattern.E_MMM_DD_YYYY_TM, TimeZone.getTimeZone("America/New_York"));
        Date la = SaUtil.parseDateTimeInZone(wall, Codes.DateFormatPattern.E_MMM_DD_YYYY_TM, TimeZone.getTimeZone("America/Los_Angeles"));
        // On 5 March both zones keep standard time, so 10:30 is 15:30 UTC in New York and 18:30
        // UTC in Los Angeles, three hours apart.
        assertEquals(3 * 3600 * 1000L, la.getTime() - ny.getTime());

        Gson gson = SaUtil.createGson();
        SvcReq req = new SvcReq();
        req.setReqDt(ny);
        assertEquals(ny, gson.fromJson(gson.toJson(req), SvcReq.class).getReqDt());
        // Text with an explicit +0000 offset reads back as the same instant as 10:30 New York
        // time.
        assertEquals(ny, gson.fromJson("{\"reqDt\":\"2024-03-05T15:30:00.000+0000\"}", SvcReq.class).getReqDt());

        // Stored text reads back to the same second; bad text gives the current time.
        String stored = SaUtil.formatDateTime(ny, Codes.DateFormatPattern.DT_TM_FMT);
        assertEquals(ny, SaUtil.parseDateTime(stored, Codes.DateFormatPattern.DT_TM_FMT));
        long before = System.currentTimeMillis();
        // Unparseable text raises no error; the result is the time of the call.
        assertEquals(true, SaUtil.parseDateTime("not a date", Codes.DateFormatPattern.DT_TM_FMT).getTime() >= before);
    }

    @Test
    public void ageInYearsIsTruncated() {
        Date dob = at(10, 0);
        Calendar c = new GregorianCalendar();
        c.setTime(dob);
        c.add(Calendar.YEAR, 13);
        c.add(Calendar.DAY_OF_MONTH, -10);
        // Thirteen years less ten days is 24 February 2037, short of the birthday, so the count
        // truncates to 12; twenty days later, 16 March, it is 13.
        assertEquals(12, SaUtil.getDifference(dob, c.getTime(), SaUtil.DiffUnit.YEAR));
        c.add(Calendar.DAY_OF_MONTH, 20);
        assertEquals(13, SaUtil.getDifference(dob, c.getTime(), SaUtil.DiffUnit.YEAR));
    }

    private static Date at(int hour, int minute) {
        // The 17 seconds let the rounding cases show that seconds are dropped.
        return new GregorianCalendar(2024, Calendar.MARCH, 5, hour, minute, 17).getTime();
    }

    private static String hhmm(Calendar cal) {
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }
}
