/*
 * Receives a string from a LanguageDetector.StringCallback and forwards it to
 * ChatActivity._lambda$createMenu$293. It sends seven values captured while a ChatActivity menu
 * was built along with it. The detected string is appended as the final argument.
 */
package org.telegram.ui;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.telegram.messenger.LanguageDetector;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda283 implements LanguageDetector.StringCallback {
    public final /* synthetic */ ChatActivity f$0;
    /**
     * f$1 is a String array, and f$6 and f$7 are atomic holders, so references are kept rather
     * than snapshots. Changes made to them elsewhere before the callback runs are visible to the
     * target.
     */
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ ActionBarMenuSubItem f$5;
    public final /* synthetic */ AtomicBoolean f$6;
    public final /* synthetic */ AtomicReference f$7;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda283(ChatActivity chatActivity, String[] strArr, String str, String str2, boolean z, ActionBarMenuSubItem actionBarMenuSubItem, AtomicBoolean atomicBoolean, AtomicReference atomicReference) {
        this.f$0 = chatActivity;
        this.f$1 = strArr;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = z;
        this.f$5 = actionBarMenuSubItem;
        this.f$6 = atomicBoolean;
        this.f$7 = atomicReference;
    }

    @Override // org.telegram.messenger.LanguageDetector.StringCallback
    public final void run(String str) {
        // The eight arguments must stay in this order to match the target method's signature.
        this.f$0._lambda$createMenu$293$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, str);
    }
}
