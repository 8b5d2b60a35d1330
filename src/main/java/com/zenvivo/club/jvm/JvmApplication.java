/*
 * Starts the Spring Boot application, handing the command-line arguments straight to
 * SpringApplication.run.
 */
package com.zenvivo.club.jvm;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class JvmApplication {
    public static void main(String[] args) {
        SpringApplication.run(JvmApplication.class, args);
    }
}
