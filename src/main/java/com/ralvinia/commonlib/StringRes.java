/*
 * Holds the resource ids of the consent dialog's title, buttons and message as static fields for
 * callers outside the library.
 */
package com.ralvinia.commonlib;

/**
 * String ids of the privacy consent dialog, resolved through DeviceInfo resolveString.
 */
public final class StringRes {
  public static final int privacyTitle = R.string.privacy_title;
  public static final int privacyAccept = R.string.privacy_accept;
  public static final int privacyCancel = R.string.privacy_cancel;
  public static final int privacyMessage = R.string.privacy_message;
}
