package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Same shape as its twin predicate, but it calls the 176 check instead of the 175 one. Swapping
 * the two changes which test runs.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda163 implements Predicate {
    public final /* synthetic */ int f$0;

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

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda163(int i) {
        this.f$0 = i;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The Integer cast rejects any other element type with ClassCastException.
        return ChatActivity._lambda$didReceivedNotification$176(this.f$0, (Integer) obj);
    }
}
