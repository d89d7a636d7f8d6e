/*
 * Builds the application's main RedisTemplate: UTF-8 string keys and hash keys, and Jackson JSON
 * values and hash values.
 */
package com.minevo.newretail.commons.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 公共的RedisTemplate：key和hash key为字符串，值为JSON
 */
@Configuration
public class RedisConfig {

    /**
     * 名为redisTemplate，替代Spring Boot默认的模板；Primary使按类型取RedisTemplate时取到它
     */
    @Bean
    @Primary
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // Plain UTF-8 keys are the same bytes StringRedisTemplate writes, so both templates can
        // address the same keys.
        template.setKeySerializer(StringRedisSerializer.UTF_8);
        template.setHashKeySerializer(StringRedisSerializer.UTF_8);
        // One serializer instance is shared by values and hash values. It stores type information,
        // so objects read back as their original classes.
        GenericJackson2JsonRedisSerializer valueSerializer = new GenericJackson2JsonRedisSerializer();
        template.setValueSerializer(valueSerializer);
        template.setHashValueSerializer(valueSerializer);
        return template;
    }
}
