/*
 * A FIFO queue whose head is the message being sent or next to send, with at most one send in
 * flight. start marks the head in flight, complete releases it and drops it only on failure, and
 * cancel removes the head only while nothing is in flight.
 */
package org.telegram.ui;

import java.util.ArrayDeque;

final class GatAssistantSendQueue<T> {
    private final ArrayDeque<T> messages = new ArrayDeque<>();
    private T inFlight;

    /**
     * When further queueing is disallowed, a message is accepted only into an empty queue.
     */
    boolean offer(T message, boolean canQueueFurther) {
        if (!canQueueFurther && !messages.isEmpty()) return false;
        messages.addLast(message);
        return true;
    }

    T start() {
        if (inFlight != null) return null;
        inFlight = messages.peekFirst();
        return inFlight;
    }

    /**
     * Only the in-flight head can complete; after a successful send it stays at the head.
     */
    boolean complete(T message, boolean failed) {
        if (message == null || message != inFlight ||
            message != messages.peekFirst()) return false;
        inFlight = null;
        if (failed) messages.removeFirst();
        return true;
    }

    boolean cancel() {
        if (inFlight != null || messages.isEmpty()) return false;
        messages.removeFirst();
        return true;
    }

    T current() {
        return messages.peekFirst();
    }

    /**
     * Counts messages behind the head, and 0 for an empty queue.
     */
    int waiting() {
        return Math.max(0, messages.size() - 1);
    }

    boolean sending() {
        return inFlight != null;
    }

    void clear() {
        messages.clear();
        inFlight = null;
    }
}
