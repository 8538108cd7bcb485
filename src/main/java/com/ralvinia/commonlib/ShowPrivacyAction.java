/*
 * Callback bound to one config that opens the privacy page through
 * PrivacyPolicy.helper.openPrivacyPage; PrivacyPolicy attaches it to the privacy title span.
 */
package com.ralvinia.commonlib;

import com.ralvinia.commonlib.device.ParamMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ShowPrivacyAction extends Lambda implements Function0 {
  final ParamMap config;

  public final void run() {
    PrivacyPolicy.helper.openPrivacyPage(config);
  }

  @Override
  public Object invoke() {
    run();
    return Unit.INSTANCE;
  }

  ShowPrivacyAction(ParamMap config) {
    super(0);
    this.config = config;
  }
}
