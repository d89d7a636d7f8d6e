/*
 * Spring Boot demo of the two-level cache. It calls the greeting service three times, clearing the
 * cache first and again before the last call. The load number in each printed line shows whether
 * the method body ran or the cached value was returned.
 */
package com.minevo.example;

import com.minevo.newretail.cache.Enable2LevelCache;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 二级缓存示例：第一次调用加载，第二次取缓存，删除后重新加载
 */
@Enable2LevelCache
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // Closing the context in try-with-resources lets the program exit after the three calls.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            GreetingService service = context.getBean(GreetingService.class);
            // 从空缓存开始，上次运行留在Redis里的值不算
            service.evict();
            System.out.println("first call:   " + service.greet("world"));
            System.out.println("cached call:  " + service.greet("world"));
            // After this delete the third call runs the method again and shows a higher load
            // number.
            service.evict();
            System.out.println("after delete: " + service.greet("world"));
        }
    }
}
