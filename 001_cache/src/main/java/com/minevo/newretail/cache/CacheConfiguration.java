/*
 * Registers the beans the autoload cache framework uses: a Fastjson serializer, a Spring EL parser
 * for key expressions, SmartCacheManager as the ICacheManager that stores into J2Cache, and
 * MyCacheMethodInterceptor as the primary interceptor for @Cache methods.
 */
package com.minevo.newretail.cache;

import com.jarvis.cache.CacheHandler;
import com.jarvis.cache.ICacheManager;
import com.jarvis.cache.autoconfigure.AutoloadCacheProperties;
import com.jarvis.cache.interceptor.CacheMethodInterceptor;
import com.jarvis.cache.script.AbstractScriptParser;
import com.jarvis.cache.script.SpringELParser;
import com.jarvis.cache.serializer.FastjsonSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class CacheConfiguration {
    private static final Logger log = LoggerFactory.getLogger(CacheConfiguration.class);

    @Bean
    public FastjsonSerializer cacheSerializer() {

        return new FastjsonSerializer();
    }

    @Bean
    public AbstractScriptParser autoloadCacheScriptParser() {
        AbstractScriptParser res = new SpringELParser();
        log.debug("SpringELParser auto-configured");
        return res;
    }

    @Bean
    public ICacheManager smartCacheManager(){
        // The object is created with new inside a @Bean method, and Spring still injects its
        // @Autowired fields after this method returns.
        return new SmartCacheManager();
    }

    /**
     * Supplies the subclass that turns a load timeout into a direct method call. Its own name and
     * Primary make the @Cache advisor take it over the starter's autoloadCacheMethodInterceptor.
     */
    @Bean
    @Primary
    public CacheMethodInterceptor myCacheMethodInterceptor(final CacheHandler cacheHandler, final AutoloadCacheProperties config) {
        return new MyCacheMethodInterceptor(cacheHandler, config);
    }
}
