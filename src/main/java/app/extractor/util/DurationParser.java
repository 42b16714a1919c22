/*
 * Turns duration text into whole seconds by trying a fixed series of formats in order. These are
 * hours:minutes followed by Hrs, minute counts like 45 mins, hours-and-minutes phrases, h:m:s with
 * or without a trailing Mins, m:s, and finally a bare number of seconds. Anything unmatched, empty
 * or null gives 0.
 */
package app.extractor.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses duration texts of several formats into seconds.
 */
public class DurationParser {
    private static Pattern colonTimePattern;
    private static Pattern hoursTimePattern;
    private static Pattern hrsMinsPattern;
    private static Pattern minsPattern;
    private static Pattern numberPattern;

    static {
        Pattern.compile("([0-9]*\\.?[0-9]*)");
        colonTimePattern = Pattern.compile("([0-9]+)\\:([0-9]+)");
        hoursTimePattern = Pattern.compile("([0-9]+)\\:([0-9]+)\\s*Hrs");
        hrsMinsPattern = Pattern.compile("([0-9]+)\\s*hrs\\s*([0-9]+)\\s*mins");
        minsPattern = Pattern.compile("(\\d+)\\s*[m|M]ins?");
        numberPattern = Pattern.compile("\\s*(\\d+)\\s*");
    }

    public static int parseDuration(String input) {
        long dur = 0;
        if (StringUtils.isEmpty(input)) {
            return 0;
        }
        Matcher matcher;
        String text = input.trim();
        // "1:30 Hrs" gives 1*3600 + 30*60 = 5400.
        if (text.endsWith("Hrs")) {
            matcher = hoursTimePattern.matcher(text);
            if (matcher.find()) {
                dur = (Integer.valueOf(matcher.group(1)).intValue() * TimeUnit.HOURS.toSeconds(1)) + (Integer.valueOf(matcher.group(2)).intValue() * TimeUnit.MINUTES.toSeconds(1));
            }
        } else {
            Matcher m = minsPattern.matcher(text);
            // matches() needs the whole text to fit, so "45 mins" gives 2700 here, while "2 hrs 15
            // mins" fails and falls to the next branch.
            if (m.matches()) {
                dur = Integer.valueOf(m.group(1)).intValue() * 60;
            } else if (text.endsWith("mins")) {
                // "2 hrs 15 mins" gives 2*3600 + 15*60 = 8100; a text ending in mins that fits
                // neither pattern stays 0.
                m = hrsMinsPattern.matcher(text);
                if (m.find()) {
                    String gh = m.group(1);
                    String gm = m.group(2);
                    int hours = Integer.valueOf(gh).intValue();
                    int minutes = Integer.valueOf(gm).intValue();
                    dur = (hours * TimeUnit.HOURS.toSeconds(1)) + (minutes * TimeUnit.MINUTES.toSeconds(1));
                }
            } else if (text.matches("([0-9]+)\\:([0-9]+)\\:([0-9]+)")) {
                Matcher hm = Pattern.compile("([0-9]+)\\:([0-9]+)\\:([0-9]+)").matcher(text);
                if (hm.find()) {
                    int hours = Integer.valueOf(hm.group(1)).intValue();
                    int minutes = Integer.valueOf(hm.group(2)).intValue();
                    int seconds = Integer.valueOf(hm.group(3)).intValue();
                    dur = (hours * TimeUnit.HOURS.toSeconds(1)) + (minutes * TimeUnit.MINUTES.toSeconds(1)) + seconds;
                }
            } else if (text.matches("([0-9]+)\\:([0-9]+)\\:([0-9]+)\\s*Mins")) {
                Matcher hm = Pattern.compile("([0-9]+)\\:([0-9]+)\\:([0-9]+)\\s*Mins").matcher(text);
                if (hm.find()) {
                    int hours = Integer.valueOf(hm.group(1)).intValue();
                    int minutes = Integer.valueOf(hm.group(2)).intValue();
                    int seconds = Integer.valueOf(hm.group(3)).intValue();
                    dur = (hours * TimeUnit.HOURS.toSeconds(1)) + (minutes * TimeUnit.MINUTES.toSeconds(1)) + seconds;
                }
            } else {
                // find() takes the first m:s pair anywhere in the text, so "12:34" gives 12*60 +
                // 34 = 754.
                matcher = colonTimePattern.matcher(text);
                if (matcher.find()) {
                    int min = Integer.valueOf(matcher.group(1)).intValue();
                    dur = (min * TimeUnit.MINUTES.toSeconds(1)) + Integer.valueOf(matcher.group(2)).intValue();
                } else {
                    // "90" gives 90 seconds; any other text leaves dur at 0.
                    matcher = numberPattern.matcher(text);
                    if (matcher.matches()) {
                        dur = Integer.valueOf(matcher.group(1)).intValue();
                    }
                }
            }
        }
        // Sums are built as long because TimeUnit returns long, then narrowed to int.
        return (int) dur;
    }
}
