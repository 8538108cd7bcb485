/*
 * Color resource ids that the two link spans pass to DeviceInfo.helper.getColor.
 */
package com.ralvinia.commonlib;

public final class ColorRes {
  public static final int linkColor;

  public static final int boldLinkColor;

  static {
    linkColor = 2131099701;
    boldLinkColor = 2131099705;
  }
}
