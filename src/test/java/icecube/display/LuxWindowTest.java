/*
 * Drives the Lux window end to end, as a user would. Before each test, two .moni files (the
 * reference board REF and the DOM under test) and a lux.log are written into a temporary folder.
 * The calibration files go into the working directory, where TestStationCalibration reads them.
 * The program is then started, pointed at the folder, and the DOM's row is selected. The tests
 * click Lux, Search, Display and Export, and check the listed runs, the efficiencies, the
 * dark-subtracted rates, the exported text and the error shown for a missing calibration file.
 * close removes the calibration files and disposes of the windows.
 */
package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuxWindowTest {

    static final long REF = 0x60bc9321cd2aL;
    static final long DOM = 0x1a2b3c4d5e6fL;
    static final String[] CALIBRATION = {"stations.txt", "relative-rates.txt",
        "reference-boards.txt", "refpmt-sensitivity.txt"};

    @TempDir File dir;
    MultimonDisplay display;
    /**
     * t0 falls after the second FROM-DATE in stations.txt and before the third one, so the station
     * lookup for the DOM yields Sundance.
     */
    double t0 = new GregorianCalendar(2024, Calendar.MARCH, 5, 3, 0).getTimeInMillis() / 1000.;

    /**
     * One sample a second around a run at t0: dark 0-100 s, 400 nm 100-200 s, 360 nm 200-300 s,
     * laser 300-400 s, dark 400-500 s. Rates: dark 500 Hz, then the given ones.
     */
    private void moni(String name, double r400, double r360, double laser, double temp)
            throws IOException {
        try (FileWriter w = new FileWriter(new File(dir, name))) {
            // Samples run from 50 s before t0 to 599 s after it, which covers the whole 500 s run
            // with some margin on both sides.
            for (int s = -50; s < 600; s++) {
                double rate = s >= 100 && s < 200 ? r400 : s >= 200 && s < 300 ? r360
                    : s >= 300 && s < 400 ? laser : 500;
                w.write(String.format(Locale.ROOT, "%.3f %.0f %.1f 95 2400 40\n",
                    t0 + s, rate, temp));
            }
        }
    }

    private String luxRun(double start) {
        // The MONO fields 4000 and 3600 mean 400 nm and 360 nm, given in tenths of a nanometre, as
        // LogFilesTest shows with 3650.
        return String.format(Locale.ROOT, "%.0f RUN BEGIN\n%.0f %.0f DARK\n"
            + "%.0f %.0f MONO 0 0 4000 0 1\n%.0f %.0f MONO 0 0 3600 0 1\n"
            + "%.0f %.0f LASER 0 100 0 1\n%.0f %.0f DARK\n%.0f RUN END\n",
            start, start, start + 100, start + 100, start + 200, start + 200, start + 300,
            start + 300, start + 400, start + 400, start + 500, start + 500);
    }

    @BeforeEach
    void data() throws Exception {
        // After subtracting the 500 Hz dark rate, the reference gives 20000, 20000 and 50000 Hz,
        // and the DOM gives 10000, 6000 and 25000 Hz for 400 nm, 360 nm and the laser. The DOM's
        // -20 degrees is the temperature shown in the run table.
        moni("60bc9321cd2a-Wis-R.moni", 20500, 20500, 50500, 15);
        moni("1a2b3c4d5e6f-Tofu-B2.moni", 10500, 6500, 25500, -20);
        Gui.write(new File(dir, "lux.log"), luxRun(t0));
        Gui.write(new File("stations.txt"), "# MBID FROM STATION\n"
            + "1a2b3c4d5e6f 2023-01-01 Old\n1a2b3c4d5e6f 2024-01-01 Sundance\n"
            + "1a2b3c4d5e6f 2024-04-01 Bismarck\n");
        Gui.write(new File("relative-rates.txt"), "1a2b3c4d5e6f 2024-01-01 1.25\n");
        Gui.write(new File("reference-boards.txt"), "60bc9321cd2a 2024-01-01 1.0 24.0\n");
        // Linear interpolation between these two rows gives 20 + 0.1 × 6 = 20.6 at 360 nm and 23.0
        // at 400 nm.
        Gui.write(new File("refpmt-sensitivity.txt"), "60bc9321cd2a 350 20\n60bc9321cd2a 450 26\n");
        display = Gui.start();
        browse();
    }

    /** Scans the folder and selects the DOM under test. */
    private void browse() throws Exception {
        Gui.browse(display, dir);
        // The table's row order is not fixed, so the row is picked by its MBID.
        int row = display.doms.getMBIDAt(0) == DOM ? 0 : 1;
        Gui.run(() -> display.domsTable.setRowSelectionInterval(row, row));
    }

    @AfterEach
    void close() throws Exception {
        // The calibration files live in the working directory, so they must be deleted here, or
        // else the next test would read them.
        for (String name : CALIBRATION) new File(name).delete();
        while (Gui.dismissDialog() != null) { }
        Gui.run(() -> {
            if (display.opticalSensitivityDisplay != null)
                display.opticalSensitivityDisplay.frame.dispose();
            display.frame.dispose();
        });
    }

    /** Opens the Lux window and lists the runs of the folder. */
    private OpticalSensitivityDisplay search() throws Exception {
        Gui.click(Gui.button(display, "Lux"));
        OpticalSensitivityDisplay lux = display.opticalSensitivityDisplay;
        // If the window did not open, the text of any error dialog becomes the failure message.
        assertNotNull(lux, Gui.dismissDialog());
        assertEquals("Optical Sensitivity", lux.frame.getTitle());
        Gui.click(lux.searchButton);
        return lux;
    }

    private static javax.swing.table.TableModel runs(OpticalSensitivityDisplay lux) {
        return Gui.find(lux, javax.swing.JTable.class).get(0).getModel();
    }

    private <T> List<T> shown(OpticalSensitivityDisplay lux, Class<T> type) {
        return Gui.find(lux.allPagesPanel, type);
    }

    /** Shows the sensitivity of the first run listed and returns its plot. */
    private SensitivityPlot sensitivity(OpticalSensitivityDisplay lux) throws Exception {
        // Column 0 holds the check box that selects a run.
        Gui.run(() -> runs(lux).setValueAt(Boolean.TRUE, 0, 0));
        Gui.run(() -> ((JRadioButton) Gui.button(lux, "Compute sensitivity")).setSelected(true));
        Gui.click(lux.displayButton);
        assertNull(Gui.dismissDialog());
        List<SensitivityPlot> plots = shown(lux, SensitivityPlot.class);
        assertEquals(1, plots.size());
        return plots.get(0);
    }

    @Test
    void sensitivityIsComputedFromTheCalibrationFiles() throws Exception {
        OpticalSensitivityDisplay lux = search();
        assertEquals(1, runs(lux).getRowCount());
        assertEquals("-20.0", runs(lux).getValueAt(0, 2));
        SensitivityPlot plot = sensitivity(lux);
        assertEquals("Sundance", plot.getStationName());
        // Laser ratio 25000/50000, calibrated sensitivity 24.0, relative rate 1.25, over the
        // solid angle of the 50 degree cap at 16.51.
        double solidAngle = (1 - Math.cos(0.8726666666666666)) * 2 * 3.1416 * 16.51 * 16.51;
        double effic400 = 100 * 0.5 * 24.0 / 1.25 / solidAngle;
        assertEquals(effic400, plot.getEfficiency(400), 1e-9);
        // 360 nm: ratio 0.3 times the reference PMT's 20.6 (interpolated), scaled by 400 nm's
        // 0.5 times 23.0.
        assertEquals(effic400 * 0.3 * 20.6 / (0.5 * 23.0), plot.getEfficiency(360), 1e-9);
        SensitivityText text = shown(lux, SensitivityText.class).get(0);
        // Painting brings to light any exception the text component throws while it draws.
        Gui.paint(text, 900, 300);

        File out = Files.createTempDirectory(dir.toPath(), "out").toFile();
        // The chooser answers Done at once, so the export writes effic.txt straight into the new
        // folder.
        display.exportChooser = Gui.exportTo(out, "txt", "effic", false);
        Gui.click(lux.exportButton);
        List<String> lines = Files.readAllLines(new File(out, "effic.txt").toPath());
        assertEquals("mbid\tnickname\tdomid\tallDOMsTemp\tfatTemp\ttemp\tdate\tstation\teff360\teff400",
            lines.get(0));
        // The limit of -1 keeps trailing empty cells, so the column indices stay fixed.
        String[] cells = lines.get(1).split("\t", -1);
        assertEquals("1a2b3c4d5e6f", cells[0]);
        assertEquals("-20.0", cells[5]);
        assertEquals("Sundance", cells[7]);
        assertEquals(String.format(Locale.ROOT, "%.2f", effic400), cells[9]);

        // Without 400 nm light there is no scale: no efficiency rather than zeros.
        Gui.write(new File(dir, "lux.log"), luxRun(t0).replace("MONO 0 0 4000", "MONO 0 0 3800"));
        // The folder has to be rescanned and the DOM reselected before a new search can see the
        // changed lux.log.
        browse();
        Gui.click(lux.searchButton);
        assertTrue(Double.isNaN(sensitivity(lux).getEfficiency(360)));

        // No reference rate at 360 nm: that point is bad and bounds no half-efficiency wavelength.
        Gui.write(new File(dir, "lux.log"), luxRun(t0));
        java.nio.file.Path ref = new File(dir, "60bc9321cd2a-Wis-R.moni").toPath();
        List<String> kept = new ArrayList<>();
        for (String line : Files.readAllLines(ref))
            if (Math.abs(Double.parseDouble(line.split(" ")[0]) - t0 - 250) >= 50) kept.add(line);
        Files.write(ref, kept);
        browse();
        Gui.click(lux.searchButton);
        plot = sensitivity(lux);
        assertEquals(effic400, plot.getEfficiency(400), 1e-9);
        assertTrue(Double.isNaN(plot.getLambdaHalf()), "" + plot.getLambdaHalf());
    }

    @Test
    void luxRatesShowTheDarkSubtractedRates() throws Exception {
        // A level 2 spike from the end of the first run into a second run joins the two.
        Gui.write(new File(dir, "lux.log"), luxRun(t0) + luxRun(t0 + 1000));
        OpticalSensitivityDisplay lux = search();
        assertEquals(2, runs(lux).getRowCount());
        Gui.write(new File(dir, "spikes.out"), String.format(Locale.ROOT,
            "%.0f %.0f 1\n%.0f %.0f 2\n", t0 + 700, t0 + 800, t0 + 495, t0 + 1005));
        Gui.click(lux.searchButton);
        assertEquals(1, runs(lux).getRowCount());

        Gui.run(() -> runs(lux).setValueAt(Boolean.TRUE, 0, 0));
        Gui.run(() -> ((JRadioButton) Gui.button(lux, "Show Lux rates")).setSelected(true));
        Gui.click(lux.displayButton);
        assertNull(Gui.dismissDialog());
        LuxRatePlot plot = shown(lux, LuxRatePlot.class).get(0);
        List<Double> corrected = new ArrayList<>();
        for (Object r : plot.getLuxRateList()) {
            MultimonReader.LuxRate rate = (MultimonReader.LuxRate) r;
            assertEquals(500, rate.darkRate, 1e-9);
            corrected.add(rate.rateCorr);
        }
        // These are the DOM's rates at 400 nm, 360 nm and from the laser, each minus the 500 Hz
        // dark rate.
        assertEquals(List.of(10000.0, 6000.0, 25000.0), corrected);
        Gui.paint(shown(lux, LuxRateText.class).get(0), 900, 300);
        Gui.paint(plot, 400, 300);
    }

    @Test
    void aMissingCalibrationFileStopsTheLuxWindow() throws Exception {
        // The file is deleted after setup, so readFiles fails on it when Lux is clicked.
        new File("relative-rates.txt").delete();
        Gui.click(Gui.button(display, "Lux"));
        String message = Gui.dismissDialog();
        assertNotNull(message);
        assertTrue(message.startsWith("Error reading calibration files:\n"), message);
        assertTrue(message.contains("relative-rates.txt"), message);
        // After the error, no Lux window is created.
        assertNull(display.opticalSensitivityDisplay);
    }
}
