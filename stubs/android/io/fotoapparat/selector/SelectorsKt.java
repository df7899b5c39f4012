// Small replacement for the Fotoapparat camera library: selector combinators.
package io.fotoapparat.selector;

public class SelectorsKt {
    private SelectorsKt() {
    }

    @SafeVarargs
    public static <T> Selector<T> firstAvailable(Selector<T>... selectors) {
        return available -> {
            for (Selector<T> selector : selectors) {
                T value = selector.select(available);
                if (value != null) {
                    return value;
                }
            }
            return null;
        };
    }

    static <T> Selector<T> single(T value) {
        return available -> available.contains(value) ? value : null;
    }
}
