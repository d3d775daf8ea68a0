/*
 * Measures wall-clock milliseconds elapsed since the most recent start() call.
 */
package unnamed;

public class Stopwatch {

    long startTime;

    long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    void start() {
        startTime = System.currentTimeMillis();
    }
}
