package icecube.display;

import java.awt.EventQueue;
import java.util.Calendar;

/**
 *
 * <code>MultimonDisplayUpdater</code> is a time based Runnable. 
 */
public class MultimonDisplayUpdater implements Runnable {
    private Thread updaterThread = null;
    private Updateable target = null;
    private long milliseconds;
    private boolean enabled = false;

    /**
     * Constructs an MultimonDisplayUpdater object.
     * 
     * @param target a class that implements the Updateable interface.
     * @param updatePeriod how often to check the target for updates.
     */
    public MultimonDisplayUpdater(Updateable target, double updatePeriod) {
        this.target = target;
        // The period is given in seconds and stored in milliseconds, so 0.5 s becomes 500.
        milliseconds = (long)(1000*updatePeriod);
        // The thread starts at once but stays waiting until setEnabled(true); as a daemon it does
        // not keep the program running.
        updaterThread = new Thread(this, "MultimonDisplayUpdater");
        updaterThread.setDaemon(true);
        updaterThread.start();
    }

    /**
     * Loop that periodically triggers a display update while enabled.
     */
    public void run() {
        while (true) {
            // The monitor is held only while deciding and waiting, never during an update, so the
            // event thread can call setEnabled and setPeriod at any time.
            synchronized (this) {
                // The next update is due one period after the target's last update. This is
                // recomputed on every pass, so period or target changes take effect at once.
                long triggerTime = target.getLastUpdateTime() + milliseconds;
                long now = Calendar.getInstance().getTimeInMillis();

                // Wait while not enabled
                if (!enabled) {
                    try {
                        wait();
                    } catch (InterruptedException ie) { }
                    continue;
                }

                // Wait until the next update is due
                if (triggerTime > now) {
                    try {
                        // Waiting releases the monitor so that setEnabled and setPeriod can run.
                        // Their notifyAll wakes this loop to re-check.
                        wait(triggerTime - now);
                        continue;
                    } catch (InterruptedException ie) {
                        continue;
                    }
                }
            }

            // Update the display
            try {
                // The update runs on the Swing event thread. This loop blocks until it finishes,
                // so updates never queue up. Any failure is ignored and the loop carries on.
                EventQueue.invokeAndWait(updater);
            } catch (Exception e)  { }
        }
    }
    
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Wakes the run loop so that enabling or disabling takes effect without waiting out the
        // current period.
        notifyAll();
    }
    public synchronized void setPeriod(double updatePeriod) {
        milliseconds = (long)(1000*updatePeriod);
        notifyAll();
    }
    private Updater updater = new Updater();
    private class Updater implements Runnable {
        public void run() {
            target.updateDisplay();
        }
    }

}
