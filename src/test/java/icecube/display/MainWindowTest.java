/*
 * Drives the main window through the Gui helper: a fresh window is started before each test, most
 * tests write generated .moni files into a temporary folder and browse it, then they click
 * buttons, set fields and read tables, pages and files back. Together the tests check browsing,
 * page layout, error dialogs, table sorting, every export format and continuous updating. The
 * start and close fixtures bracket every test. Close turns off the updater, clears any open
 * dialogs and disposes the frame, in that order. The segments and dark helpers measure what was
 * drawn, as path segments of a plot or as dark pixels of an image.
 */
package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

    /**
     * Fresh temporary folder for each test; the .moni files and export outputs are written under
     * it.
     */
    @TempDir File dir;
    /**
     * Window under test, replaced by a new one before each test.
     */
    MultimonDisplay display;
    /** Midnight (local time) of the day the test data starts, in seconds. */
    double midnight = new GregorianCalendar(2024, Calendar.MARCH, 5).getTimeInMillis() / 1000.;

    /**
     * Gui.start opens the window and returns the display whose fields the tests read by name.
     */
    @BeforeEach
    void start() throws Exception {
        display = Gui.start();
    }

    /**
     * The updater is disabled first so no timed update runs once the dialogs and frame are gone.
     */
    @AfterEach
    void close() throws Exception {
        ((MultimonDisplayUpdater) Gui.get(display, "updater")).setEnabled(false);
        // Gui.dismissDialog returns null once no dialog is left, so this loop closes every dialog
        // still open, including any stacked ones.
        while (Gui.dismissDialog() != null) { }
        // Disposal goes through Gui.run, on the event thread, like every other change the tests
        // make to the window.
        Gui.run(() -> display.frame.dispose());
    }

    /** Two DOMs: one from 03:00 to 04:59 in the top folder, one from 05:00 to 06:29 below. */
    private void twoDOMs() throws Exception {
        // 120 samples 60 s apart span two hours: the first at 03:00 and the last at 04:59.
        Gui.moni(dir, "1a2b3c4d5e6f-Tofu-B2.moni", midnight + 3 * 3600, 120, 60, 800, 1, 0);
        // 90 samples 60 s apart start at 05:00 and end at 06:29, in a subfolder that is read only
        // while subdirectory scanning is on.
        Gui.moni(new File(dir, "sub"), "0f0e0d0c0b0a-Kiwi-A1.moni",
            midnight + 5 * 3600, 90, 60, 900, 1, 0);
    }

    /**
     * Looks up the named field on the display and casts it; a wrong name or type fails the test.
     */
    private JFormattedTextField field(String name) throws Exception {
        return (JFormattedTextField) Gui.get(display, name);
    }

    private JCheckBox box(String name) throws Exception {
        return (JCheckBox) Gui.get(display, name);
    }

    /**
     * The page components are read on the event thread, so the array holds the pages as the last
     * Display left them.
     */
    private Component[] pages() throws Exception {
        return Gui.call(() -> ((JPanel) Gui.get(display, "allPagesPanel")).getComponents());
    }

    private void selectAll() throws Exception {
        Gui.run(() -> display.domsTable.selectAll());
    }

    @Test
    void mainOpensTheWindowWithItsControls() throws Exception {
        assertTrue(display.frame.isShowing());
        assertEquals("MultimonDisplay", display.frame.getTitle());
        // Each caption must match a button; Gui.button looks them up by their text.
        for (String b : new String[] {"Browse", "Display", "Export", "Summary", "Lux", "Start"})
            assertNotNull(Gui.button(display, b));
    }

    @Test
    void browseFillsTheTableAndTheTimeSpan() throws Exception {
        twoDOMs();
        Gui.browse(display, dir);
        assertEquals(2, display.doms.getRowCount());
        // The MBIDs are compared after a numeric sort, so the test does not rely on row order:
        // 0x0f0e0d0c0b0a sorts before 0x1a2b3c4d5e6f.
        assertEquals(Arrays.asList(0x0f0e0d0c0b0aL, 0x1a2b3c4d5e6fL),
            Arrays.asList(display.doms.getMBIDList()).stream().sorted().map(Long::longValue)
                .collect(java.util.stream.Collectors.toList()));
        // Finds the row of the top-folder DOM whichever order the table uses; its first column
        // holds the B2 from its file name.
        int row = display.doms.getMBIDAt(0) == 0x1a2b3c4d5e6fL ? 0 : 1;
        assertEquals("B2", display.doms.getValueAt(row, 0));
        // The start date is midnight of the first sample's day, and the hour fields count from it.
        assertEquals(new Date((long) (midnight * 1000)), field("startDateField").getValue());
        // The earliest sample is at 03:00, which gives a minimum hour of 3.0.
        assertEquals(3.0, ((Number) field("minHourField").getValue()).doubleValue());
        // The last sample, at 06:29, ends at 06:30, which gives 6.5.
        assertEquals(6.5, ((Number) field("maxHourField").getValue()).doubleValue());

        // Clicking turns subdirectory scanning off, so a second browse reads only the top folder.
        Gui.click(box("scanSubdirectoriesCheckBox"));
        Gui.browse(display, dir);
        assertEquals(1, display.doms.getRowCount());
        assertEquals(0x1a2b3c4d5e6fL, display.doms.getMBIDAt(0).longValue());
        // Only the top-folder DOM is left; its last sample at 04:59 ends at 05:00, so the maximum
        // drops to 5.0.
        assertEquals(5.0, ((Number) field("maxHourField").getValue()).doubleValue());
    }

    /**
     * Counts every step of each path's iterator, move-tos included, so more samples drawn give a
     * larger count.
     */
    private static int segments(PlotPanel plot) {
        int n = 0;
        for (Object p : plot.paths)
            for (PathIterator i = ((PlotPanel.Path) p).generalPath.getPathIterator(null);
                 !i.isDone(); i.next()) n++;
        return n;
    }

    /**
     * Turns on every optional plot type for both DOMs, checks the page grid on the first page,
     * then checks curve averaging, long tick labels, the passport header's fallback name and
     * centred text.
     */
    @Test
    void displayLaysOutEveryPlotTypeInPages() throws Exception {
        twoDOMs();
        Gui.browse(display, dir);
        selectAll();
        // Each check box is set on the event thread; the loop variable is effectively final, so
        // the lambda can capture it.
        for (String b : new String[] {"passportHeaderCheckBox", "ppHistRatesCheckBox",
            "histRatesCheckBox", "pressCheckBox", "voltsCheckBox", "currsCheckBox"})
            Gui.run(() -> box(b).setSelected(true));
        Gui.run(() -> {
            field("displayNColsField").setText("2");
            field("displayRowSizesField").setText("1,1");
            field("displayColsPerPlotField").setText("1,2");
        });
        // A null from dismissDialog below means Display raised no error dialog.
        Gui.click(Gui.button(display, "Display"));
        assertNull(Gui.dismissDialog());
        // Widths 1,2,1,2,... on 2 columns: no 2 fits beside a 1, so the 8 plots of a DOM take 8
        // rows, 4 pages of 2 rows; the passport header shares its row with a blank panel.
        Component[] pages = pages();
        assertEquals(8, pages.length);
        List<Class<?>> types = new ArrayList<>();
        // Only the JPanel children are kept, so the list holds the first page's plot panels in the
        // order they were added.
        for (Component c : ((JPanel) pages[0]).getComponents())
            if (c instanceof JPanel) types.add(c.getClass());
        assertEquals(Arrays.asList(PassportHeaderPanel.class, MultimonDisplay.BackgroundPanel.class,
            MultimonDisplayPlot.class), types);
        JPanel first = (JPanel) pages[0];
        // The last component on the first page is the width-2 plot, so its constraints span both
        // grid columns.
        assertEquals(2, ((GridBagLayout) first.getLayout()).getConstraints(
            first.getComponent(first.getComponentCount() - 1)).gridwidth);
        // Painting each page at 800x600 makes every plot build its paths; a drawing error surfaces
        // here.
        for (Component page : pages) Gui.paint(page, 800, 600);

        // The rate plot of the top-folder DOM, keyed by its MBID.
        MultimonDisplayPlot rate = (MultimonDisplayPlot)
            ((java.util.HashMap) Gui.get(display, "ratePlots")).get(0x1a2b3c4d5e6fL);
        // Tofu has 120 samples, so without averaging its curve needs far more than 50 segments.
        int plain = segments(rate);
        assertTrue(plain > 50, "rate curve drawn");
        // With averaging on, samples are merged over the dtAverage span, so the same data should
        // need under a tenth of the segments.
        Gui.run(() -> {
            box("plotAveragesCheckBox").setSelected(true);
            field("dtAverageField").setText("1");
        });
        // The same plot object is redrawn by the second Display, so segments reads its new paths.
        Gui.click(Gui.button(display, "Display"));
        int averaged = segments(rate);
        assertTrue(averaged > 0 && averaged < plain / 10, plain + " vs " + averaged);

        // Tick labels from ten million up are written out in full.
        Gui.run(() -> field("maxRateField").setText("40000000"));
        Gui.click(Gui.button(display, "Display"));
        Gui.paint(rate, 400, 300);
        assertEquals(Arrays.asList("0", "10000000", "20000000", "30000000", "40000000"),
            Gui.get(rate, "tickLabelsVert"));

        // Without name data the passport header names the DOM by its MBID.
        List<String> printed = new ArrayList<>();
        // The anonymous subclass records each string passed to print and still prints it, so the
        // test sees the text in order without changing what is drawn.
        Gui.paint(new PassportHeaderPanel(0x1a2b3c4d5e6fL, null, display.spikesSummary, 12) {
            protected void print(String text, int justify, java.awt.Color color) {
                printed.add(text);
                super.print(text, justify, color);
            }
        }, 400, 400);
        // With null name data, the first line printed is the MBID as 12 lowercase hex digits.
        assertEquals("1a2b3c4d5e6f", printed.get(0));

        // Text centred in the default column is centred in the panel's current width.
        TextPanel centred = new TextPanel() {
            // Prints one word in column 0 and ends the line, so the text depends only on the
            // panel's width.
            protected void refreshText() { print("XXXX", 0, java.awt.Color.black); processLine(); }
        };
        // A first paint at width 100 comes before the wide one, so a position left over from the
        // narrow width would show up as off-centre text.
        Gui.paint(centred, 100, 40);
        BufferedImage wide = Gui.paint(centred, 400, 40);
        // Scans inward from each edge for the first pixel column holding any dark pixel; the two
        // columns bound the printed word.
        int left = 0, right = 399;
        while (dark(wide, left, 0, left + 1, 40) == 0) left++;
        while (dark(wide, right, 0, right + 1, 40) == 0) right--;
        // The midpoint of those columns must lie within 3 pixels of 200, the centre of the
        // 400-pixel width.
        assertEquals(200, (left + right) / 2, 3);
    }

    /**
     * Each case enters one bad value, expects an error dialog whose text begins with the given
     * prefix, and checks that the pages from the last good Display are still the same objects.
     */
    @Test
    void aBadFieldShowsItsMessageAndKeepsThePages() throws Exception {
        twoDOMs();
        Gui.browse(display, dir);
        Gui.click(Gui.button(display, "Display"));
        Component[] before = pages();
        String[][] cases = {
            {"maxRateField", "0", "Invalid rate limits."},
            {"displayRowSizesField", "", "For row sizes"},
            {"displayNColsField", "0", "Invalid number of columns"},
        };
        // Each case restores the old text at the end, so only one field is bad at a time.
        for (String[] c : cases) {
            String old = Gui.call(() -> field(c[0]).getText());
            Gui.run(() -> field(c[0]).setText(c[1]));
            Gui.click(Gui.button(display, "Display"));
            String message = Gui.dismissDialog();
            assertNotNull(message, c[0]);
            assertTrue(message.startsWith(c[2]), message);
            // assertArrayEquals compares the components with equals, which for Swing components is
            // identity, so a rebuilt page would fail here even if it looked the same.
            assertArrayEquals(before, pages());
            Gui.run(() -> field(c[0]).setText(old));
        }
    }

    /**
     * Three DOMs whose names put their positions in the order A, B, C for MBIDs 3, 2, 1; the table
     * starts sorted by position, so MBID order is reversed.
     */
    @Test
    void headerClickSortsAndKeepsTheSelection() throws Exception {
        Gui.moni(dir, "000000000003-Cc-A.moni", midnight, 10, 60, 800, 0, 0);
        Gui.moni(dir, "000000000001-Aa-C.moni", midnight, 10, 60, 800, 0, 0);
        Gui.moni(dir, "000000000002-Bb-B.moni", midnight, 10, 60, 800, 0, 0);
        Gui.browse(display, dir);
        // Filled sorted by position: A, B, C.
        assertEquals(3L, display.doms.getMBIDAt(0).longValue());
        // Selects the row of MBID 3 before sorting, so the test can follow where that row goes.
        Gui.run(() -> display.domsTable.setRowSelectionInterval(0, 0));
        JTable table = display.domsTable;
        Gui.run(() -> {
            JTableHeader header = table.getTableHeader();
            // Sends a single click to the centre of header column 3, as a mouse click would.
            java.awt.Rectangle r = header.getHeaderRect(3);
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, r.x + r.width / 2, r.y + 5, 1, false));
        });
        // After the click MBID 1 comes first and MBID 3 last.
        assertEquals(1L, display.doms.getMBIDAt(0).longValue());
        assertEquals(3L, display.doms.getMBIDAt(2).longValue());
        // The selection moved with MBID 3 to row 2 instead of staying at row 0.
        assertArrayEquals(new int[] {2}, Gui.call(() -> table.getSelectedRows()));
    }

    /**
     * Displays both DOMs with no optional plots, which gives two pages, then exports them in each
     * format through a preset chooser and checks the files or the error dialog.
     */
    @Test
    void exportWritesEachFormat() throws Exception {
        twoDOMs();
        Gui.browse(display, dir);
        selectAll();
        Gui.click(Gui.button(display, "Display"));
        assertEquals(2, pages().length);
        File out = Files.createTempDirectory(dir.toPath(), "out").toFile();

        // Gui.exportTo builds a chooser that answers with this folder, format and prefix; the last
        // flag asks for one file per DOM.
        display.exportChooser = Gui.exportTo(out, "pdf", "all", false);
        Gui.click(Gui.button(display, "Export"));
        try (PDDocument pdf = Loader.loadPDF(new File(out, "all.pdf"))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
        display.exportChooser = Gui.exportTo(out, "ps", "all", false);
        Gui.click(Gui.button(display, "Export"));
        String ps = new String(Files.readAllBytes(new File(out, "all.ps").toPath()));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of %%Page: markers, here two.
        assertEquals(2, ps.split("%%Page:", -1).length - 1);

        // With one file per DOM, each file name comes from the chooser's prefix for that MBID and
        // DOM names, and each file holds one page.
        display.exportChooser = Gui.exportTo(out, "pdf", "", true);
        Gui.click(Gui.button(display, "Export"));
        for (Long mbid : display.doms.getMBIDList()) {
            File f = new File(out, display.exportChooser.getPrefix(mbid, display.domNames) + ".pdf");
            try (PDDocument pdf = Loader.loadPDF(f)) { assertEquals(1, pdf.getNumberOfPages()); }
        }
        // Image formats write one file per page, numbered from 1 after the prefix.
        for (String format : new String[] {"eps", "gif", "png"}) {
            display.exportChooser = Gui.exportTo(out, format, "page", false);
            Gui.click(Gui.button(display, "Export"));
            assertTrue(new File(out, "page-1." + format).length() > 0, format);
            assertTrue(new File(out, "page-2." + format).length() > 0, format);
        }
        display.exportChooser = Gui.exportTo(out, "txt", "t", false);
        Gui.click(Gui.button(display, "Export"));
        // An unsupported format only shows a message and leaves both pages in place.
        assertEquals("Sorry, 'txt' export format is not implemented.", Gui.dismissDialog());
        assertEquals(2, pages().length);
    }

    /** Counts dark pixels inside a box of the rendered page. */
    private static int dark(BufferedImage image, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((image.getRGB(x, y) & 0xff) < 240) n++;
        return n;
    }

    /**
     * With two DOMs and no optional plots, the first page holds one plot per DOM, one above the
     * other; rendering the PDF proves both curves reach the file.
     */
    @Test
    void pdfExportDrawsTheCurveOfTheLowerPlot() throws Exception {
        twoDOMs();
        Gui.browse(display, dir);
        Gui.click(Gui.button(display, "Display"));
        File out = Files.createTempDirectory(dir.toPath(), "out").toFile();
        display.exportChooser = Gui.exportTo(out, "pdf", "two", false);
        Gui.click(Gui.button(display, "Export"));
        BufferedImage image;
        try (PDDocument pdf = Loader.loadPDF(new File(out, "two.pdf"))) {
            // Page 0 is rendered at 150 DPI, so the boxes below are taken as fractions of the
            // image size, not in pixels.
            image = new PDFRenderer(pdf).renderImageWithDPI(0, 150);
        }
        int w = image.getWidth(), h = image.getHeight();
        // Inside each plot box, away from the axes, ticks and labels, only the curve is drawn.
        assertTrue(dark(image, w / 4, h * 8 / 100, w * 85 / 100, h * 43 / 100) > 20, "upper curve");
        // The lower box covers 58% to 90% of the height, the upper one 8% to 43%, both from a
        // quarter to 85% of the width.
        assertTrue(dark(image, w / 4, h * 58 / 100, w * 85 / 100, h * 90 / 100) > 20, "lower curve");
    }

    /**
     * Writes a file ending about 21 minutes ago, starts real-time updating with a 1 s period, then
     * adds samples to the file and waits for the reader to see them and for the time window to
     * slide past the present. It also checks that Stop halts updates, including when Stop is
     * clicked while the event thread is busy.
     */
    @Test
    void continuousUpdateRereadsGrownFilesAndSlidesTheWindow() throws Exception {
        double now = System.currentTimeMillis() / 1000.;
        // 100 samples at 60 s from two hours ago: the last is at now - 7200 + 99 * 60, which is
        // now - 1260.
        File file = Gui.moni(dir, "1a2b3c4d5e6f.moni", now - 7200, 100, 60, 800, 0, 0);
        Gui.browse(display, dir);
        MultimonReader reader = (MultimonReader)
            ((java.util.HashMap) display.moniFiles.readerMaps.get(0x1a2b3c4d5e6fL))
                .values().iterator().next();
        // Seconds from the epoch of the start date that browsing set.
        double d0 = ((Date) field("startDateField").getValue()).getTime() / 1000.;
        // Dividing by 360 s counts tenths of an hour, so this is the hour, rounded down to a
        // tenth, of half an hour before now.
        double maxHour = Math.floor((now - 1800 - d0) / 360) / 10;
        Gui.run(() -> {
            field("maxHourField").setText(Double.toString(maxHour));
            field("minHourField").setText(Double.toString(maxHour - 2));
            // setValue is used here because the field holds a number; a 1 s refresh keeps the wait
            // below short.
            field("refreshPeriodField").setValue(1.0);
        });
        // Real-time mode is turned on before Display so the window being shown is the one the
        // updater moves.
        Gui.click(box("realTimeDataCheckBox"));
        Gui.click(Gui.button(display, "Display"));
        double lastTime = reader.getLastTime();
        // Waits over a second so the rewrite below is at least a second later than the first
        // write.
        Thread.sleep(1100);
        // 10 more samples at 60 s from now - 1200: the last is at now - 1200 + 9 * 60, which is
        // now - 660.
        Gui.moni(dir, "1a2b3c4d5e6f.moni", now - 1200, 10, 60, 800, 0, 0);

        // Start turns its button into Stop while the updater runs.
        Gui.click(Gui.button(display, "Start"));
        assertEquals("Stop", Gui.button(display, "Stop").getText());
        long deadline = System.currentTimeMillis() + 15000;
        while (reader.getLastTime() <= lastTime && System.currentTimeMillis() < deadline)
            Thread.sleep(200);
        // The reader now ends at now - 660, the last sample of the rewrite, so the grown file was
        // read again.
        assertEquals(now - 660, reader.getLastTime(), 0.01);
        double newMax = Gui.call(() -> ((Number) field("maxHourField").getValue()).doubleValue());
        // The maximum hour has moved past the present, so the window follows the data instead of
        // staying where it was set.
        assertTrue(newMax > (now - d0) / 3600, "window slid past now: " + newMax);

        // After Stop, the button reads Start again and no update should run.
        Gui.click(Gui.button(display, "Stop"));
        assertEquals("Start", Gui.button(display, "Start").getText());
        long last = display.getLastUpdateTime();
        // 2.5 s covers two refresh periods, so an updater still running would change the last
        // update time.
        Thread.sleep(2500);
        assertEquals(last, display.getLastUpdateTime());

        // Stop clicked while an update waits for the event thread: the click goes through.
        Gui.click(Gui.button(display, "Start"));
        javax.swing.AbstractButton button = Gui.button(display, "Stop");
        // Holds the event thread for 1.5 s and then clicks Stop from it, so Stop arrives while an
        // update is waiting for that thread.
        javax.swing.SwingUtilities.invokeLater(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
            button.doClick();
        });
        // Gives the button up to 6 s to return to Start.
        deadline = System.currentTimeMillis() + 6000;
        while (!button.getText().equals("Start") && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        boolean stopped = button.getText().equals("Start");
        // If Stop did not take effect, a very long period and an interrupt stop the updater thread
        // before the assertion fails, so the event thread is free for later tests.
        if (!stopped) {  // free the event thread for the next tests
            Object updater = Gui.get(display, "updater");
            Gui.set(updater, "milliseconds", Long.MAX_VALUE / 4);
            ((Thread) Gui.get(updater, "updaterThread")).interrupt();
        }
        assertTrue(stopped, "event thread blocked by the updater");
    }
}
