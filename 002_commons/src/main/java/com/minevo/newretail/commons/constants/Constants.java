package com.minevo.newretail.commons.constants;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 公共常量
 */
public class Constants {

    /**
     * 根租户ID
     */
    public static final Long ROOT_TENANT_ID = 0L;

    /**
     * 日期格式，线程安全
     */
    public static final FastDateFormat FORMAT_DATE = FastDateFormat.getInstance("yyyyMMdd");
}
