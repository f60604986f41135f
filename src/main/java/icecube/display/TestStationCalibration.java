package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
        HashMap newStations = readDated("stations.txt", 1);
        HashMap newRelativeRates = readDated("relative-rates.txt", 1);
        HashMap newReferenceBoards = readDated("reference-boards.txt", 2);
        HashMap newSensitivities = new HashMap();
        ArrayList rows = readRows("refpmt-sensitivity.txt", 2);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            TreeMap curve = (TreeMap) newSensitivities.get(row[0]);
            if (curve == null) newSensitivities.put(row[0], curve = new TreeMap());
            curve.put(row[1], row[2]);
        }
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
        if (lower == null) return ((Double) curve.get(upper)).doubleValue();
        double yLower = ((Double) curve.get(lower)).doubleValue();
        if (upper == null || upper.equals(lower)) return yLower;
        double yUpper = ((Double) curve.get(upper)).doubleValue();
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

    /** Reads a dated table: MBID, FROM-DATE, then nValues values. */
    private static HashMap readDated(String fileName, int nValues) throws IOException {
        HashMap table = new HashMap();
        ArrayList rows = readRows(fileName, 1 + nValues);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            TreeMap dates = (TreeMap) table.get(row[0]);
            if (dates == null) table.put(row[0], dates = new TreeMap());
            Object[] values = new Object[nValues];
            System.arraycopy(row, 2, values, 0, nValues);
            dates.put(row[1], values);
        }
        return table;
    }

    /**
     * Reads the rows of a file, each with an MBID and nColumns more columns. The second column
     * is a date in a dated table (a wavelength otherwise), the last ones numbers, except a
     * station name. Throws IOException naming the file and line if one does not parse.
     */
    private static ArrayList readRows(String fileName, int nColumns) throws IOException {
        ArrayList rows = new ArrayList();
        File file = new File(fileName);
        if (!file.exists())
            throw new IOException("Missing calibration file " + file.getAbsolutePath());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);
        boolean dated = !fileName.equals("refpmt-sensitivity.txt");
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.equals("") || trimmed.startsWith("#")) continue;
                String[] columns = trimmed.split("\\s+");
                try {
                    if (columns.length != 1 + nColumns) throw new NumberFormatException();
                    Object[] row = new Object[columns.length];
                    row[0] = DOMNames.stringToLong(columns[0]);
                    row[1] = dated ? (Object) dateFormat.parse(columns[1])
                        : (Object) Double.valueOf(columns[1]);
                    for (int i = 2; i < columns.length; i++)
                        row[i] = fileName.equals("stations.txt") ? (Object) columns[i]
                            : (Object) Double.valueOf(columns[i]);
                    rows.add(row);
                } catch (ParseException e) {
                    throw new IOException("Bad line in " + fileName + ": " + line);
                } catch (RuntimeException e) {
                    throw new IOException("Bad line in " + fileName + ": " + line);
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }
}
