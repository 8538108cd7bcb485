/*
 * Builds and shows a modal dialog in its constructor, with a title, a scroll area filled by the
 * caller's setContent callback, and up to two buttons. Title and button labels are resolved
 * through DeviceInfo.helper.resolveString, and an Integer 0 label hides its button instead. Each
 * visible button runs its callback and then dismisses the dialog, which it reaches through the
 * dialog field set just before show.
 */
package com.ralvinia.commonlib.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvinia.commonlib.CommonIds;
import com.ralvinia.commonlib.CommonLayouts;
import com.ralvinia.commonlib.DrawableRes;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConfirmDialog {
  private Dialog dialog;

  /**
   * Returns null only while the constructor is still running, before the dialog is stored.
   */
  public static final Dialog getDialog(ConfirmDialog confirmDialog) {
    return confirmDialog.dialog;
  }

  public ConfirmDialog(Context context, Object titleId, Object yesId, Object noId, int percent,
      Function1<? super LinearLayout, Unit> setContent, Function0<Unit> onYes, Function0<Unit> onCancel) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(titleId, "titleId");
    Intrinsics.checkParameterIsNotNull(yesId, "yesId");
    Intrinsics.checkParameterIsNotNull(noId, "noId");
    Intrinsics.checkParameterIsNotNull(setContent, "setcontent");
    Intrinsics.checkParameterIsNotNull(onYes, "click");
    Intrinsics.checkParameterIsNotNull(onCancel, "cancel");
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    View dialogView = LayoutInflater.from(context).inflate(CommonLayouts.confirmDialog, null);
    Intrinsics.checkExpressionValueIsNotNull(alertDialog, "customizeDialog");
    // getWindow can return null, and then the custom background is not applied.
    Window window = alertDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(DrawableRes.backgroundDrawable);
    }
    Intrinsics.checkExpressionValueIsNotNull(dialogView, "dialogView");
    TextView titleView = (TextView)dialogView.findViewById(CommonIds.tvTitle);
    Intrinsics.checkExpressionValueIsNotNull(titleView, "dialogView.tv_title");
    titleView.setText(DeviceInfo.helper.resolveString(titleId));
    ScrollView contentScroll = (ScrollView)dialogView.findViewById(CommonIds.svContent);
    Intrinsics.checkExpressionValueIsNotNull(contentScroll, "dialogView.sv_content");
    // The height is a share of the screen height; for example, a 2000-pixel screen with percent 65
    // gives 2000*65/100.0 = 1300 pixels.
    contentScroll.getLayoutParams().height =
        (int)(DeviceInfo.helper.getScreenHeight() * percent / 100.0);
    LinearLayout contentLayout = (LinearLayout)dialogView.findViewById(CommonIds.llContent);
    Intrinsics.checkExpressionValueIsNotNull(contentLayout, "dialogView.ll_content");
    // The content is built before setView and show, so the callback fills the layout before it is
    // displayed.
    setContent.invoke(contentLayout);
    // Only an Integer equal to 0 hides the button; any other label, such as a String, is resolved
    // and shown.
    if ((yesId instanceof Integer) && Intrinsics.areEqual(yesId, 0)) {
      Button yesButton = (Button)dialogView.findViewById(CommonIds.btnYes);
      Intrinsics.checkExpressionValueIsNotNull(yesButton, "dialogView.btn_yes");
      yesButton.setVisibility(View.GONE);
    }
    else {
      Button yesButton = (Button)dialogView.findViewById(CommonIds.btnYes);
      yesButton.setText(DeviceInfo.helper.resolveString(yesId));
      yesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View clicked) {
          // The callback runs before dismiss, so it runs while the dialog is still on screen.
          onYes.invoke();
          Dialog current = ConfirmDialog.this.dialog;
          if (current == null) {
            Intrinsics.throwNpe();
            throw null;
          }
          current.dismiss();
        }
      });
    }
    if ((noId instanceof Integer) && Intrinsics.areEqual(noId, 0)) {
      Button noButton = (Button)dialogView.findViewById(CommonIds.btnNo);
      Intrinsics.checkExpressionValueIsNotNull(noButton, "dialogView.btn_no");
      noButton.setVisibility(View.GONE);
    }
    else {
      Button noButton = (Button)dialogView.findViewById(CommonIds.btnNo);
      noButton.setText(DeviceInfo.helper.resolveString(noId));
      noButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View clicked) {
          // As with Yes, the cancel callback runs first and the dismiss follows.
          onCancel.invoke();
          Dialog current = ConfirmDialog.this.dialog;
          if (current == null) {
            Intrinsics.throwNpe();
            throw null;
          }
          current.dismiss();
        }
      });
    }
    alertDialog.setView(dialogView);
    // Stored before show so that the click listeners find a dialog that is not null.
    this.dialog = alertDialog;
    alertDialog.show();
    // With cancelable off, the back key and outside touches do not close the dialog; the shown
    // code closes it only from the buttons.
    alertDialog.setCancelable(false);
  }
}
