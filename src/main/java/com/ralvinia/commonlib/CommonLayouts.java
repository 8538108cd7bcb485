/*
 * Gathers the library's layout resource ids as static fields, one per screen or dialog, for code
 * that inflates them from outside the library.
 */
package com.ralvinia.commonlib;

/**
 * Layouts of the library's screens and dialog.
 */
public final class CommonLayouts {
  public static final int agreement = R.layout.activity_agreement;
  public static final int privacy = R.layout.activity_privacy;
  public static final int icp = R.layout.activity_icp;
  public static final int confirmDialog = R.layout.dialog_confirm;
  public static final int privacyContent = R.layout.view_privacy_content;
  public static final int feedbackSuccess = R.layout.activity_feedback_success;
}
