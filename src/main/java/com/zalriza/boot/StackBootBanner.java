/*
 * Startup banner that prints fixed ASCII art, then the running Spring Boot version, then a blank
 * line; the environment and source class passed in are not used.
 */
package com.zalriza.boot;

import java.io.PrintStream;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringBootVersion;
import org.springframework.core.env.Environment;

/**
 * 启动横幅
 */
public class StackBootBanner implements Banner {

    /**
     * Backslashes are doubled as Java escapes, so the printed art shows single ones.
     */
    private static final String BANNER = "\n"
            + "  ___              _       ___  _             _   \n"
            + " | _ ) ___  ___  _| |_ ___/ __|| |_  __ _  __| |__\n"
            + " | _ \\/ _ \\/ _ \\|_   _|___\\__ \\|  _|/ _` |/ _| / /\n"
            + " |___/\\___/\\___/  |_|     |___/ \\__|\\__,_|\\__|_\\_\\\n";

    @Override
    public void printBanner(Environment environment, Class<?> sourceClass, PrintStream out) {
        out.println(BANNER);
        out.println(" :: Spring Boot :: (v" + SpringBootVersion.getVersion() + ")");
        out.println();
    }
}
