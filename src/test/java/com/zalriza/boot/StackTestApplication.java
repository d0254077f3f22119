package com.zalriza.boot;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The application the tests start: it scans com.zalriza.boot, as an application on the library does.
 */
@SpringBootApplication
public class StackTestApplication {
}
