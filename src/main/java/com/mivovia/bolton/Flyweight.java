package com.mivovia.bolton;

import java.util.ArrayList;
import java.util.List;

/**
 * Interning cache: getItem hands back the first cached item the matcher accepts, and only on a
 * miss makes, caches and returns a new one. Lookups are synchronized on the flyweight, so callers
 * that reuse one matcher and maker (as ImmutableFont and ImmutableStyle do) must fill them in
 * just before the call.
 *
 * @param <T> the type of the shared items
 */
public class Flyweight<T> {

    /** Answers whether a cached item is the one being looked for. */
    public interface IsSame<T> {
        boolean isSame(T t);
    }

    /** Makes the item that was looked for when no cached one matched. */
    public interface MakeNew<T> {
        T make();
    }

    private final List<T> items = new ArrayList<T>();

    public Flyweight() {
    }

    public synchronized T getItem(IsSame<T> same, MakeNew<T> maker) {
        for (T item : items) {
            if (same.isSame(item)) {
                return item;
            }
        }
        final T made = maker.make();
        items.add(made);
        return made;
    }
}
