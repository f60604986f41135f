/*
 * Tests two log readers. LuxLog turns lux.log lines into runs with their illuminations; it can
 * also merge in spike intervals from spikes.out or keep only the runs within a time window.
 * SpikesSummary gathers histo-clean.txt files from subfolders into per-DOM histograms titled by
 * folder name. Both report bad input in a message dialog, so Gui.messagesOf runs them on another
 * thread, closes each dialog and collects its text.
 */
package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFilesTest {

    @TempDir File dir;

    @Test
    void luxLogRunsAndIlluminations() throws Exception {
        // The WARMUP line adds no illumination, which leaves three in the first run. "200 RUN"
        // starts the second run just as "RUN BEGIN" does.
        Gui.write(new File(dir, "lux.log"), "# comment\n100 RUN BEGIN\n100 110 DARK\n"
            + "110 120 WARMUP\n120 130 MONO 1 2 3650 4 3\n130 140 LASER 1 250 2 1\n150 RUN END\n"
            + "200 RUN\n210 220 MONO 1 2 4000 4 1\n230 RUN END\n");
        List runs = new LuxLog(new File(dir, "lux.log")).getRunList();
        assertEquals(2, runs.size());
        LuxLog.RunData run = (LuxLog.RunData) runs.get(0);
        assertEquals(100, run.startTime);
        assertEquals(150, run.endTime);
        assertEquals(3, run.illumList.size());
        LuxLog.IllumData dark = (LuxLog.IllumData) run.illumList.get(0);
        LuxLog.IllumData mono = (LuxLog.IllumData) run.illumList.get(1);
        LuxLog.IllumData laser = (LuxLog.IllumData) run.illumList.get(2);
        assertEquals(LuxLog.IllumData.DARK, dark.source);
        // The MONO field 3650 becomes 365 nm and its last field becomes filter 3. For the laser,
        // 410 nm appears nowhere in its line, 250 is the pulse frequency and the last field is the
        // filter.
        assertArrayEquals(new double[] {LuxLog.IllumData.MONOCHROMATOR, 120, 130, 365, 3},
            new double[] {mono.source, mono.startTime, mono.endTime, mono.wavelength, mono.filter});
        assertArrayEquals(new double[] {LuxLog.IllumData.LASER, 410, 250, 1},
            new double[] {laser.source, laser.wavelength, laser.pulsefreq, laser.filter});
        assertEquals(200, ((LuxLog.RunData) runs.get(1)).startTime);

        // Level 2 spikes become runs widened by 10 s and merge with the runs they overlap.
        Gui.write(new File(dir, "spikes.out"), "140 160 2\n300 310 1\n400 420 3\n");
        // Worked through: the spike 140-160 widens to 130-170, overlaps the run 100-150 and ends
        // it at 170. The spike 300-310 at level 1 adds no run. The spike 400-420 at level 3
        // becomes the third run, 390-430.
        List merged = new LuxLog(new File(dir, "lux.log"), new File(dir, "spikes.out")).getRunList();
        assertEquals(3, merged.size());
        assertEquals(170, ((LuxLog.RunData) merged.get(0)).endTime);
        assertEquals(390, ((LuxLog.RunData) merged.get(2)).startTime);
        assertEquals(430, ((LuxLog.RunData) merged.get(2)).endTime);
        // A directory scan keeps the runs that reach into its time window.
        List windowed = new LuxLog(dir, false, 175, 395).getRunList();
        assertEquals(2, windowed.size());
        assertEquals(200, ((LuxLog.RunData) windowed.get(0)).startTime);

        // A line outside a run is an error: the message is shown and no run is kept.
        Gui.write(new File(dir, "lux.log"), "100 110 DARK\n");
        List[] result = new List[1];
        // The one-element array carries the list back from the other thread. Without messagesOf,
        // the error dialog would block the constructor.
        List<String> messages = Gui.messagesOf(() -> result[0] = new LuxLog(new File(dir, "lux.log")).getRunList());
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("not during a lux run"), messages.get(0));
        assertTrue(result[0].isEmpty());
    }

    /**
     * Builds one line: the MBID, twenty numbers, the separator and then the bin counts.
     */
    private static String histoLine(String mbid, String separator, int... bins) {
        StringBuilder line = new StringBuilder(mbid);
        // temperatures, HV, P/T and current (min, max, avg), max and min rate, fit mean, width
        // and constant (Hz), spikes, R2 and bin width (Hz)
        line.append(" -20 -22 -21 1400 1390 1395 0.5 0.4 0.45 40 38 39 900 700 800 50 120 7 0.98 100");
        line.append(" ").append(separator);
        for (int b : bins) line.append(" ").append(b);
        return line.append("\n").toString();
    }

    @Test
    void histoCleanFilesGiveHistogramsPerRunTitle() throws Exception {
        // For M20 the bins 0, 5, 20 and 5 add up to 30 clean samples. The rates of 900, 700 and
        // 800 Hz and the width of 50 Hz become 0.9, 0.7, 0.8 and 0.05 kHz. Four bins of 100 Hz
        // give 0.4 as the upper x limit.
        Gui.write(new File(dir, "M20/histo-clean.txt"), "header\n"
            + histoLine("1a2b3c4d5e6f", ":", 0, 5, 20, 5) + "\n" + histoLine("000000000001", ":", 3));
        Gui.write(new File(dir, "M45A/histo-clean.txt"), "header\n"
            + histoLine("1a2b3c4d5e6f", ":", 1, 1) + histoLine("000000000002", "x", 1)
            + histoLine("000000000003", ":", 1));
        SpikesSummary[] summary = new SpikesSummary[1];
        // Only the "x" separator in M45A produces a message; the empty line in the M20 file
        // produces none.
        List<String> messages = Gui.messagesOf(() -> summary[0] = new SpikesSummary(dir, true));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("separator in wrong position"), messages.get(0));

        SpikesSummary.HistoCleanSummary[] found = summary[0].getHistoCleanSummaries(0x1a2b3c4d5e6fL);
        assertEquals(2, found.length);
        SpikesSummary.HistoCleanSummary m20 = found[0];
        assertEquals("M20", m20.title);
        assertEquals(30, m20.nCleanSamples);
        assertEquals(7, m20.nSpikes);
        assertArrayEquals(new double[] {0.9, 0.7, 0.8, 0.05}, new double[] {m20.maxRate,
            m20.minRate, m20.fitMean, m20.fitWidth}, 1e-12);
        // 4 bins of 0.1 kHz, counts in thousands.
        assertEquals(0.4, m20.histogram.getXMax(), 1e-12);
        assertArrayEquals(new double[] {0, 0.005, 0.02, 0.005}, m20.histogram.getContents(), 1e-12);
        assertEquals(0.8, m20.histogram.retrieveFit().mean, 1e-12);

        // The histograms come back in the order of the titles asked for, with null for a title
        // that has no file.
        Histogram[] byTitle = summary[0].getHistograms(0x1a2b3c4d5e6fL, new String[] {"M45A", "5E7", "M20"});
        assertSame(found[1].histogram, byTitle[0]);
        assertNull(byTitle[1]);
        assertSame(m20.histogram, byTitle[2]);
        // Lines after a bad one are skipped.
        assertEquals(0, summary[0].getHistoCleanSummaries(3L).length);
        // MBID 1 is still read from M20 even though an empty line comes before it.
        assertEquals(1, summary[0].getHistoCleanSummaries(1L).length);
    }
}
