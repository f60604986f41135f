/*
 * Runs the summary window for two generated DOMs and shows it in each error-bar mode, checking the
 * averaged rate plotted for each DOM, then exports the summary pages to PDF. The test opens its
 * own main window and disposes both frames at the end.
 */
package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SummaryWindowTest {

    @TempDir File dir;

    @Test
    void displayDrawsAveragesWithEachErrorBarModeAndExports() throws Exception {
        // 03:00 local time on the test day, in seconds.
        double t0 = new GregorianCalendar(2024, Calendar.MARCH, 5, 3, 0).getTimeInMillis() / 1000.;
        // 60 samples at 60 s starting at 1000 Hz and rising by 10 per sample; the mean is 1000 +
        // 10 * 29.5 = 1295 Hz, the 1.295 kHz asserted below.
        Gui.moni(dir, "1a2b3c4d5e6f-Tofu-B2.moni", t0, 60, 60, 1000, 10, -20);
        Gui.moni(dir, "0f0e0d0c0b0a-Kiwi-A1.moni", t0, 60, 60, 2000, 0, 10);
        // Without a fixture, the window is opened here and closed at the end of the test.
        MultimonDisplay display = Gui.start();
        Gui.browse(display, dir);
        Gui.run(() -> display.domsTable.selectAll());
        // Summary opens the summary display for the DOMs selected in the table.
        Gui.click(Gui.button(display, "Summary"));
        MultimonSummaryDisplay summary = display.multimonSummaryDisplay;
        assertEquals("MultimonDisplay Summary", summary.frame.getTitle());
        JPanel pages = (JPanel) Gui.get(summary, "allPagesPanel");

        // Each caption names one error-bar radio button; the average drawn must not change between
        // modes.
        for (String mode : new String[] {"None", "Minimum and maximum", "Sigma of distribution",
            "Uncertainty of mean"}) {
            Gui.run(() -> ((JRadioButton) Gui.button(summary, mode)).setSelected(true));
            Gui.click(Gui.button(summary, "Display"));
            assertNull(Gui.dismissDialog(), mode);
            Component page = pages.getComponent(0);
            Gui.paint(page, 800, 600);
            MultimonSummaryPlot rate = null;
            // Keeps the first summary plot found on the first page, the one expected to hold the
            // rates.
            for (MultimonSummaryPlot p : Gui.find((JPanel) page, MultimonSummaryPlot.class))
                if (rate == null) rate = p;
            // One plotted point per selected DOM.
            assertEquals(2, rate.points.size(), mode);
            double[] y = new double[2];
            for (int i = 0; i < 2; i++)
                y[i] = ((PlotPanel.SymbolPlacement) rate.points.get(i)).xy.getY();
            // Averages in kHz: 1.295 for the rising DOM, 2.0 for the flat one.
            java.util.Arrays.sort(y);
            // The y values are sorted first, since the order of the DOMs' points is not fixed by
            // the test.
            assertArrayEquals(new double[] {1.295, 2.0}, y, 1e-9, mode);
        }

        // The summary's export uses the main display's chooser, so it is set there.
        display.exportChooser = Gui.exportTo(dir, "pdf", "summary", false);
        Gui.click(Gui.button(summary, "Export"));
        try (PDDocument pdf = Loader.loadPDF(new File(dir, "summary.pdf"))) {
            // The PDF has one page for each page panel shown.
            assertEquals(pages.getComponentCount(), pdf.getNumberOfPages());
        }
        // Both frames are disposed on the event thread, since no fixture closes them.
        Gui.run(() -> { summary.frame.dispose(); display.frame.dispose(); });
    }
}
