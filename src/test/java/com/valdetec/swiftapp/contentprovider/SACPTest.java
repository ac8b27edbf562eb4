/*
 * Exercises the app's content provider SACP and the zip lookups of LocationQueries against the
 * local SQLite file. Before each test, the provider is registered under its authority and a bare
 * Activity is built, whose content resolver reaches it. Two tests check the database file and its
 * rows on a first and a later start; two check the time-zone lookups and city/state/zip matching.
 */
package com.valdetec.swiftapp.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.swiftapp.anim.LocationQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

/**
 * The local database behind the provider: built from the asset on first start, then the zip
 * lookups the request and profile forms make through LocationQueries.
 */
@RunWith(RobolectricTestRunner.class)
public class SACPTest {

    private static final String AUTHORITY = "com.valdetec.swiftapp.contentprovider";
    private Activity activity;

    @Before
    public void setUp() {
        // Registers SACP so resolver calls on this authority reach it; this must happen before the
        // tests query through the activity.
        Robolectric.setupContentProvider(SACP.class, AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void firstStartBuildsTheDatabaseFromTheAsset() {
        // The file is checked before any query, so it must already exist once the provider and
        // activity are set up.
        assertTrue(new File(activity.getApplicationInfo().dataDir, "swiftDb.db").exists());
        ContentResolver resolver = activity.getContentResolver();
        // The asset's settings row survives the schema setup.
        Cursor setting = resolver.query(SwiftProviderContract.UserSetting2.selUri,
                SwiftProviderContract.UserSetting2.projection, "SetType = ?", new String[] {"1"}, null);
        assertTrue(setting.moveToFirst());
        // Columns 1 and 2 of UserSetting2's projection for SetType 1 hold the asset's values "3"
        // and "0".
        assertEquals("3", setting.getString(1));
        assertEquals("0", setting.getString(2));
        setting.close();
        // The dashboard view made after the copy joins the asset's User table.
        Cursor counts = resolver.query(SwiftProviderContract.DashBoardCountView.uri, null, null, null, null);
        assertTrue(counts.moveToFirst());
        assertEquals(0, counts.getInt(counts.getColumnIndexOrThrow("SvcFeedback")));
        counts.close();
    }

    @Test
    public void laterStartKeepsTheStoredRows() {
        ContentValues values = new ContentValues();
        values.put("Value2", "2");
        // Changes Value2 of the SetType 1 row from "0" to "2".
        activity.getContentResolver().update(SwiftProviderContract.UserSetting2.updUri, values,
                "SetType = ?", new String[] {"1"});

        // Registering again creates a new provider over the same file; reading "2" back shows the
        // existing database is not replaced by the asset.
        Robolectric.setupContentProvider(SACP.class, AUTHORITY);
        Cursor setting = activity.getContentResolver().query(SwiftProviderContract.UserSetting2.selUri,
                SwiftProviderContract.UserSetting2.projection, "SetType = ?", new String[] {"1"}, null);
        assertTrue(setting.moveToFirst());
        assertEquals("2", setting.getString(2));
        setting.close();
    }

    @Test
    public void zipGivesTheTimeZoneTheRequestDateIsCheckedIn() {
        LocationQueries queries = new LocationQueries(activity);
        assertEquals("America/Los_Angeles", queries.getAddressByZip("94109"));
        TimeZone phoenix = TimeZone.getTimeZone(queries.getAddressByZip("85004"));
        // Seven hours in milliseconds, behind UTC: 7 × 3600000 = 25200000, negated.
        assertEquals(-7 * 3600000, phoenix.getRawOffset());
        assertEquals("", queries.getAddressByZip("00000"));

        long hour = 3600000L;
        // With a one-hour offset, a date two hours ahead compares above zero and the current time
        // below zero in that zone.
        assertTrue(queries.compareWithOffset(new Date(System.currentTimeMillis() + 2 * hour), phoenix, hour) > 0);
        assertTrue(queries.compareWithOffset(new Date(), phoenix, hour) < 0);
    }

    @Test
    public void addressMustMatchCityStateAndZip() {
        LocationQueries queries = new LocationQueries(activity);
        assertTrue(queries.hasLocationAddress("San Francisco", "CA", "94109"));
        // The zip alone is not enough: the same zip with another city and state fails, so all
        // three must match one stored location.
        assertFalse(queries.hasLocationAddress("Chicago", "IL", "94109"));
    }
}
