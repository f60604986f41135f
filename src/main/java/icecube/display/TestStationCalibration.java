package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Calibration of the test stations, read from plain text files in the working directory:
 *
 * <ul>
 *   <li> stations.txt: MBID FROM-DATE STATION
 *   <li> relative-rates.txt: MBID FROM-DATE RELATIVE-RATE
 *   <li> reference-boards.txt: REF-MBID FROM-DATE TYPICAL-RATIO CALIB-SENSITIVITY
 *   <li> refpmt-sensitivity.txt: REF-MBID WAVELENGTH-NM SENSITIVITY
 * </ul>
 *
 * Columns are separated by white space, lines starting with # are skipped, MBIDs are hex and
 * dates are yyyy-MM-dd. In a dated table the row with the latest FROM-DATE not after the date
 * asked for counts.
 */
public class TestStationCalibration {

    /** For each MBID, a map from FROM-DATE to the columns after the date. */
    private static HashMap stations = new HashMap();
    private static HashMap relativeRates = new HashMap();
    private static HashMap referenceBoards = new HashMap();

    /** For each reference board MBID, a map from wavelength to sensitivity. */
    private static HashMap refPMTSensitivities = new HashMap();

    /** Reads all calibration files, replacing what an earlier call read. */
    public static void readFiles() throws IOException {
        HashMap newStations = readTable("stations.txt", true, 1, false);
        HashMap newRelativeRates = readTable("relative-rates.txt", true, 1, true);
        HashMap newReferenceBoards = readTable("reference-boards.txt", true, 2, true);
        HashMap newSensitivities = readTable("refpmt-sensitivity.txt", false, 1, true);
        stations = newStations;
        relativeRates = newRelativeRates;
        referenceBoards = newReferenceBoards;
        refPMTSensitivities = newSensitivities;
    }

    /** Name of the test station where the DOM was measured on that date, or null. */
    public static String getStationName(Long mbid, Date date) {
        Object[] values = lookup(stations, mbid, date);
        return values == null ? null : (String) values[0];
    }

    /** Calibrated relative rate of the DOM, or 0.0 if unknown. */
    public static double getRelativeRate(Long mbid, Date date) {
        Object[] values = lookup(relativeRates, mbid, date);
        return values == null ? 0.0 : ((Double) values[0]).doubleValue();
    }

    /** Typical relative rate of DOMs measured against the reference board, or 0.0. */
    public static double getTypicalRatio(Long refMBID, Date date) {
        Object[] values = lookup(referenceBoards, refMBID, date);
        return values == null ? 0.0 : ((Double) values[0]).doubleValue();
    }

    /** Calibrated sensitivity of the reference board, or 0.0. */
    public static double getCalibSensitivity(Long refMBID, Date date) {
        Object[] values = lookup(referenceBoards, refMBID, date);
        return values == null ? 0.0 : ((Double) values[1]).doubleValue();
    }

    /**
     * Sensitivity of the reference PMT at the wavelength, interpolated linearly between the two
     * nearest listed wavelengths; the end value outside the listed range; 0.0 with no rows.
     */
    public static double getRefPMTSensitivity(Long refMBID, double wavelength) {
        TreeMap curve = (TreeMap) refPMTSensitivities.get(refMBID);
        if (curve == null) return 0.0;
        Double key = new Double(wavelength);
        Double lower = (Double) curve.floorKey(key);
        Double upper = (Double) curve.ceilingKey(key);
        if (lower == null) return value(curve, upper);
        double yLower = value(curve, lower);
        if (upper == null || upper.equals(lower)) return yLower;
        double yUpper = value(curve, upper);
        double fraction = (wavelength - lower.doubleValue())
            / (upper.doubleValue() - lower.doubleValue());
        return yLower + fraction * (yUpper - yLower);
    }

    /** Returns the values of the latest row not after the date, or null. */
    private static Object[] lookup(HashMap table, Long mbid, Date date) {
        TreeMap rows = (TreeMap) table.get(mbid);
        if (rows == null || date == null) return null;
        java.util.Map.Entry entry = rows.floorEntry(date);
        return entry == null ? null : (Object[]) entry.getValue();
    }

    /** The first value of a row of the table. */
    private static double value(TreeMap rows, Object key) {
        return ((Double) ((Object[]) rows.get(key))[0]).doubleValue();
    }

    /**
     * Reads a table: MBID, a key (a FROM-DATE if dated, else a number), then nValues values,
     * numbers or words. Returns, for each MBID, a map from the key to the values. Throws
     * IOException naming the file, and the line if one does not parse.
     */
    private static HashMap readTable(String fileName, boolean dated, int nValues,
                                     boolean numbers) throws IOException {
        HashMap table = new HashMap();
        File file = new File(fileName);
        if (!file.exists())
            throw new IOException("Missing calibration file " + file.getAbsolutePath());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.equals("") || trimmed.startsWith("#")) continue;
                String[] columns = trimmed.split("\\s+");
                try {
                    if (columns.length != 2 + nValues) throw new NumberFormatException();
                    Long mbid = DOMNames.stringToLong(columns[0]);
                    Object key = dated ? (Object) dateFormat.parse(columns[1])
                        : (Object) Double.valueOf(columns[1]);
                    Object[] values = new Object[nValues];
                    for (int i = 0; i < nValues; i++)
                        values[i] = numbers ? (Object) Double.valueOf(columns[2 + i])
                            : (Object) columns[2 + i];
                    TreeMap rows = (TreeMap) table.get(mbid);
                    if (rows == null) table.put(mbid, rows = new TreeMap());
                    rows.put(key, values);
                } catch (ParseException | RuntimeException e) {
                    throw new IOException("Bad line in " + fileName + ": " + line);
                }
            }
        } finally {
            reader.close();
        }
        return table;
    }
}
