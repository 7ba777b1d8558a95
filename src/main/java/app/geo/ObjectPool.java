/*
 * Hands out objects in sequence from a growing list, creating one through the factory only when
 * the cursor passes the list's end; rewind resets the cursor so the same objects are handed out
 * again in the same order.
 */
package app.geo;

import java.util.ArrayList;

/**
 * Pool handing out reusable objects, creating new ones through a {@link Factory} when needed.
 *
 */
public class ObjectPool {

    public static interface Factory {
        Object create();
    }

    private int cursor;
    private final Factory factory;
    private ArrayList items = new ArrayList();

    public ObjectPool(Factory factory) {
        super();
        this.factory = factory;
    }

    public Object obtain() {
        int backingIndex = this.cursor;
        Object item;
        if (backingIndex < items.size()) {
            item = items.get(backingIndex);
        } else {
            item = factory.create();
            items.add(item);
        }
        cursor++;
        return item;
    }

    public void rewind() {
        this.cursor = 0;
    }
}
