package com.torneno.common.config;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;

/**
 * A configuration error that stops the application from starting.
 */
public class FatalConfigurationException extends RuntimeException {

  public FatalConfigurationException(Throwable cause, ErrorCode errorCode, Object[] args) {
    // The message is the code's name followed by the args, as in "GENERIC_ERROR [a, b]". A null
    // array prints as "null".
    super(errorCode + " " + Arrays.toString(args), cause);
  }
}
