package com.torneno.common.config;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads settings from a resource bundle on the classpath; a key that is absent gives the default
 * that the caller passes.
 */
public abstract class AbstractConfiguration {

  /**
   * Null when an optional bundle is absent, so that every key takes its default.
   */
  private final ResourceBundle bundle;

  protected AbstractConfiguration(String resourceBundle, boolean optional) {
    ResourceBundle found = null;
    try {
      found = ResourceBundle.getBundle(resourceBundle);
    } catch (MissingResourceException e) {
      if (!optional) {
        throw e;
      }
    }
    this.bundle = found;
  }

  protected int getInt(String key, int defaultValue) {
    String value = getString(key);
    // A value that is present but not an integer throws NumberFormatException. Only an absent key
    // or an absent bundle gives the default.
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  protected boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key);
    // Any text other than "true", in any case, reads as false and does not fall back to the
    // default.
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  private String getString(String key) {
    return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : null;
  }
}
