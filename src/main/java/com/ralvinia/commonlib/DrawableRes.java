/*
 * Drawable resource id that ConfirmDialog sets as its window background.
 */
package com.ralvinia.commonlib;

public final class DrawableRes {
  public static final int backgroundDrawable;

  static {
    backgroundDrawable = 2131230857;
  }
}
