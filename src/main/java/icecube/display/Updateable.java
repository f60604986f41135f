package icecube.display;

/**
 * A display that MultimonDisplayUpdater refreshes periodically.
 */
public interface Updateable {
    /** Returns the time of the last update (milliseconds since 1970). */
    long getLastUpdateTime();

    /** Updates the display; called on the event dispatch thread. */
    void updateDisplay();
}
