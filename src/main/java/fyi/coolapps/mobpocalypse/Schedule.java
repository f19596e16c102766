/*
 * Decides on which dates and clock times an event rule fires. parse turns one config map into a
 * Rule and puts any failure into its problem instead of throwing; matches tests a date against
 * every condition the rule sets, and next walks forward day by day to the first listed time
 * strictly after a given instant. The static helpers strings, day, ordinal, time and zone read the
 * individual config values.
 */
package fyi.coolapps.mobpocalypse;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * When Events run. A rule is a calendar, a list of times and a list of events.
 *
 * <p>An EMPTY event list does NOT mean "nothing": it means one is picked.
 *
 * <p>All the conditions a rule states have to be met at once.
 */
final class Schedule {

    private Schedule() {}

    /** One calendar line. */
    static final class Rule {

        final String id;

        final Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        final Set<Integer> months = new TreeSet<>();
        /**
         * 0 means not set.
         */
        int dayOfMonth;                  // 13 the 13th; -1 the last of them
        int ordinal;                     //  1 the first such weekday; -1 the last
        DayOfWeek ordinalDay;
        MonthDay yearly;                 // every year
        /**
         * When set, once decides alone; matches ignores every other condition.
         */
        LocalDate once;                  //  once

        // {@code every: 10d}, counted from {@code from: 2026-12-18}.
        int everyDays;
        LocalDate from;

        final List<LocalTime> times = new ArrayList<>();

        /** Empty: something is picked. */
        final List<String> events = new ArrayList<>();

        /** Ranks the clans. */
        boolean clans;

        /** Set when the rule cannot be used, saying why. */
        String problem;

        Rule(String id) {
            this.id = id;
        }

        /** Does this rule run on a date. */
        boolean matches(LocalDate date) {
            // A one-off date matches that day only, whatever days, months or day say.
            if (once != null) return date.equals(once);

            if (yearly != null && (date.getMonthValue() != yearly.getMonthValue()
                    || date.getDayOfMonth() != yearly.getDayOfMonth())) return false;

            if (!months.isEmpty() && !months.contains(date.getMonthValue())) return false;

            if (everyDays > 0) {
                // Counted in whole days from from: with from 2026-12-18 and every 10, 2026-12-28
                // matches and 2026-12-27 does not; dates before from never match.
                if (from == null || date.isBefore(from)
                        || ChronoUnit.DAYS.between(from, date) % everyDays != 0) return false;
            }

            // "last" is the month's last day; a day past the month's end falls on its last day too.
            if (dayOfMonth == -1 && date.getDayOfMonth() != date.lengthOfMonth()) return false;

            // A day past the month's end is clamped: day 31 matches April 30, and February 29 in a
            // leap year.
            if (dayOfMonth > 0 && date.getDayOfMonth() != Math.min(dayOfMonth, date.lengthOfMonth())) return false;

            if (ordinal != 0) {
                if (date.getDayOfWeek() != ordinalDay) return false;
                // The week index comes from the day number: day 15 gives 14 / 7 + 1 = 3, the third
                // such weekday.
                if (ordinal > 0 && (date.getDayOfMonth() - 1) / 7 + 1 != ordinal) return false;
                // The last such weekday is the one with no same weekday left in the month: in a
                // 31-day month, day 25 passes because 32 > 31, while day 24 fails because 31 <=
                // 31.
                if (ordinal < 0 && date.getDayOfMonth() + 7 <= date.lengthOfMonth()) return false;
            }

            // An empty day set allows any weekday.
            return days.isEmpty() || days.contains(date.getDayOfWeek());
        }

        /** The next time in this rule after some instant, or null when nothing follows within 1100 days. */
        ZonedDateTime next(ZonedDateTime now) {
            // A rule with a problem or without times never fires.
            if (problem != null || times.isEmpty()) return null;

            LocalDate day = now.toLocalDate();
            // Searches at most 1100 days ahead, starting with today.
            for (int ahead = 0; ahead < 1100; ahead++, day = day.plusDays(1)) {
                if (!matches(day)) continue;

                for (LocalTime clock : times) {
                    // Times are sorted, so the first one after now is the earliest left on that
                    // day; on today only later times count.
                    ZonedDateTime at = ZonedDateTime.of(day, clock, now.getZone());
                    if (at.isAfter(now)) return at;
                }
            }
            return null;
        }
    }

    // --- READING A RULE FROM ITS CONFIGURATION SECTION ---------------------------------------------

