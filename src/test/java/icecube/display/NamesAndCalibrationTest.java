/*
 * Checks two lookup tables: DOMNames, parsed from header-led text with aliased, case-insensitive
 * columns, and TestStationCalibration, read from four text files in the working directory. The
 * first test covers name lookups, merging and the header and column-count errors; the second
 * covers date-ranged lookups, wavelength interpolation and the read errors. The calibration files
 * are deleted after each test.
 */
package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NamesAndCalibrationTest {

    /**
     * Wraps the text in a reader so each case can give DOMNames its input inline.
     */
    private static DOMNames names(String text) throws IOException {
        return new DOMNames(new BufferedReader(new StringReader(text)));
    }

    @Test
    void domNamesTakeHeaderAliasesAndCheckColumns() throws Exception {
        // Tab-separated, with header words in other spellings and letter case for the MBID, DOM
        // ID, nickname and position columns; the fifth column is ignored.
        DOMNames names = names("MBid\tthedomid\tthename\tdor\tother\n"
            + "1a2b3c4d5e6f\tup4p0001\tTofu\t21-30\tx\n"
            + "0000000000ab-X\tUP4P0002\tGone\t-\tx\n"
            + "00000000beef\t\tMole\t-\tx\n");
        // The DOM ID is returned in upper case, whatever case the file used.
        assertEquals("UP4P0001", names.domID(0x1a2b3c4d5e6fL));
        assertEquals("Tofu", names.nickname(0x1a2b3c4d5e6fL));
        assertEquals("21-30", names.position(0x1a2b3c4d5e6fL));
        // Nickname lookup ignores case: tofu finds Tofu.
        assertEquals(0x1a2b3c4d5e6fL, names.mbid("tofu").longValue());
        assertNull(names.mbid("Gone"), "an MBID ending in -X is skipped");
        // A row with an empty DOM ID is still kept and can be found by its nickname in any case.
        assertEquals(0xbeefL, names.mbid("MOLE").longValue());
        assertNull(names.position(0xbeefL), "- is no position");

        // Pipe-separated this time, with an explanation column; the last row's explanation is
        // empty.
        DOMNames explained = names("mbid|domID|nickname|position|explanation\n"
            + "1a2b3c4d5e6f|UP4P0001|Tofu|21-30|bean curd\n0000000000ab|UP4P0002|Kiwi|A1|\n");
        assertEquals("Kiwi", explained.nickname(0xabL));
        assertEquals("bean curd", explained.explanation("Tofu"));
        // After merging, the explanation from the second table can be looked up through the first,
        // again without regard to case.
        names.addAll(explained);
        assertEquals("bean curd", names.explanation("TOFU"));

        // A header without a position column is rejected.
        IOException missing = assertThrows(IOException.class,
            () -> names("mbid|domID|nickname\n1|2|3\n"));
        assertTrue(missing.getMessage().startsWith("Header line is missing"));
        // A data row with fewer columns than its header is rejected.
        IOException columns = assertThrows(IOException.class,
            () -> names("mbid|domID|nickname|position\n1a|UP|Tofu\n"));
        assertTrue(columns.getMessage().startsWith("Inconsistent column count"));
        assertThrows(IOException.class, () -> names(""));
    }

    /**
     * The calibration files are read from the working directory.
     */
    private static final String[] FILES = {"stations.txt", "relative-rates.txt",
        "reference-boards.txt", "refpmt-sensitivity.txt"};

    /**
     * Deletes the files after each test, so a later test never reads the ones this test wrote.
     */
    @AfterEach
    void removeFiles() {
        for (String name : FILES) new File(name).delete();
    }

    /**
     * month is 1-based and is converted to Calendar's 0-based month; the time is noon, local time.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTime();
    }

    @Test
    void calibrationLookupRules() throws Exception {
        // The station entries are out of date order; each one applies from its date until the next
        // later one for the same MBID.
        Gui.write(new File("stations.txt"), "# MBID FROM STATION\n\n"
            + "1a2b3c4d5e6f 2005-03-01 Sundance\n1a2b3c4d5e6f 2004-01-01 Bismarck\n");
        Gui.write(new File("relative-rates.txt"), "1a2b3c4d5e6f 2004-01-01 1.02\n");
        Gui.write(new File("reference-boards.txt"), "60bc9321cd2a 2004-01-01 1.1 25\n"
            + "60bc9321cd2a 2006-01-01 1.3 24\n");
        Gui.write(new File("refpmt-sensitivity.txt"), "60bc9321cd2a 450 26\n"
            + "60bc9321cd2a 350 20\n60bc9321cd2a 400 22\n");
        // Must be called after the files are written; the lookups below use what it read.
        TestStationCalibration.readFiles();
        Long dom = 0x1a2b3c4d5e6fL, ref = 0x60bc9321cd2aL;

        // 2005-02-28 is before Sundance's start, so the 2004 Bismarck entry still applies; from
        // 2005-03-01 Sundance does.
        assertEquals("Bismarck", TestStationCalibration.getStationName(dom, day(2005, 2, 28)));
        assertEquals("Sundance", TestStationCalibration.getStationName(dom, day(2005, 3, 1)));
        assertNull(TestStationCalibration.getStationName(dom, day(2003, 12, 31)));
        assertNull(TestStationCalibration.getStationName(ref, day(2005, 3, 1)));
        // An MBID with no entry gives 0.0 instead of failing.
        assertEquals(1.02, TestStationCalibration.getRelativeRate(dom, day(2007, 1, 1)));
        assertEquals(0.0, TestStationCalibration.getRelativeRate(ref, day(2007, 1, 1)));
        // A reference-board line gives the typical ratio first and the sensitivity second; the
        // 2004 line applies on 2005-06-01.
        assertEquals(1.1, TestStationCalibration.getTypicalRatio(ref, day(2005, 6, 1)));
        // On 2006-06-01 the 2006 line applies, so the sensitivity is 24.
        assertEquals(24.0, TestStationCalibration.getCalibSensitivity(ref, day(2006, 6, 1)));
        assertEquals(0.0, TestStationCalibration.getCalibSensitivity(dom, day(2006, 6, 1)));

        // The wavelength points 350, 400 and 450 nm give 20, 22 and 26; between points the value
        // is interpolated linearly: 375 lies halfway from 350 to 400, which gives 21.
        assertEquals(21.0, TestStationCalibration.getRefPMTSensitivity(ref, 375), 1e-12);
        // 440 is 40 of the 50 nm from 400 to 450: 22 + 0.8 * 4 = 25.2.
        assertEquals(25.2, TestStationCalibration.getRefPMTSensitivity(ref, 440), 1e-12);
        assertEquals(22.0, TestStationCalibration.getRefPMTSensitivity(ref, 400), 1e-12);
        // Below the lowest point and above the highest the end values hold: 300 gives 20, 500
        // gives 26.
        assertEquals(20.0, TestStationCalibration.getRefPMTSensitivity(ref, 300), 1e-12);
        assertEquals(26.0, TestStationCalibration.getRefPMTSensitivity(ref, 500), 1e-12);
        assertEquals(0.0, TestStationCalibration.getRefPMTSensitivity(dom, 400), 1e-12);

        // Month 13 fails to parse; the message names both the file and the bad text.
        Gui.write(new File("relative-rates.txt"), "1a2b3c4d5e6f 2004-13-01 1.02\n");
        IOException bad = assertThrows(IOException.class, TestStationCalibration::readFiles);
        assertTrue(bad.getMessage().contains("relative-rates.txt"), bad.getMessage());
        assertTrue(bad.getMessage().contains("2004-13-01"), bad.getMessage());
        // A line with no rate value also fails.
        Gui.write(new File("relative-rates.txt"), "1a2b3c4d5e6f 2004-01-01\n");
        assertThrows(IOException.class, TestStationCalibration::readFiles);
        // A failed read keeps what the last good one gave.
        assertEquals(1.02, TestStationCalibration.getRelativeRate(dom, day(2007, 1, 1)));
    }
}
