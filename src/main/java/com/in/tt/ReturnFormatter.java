/*
 * Static helpers that turn portal codes into display text. Return-type letters and filer-type
 * codes map to words, unknown codes pass through unchanged, null becomes the empty string, and
 * epoch milliseconds become a dd-MM-yyyy date.
 */
package com.in.tt;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ReturnFormatter {

    public static String formatReturnType(String returntype) {
// A switch on a null String throws NullPointerException, so null is first replaced by "".
if(returntype==null)
returntype="";
        switch (returntype) {
            case "O":
                returntype = "Original";
                break;
            case "R":
                returntype = "Revised";
                break;
            case "T":
                returntype = "Rectification";
                break;
            case "D":
                returntype = "Defective";
                break;
            case "U":
                returntype = "Updated Return";
                break;
        }
        // A code not listed, e.g. "X", is returned unchanged.
        return returntype;
    }

    public static String formatFilerType(String filertype) {
if(filertype==null)
filertype="";
        switch (filertype) {
            case "SLF":
                filertype = "SELF";
                break;

            // ERI maps to itself, which gives the same result as the pass-through for unknown
            // codes.
            case "ERI":
                filertype = "ERI";
                break;

            case "REP":
                filertype = "Representative";
                break;
        }
        return filertype;
    }

    /**
     * The value is milliseconds since the epoch. It is formatted in the default time zone.
     */
    public static String formatDate(long dateInMillis) {
        Date date = new Date(dateInMillis);
        // A new SimpleDateFormat is built on each call, so no instance of this non-thread-safe
        // class is shared between calls.
        SimpleDateFormat simpleformat = new SimpleDateFormat("dd-MM-yyyy");
        return simpleformat.format(date);
    }
}
