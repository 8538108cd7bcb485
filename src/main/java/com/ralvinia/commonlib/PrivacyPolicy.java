/*
 * Decides whether the user must agree to the privacy terms and, if so, shows a consent dialog.
 * checkPrivacy runs the caller's click at once when the stored flag reads "1". Otherwise it opens
 * a ConfirmDialog whose content callback reaches populateView through buildContent to inflate the
 * message, and whose Yes and No buttons run AcceptAction (store the flag, then click) and
 * CancelAction. Inside the message, two bold spans open the privacy and agreement pages, and both
 * pages get package, developerid, versionid and country from the same config.
 */
package com.ralvinia.commonlib;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvinia.commonlib.device.ConfirmDialog;
import com.ralvinia.commonlib.device.DeviceInfo;
import com.ralvinia.commonlib.device.ParamMap;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PrivacyPolicy {
    /**
     * One shared Helper that the action classes call directly.
     */
    public static final Helper helper = new Helper(null);

    public static final class Helper {
        private Helper() {
        }

        public Helper(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static entry point that lets ShowContentAction reach the private populateView.
         */
        public static final void buildContent(Helper helper, Context context, LinearLayout llContent, ParamMap config,
                String[] permissions) {
            helper.populateView(context, llContent, config, permissions);
        }

        private final ClickableSpan linkSpan(Function0<Unit> action) {
            return new ClickSpan(action);
        }

        private final ClickableSpan boldLinkSpan(Function0<Unit> action) {
            return new BoldClickSpan(action);
        }

        /**
         * Returns the pair (full text, permission list). Example: permissions {"A","B"} give the
         * list "・A\n・B", and the full text is the message with every {appname} replaced, followed
         * directly by that list with no separator.
         */
        private final Pair<String, String> buildText(String[] permissions, ParamMap config) {
            String agreement = DeviceInfo.helper.resolveString(StringRes.privacyMessage);
            List<String> lines = new ArrayList<>();
            for (String permission : permissions) {
                lines.add("・" + permission);
            }
            String intro = StringsKt.replace(agreement, "{appname}", config.getString("appname"), false);
            String list = CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null);
            String text = intro + list;
            return new Pair<>(text, list);
        }

        private final void populateView(Context context, LinearLayout llContent, ParamMap config, String[] permissions) {
            // Inflated with no parent and then added, so llContent becomes its parent.
            View view = LayoutInflater.from(context).inflate(CommonLayouts.privacyContent, null);
            llContent.addView(view);

            // The permission list gets a plain link span with a no-op action, and each of the two
            // bracketed titles gets a bold span that opens its page.
            ClickableSpan actionEmpty = linkSpan(EmptyAction.instance);
            ClickableSpan actionPrivacy = boldLinkSpan(new ShowPrivacyAction(config));
            ClickableSpan actionAgreement = boldLinkSpan(new ShowAgreementAction(config));

            Pair<String, String> content = buildText(permissions, config);
            SpannableString spannable = new SpannableString(content.getFirst());
            String privacy = "《" + config.getString("appname") + "隐私政策》";
            // Both titles are found by searching the text, so the message must contain them with
            // the same appname; indexOf returns -1 when a title is absent.
            int startPrivacy = StringsKt.indexOf(content.getFirst(), privacy, 0, false);
            String agreement = "《" + config.getString("appname") + "服务协议》";
            int startAgreement = StringsKt.indexOf(content.getFirst(), agreement, 0, false);
            // The list is the tail of the full text, so its range runs from full length minus list
            // length to full length; for example, a 40-character text with a 9-character list gets
            // 31 to 40.
            spannable.setSpan(actionEmpty, content.getFirst().length() - content.getSecond().length(), content.getFirst().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(actionPrivacy, startPrivacy, startPrivacy + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(actionAgreement, startAgreement, startAgreement + agreement.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView contentView = view.findViewById(CommonIds.tvContent);
            // LinkMovementMethod sends taps to the ClickableSpans; without it the spans are drawn
            // but never fire.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(spannable);
        }

        /**
         * Consent is stored as the string "1" under the same key and the same third argument that
         * setPrivacyAccepted writes; any other value counts as not accepted.
         */
        public final boolean isPrivacyAccepted() {
            return Intrinsics.areEqual(
                    DeviceInfo.helper.getPref("privacydialog", "base"), "1");
        }

        public final void setPrivacyAccepted() {
            DeviceInfo.helper.putPref("privacydialog", "1", "base");
        }

        public final void openPrivacyPage(ParamMap config) {
            Intrinsics.checkParameterIsNotNull(config, "config");
            // Throws NullPointerException when DeviceInfo has no context.
            Context context = DeviceInfo.helper.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Intent intent = new Intent(context, PrivacyActivity.class);
            intent.putExtra("package", config.getString("package"));
            intent.putExtra("developerid", config.getLong("developerid"));
            intent.putExtra("versionid", config.getLong("versionid"));
            intent.putExtra("country", config.getString("country"));
            // NEW_TASK lets startActivity work from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public final void openAgreementPage(ParamMap config) {
            Intrinsics.checkParameterIsNotNull(config, "config");
            // Throws NullPointerException when DeviceInfo has no context; the extras match
            // openPrivacyPage, and only the target activity differs.
            Context context = DeviceInfo.helper.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Intent intent = new Intent(context, AgreementActivity.class);
            intent.putExtra("package", config.getString("package"));
            intent.putExtra("developerid", config.getLong("developerid"));
            intent.putExtra("versionid", config.getLong("versionid"));
            intent.putExtra("country", config.getString("country"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        /**
         * All parameters are checked for null first. When consent is already stored, click runs
         * right away, no dialog appears and cancel is not called.
         */
        public final void checkPrivacy(Context context, ParamMap config, String[] permissions, Function0<Unit> click,
                Function0<Unit> cancel) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(config, "config");
            Intrinsics.checkParameterIsNotNull(permissions, "permissions");
            Intrinsics.checkParameterIsNotNull(click, "click");
            Intrinsics.checkParameterIsNotNull(cancel, "cancel");
            if (isPrivacyAccepted()) {
                click.invoke();
                return;
            }
            // ConfirmDialog shows itself in its constructor, so the object is not kept; 65 sets
            // the scroll area to 65% of the screen height.
            new ConfirmDialog(
                    context,
                    StringRes.privacyTitle,
                    StringRes.privacyAccept,
                    StringRes.privacyCancel,
                    65,
                    new ShowContentAction(context, config, permissions),
                    new AcceptAction(click),
                    new CancelAction(cancel));
        }
    }
}
