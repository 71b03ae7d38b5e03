// Stand-in for the desugaring library's companion of Predicate: the static forms of its default methods and, negate, or.
package j$.util.function;

import java.util.Objects;
import java.util.function.Predicate;

public final class Predicate$_CC {
    private Predicate$_CC() {
    }

    public static <T> Predicate<T> $default$and(Predicate<T> first, Predicate<? super T> other) {
        Objects.requireNonNull(other);
        return value -> first.test(value) && other.test(value);
    }

    public static <T> Predicate<T> $default$negate(Predicate<T> predicate) {
        return value -> !predicate.test(value);
    }

    public static <T> Predicate<T> $default$or(Predicate<T> first, Predicate<? super T> other) {
        Objects.requireNonNull(other);
        return value -> first.test(value) || other.test(value);
    }
}
