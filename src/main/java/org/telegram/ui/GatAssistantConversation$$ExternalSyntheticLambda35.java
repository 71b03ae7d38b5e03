package org.telegram.ui;

import j$.util.function.Predicate$_CC;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda35 implements Predicate {
    public final /* synthetic */ GatAssistantConversation f$0;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda35(GatAssistantConversation conversation) {
        this.f$0 = conversation;
    }

    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public /* synthetic */ Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object value) {
        return this.f$0.isUnlinkedOrSelf((WeakReference) value);
    }
}
