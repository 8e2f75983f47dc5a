/*
 * Error codes; FatalConfigurationException starts its message with the code's name.
 */
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
  GENERIC_ERROR
}
