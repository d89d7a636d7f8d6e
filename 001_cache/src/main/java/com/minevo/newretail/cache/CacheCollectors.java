/*
 * Runs as a Spring bean post-processor that reads the @Cache annotations, including their exCache
 * entries, on beans whose class name starts with com.minevo. It maps each key expression to a TTL
 * bucket name and keeps the result in static maps. At runtime getRegionByKey reads those maps to
 * choose the region for an evaluated key, first by exact text and then by a regex built from the
 * expression's quoted literals. A key looked up before its bean is processed falls back to HOUR_1.
 */
package com.minevo.newretail.cache;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jarvis.cache.annotation.Cache;
import com.jarvis.cache.annotation.ExCache;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * 收集所有配置的key，并按过期时间分配region
 * 需要在所有通过自动配置的java bean中有机会执行
 */
@Component
public class CacheCollectors implements BeanPostProcessor, PriorityOrdered {
    private static final Logger log = LoggerFactory.getLogger(CacheCollectors.class);

    public static final String MONTH_1 = "MONTH_1";
    public static final String DAY_7 = "DAY_7";
    public static final String DAY_2 = "DAY_2";
    public static final String DAY_1 = "DAY_1";
    public static final String HOUR_12 = "HOUR_12";
    public static final String HOUR_6 = "HOUR_6";
    public static final String HOUR_2 = "HOUR_2";
    public static final String HOUR_1 = "HOUR_1";
    public static final String MINS_30 = "MINS_30";
    public static final String MINS_10 = "MINS_10";
    public static final String YEAR_1 = "YEAR_1";

    /**
     * Holds every name getRegion can return; getRegions hands out this same set.
     */
    public static final Set<String> ALL_REGIONS = Sets.newHashSet(
            MONTH_1,DAY_7,DAY_2,DAY_1,
            HOUR_12,HOUR_6,HOUR_2,HOUR_1,
            MINS_30,MINS_10,
            YEAR_1
    );

    /**
     * Maps the annotation's key text, exactly as written, to its region; it is filled during bean
     * post-processing and read by getRegionByKey.
     */
    private final static Map<String,String> KEY_REGION_MAP = Maps.newHashMap();

