/*
 * Clickable text span that runs its no-argument callback on tap and draws its text bold in the
 * boldLinkColor color with no underline; PrivacyPolicy puts it on the privacy and agreement
 * titles.
 */
package com.ralvinia.commonlib;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralvinia.commonlib.device.DeviceInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class BoldClickSpan extends ClickableSpan {
  final Function0 action;

  @Override
  public void onClick(View widget) {
    Intrinsics.checkParameterIsNotNull(widget, "widget");
    action.invoke();
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    Intrinsics.checkParameterIsNotNull(ds, "ds");
    // The base class applies the default link style first, so the color, bold and underline
    // settings after it override that style.
    super.updateDrawState(ds);
    ds.setColor(DeviceInfo.helper.getColor(ColorRes.boldLinkColor));
    ds.setFakeBoldText(true);
    ds.setUnderlineText(false);
  }

  BoldClickSpan(Function0 action) {
    super();
    this.action = action;
  }
}
