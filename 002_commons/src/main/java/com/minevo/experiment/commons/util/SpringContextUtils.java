/*
 * Lets static code reach Spring beans and the current HTTP request. Spring fills the context when
 * it creates this component, so getBean works only after that point.
 */
package com.minevo.experiment.commons.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 持有Spring上下文，供静态方法取bean和当前请求
 */
@Component
public class SpringContextUtils implements ApplicationContextAware {

    /**
     * Static and set once by Spring. Before that it is null, and getBean throws
     * NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextUtils.applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    /**
     * 当前线程的请求，不在请求中时为null
     */
    public static HttpServletRequest getRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request the attributes are absent or of another kind, and both cases
        // give null.
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }
}
