/*
 * Shared no-op callback, so the permission-list span is styled like a link but does nothing when
 * tapped.
 */
package com.ralvinia.commonlib;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyAction extends Lambda implements Function0 {
  public static final EmptyAction instance = new EmptyAction();

  public final void run() {
  }

  EmptyAction() {
    super(0);
  }

  @Override
  public Object invoke() {
    run();
    return Unit.INSTANCE;
  }
}
