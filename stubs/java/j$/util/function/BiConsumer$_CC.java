// Stand-in for the desugaring library's companion of BiConsumer: the static form of its default method andThen.
package j$.util.function;

import java.util.Objects;
import java.util.function.BiConsumer;

public final class BiConsumer$_CC {
    private BiConsumer$_CC() {
    }

    public static <T, U> BiConsumer<T, U> $default$andThen(BiConsumer<T, U> first, BiConsumer<? super T, ? super U> after) {
        Objects.requireNonNull(after);
        return (left, right) -> {
            first.accept(left, right);
            after.accept(left, right);
        };
    }
}
