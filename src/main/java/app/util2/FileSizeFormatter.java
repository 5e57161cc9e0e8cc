/*
 * Turns byte counts, elapsed seconds and dates into localized display strings built from app
 * string resources. Both size formatters share FileSize. It picks the largest unit not above the
 * count, rounds to one decimal place (none from 100 units up), and renders the value, the locale's
 * decimal separator and the unit label. Elapsed time keeps at most two non-zero units. A negative
 * size or time, a null date and the epoch-zero date all give the not-available string.
 */
package app.util2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.base.AppResourceIds;

import java.text.DecimalFormatSymbols;
import java.util.Date;

/**
 * Shared formatter for file size
 */
public final class FileSizeFormatter {

    // Formats bytes into localized size string
    @NonNull
    public static String formatFileSize(@NonNull Context context, long bytes) {
        FileSize size = FileSize.fromBytes(bytes);
        String value = size == null ? null : size.format(context);
        // Null here only comes from a negative byte count; any other result is inserted into the
        // sizeFormat template.
        return value == null ? context.getString(AppResourceIds.notAvailable) : context.getString(AppResourceIds.sizeFormat, value);
    }

    // Formats bytes into short unit string
    @NonNull
    public static String formatFileSizeShort(@NonNull Context context, long bytes) {
        FileSize size = FileSize.fromBytes(bytes);
        // Unlike formatFileSize, the value and unit come back bare, e.g. 1536 bytes gives 1.5
        // followed by the KB label.
        return size == null ? context.getString(AppResourceIds.notAvailable) : size.format(context);
    }

    // Seconds for calculation
    private static final long[] timeUnitSeconds = {
            31449600L,
            604800L,
            86400L,
            3600L,
            60L,
            1L
    };

    // String resource IDs for each time unit
    @StringRes
    private static final int[] timeUnitNames = {
            AppResourceIds.timeYears,
            AppResourceIds.timeWeeks,
            AppResourceIds.timeDays,
            AppResourceIds.timeHours,
            AppResourceIds.timeMinutes,
            AppResourceIds.timeSeconds
    };

    // Formats elapsed time into readable string, using at most the two largest units
    @NonNull
    public static String formatElapsed(@NonNull Context context, long seconds) {
        if (seconds < 0L) return context.getString(AppResourceIds.notAvailable);

        // result holds the first non-zero unit's text; a second match returns the pair straight
        // away, so at most two units appear.
        String result = null;

        for (int i = 0; i < timeUnitSeconds.length; i++) {
            long unit = timeUnitSeconds[i];
            if (seconds >= unit) {
                String part = context.getString(timeUnitNames[i], seconds / unit);
                if (result == null) {
                    result = part;
                    // Keeping only the remainder lets later units count what the first one left:
                    // 86405 seconds gives one day with remainder 5, no hour or minute matches, and
                    // the pair is one day and 5 seconds.
                    seconds %= unit;
                } else {
                    return context.getString(AppResourceIds.timePair, result, part);
                }
            }
        }

        // Null is reached only for 0 seconds, which formats as zero of the seconds unit; a lone
        // unit such as 7200 seconds (2 hours, remainder 0) returns just that part.
        return result == null ? context.getString(AppResourceIds.timeSeconds, 0) : result;
    }

    // Formats date into full date-time string
    @NonNull
    public static String formatDate(@NonNull Context context, Date dateTime) {
        // The epoch-zero time counts as unset; otherwise short date and short time styles of the
        // default locale are used.
        return (dateTime == null || dateTime.getTime() == 0L)
                ? context.getString(AppResourceIds.notAvailable)
                : java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT,
                java.text.DateFormat.SHORT).format(dateTime);
    }

    // Byte size units
    private enum SizeUnit {
        /**
         * Declaration order matters: fromBytes scans values() from the last entry down to index 1,
         * so B's zero multiplier is never used as a divisor.
         */
        B(AppResourceIds.unitB, 0L),
        KB(AppResourceIds.unitKb,   1024L),
        MB(AppResourceIds.unitMb,   1048576L),
        GB(AppResourceIds.unitGb,   1073741824L);

        @StringRes final int labelRes;
        final long multiplier;

        SizeUnit(@StringRes int labelRes, long multiplier) {
            this.labelRes  = labelRes;
            this.multiplier = multiplier;
        }
    }

    // Represents single file size value with unit
    private static class FileSize {
        private final int value;
        private final int fraction;   // single decimal digit, 0 when omitted
        private final SizeUnit unit;

        private FileSize(int value, int fraction, SizeUnit unit) {
            this.value = value;
            this.fraction = fraction;
            this.unit = unit;
        }

        public static FileSize fromBytes(long bytes) {
            if (bytes < 0L) return null;
            // Zero skips the scan and becomes 0 B.
            if (bytes > 0L) {
                SizeUnit[] units = SizeUnit.values();
                int idx = units.length - 1;
                while (idx > 0) {
                    SizeUnit u = units[idx];
                    if (bytes >= u.multiplier) {
                        // Scaling by 100 keeps two digits below the unit in integer math, e.g.
                        // 1536 bytes in KB gives 153600 / 1024 = 150, so front is 1.
                        long decimal = bytes * 100L / u.multiplier;

                        long front = decimal / 100L;
                        // Adding 5 hundredths and keeping the last two digits rounds to the
                        // nearest tenth: for decimal 150, back is 55, so the tenth digit is 5.
                        long back = decimal + 5L;
                                back = back % 100L;

                        // back below 5 means the hundredths were 95 to 99, which round up to the
                        // next whole unit with no fraction; e.g. 2047 bytes gives decimal 199,
                        // back 4, so 2 KB.
                        if (back < 5L) return new FileSize((int) (front + 1L), 0, u);
                        // From 100 units up no fraction is kept; back of 55 or more means the
                        // hundredths were at least 50, so front rounds up, e.g. 150.50 KB becomes
                        // 151 KB.
                        if (front > 99L) {
                            if (back >= 55L) front += 1L;
                            return new FileSize((int) (front), 0, u);
                        }

                        // back / 10 is the rounded tenth digit; a 0 there (hundredths 00 to 04)
                        // prints as a whole number.
                        return new FileSize((int) front,
                                            (int) (back / 10L),
                                            u);
                    }
                    --idx;
                }
                // fallthrough to B
            }
            // Counts below 1024 stay in bytes with no fraction.
            return new FileSize((int) bytes, 0, SizeUnit.B);
        }

        String format(@NonNull Context context) {
            StringBuilder sb = new StringBuilder(String.valueOf(value));
            // A zero fraction is left out, so 2.0 KB prints as 2 KB; the separator follows the
            // default locale, giving 1,5 where a comma is used.
            if (fraction > 0) {
                sb.append(DecimalFormatSymbols
                        .getInstance()
                        .getDecimalSeparator())
                        .append(fraction);
            }
            sb.append(' ').append(context.getString(unit.labelRes));
            return sb.toString();
        }
    }
}
