/*
 * AlertDialog button listener that keeps two ints, three longs, two more ints and a Runnable. On a
 * click it passes them, followed by the dialog and the clicked button value, to
 * ChatActivity._lambda$finishGatHistoryLoadFailure$20. No value is checked or changed here.
 */
package org.telegram.ui;

import org.telegram.ui.ActionBar.AlertDialog;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda355 implements AlertDialog.OnButtonClickListener {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;
    /**
     * The Runnable is handed on untouched; whether and when it runs is up to the target method.
     */
    public final /* synthetic */ Runnable f$8;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda355(ChatActivity chatActivity, int i, int i2, long j, long j2, long j3, int i3, int i4, Runnable runnable) {
        this.f$0 = chatActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = j;
        this.f$4 = j2;
        this.f$5 = j3;
        this.f$6 = i3;
        this.f$7 = i4;
        this.f$8 = runnable;
    }

    @Override // org.telegram.ui.ActionBar.AlertDialog.OnButtonClickListener
    public final void onClick(AlertDialog alertDialog, int i) {
        // The dialog and button value i come last, in that order. The captured values keep their
        // constructor order, so swapping two same-typed arguments at creation would go unnoticed
        // by the compiler.
        this.f$0._lambda$finishGatHistoryLoadFailure$20$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, alertDialog, i);
    }
}
