/*
 * Implements the autoload ICacheManager on a J2Cache channel and takes each entry's region from
 * CacheCollectors.getRegionByKey. In SaaS mode the current tenant id is first appended to the
 * key's namespace, so each tenant stores separate entries. A hash field is stored as its own entry
 * named key:hfield, and each hfield written is recorded in a Redis hash so that a delete without
 * an hfield can evict all of them. Batch operations loop over the single-key ones, and cache
 * errors are logged instead of thrown, so a failing get reads as a miss.
 */
package com.minevo.newretail.cache;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jarvis.cache.ICacheManager;
import com.jarvis.cache.MSetParam;
import com.jarvis.cache.exception.CacheCenterConnectionException;
import com.jarvis.cache.to.CacheKeyTO;
import com.jarvis.cache.to.CacheWrapper;
import com.minevo.newretail.commons.config.SaasConfig;
import com.minevo.newretail.commons.tenant.TenantHolder;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import jline.internal.Log;

import lombok.NonNull;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.CacheObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 基于J2Cache的缓存管理，同时维护二级缓存的hfield
 */
public class SmartCacheManager implements ICacheManager {
    private static final Logger log = LoggerFactory.getLogger(SmartCacheManager.class);
    /**
     * Tenant segment used when TenantHolder has no tenant id.
     */
    private static final String ROOT_TENANT = "0";

    @Autowired
    private SaasConfig saasConfig;

    @Autowired
    private CacheChannel j2Cache;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Override
    public void setCache(CacheKeyTO cacheKey, CacheWrapper<Object> result, Method method) throws CacheCenterConnectionException {
        // A null wrapper or a null value is not stored, so a method returning null runs again on
        // the next call.
        if(result==null || result.getCacheObject()==null){
            //空结果不缓存
            return ;
        }
        try {
            // The region is looked up before the tenant rewrite, which changes only the namespace,
            // so getKey and the region stay the same.
            String region = CacheCollectors.getRegionByKey(cacheKey.getKey());
            cacheKey = getTenantCacheKey(cacheKey);
            j2Cache.set(region, getPersistKey(cacheKey), result);
            // The hfield is recorded only after the set succeeds, so a failed write leaves no
            // index entry.
            saveJ2CacheHfields(cacheKey);//保存j2cache对应的hfield，便于失效时处理
        } catch (Throwable t) {
            Log.error(MessageFormat.format("缓存 {0} 失败", cacheKey.getCacheKey()), t);
        }
    }

    @Override
    public void mset(Method method, Collection<MSetParam> params) throws CacheCenterConnectionException {
        if (CollectionUtils.isNotEmpty(params)) {
            for (MSetParam param: params) {
                setCache(param.getCacheKey(), param.getResult(), method);
            }
        }
    }

    @Override
    public CacheWrapper<Object> get(CacheKeyTO cacheKey, Method method) throws CacheCenterConnectionException {
        cacheKey = getTenantCacheKey(cacheKey);
        try {
            String region = CacheCollectors.getRegionByKey(cacheKey.getKey());
            CacheObject cacheObject = j2Cache.get(region, getPersistKey(cacheKey));
            // The stored value is the CacheWrapper itself, as setCache put it.
            return cacheObject == null ? null : (CacheWrapper<Object>)cacheObject.getValue();
        } catch (Throwable t) {
            Log.error(MessageFormat.format("缓存 {0} 失败", cacheKey.getCacheKey()), t);
        }
        return null;
    }