    /**
     * 含字符串常量的表达式key与其正则，运行时求值后的key按它找到登记的表达式
     */
    private final static Map<String,Pattern> KEY_PATTERN_MAP = Maps.newHashMap();

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The prefix check uses the runtime class name; getUserClass then strips a CGLIB subclass
        // so the annotations on the declared class are read.
        if(bean.getClass().getName().startsWith("com.minevo")){
            Class<?> targetClazz = ClassUtils.getUserClass(bean.getClass());

            //忽略请求缓存
            if(targetClazz.getSimpleName().endsWith("Controller") ){
                return bean;
            }

            //忽略框架自身代理
            if(targetClazz.getSimpleName().endsWith("Mapper")){
                return bean;
            }

            // 同一个key只对应一个region，后登记的覆盖先登记的
            List<Method> methods = MethodUtils.getMethodsListWithAnnotation(targetClazz, Cache.class);
            // MethodUtils.getMethodsListWithAnnotation returns the public methods carrying @Cache,
            // inherited ones included.
            for (Method m: methods) {
                Cache anno = m.getAnnotation(Cache.class);
                if(StringUtils.isBlank(anno.key())){
                    //没有key的不登记
                    continue;
                }
                String region = getRegion(anno.expire());
                if(log.isDebugEnabled()){
                    log.debug("class {}, cache key={}, expire={}, region={}",targetClazz.getName(),anno.key(),anno.expire(),region);
                }
                // The main key and each exCache key are registered separately, each with the
                // region of its own expire value.
                putRegion(anno.key(),region,targetClazz);
                if(anno.exCache()!=null && anno.exCache().length>0){
                    for (ExCache excache: anno.exCache()) {
                        if(StringUtils.isBlank(excache.key())){
                            //没有key的不登记
                            continue;
                        }
                        String exregion = getRegion(excache.expire());
                        if(log.isDebugEnabled()){
                            log.debug("class {}, excache key={}, expire={}, region={}",targetClazz.getName(),excache.key(),excache.expire(),exregion);
                        }
                        putRegion(excache.key(),exregion,targetClazz);
                    }
                }
            }
        }
        return bean;
    }

    /**
     * 保存缓存和region的关系
     */
    private void putRegion(String key,String region,Class<?> clazz){
        KEY_REGION_MAP.put(key,region);
        // Only keys containing a single quote get a pattern, so a key without string literals can
        // be found only by exact equality.
        if(key.contains("'")){
            KEY_PATTERN_MAP.put(key,toPattern(key));
        }
    }

    /**
     * 表达式key转为正则：单引号里的字符串常量原样匹配，其余表达式部分匹配任意字符，如 'user_' + #args[0] 匹配 user_1
     */
    private static Pattern toPattern(String key){
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty trailing parts, so the odd indexes are always the text inside
        // quotes; for #args[0]+'_x' the parts are "#args[0]+", "_x" and "", which gives .*\Q_x\E.
        String[] parts = key.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if(i % 2 == 1){
                regex.append(Pattern.quote(parts[i]));
            }else if(StringUtils.isNotBlank(StringUtils.remove(parts[i], '+'))){
                // An even part made only of + signs and blanks is plain concatenation and adds
                // nothing, so adjacent literals join directly.
                regex.append(".*");
            }
        }
        return Pattern.compile(regex.toString());
    }

    public static Collection<String> getRegions(){
        return ALL_REGIONS;
    }

    /**
     * An evaluated expression key takes the region of the registered expression it matches, the
     * most specific one when several do. Keys from skipped classes or blank-key annotations are
     * never registered and so resolve to HOUR_1 unless such an expression matches them.
     */
    public static String getRegionByKey(@NonNull  String key){
        String region = KEY_REGION_MAP.get(key);
        if(region!=null){
            return region;
        }
        Map.Entry<String,Pattern> best = null;
        for (Map.Entry<String,Pattern> entry: KEY_PATTERN_MAP.entrySet()) {
            // Specificity is the length of the regex text: for user_vip_1, the pattern from
            // 'user_vip_' + #a beats the one from 'user_' + #a because its literal is longer; on
            // equal length the entry met first in HashMap order stays.
            if(entry.getValue().matcher(key).matches()
                    && (best==null || entry.getValue().pattern().length()>best.getValue().pattern().length())){
                best = entry;
            }
        }
        if(best!=null){
            return KEY_REGION_MAP.get(best.getKey());
        }
        return HOUR_1;
    }

    /**
     * 根据过期时间确定缓存的分组
     */
    private String getRegion(int ttl){
        // A zero or negative expire means no expiry and goes to the longest bucket, YEAR_1.
        if(ttl <= 0) {
            return YEAR_1;
        }

        // Each branch picks the smallest bucket whose upper bound in seconds is at least ttl: 3600
        // gives HOUR_1, 3601 gives HOUR_2, and anything over 2592000 (30 days) gives YEAR_1.
        if(ttl>600&&ttl<=1800){
            return MINS_30;
        }else if(ttl>1800&&ttl<=3600){
            return HOUR_1;
        }else if(ttl>3600&&ttl<=7200){
            return HOUR_2;
        }else if(ttl>7200&&ttl<=21600){
            return HOUR_6;
        }else if(ttl>21600&&ttl<=43200){
            return HOUR_12;
        }else if(ttl>43200&&ttl<=86400){
            return DAY_1;
        }else if(ttl>86400&&ttl<=172800){
            return DAY_2;
        }else if(ttl>172800&&ttl<=604800){
            return DAY_7;
        }else if(ttl>604800&&ttl<=2592000){
            return MONTH_1;
        }else if(ttl>2592000){
            return YEAR_1;
        }

        // Reached for ttl 1 to 600.
        return MINS_10;
    }

    @Override
    public int getOrder() {
        // As PriorityOrdered with the highest precedence, this processor is registered ahead of
        // ordinary post-processors, so it sees beans before later processors may wrap them.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