    /**
     * Reads one rule from its config.
     *
     * <p>Throws nothing: what is wrong with the rule is put into its {@code problem}.</p>
     */
    static Rule parse(String id, Map<String, Object> config) {
        Rule rule = new Rule(id);

        try {
            // Day names are accepted in full or by a prefix of at least three letters.
            for (String name : strings(config.get("days"))) rule.days.add(day(name));
            for (String month : strings(config.get("months"))) {
                int number = Integer.parseInt(month.trim());
                if (number < 1 || number > 12) throw new IllegalArgumentException("months: " + month + " is not a month (1 to 12)");
                rule.months.add(number);
            }

            // "day": "last" (the last of the month), "day": 13, or "day": "third SATURDAY"
            Object day = config.get("day");
            if (day != null) {
                // Split on whitespace: "third SATURDAY" gives an ordinal and a weekday; parts past
                // the second are ignored.
                String[] parts = String.valueOf(day).trim().split("\\s+");
                if (parts.length == 1 && parts[0].equalsIgnoreCase("last")) {
                    rule.dayOfMonth = -1;

                } else if (parts.length == 1) {
                    rule.dayOfMonth = Integer.parseInt(parts[0]);
                    if (rule.dayOfMonth < 1 || rule.dayOfMonth > 31)
                        throw new IllegalArgumentException("day: " + parts[0] + " is not a day of the month");

                } else {
                    rule.ordinal = ordinal(parts[0]);
                    rule.ordinalDay = day(parts[1]);
                }
            }

            // A date with the year ({@code "2026-12-18"}) runs once; one without it ({@code "12-01"}) every year.
            Object date = config.get("date");
            if (date != null) {
                String written = String.valueOf(date).trim();
                // Decided by length: "12-01" has five characters and becomes a yearly MonthDay
                // through "--12-01", while "2026-12-18" is longer and runs once.
                if (written.length() > "12-01".length()) rule.once = LocalDate.parse(written);
                else rule.yearly = MonthDay.parse("--" + written);
            }

            // Counted on from a date: {@code every: 10d from: 2026-12-18}
            Object every = config.get("every");
            if (every != null) {
                // Anything under a day is rejected; the remainder is dropped by integer division,
                // so 36 hours count as 1 day.
                long seconds = Pure.seconds(every, -1);
                if (seconds < 86_400)
                    throw new IllegalArgumentException("every: " + every + " is not a number of days (10d) or weeks (2w)");
                rule.everyDays = (int) (seconds / 86_400);

                if (config.get("from") == null)
                    throw new IllegalArgumentException("every needs from: the day it is counted from (2026-12-07)");
                rule.from = LocalDate.parse(String.valueOf(config.get("from")).trim());
            }

            // TIMES: {@code time: "21:00"} or a LIST of them.
            for (String clock : strings(config.get("time"))) rule.times.add(time(clock));
            // Sorting lets next return the earliest time of a day.
            Collections.sort(rule.times);

            // EVENTS: {@code event: iron_golem} or a LIST; {@code random}, or none, means one is picked.
            for (String key : strings(config.get("event"))) {
                // "random" and blank entries are dropped, so they leave the list empty, which
                // means an event is picked.
                if (key.equalsIgnoreCase("random") || key.isEmpty()) continue;
                rule.events.add(key.toLowerCase(Locale.ROOT));
            }

            // A missing ranking becomes the text "null", so it means false.
            rule.clans = "clans".equalsIgnoreCase(String.valueOf(config.get("ranking")));
            // Runs only after everything parsed; a rule needs at least one time and at least one
            // day condition.
            if (rule.times.isEmpty()) {
                rule.problem = "has no time (time: \"21:00\")";
            } else if (rule.days.isEmpty() && rule.dayOfMonth == 0 && rule.ordinal == 0
                    && rule.once == null && rule.yearly == null && rule.everyDays == 0) {
                rule.problem = "says no day: days, day, date or every";
            }

        } catch (RuntimeException problem) {
            // Any parse failure above lands here, with its message or, when there is none, the
            // exception's text.
            rule.problem = problem.getMessage() == null ? problem.toString() : problem.getMessage();
        }
        return rule;
    }

    /** A single value becomes a list of one; a list is read item by item. */
    static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value == null) return out;
        // A collection is read item by item; every other value, numbers included, becomes its
        // text.
        if (value instanceof Collection<?> collection)
            for (Object item : collection) out.add(String.valueOf(item).trim());
        else
            out.add(String.valueOf(value).trim());
        return out;
    }

    static DayOfWeek day(String name) {
        String upper = name.trim().toUpperCase(Locale.ROOT);
        for (DayOfWeek day : DayOfWeek.values()) {
            // A prefix needs at least three letters: "sat" gives SATURDAY, while "s" is rejected.
            if (day.name().equals(upper) || (upper.length() >= 3 && day.name().startsWith(upper))) return day;
        }
        throw new IllegalArgumentException(name + " is not a day of the week (MONDAY to SUNDAY)");
    }

    static int ordinal(String word) {
        String lower = word.trim().toLowerCase(Locale.ROOT);
        String[] names = { "first", "second", "third", "fourth", "fifth" };
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(lower) || lower.equals(String.valueOf(i + 1))) return i + 1;
        if (lower.equals("last")) return -1;
        throw new IllegalArgumentException(word + " is not first, second, third, fourth, fifth or last");
    }

    static LocalTime time(String value) {
        String[] parts = value.trim().split(":");
        if (parts.length != 2) throw new IllegalArgumentException("time: " + value + " is not HH:MM");
        // LocalTime.of throws for hours over 23 or minutes over 59; inside parse that becomes the
        // rule's problem.
        return LocalTime.of(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    static ZoneId zone(String name) {
        // Null, blank or "server" mean the system default zone; any other name goes to ZoneId.of,
        // which throws for unknown zones.
        return name == null || name.trim().isEmpty() || name.trim().equalsIgnoreCase("server")
                ? ZoneId.systemDefault() : ZoneId.of(name.trim());
    }

}
