/*
 * Predicate over TLRPC.MessageEntity objects. Its test asks one ChatActivity, through
 * _lambda$applyChatLinkMessageMaybe$251, whether an entity matches. It holds no other state, so
 * its answer depends only on that activity and the entity.
 */
package org.telegram.ui;

import java.util.function.Predicate;

import org.telegram.tgnet.TLRPC;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda325 implements Predicate {
    public final /* synthetic */ ChatActivity f$0;

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        // and, negate and or reuse the Predicate defaults, each still calling test on this object.
        return Predicate.super.and(predicate);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate negate() {
        return Predicate.super.negate();
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda325(ChatActivity chatActivity) {
        this.f$0 = chatActivity;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Any object that is not a TLRPC.MessageEntity throws ClassCastException at the cast.
        return this.f$0._lambda$applyChatLinkMessageMaybe$251$org_telegram_ui_ChatActivity((TLRPC.MessageEntity) obj);
    }
}
