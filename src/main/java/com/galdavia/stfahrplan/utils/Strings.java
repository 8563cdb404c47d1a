/*
 * Title-cases text: the first letter of each run of letters is upper-cased, and every other
 * character is lower-cased.
 */
package com.galdavia.stfahrplan.utils;

public final class Strings {
    public static String CapitalizeWords(String in) {
        int i;
        final int len = in.length();
        final StringBuffer out = new StringBuffer(0);
        boolean inWord = false;

        for (i = 0; i < len; i++) {
            if (Character.isLetter(in.charAt(i))) {
                if (!inWord){
                    out.append(Character.toUpperCase(in.charAt(i)));
                    inWord = true;
                } else {
                    out.append(Character.toLowerCase(in.charAt(i)));
                }
            } else {
                // Any non-letter ends the current word, so 'hELLO-wORLD 2nd' becomes 'Hello-World
                // 2Nd'.
                out.append(Character.toLowerCase(in.charAt(i)));
                inWord = false;
            }
        }
        return out.toString();
    }
}
