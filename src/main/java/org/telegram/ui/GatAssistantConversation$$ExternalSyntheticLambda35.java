package org.telegram.ui;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda35 implements Predicate {
    public final /* synthetic */ GatAssistantConversation f$0;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda35(GatAssistantConversation conversation) {
        this.f$0 = conversation;
    }

    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public /* synthetic */ Predicate negate() {
        return Predicate.super.negate();
    }

    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object value) {
        return this.f$0.isUnlinkedOrSelf((WeakReference) value);
    }
}