    @Override
    public Map<CacheKeyTO, CacheWrapper<Object>> mget(Method method, Type returnType, Set<CacheKeyTO> keys) throws CacheCenterConnectionException {
        Map<CacheKeyTO, CacheWrapper<Object>> resultMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(keys)){
            // Only hits go into the map; a key absent from it is a miss.
            for (CacheKeyTO cacheKey: keys) {
                CacheWrapper<Object> value = get(cacheKey, method);
                if (value != null) {
                    resultMap.put(cacheKey, value);
                }
            }
        }
        return resultMap;
    }

    @Override
    public void delete(Set<CacheKeyTO> keys) throws CacheCenterConnectionException {

        if (CollectionUtils.isEmpty(keys)) {
            return;
        }

        // Persist keys are grouped by region so each region gets one evict call: two keys in
        // HOUR_1 become a single evict carrying both names.
        Map<String, Set<String>> regionKeys = Maps.newHashMap();
        for (CacheKeyTO cacheKey: keys) {
            cacheKey = getTenantCacheKey(cacheKey);
            String region = CacheCollectors.getRegionByKey(cacheKey.getKey());
            Set<String> longKeys = parseLongKeys(cacheKey);
            if (regionKeys.containsKey(region)) {
                regionKeys.get(region).addAll(longKeys);
            } else {
                regionKeys.put(region, longKeys);
            }
        }

        for (Map.Entry<String, Set<String>> entry: regionKeys.entrySet()) {
            try {
                // A failure in one region is logged and the remaining regions are still evicted.
                j2Cache.evict(entry.getKey(), entry.getValue().toArray(new String[0]));
            } catch (Exception e) {
                log.error("{}",e);
            }
        }

        //清理二级缓存的hfields维护
        try{
            // This call gets the keys as passed in, not the tenant-rewritten ones; the index is
            // named by getKey, which the rewrite leaves unchanged.
            removeCacheHfields(keys);
        }catch (Exception e){
            //这个是维护数据，可以不用抛出异常打断业务处理
        }
    }

    private Set<String> parseLongKeys(CacheKeyTO cacheKey){
        Set<String> keys = Sets.newHashSet();

        String persistKey = getPersistKey(cacheKey);

        // The persist key is always evicted; when an hfield is given it is key:hfield and nothing
        // else.
        keys.add(persistKey);

        // 没有指定hfield清理二级缓存中的所有hfield
        if(StringUtils.isBlank(cacheKey.getHfield())){
            // Without an hfield, every field recorded for this key is evicted as well: for fields
            // a and b the set is K, K:a and K:b, where K is the cache key.
            Set<String> hfields = getJ2CacheHfields(cacheKey);
            if(CollectionUtils.isNotEmpty(hfields)){
                keys.addAll(hfields.stream().map(key -> persistKey+":"+key).collect(Collectors.toSet()));
            }
        }

        return keys;
    }

    private String getPersistKey(CacheKeyTO cacheKey){
        String key = cacheKey.getCacheKey();
        if(StringUtils.isNotBlank(cacheKey.getHfield())){
            key += ":" + cacheKey.getHfield();
        }
        return key;
    }

    private CacheKeyTO getTenantCacheKey(CacheKeyTO cacheKeyTO){
        // Outside SaaS mode keys pass through unchanged.
        if(!saasConfig.isSaas()){
            return cacheKeyTO;
        }
        Long tenantId = TenantHolder.getTenantId();
        // Namespace shop with tenant 42 becomes shop:42; a null namespace with no tenant becomes
        // 0.
        String namespace = Objects.toString(cacheKeyTO.getNamespace(), "");
        if (StringUtils.isNotBlank(namespace)) {
            namespace += ":";
        }
        namespace += tenantId == null ? ROOT_TENANT : tenantId.toString();
        // A new CacheKeyTO is returned and the caller's object is left as it was.
        return new CacheKeyTO(namespace,cacheKeyTO.getKey(),cacheKeyTO.getHfield());
    }

    private void saveJ2CacheHfields(@NonNull CacheKeyTO cacheKey){
        if(StringUtils.isNotBlank(cacheKey.getHfield())){
            // The index hash is named from getKey alone, without the namespace, so all tenants
            // share one hash per key; only the field names matter, and true is just a marker
            // value.
            redisTemplate.opsForHash().put("NEWRETAIL:j2cache_fields:"+cacheKey.getKey(),cacheKey.getHfield(),true);
        }
    }

    private Set<String> getJ2CacheHfields(@NonNull CacheKeyTO cacheKey){
        // Returns the recorded hfield names that parseLongKeys expands into key:hfield entries.
        Set<String> hfieldKeys = redisTemplate.<String, Object>opsForHash().keys("NEWRETAIL:j2cache_fields:"+cacheKey.getKey());
        return hfieldKeys;
    }

    private void removeCacheHfields(Set<CacheKeyTO> cacheKeys){
        Set<String> keys = Sets.newHashSet();
        Map<String,Set<String>>  hashKeys = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(cacheKeys)) {
            for (CacheKeyTO cacheKeyTO : cacheKeys) {
                String key = "NEWRETAIL:j2cache_fields:" + cacheKeyTO.getKey();
                // A key without an hfield drops its whole index hash; otherwise only the named
                // fields are removed, grouped per hash so each hash gets one delete.
                if (StringUtils.isBlank(cacheKeyTO.getHfield())) {
                    keys.add(key);
                    continue;
                }
                Set<String> hfields = hashKeys.get(key);
                if (hfields == null) {
                    hfields = Sets.newHashSet();
                    hashKeys.put(key, hfields);
                }
                hfields.add(cacheKeyTO.getHfield());
            }
        }
        if(CollectionUtils.isNotEmpty(keys)){
            redisTemplate.delete(keys);
        }
        if(!hashKeys.isEmpty()){
            for (Map.Entry<String, Set<String>> entry: hashKeys.entrySet()) {
                redisTemplate.opsForHash().delete(entry.getKey(),entry.getValue().toArray());
            }
        }
    }
}
