package com.minevo.newretail.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.ComponentScan;

/**
 * 开启二级缓存
 */
@ComponentScan( basePackages = {"com.minevo","com.smart.cache","com.jarvis.cache"} )
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Enable2LevelCache {
}
