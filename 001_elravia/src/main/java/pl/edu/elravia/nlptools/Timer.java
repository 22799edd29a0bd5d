package pl.edu.elravia.nlptools;

/**
 * Stoper: stop(label) wypisuje etykietę i sekundy od ostatniego start() lub stop().
 */
public class Timer {

    private long startTime;

    public Timer() {
        start();
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Each stop restarts the count, so successive stops give lap times, not a running total.
     */
    public void stop(String label) {
        long now = System.currentTimeMillis();
        System.out.println(label + ": " + (now - startTime) / 1000.0 + " s");
        startTime = now;
    }
}
