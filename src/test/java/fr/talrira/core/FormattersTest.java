/*
 * Pins the text of the duration and distance formatters: minutes to hours, rounded durations to
 * quarter hours then days, and metres to kilometres.
 */
package fr.talrira.core;

import static org.junit.Assert.assertEquals;

import fr.talrira.core.formatters.Times;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    @Test
    public void durationsReadInHoursAndMinutes() {
        assertEquals("45 min", Times.formatDuration(45));
        assertEquals("2 h", Times.formatDuration(120));
        assertEquals("2 h 15", Times.formatDuration(135));
    }

    @Test
    public void roundDurationsReadInQuarterHoursThenDays() {
        // Durations round down: 100 min is 1 h 40 and reads "1 h 30 mins", 70 min reads "1 h 0
        // mins", 48 h stays in hours and 3000 min (50 h) reads "2 days".
        assertEquals("1 h 30 mins", Times.formatDurationRound(100));
        assertEquals("1 h 0 mins", Times.formatDurationRound(70));
        assertEquals("48 h", Times.formatDurationRound(48 * 60));
        assertEquals("2 days", Times.formatDurationRound(3000));
        assertEquals("3 days", Times.formatDurationRound(3 * 24 * 60 + 50));
    }

    @Test
    public void distancesReadInMetresThenKilometres() {
        assertEquals("850 m", Locations.formatDistance(850.4f));
        // The comma swap accepts either decimal separator of the default locale.
        assertEquals("1.5 km", Locations.formatDistance(1500f).replace(',', '.'));
    }
}
