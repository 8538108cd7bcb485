/*
 * Wraps the caller's cancel callback as a no-argument function for ConfirmDialog's No button,
 * forwarding the call and returning Unit.
 */
package com.ralvinia.commonlib;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CancelAction extends Lambda implements Function0 {
  final Function0 cancel;

  public final void run() {
    cancel.invoke();
  }

  @Override
  public Object invoke() {
    run();
    return Unit.INSTANCE;
  }

  CancelAction(Function0 cancel) {
    super(0);
    this.cancel = cancel;
  }
}
