/*
 * Wraps an int captured at construction as a Predicate over Integer values. This lets the static
 * ChatActivity._lambda$didReceivedNotification$176 be passed wherever a Predicate is expected.
 */
package org.telegram.ui;

import java.util.function.Predicate;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda163 implements Predicate {
    public final /* synthetic */ int f$0;

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        // and, negate and or use the standard Predicate defaults, so combined predicates still
        // route through test.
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

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda163(int i) {
        this.f$0 = i;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The captured int goes first and the tested value second; anything that is not an Integer
        // throws ClassCastException at the cast.
        return ChatActivity._lambda$didReceivedNotification$176(this.f$0, (Integer) obj);
    }
}
