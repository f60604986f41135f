package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReaderRulesTest {

    @TempDir File dir;

    private File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        Gui.write(file, text);
        return file;
    }

    @Test
    void samplesAreBinnedIntoMinAverageMaxPoints() throws Exception {
        // Samples every 10 s at 1..12 kHz, the third one 0, temperatures -20 and -30.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i++)
            text.append(String.format(Locale.ROOT, "%d %d %.1f 95 2400 40\n",
                1000 + 10 * i, i == 2 ? 0 : 1000 * (i + 1), i % 2 == 0 ? -20.0 : -30.0));
        MultimonReader reader = new MultimonReader(write("a.moni", text.toString()));
        assertEquals(1000.0, reader.getFirstTime());
        assertEquals(1110.0, reader.getLastTime());

        ArrayList rates = reader.rateMinMaxList(990, 1200, 60);
        assertEquals(2, rates.size());
        MultimonReader.Point first = (MultimonReader.Point) rates.get(0);
        MultimonReader.Point second = (MultimonReader.Point) rates.get(1);
        // A bin starts 1 s before its first sample and takes samples up to 60 s after that.
        assertArrayEquals(new double[] {999, 1050, 0, 6, 3.6},
            new double[] {first.tmin, first.tmax, first.ymin, first.ymax, first.yavg});
        // The next bin starts where the last ended; zero rates stay out of the average.
        assertArrayEquals(new double[] {1050, 1110, 7, 12, 9.5},
            new double[] {second.tmin, second.tmax, second.ymin, second.ymax, second.yavg});

        MultimonReader.Point temp = (MultimonReader.Point) reader.tempMinMaxList(990, 1200, 60).get(0);
        assertArrayEquals(new double[] {-30, -20, -25}, new double[] {temp.ymin, temp.ymax, temp.yavg});
        assertNull(reader.rateMinMaxList(2000, 3000, 60), "window after the file");

        // A file whose only line is still being written has no last time: the first read fails,
        // later ones find no data.
        File growing = write("c.moni", text.toString());
        MultimonReader late = new MultimonReader(growing);
        Gui.write(growing, "1000 1000 -20.0 95 2400 40");
        growing.setLastModified(growing.lastModified() + 5000);
        assertThrows(IOException.class, () -> late.rateMinMaxList(990, 1200, 60));
        assertNull(late.rateMinMaxList(990, 1200, 60));
    }

    /** Number of this process's open file handles on the file (Linux). */
    private static long openHandles(File file) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try { return Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath()); }
                catch (IOException e) { return false; }
            }).count();
        }
    }

    @Test
    void luxRatesAreMediansLessTheLowestDarkMedian() throws Exception {
        // Dark before the run alternates 400/410/420 Hz; the file ends 5 s after the light.
        StringBuilder text = new StringBuilder();
        for (int s = 0; s < 305; s++) {
            double rate = s >= 200 ? 5000 + 10 * (s % 5) : 400 + 10 * (s % 3);
            text.append(String.format(Locale.ROOT, "%d %.0f -20.0\n", 10000 + s, rate));
        }
        MultimonReader reader = new MultimonReader(write("b.moni", text.toString()));
        write("lux.log", "10150 RUN BEGIN\n10200 10300 MONO 0 0 3800 0 2\n10300 RUN END\n");
        LuxLog.RunData run = (LuxLog.RunData) new LuxLog(new File(dir, "lux.log")).getRunList().get(0);

        MultimonReader.LuxRateList list = reader.getLuxRateList(run);
        assertEquals(0, openHandles(new File(dir, "b.moni")), "file left open");
        assertEquals(1, list.size());
        MultimonReader.LuxRate rate = (MultimonReader.LuxRate) list.get(0);
        assertEquals(MultimonReader.LuxRate.MONOCHROMATOR, rate.source);
        assertEquals(380.0, rate.wavelength);
        assertEquals(2, rate.filter);
        assertEquals(5020.0, rate.rate, 1e-9);
        // Too few dark samples after the light to interpolate: the 100 s before it count.
        assertEquals(410.0, rate.darkRate, 1e-9);
        assertEquals(4610.0, rate.rateCorr, 1e-9);
        assertEquals(-20.0, list.temperature, 1e-9);
    }

    @Test
    void histogramFitFindsThePeakAndNeedsThreeBins() throws Exception {
        Histogram h = new Histogram(20, 0, 20);
        double sum = 0;
        for (int i = 0; i < 20; i++) {
            double w = 1000 * Math.exp(-0.5 * Math.pow((i + 0.5 - 8.5) / 2, 2));
            h.incrementAsync(i, w);
            sum += w;
        }
        assertEquals(sum, h.getContentSum(), 1e-9);
        assertEquals(sum, h.rebin(2, 12, 5, 1).getContentSum(), 1e-9);
        Histogram.Fit fit = h.fitPeak(4, 13, false, 1);
        assertEquals(8.5, fit.mean, 1e-6);
        assertEquals(2.0, fit.sigma, 1e-6);
        assertEquals(1000, fit.height, 1e-3);
        assertThrows(Histogram.Failure.class, () -> h.fitPeak(4, 5, false, 1));
    }
}
