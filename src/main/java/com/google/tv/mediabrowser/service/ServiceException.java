/*
 * Exception thrown by data services while processing requests. It carries an ErrorCode built from
 * an error type, the message and this exception's stack trace; the one-argument constructor uses
 * ErrorCode.ErrorType.INTERNAL.
 */
package com.google.tv.mediabrowser.service;

import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;

/**
 * Service exceptions are thrown by data services when requests are processed. Each exception
 * contains an {@link ErrorCode}.
 */
public class ServiceException extends Exception {
  private final ErrorCode errorCode;

  public ServiceException(String detailedMessage) {
    this(ErrorCode.ErrorType.INTERNAL, detailedMessage);
  }

  public ServiceException(ErrorCode.ErrorType errorType, String detailedMessage) {
    super(detailedMessage);

    // The stack trace is already available here, because Throwable's constructor records it before
    // super returns.
    errorCode = new ErrorCode(
        errorType,
        detailedMessage,
        ServiceHelper.getStrackTrace(this));
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
