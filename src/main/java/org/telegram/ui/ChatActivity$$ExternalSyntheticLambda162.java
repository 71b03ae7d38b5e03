package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Predicate over Integer values, bound to one int captured at construction.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda162 implements Predicate {
    public final /* synthetic */ int f$0;

    /**
     * and, negate and or reuse the shared default combinators.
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

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda162(int i) {
        this.f$0 = i;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Any argument that is not an Integer throws ClassCastException here, before the static
        // check runs.
        return ChatActivity._lambda$didReceivedNotification$175(this.f$0, (Integer) obj);
    }
}
