/*
 * Answers test by casting the value to a WeakReference and asking conversation.isUnlinkedOrSelf
 * about it; a non-null value of another type fails the cast. and, negate and or keep the interface
 * defaults.
 */
package org.telegram.ui;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class GatAssistantConversationUnlinkedPredicate implements Predicate {
    public final GatAssistantConversation conversation;

    public GatAssistantConversationUnlinkedPredicate(GatAssistantConversation conversation) {
        this.conversation = conversation;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object value) {
        return this.conversation.isUnlinkedOrSelf((WeakReference) value);
    }
}
