/*
 * Checks DataStorage's rules for keeping the robot's replies: Put takes a whole reply, and Get
 * takes a key prefix and returns the reply kept under it, DataStorage.NO_VALUE when none is kept,
 * or a default for some keys.
 */
package com.jalvolix.app;

import static org.junit.Assert.assertEquals;

import com.jalvolix.app.app_system.DataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the robot's replies are kept, which every screen draws from. */
@RunWith(RobolectricTestRunner.class)
public class StoredRepliesTest {

    @Before
    public void setUp() {
        // DataStorage is static, so clearing it before each test keeps one test's replies out of
        // the next.
        DataStorage.Clear();
    }

    @Test
    public void repliesAreKeptUnderTheirKeyAndScheduleRepliesUnderTheirDay() {
        DataStorage.Put("WIFIMSG=05-7");
        DataStorage.Put("WIFIMSG=01-310705030");
        DataStorage.Put("WIFIMSG=01-0100000000");
        assertEquals("WIFIMSG=05-7", DataStorage.Get("WIFIMSG=05-"));
        // Replies of kind 01 are kept per day, the first digit after the dash: 310705030 is kept
        // under day 3 and 0100000000 under day 0.
        assertEquals("WIFIMSG=01-310705030", DataStorage.Get("WIFIMSG=01-3"));
        assertEquals("WIFIMSG=01-0100000000", DataStorage.Get("WIFIMSG=01-0"));
    }

    @Test
    public void okRepliesAndRepliesWithoutExactlyOneDashAreNotKept() {
        DataStorage.Put("WIFIMSG=05-7");
        DataStorage.Put("WIFIMSG=OK+WIFIMSG=05-8");
        DataStorage.Put("WIFIMSG=05-8-1");
        DataStorage.Put("WIFIMSG=START");
        assertEquals("WIFIMSG=05-7", DataStorage.Get("WIFIMSG=05-"));
        assertEquals(DataStorage.NO_VALUE, DataStorage.Get("WIFIMSG=OK+WIFIMSG=05-"));
        assertEquals(DataStorage.NO_VALUE, DataStorage.Get("WIFIMSG=START"));
    }

    @Test
    public void aMissingScheduleOrDurationReadsAsItsDefault() {
        assertEquals("WIFIMSG=01-200000000", DataStorage.Get("WIFIMSG=01-2"));
        assertEquals("WIFIMSG=04-030", DataStorage.Get("WIFIMSG=04-"));
        assertEquals(DataStorage.NO_VALUE, DataStorage.Get("WIFIMSG=05-"));
    }
}
