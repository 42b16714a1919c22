/*
 * Base type for push payloads; getIntent delegates to buildIntent, which subclasses override and
 * which returns null by default.
 */
package com.pelnevel.lite.fcm.model;

import android.content.Intent;

import java.io.Serializable;

public abstract class Payload implements Serializable {

  public Intent getIntent() {
    return buildIntent();
  }

  protected Intent buildIntent() {
    return null;
  }
}
