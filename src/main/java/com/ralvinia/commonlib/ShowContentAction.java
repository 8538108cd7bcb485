/*
 * Captures context, config and permissions so that ConfirmDialog, which supplies only the content
 * LinearLayout, can fill it through PrivacyPolicy.Helper.buildContent and build the spanned
 * consent message.
 */
package com.ralvinia.commonlib;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralvinia.commonlib.device.ParamMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ShowContentAction extends Lambda implements Function1 {
  final Context context;

  final ParamMap config;

  final String[] permissions;

  public final void invoke(LinearLayout it) {
    Intrinsics.checkParameterIsNotNull(it, "it");
    PrivacyPolicy.Helper.buildContent(PrivacyPolicy.helper, context, it, config, permissions);
  }

  @Override
  public Object invoke(Object layout) {
    // The generic entry point casts its argument, so passing anything other than a LinearLayout
    // throws ClassCastException.
    invoke((LinearLayout) layout);
    return Unit.INSTANCE;
  }

  ShowContentAction(Context context, ParamMap config, String[] permissions) {
    super(1);
    this.context = context;
    this.config = config;
    this.permissions = permissions;
  }
}
