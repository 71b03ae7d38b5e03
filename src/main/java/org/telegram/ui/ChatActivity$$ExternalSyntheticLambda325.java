package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.telegram.tgnet.TLRPC;

/**
 * Predicate over message entities, tied to one ChatActivity.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda325 implements Predicate {
    public final /* synthetic */ ChatActivity f$0;

    /**
     * The combinators fall back to the shared defaults.
     */
    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda325(ChatActivity chatActivity) {
        this.f$0 = chatActivity;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Each element is cast to TLRPC.MessageEntity, so any other element type throws
        // ClassCastException.
        return this.f$0._lambda$applyChatLinkMessageMaybe$251$org_telegram_ui_ChatActivity((TLRPC.MessageEntity) obj);
    }
}
