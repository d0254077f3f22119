/*
 * Downloads the whole content at a URL into a byte array; any failure is logged and gives null.
 */
package com.zalriza.boot.util;

import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

public class UrlUtil {
    private static final Logger log = LoggerFactory.getLogger(UrlUtil.class);

    public static byte[] url2bytes(String url) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // FileCopyUtils.copy closes both the URL stream and the output stream once copying
            // finishes.
            FileCopyUtils.copy(new URL(url).openStream(), outputStream);
            return outputStream.toByteArray();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

}
