/*
 * Base64-encodes a string, then replaces plus with minus and slash with underscore.
 */
package com.zalriza.boot.util;

public class Base64Util {
    public static String getUrlBase64(String str) {
        return org.apache.logging.log4j.util.Base64Util.encode(str).replace("+", "-").replace("/", "_");
    }
}
