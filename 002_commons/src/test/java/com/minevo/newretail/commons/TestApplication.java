package com.minevo.newretail.commons;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.minevo")
public class TestApplication {
}
