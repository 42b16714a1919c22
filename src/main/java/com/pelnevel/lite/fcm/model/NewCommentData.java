/*
 * A payload with no fields; getIntent keeps the Payload default and returns null.
 */
package com.pelnevel.lite.fcm.model;

public final class NewCommentData extends Payload {
}
