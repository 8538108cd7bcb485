/*
 * Clickable text span that runs its no-argument callback on tap and draws its text in the
 * linkColor color with no underline; PrivacyPolicy puts it, with EmptyAction, over the permission
 * list.
 */
package com.ralvinia.commonlib;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralvinia.commonlib.device.DeviceInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ClickSpan extends ClickableSpan {
  final Function0 action;

  @Override
  public void onClick(View widget) {
    Intrinsics.checkParameterIsNotNull(widget, "widget");
    action.invoke();
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    Intrinsics.checkParameterIsNotNull(ds, "ds");
    // The base class applies the default link style first, so the color and underline settings
    // after it override that style.
    super.updateDrawState(ds);
    ds.setColor(DeviceInfo.helper.getColor(ColorRes.linkColor));
    ds.setUnderlineText(false);
  }

  ClickSpan(Function0 action) {
    super();
    this.action = action;
  }
}
