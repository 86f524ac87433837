/*
 * Spring Boot entry point: main starts the application context with the command-line arguments,
 * and @EnableScheduling switches on the processing of @Scheduled methods in the beans of that
 * context.
 */
package com.cz.cgm.clickboxserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class ClickboxServerApplication {
    public static void main(String[] args) {
        SpringApplication.run(ClickboxServerApplication.class, args);
    }
}
