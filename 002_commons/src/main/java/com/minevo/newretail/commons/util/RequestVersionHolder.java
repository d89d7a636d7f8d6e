/*
 * Reads client version headers from the current HTTP request and compares API versions
 * numerically. compareApiVersion turns each dotted version into a six-digit number and treats a
 * missing version as the oldest. The is...Than helpers apply it to the request's api-version
 * header, against either a given version or the app.version setting.
 */
package com.minevo.newretail.commons.util;

import com.minevo.experiment.commons.util.SpringContextUtils;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RequestVersionHolder {
    public static String getApiVersion() {
        HttpServletRequest request = SpringContextUtils.getRequest();
        // When no current request is found, null is returned.
        return request == null ? null : request.getHeader("api-version");
    }

    public static String getAppVersion() {
        HttpServletRequest request = SpringContextUtils.getRequest();
        return request == null ? null : request.getHeader("app-version");
    }

    public static String getOsVersion() {
        HttpServletRequest request = SpringContextUtils.getRequest();
        return request == null ? null : request.getHeader("os-version");
    }

    public static int compareApiVersion(String apiVersion1, String apiVersion2) {
        if (Objects.equals(apiVersion1, apiVersion2)) {
            return 0;
        }
        if (apiVersion1 == null) {
            return -1;  // 没有传版本号，代表最老的一个
        }
        if (apiVersion2 == null) {
            return 1;  // 没有传版本号，代表最老的一个
        }

        // The sign of the difference is the result, e.g. "1.2.3" against "1.10.0" gives 10203 -
        // 11000 = -797.
        return toVersionNumber(apiVersion1) - toVersionNumber(apiVersion2);
    }

    private static int toVersionNumber(String apiVersion) {
        if (StringUtils.isBlank(apiVersion)) {
            return 0;
        }
        // The snapshot suffix is dropped, so "1.2.0-SNAPSHOT" ranks equal to "1.2.0"; missing
        // parts count as zero.
        apiVersion = apiVersion.replaceAll("-SNAPSHOT", "");
        String[] vs = apiVersion.split("\\.");
        int major = Integer.valueOf(vs.length > 0 ? vs[0] : "0");
        int minor = Integer.valueOf(vs.length > 1 ? vs[1] : "0");
        int revision = Integer.valueOf(vs.length > 2 ? vs[2] : "0");
        // Each part takes two digits: "2.10" becomes 21000 and "1.2.3" becomes 10203.
        return Integer.valueOf(String.format("%02d%02d%02d", major, minor, revision));
    }

    /**
     * 请求的版本号比原有的版本要低
     */
    public static boolean isRequestApiVersonLowerThanCurrent() {
        ApplicationConfig appConfig = SpringContextUtils.getBean(ApplicationConfig.class);
        // A request without the header compares as lower than any non-null app.version.
        return isRequestApiVersionLowerThan(appConfig.getVersion());
    }

    /**
     * 请求的版本号比原有的版本要高
     */
    public static boolean isRequestApiVersonGreaterThanCurrent() {
        ApplicationConfig appConfig = SpringContextUtils.getBean(ApplicationConfig.class);
        return isRequestApiVersionGreaterThan(appConfig.getVersion());
    }

    /**
     * 检查请求头的版本号是否比指定的版本要低
     */
    public static boolean isRequestApiVersionLowerThan(String apiVersion) {
        String reqApiVersion = getApiVersion();
        return compareApiVersion(reqApiVersion, apiVersion) < 0;
    }

    /**
     * 检查请求头的版本号是否比指定的版本要高
     */
    public static boolean isRequestApiVersionGreaterThan(String apiVersion) {
        String reqApiVersion = getApiVersion();
        return compareApiVersion(reqApiVersion, apiVersion) > 0;
    }
}
