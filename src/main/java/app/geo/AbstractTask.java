/*
 * Base task whose run() just calls execute() and whose description is null.
 */
package app.geo;

public abstract class AbstractTask implements Task {
    @Override
    public void run() {
        execute();
    }

    @Override
    public String getDescription() {
        return null;
    }
}
