package com.ralvinia.commonlib;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Yes-button handler. setPrivacyAccepted runs before the caller's click, so click already sees the
 * consent stored.
 */
final class AcceptAction extends Lambda implements Function0 {
  final Function0 click;

  public final void run() {
    PrivacyPolicy.helper.setPrivacyAccepted();
    click.invoke();
  }

  @Override
  public Object invoke() {
    run();
    return Unit.INSTANCE;
  }

  AcceptAction(Function0 click) {
    super(0);
    this.click = click;
  }
}
