/*
 * Orders two objects by asking a list of comparators in the order they were added and returning
 * the first nonzero result, negated when that comparator's position is set in the reversed BitSet.
 * Comparators, optionally marked reversed, may be added only until the first compare call. That
 * call checks the chain is non-empty, sets started, and from then on any addComparator throws
 * UnsupportedOperationException.
 */
package app.geo;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/* Compares with a chain of comparators in order; each one may be reversed. */
public abstract class ComparatorChain implements Comparator {
    protected List comparators;
    protected BitSet reversed;
    protected boolean started = false;

    public ComparatorChain() {
        this(new ArrayList(), new BitSet());
    }

    public ComparatorChain(List list, BitSet bits) {
        this.comparators = list;
        this.reversed = bits;
    }

    public void addComparator(Comparator comparator) {
        this.addComparator(comparator, false);
    }

    public void addComparator(Comparator comparator, boolean reverse) {
        this.checkNotStarted();
        this.comparators.add(comparator);
        if (reverse) {
            // Reversal is keyed by position, so with two comparators already present, a reversed
            // third one sets bit 2.
            this.reversed.set(this.comparators.size() - 1);
        }
    }

    /**
     * Returns the result of the first comparator in the chain that tells the objects apart.
     */
    @Override
    public int compare(Object o1, Object o2) {
        if (this.started) {
            int retval = 0;
            Iterator comparatorIterator = this.comparators.iterator();
            int backingIndex = -1;
            Comparator comparator;
            do {
                if (!comparatorIterator.hasNext()) {
                    // Every comparator reported equality, so the objects compare as equal.
                    return 0;
                }

                backingIndex++;
                comparator = ((Comparator) comparatorIterator.next());
                retval = comparator.compare(o1, o2);
            } while (retval == 0);

            // backingIndex is the position of the comparator that decided, so its bit chooses the
            // sign; e.g. -1 from a reversed comparator at position 1 becomes 1.
            if (this.reversed.get(backingIndex)) {
                retval *= -1;
            }

            return retval;
        } else {
            this.checkNotEmpty();
            this.started = true;
            return this.compare(o1, o2);
        }
    }

    private void checkNotEmpty() {
        if (this.comparators.size() == 0) {
            throw new UnsupportedOperationException("ComparatorChains must contain at least one Comparator");
        }
    }

    private void checkNotStarted() {
        if (this.started) {
            throw new UnsupportedOperationException("Comparator ordering cannot be changed after the first comparison is performed");
        }
    }
}
