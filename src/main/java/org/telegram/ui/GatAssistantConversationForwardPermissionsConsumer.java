/*
 * Carries a Runnable until a GatForwardPermissions value arrives, then passes both to the static
 * GatAssistantConversation.onForwardPermissions; no conversation instance is held.
 */
package org.telegram.ui;

import java.util.function.Consumer;

public final class GatAssistantConversationForwardPermissionsConsumer implements Consumer {
    public final Runnable runnable;

    public GatAssistantConversationForwardPermissionsConsumer(Runnable runnable) {
        this.runnable = runnable;
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        GatAssistantConversation.onForwardPermissions(this.runnable, (GatForwardPermissions) value);
    }
}
