/*
 * Exposes the library's view ids as plain static fields, so code and tests outside the library can
 * find its views by one set of names.
 */
package com.ralvinia.commonlib;

/**
 * View ids of the library's layouts.
 */
public final class CommonIds {
  public static final int btnNo = R.id.btn_no;
  public static final int btnYes = R.id.btn_yes;
  public static final int closeButton = R.id.btn_close;
  public static final int llContent = R.id.ll_content;
  public static final int retryView = R.id.tv_retry;
  public static final int svContent = R.id.sv_content;
  public static final int titleView = R.id.tv_title;
  public static final int tvContent = R.id.tv_content;
  /**
   * titleView and tvTitle hold the same id, so either name finds the same title view.
   */
  public static final int tvTitle = R.id.tv_title;
  public static final int webView = R.id.web_view;
  public static final int wifiOffLayout = R.id.ll_no_wifi;
}
