/*
 * Contract for work that reports cancellation and receives delivered objects; Base keeps the
 * cancellation flag.
 */
package app.geo;

public interface CancellableTask {
    boolean isCancelled();

    void deliver(Object obj);

    public abstract class Base implements CancellableTask {
        private boolean cancelled;

        @Override
        public boolean isCancelled() {
            return this.cancelled;
        }
    }
}
