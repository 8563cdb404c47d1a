/*
 * Static helpers that parse server and note timestamp strings into Date objects and format Dates
 * as text. Each parser builds a new SimpleDateFormat per call. On a ParseException it prints the
 * stack trace and returns the current time instead of failing, so callers cannot tell a bad string
 * from the present moment. Formatters follow the device default locale unless a method fixes
 * German or picks a pattern from a locale argument.
 */
package com.galdavia.stfahrplan.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateConversions {
    public static Date SQLStringToDate(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The input must be at least 19 characters long. A 'T' separator becomes a space, and
            // anything after the seconds, such as fractions or a zone suffix, is cut off before
            // parsing.
            return f.parse(date.replace("T", " ").substring(0, 19));
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    public static Date NoteStringToDate(String date) {
        SimpleDateFormat f;
        f = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

        try {
            // A null input is caught as a NullPointerException and, like an unparsable string,
            // yields the current time.
            return f.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    public static Date ShortSQLStringToDate(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Only the first 10 characters, the date part, are parsed, so any time part is dropped
            // and the result is midnight in the default time zone.
            return f.parse(date.replace("T", " ").substring(0, 10));
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Parses an eight-digit year-month-day string with no separators; a parse failure gives the
     * current time.
     */
    public static Date ValidityStringToDate(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");

        try {
            return f.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    public static String DateToShortTime(Date d){
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        return f.format(d);
    }

    /**
     * The time formatter and the localized date formatters below follow the device locale, while
     * DateToMediumDate always formats in German.
     */
    public static String DateToLocalizedMediumTime(Date d) {
        DateFormat df = DateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);
        return df.format(d);
    }

    public static String DateToMediumDate(Date d){
        DateFormat df = DateFormat.getDateInstance( SimpleDateFormat.MEDIUM, Locale.GERMAN);
        return df.format(d);
    }

    public static String DateToLocalizedMediumDate(Date d) {
        DateFormat df = DateFormat.getDateInstance( SimpleDateFormat.MEDIUM);
        return df.format(d);
    }

    public static String DateToLocalizedLongDate(Date d) {
        DateFormat df = DateFormat.getDateInstance(SimpleDateFormat.LONG);
        return df.format(d);
    }

    /**
     * The locale only picks the pattern: German gets dots and an 'Uhr' suffix, Italian puts 'ore'
     * before the time, and any other language keeps slashes. The weekday name still comes from the
     * default locale, because the formatters are built without one.
     */
    public static String DateToCustomizedFullDateTime(Date d, Locale locale){
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd/MM/yyyy - HH:mm");

        if(locale.getLanguage().equals(Locale.GERMAN.getLanguage()))
            f = new SimpleDateFormat("EEE, dd.MM.yyyy - HH:mm 'Uhr'");

        if(locale.getLanguage().equals(Locale.ITALIAN.getLanguage()))
            f = new SimpleDateFormat("EEE, dd/MM/yyyy - 'ore' HH:mm");

        return f.format(d);
    }

        /**
         * Same locale rule as the method above but without the time, and with no Italian case.
         */
        public static String DateToCustomizedFullDate(Date d, Locale locale){
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd/MM/yyyy");

        if(locale.getLanguage().equals(Locale.GERMAN.getLanguage()))
            f = new SimpleDateFormat("EEE, dd.MM.yyyy");

        return f.format(d);
    }

    public static String DateToShortDate(Date d) {
        DateFormat df = DateFormat.getDateInstance( SimpleDateFormat.SHORT);
        return df.format(d);
    }
}
