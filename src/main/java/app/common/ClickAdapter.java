/*
 * Wraps a one-argument callback as a click listener and hands the clicked view to it on every
 * click.
 */
package app.common;

import android.view.View;

import kotlin.jvm.functions.Function1;

// forwards clicks to a callback

final class ClickAdapter implements View.OnClickListener {
    final Function1 callback;
    ClickAdapter(Function1 callback){
        this.callback=callback;
    }
    @Override
    public final void onClick(android.view.View it) {
        callback.invoke(it);
    }
}
