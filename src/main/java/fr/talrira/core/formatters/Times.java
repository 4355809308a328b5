/*
 * Formats minute counts as short duration strings, using the localized hour and day words from App
 * resources and a fixed "min" or "mins" suffix.
 */
package fr.talrira.core.formatters;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.R;

public class Times {

    /**
     * For example, 135 gives "2 <hour> 15" with no minute suffix, 120 gives "2 <hour>", and 45
     * gives "45 min". The parameter is reused to hold the remaining minutes.
     */
    public static @NotNull String formatDuration(int min) {
        String duration;
        int hour = min / 60;
        min = min % 60;

        if (hour == 0) {
            duration = min + " min";
        } else if (min == 0) {
            duration = hour + " " + App.get().getString(R.string.hour);
        } else {
            duration = hour + " " + App.get().getString(R.string.hour) + " " + min;
        }
        return duration;
    }

    /**
     * Coarser than formatDuration: minutes are rounded down to a quarter hour, and above 48 hours
     * only whole days are shown.
     */
    public static @NotNull String formatDurationRound(final int min) {
        String duration;
        int hour = min / 60;
        int minutes = min % 60;

        if (hour == 0) {
            duration = minutes + " min";
        } else if (minutes == 0) {
            if (hour > 48) {
                // Above 48 hours the count is in whole days, for example 3000 min is 50 h, which
                // gives "2 <days>".
                int nbDays = hour / 24;
                if(nbDays == 1){
                    duration = "1 " + App.get().getString(R.string.day);
                } else {
                    duration = nbDays + " " + App.get().getString(R.string.days);
                }
            } else {
                duration = hour + " " + App.get().getString(R.string.hour);
            }
        } else {
            // Days are truncated, so 49 h 30 gives "2 <days>".
            if (hour > 48) {
                int nbDays = hour / 24;
                if(nbDays == 1){
                    duration = "1 " + App.get().getString(R.string.day);
                } else {
                    duration = nbDays + " " + App.get().getString(R.string.days);
                }
            } else {
                // For example, 140 min is 2 h 20, and 20 rounds down to 15, giving "2 <hour> 15
                // mins". 2 h 10 gives "2 <hour> 0 mins".
                int divided = (minutes / 15) * 15;
                duration = hour + " " + App.get().getString(R.string.hour) + " " + divided + " mins";
            }
        }
        return duration;
    }
}
