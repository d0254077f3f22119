package com.zalriza.example;

import com.zalriza.boot.StackApplication;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application on boot-stack: it scans the library's components beside its own.
 */
@SpringBootApplication(scanBasePackages = {"com.zalriza.boot", "com.zalriza.example"})
public class ExampleApplication {

    public static void main(String[] args) {
        StackApplication.run(ExampleApplication.class, args);
    }
}
