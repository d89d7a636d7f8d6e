/*
 * Extends the autoload @Cache interceptor so that when loading the data throws
 * LoadDataTimeOutException, the call goes on down the invocation chain to the real method instead
 * of failing; any other exception still propagates.
 */
package com.minevo.newretail.cache;

import com.jarvis.cache.CacheHandler;
import com.jarvis.cache.autoconfigure.AutoloadCacheProperties;
import com.jarvis.cache.exception.LoadDataTimeOutException;
import com.jarvis.cache.interceptor.CacheMethodInterceptor;

import org.aopalliance.intercept.MethodInvocation;

public class MyCacheMethodInterceptor extends CacheMethodInterceptor {

    public MyCacheMethodInterceptor(CacheHandler cacheHandler, AutoloadCacheProperties config) {
        super(cacheHandler, config);
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try{
            return super.invoke(invocation);
        }catch (LoadDataTimeOutException e){
            return invocation.proceed();
        }
    }
}
