/*
 * Contract for a unit of work: execute, cancel, run, and describe.
 */
package app.geo;

public interface Task {
    void execute();

    void cancel();

    void run();

    String getDescription();
}
