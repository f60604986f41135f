/*
 * Runs two command line tools through their main methods with standard input and output
 * redirected, and checks what they print: the .moni parser's replay of a file, and the histogram
 * tool's prompts and fitted peak.
 */
package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineToolsTest {

    @TempDir File dir;

    /** Runs main with the given standard input and returns what it printed. */
    private static String run(Main main, String input) throws Exception {
        // Both streams are saved first so that the finally block restores them even when main
        // throws; otherwise later tests would print into this buffer or read this input.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true));
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            main.run();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return bytes.toString();
    }

    interface Main { void run() throws Exception; }

    @Test
    void parserPrintsTheLinesFromTheStartTimeOn() throws Exception {
        // The file holds these lines with 1000.0 and 1020.0 written as 1000 and 1020. The expected
        // output still shows them with ".0", and with the arguments 2 and 1000 it repeats all
        // three lines twice.
        String lines = "1000.0 500 -20.5 95 2400 40\n1010.5 501 -20.5 95 2400 40\n"
            + "1020.0 502 -20.5 95 2400 40\n";
        File file = new File(dir, "1a2b3c4d5e6f.moni");
        Gui.write(file, lines.replace(".0 ", " "));
        String out = run(() -> MultimonBufferedParser.main(
            new String[] {file.getPath(), "2", "1000"}), "");
        assertEquals(lines + lines, out);
        // A file with no lines must give no output at all.
        Gui.write(file, "");
        assertEquals("", run(() -> MultimonBufferedParser.main(
            new String[] {file.getPath(), "1", "1000"}), ""));
    }

    @Test
    void histogramAnswersShortLinesAndFitsPeaks() throws Exception {
        // The line "1 2 3" is too short and must be answered with "Try again.", after which the
        // six-number line is accepted.
        String out = run(() -> Histogram.main(new String[0]), "1 2 3\n0 10 5 1 100000 2\n\n");
        assertTrue(out.contains("Try again."), out);
        assertTrue(out.contains("Number of runs simulated = 2"), out);
        assertTrue(out.contains("Number of failures = 0"), out);
        // DOTALL lets ".*" cross the line breaks between the printed mean and width.
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("mean: x=(\\S+).*width: w=(\\S+)", java.util.regex.Pattern.DOTALL).matcher(out);
        assertTrue(m.find(), out);
        assertEquals(5.0, Double.parseDouble(m.group(1)), 0.05);
        assertEquals(1.0, Double.parseDouble(m.group(2)), 0.05);
    }
}
