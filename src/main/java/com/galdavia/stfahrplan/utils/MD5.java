/*
 * Returns the MD5 digest of a string's UTF-8 bytes as a 32-character lowercase hex string.
 */
package com.galdavia.stfahrplan.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String generate(String in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        m.reset();
        m.update(in.getBytes("UTF-8"));
        byte[] digest = m.digest();
        BigInteger bigInt = new BigInteger(1,digest);
        String hashtext = bigInt.toString(16);

        // BigInteger drops leading zeros, so a digest starting with byte 0x0f prints only 31
        // digits and gets one zero back here.
        while (hashtext.length() < 32 ){
            hashtext = "0"+hashtext;
        }

        return hashtext;
    }
}
