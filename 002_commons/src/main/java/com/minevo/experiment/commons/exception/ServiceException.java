/*
 * Unchecked business exception. Its message is the code name followed by the arguments, for
 * example "tenantNotFound [2]".
 */
package com.minevo.experiment.commons.exception;

import com.minevo.newretail.commons.exception.MyExceptionCode;

import java.util.Arrays;

/**
 * 业务异常，消息包含错误码和参数
 */
public class ServiceException extends RuntimeException {

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(MyExceptionCode code, Object... args) {
        super(code + " " + Arrays.toString(args));
    }
}
