/*
 * Abstract base holding a one-way done flag; subclasses must handle size changes.
 */
package app.geo;

public abstract class Completable {
    private boolean done;

    public final void markDone() {
        this.done = true;
    }

    public final boolean isDone() {
        return this.done;
    }

    public abstract void onSizeChanged(int width, int height);

}
