package icecube.display;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class MultimonReader implements Comparable {

    private File moniFile = null;

    // First and last time in .moni file
    public Double firstTime = null;  public Double lastTime = null;

    public boolean realTimeData = false;

    //----- Time limits of most recent call to allMinMaxList

    private double t1 = 0.;
    private double t2 = 0.;
    private double deltaT = 0.;
    
    //----- File last modified time

    double tFile = 0.;
    

    //------ Arrays of Point for plotting

    private ArrayList rateList;
    private ArrayList tempList;
    private ArrayList presList;
    private ArrayList voltList;
    private ArrayList currList;
    
    double tLuxLog = 0.;
    double tSpikesOut = 0.;

    // Lux run interval list from LuxLog parser
    private ArrayList luxIntervals = null;

    File luxLogFile;
    File spikesOutFile;

    // Last file time that was tested against the first / last time limits
    private double tFileTimeLimits;

    public MultimonReader(String filename) throws IOException {
	this(new File(filename));
    }

    public MultimonReader(File file) throws IOException {
	moniFile = file;
	extractTimeLimits();

	luxLogFile = new File(moniFile.getParentFile(), "lux.log");
	spikesOutFile = new File(moniFile.getParentFile(), "spikes.out");
    }

    public File getFile() {
	return moniFile;
    }

    public Double getFirstTime() {
	return firstTime;
    }
    
    public Double getLastTime() {
	return lastTime;
    }

    /**
     * Ordered by first time, with files of no readable time first, then by absolute path so
     * distinct files never compare equal.
     */
    public int compareTo(Object o) {
	// Sort in order of increasing start time
      Double otherFirstTime = ((MultimonReader)o).firstTime;
      if (firstTime == null && otherFirstTime != null) return -1;
      if (firstTime != null && otherFirstTime == null) return 1;
      if (firstTime != null && otherFirstTime != null) {
        int status = firstTime.compareTo(otherFirstTime);
        if (status != 0) return status;
      }
      return moniFile.getAbsolutePath().compareTo(((MultimonReader)o).moniFile.getAbsolutePath());
    }


    //-----------------------------------------------------------------

    private DecimalFormat decimalFormat = new DecimalFormat();

    private void extractTimeLimits() throws IOException {
	double thisFileTime = moniFile.lastModified()/1000.;
	// Times are cached per modification time in seconds, so an unchanged file is not reread.
	if (thisFileTime == tFileTimeLimits) return;
	tFileTimeLimits = thisFileTime;
	firstTime = null;
	lastTime = null;
	RandomAccessFile ras = new RandomAccessFile(moniFile, "r");
	String line = ras.readLine();
	if (line == null) {
	    ras.close();
	    return;
	}
	try { firstTime = new Double(decimalFormat.parse(line).doubleValue()); }
	catch (ParseException e) {
	    ras.close();
	    throw new IOException("Parse error:\n"+line);
	}

		
	// Find last time
	line = null;
	long len = ras.length();
	// Only the last 50 bytes are scanned for the final time stamp, so a last line longer than
	// about 50 bytes leaves no complete line in the window and the scan fails.
	if (len > 50L) {
	    ras.seek(len-50L);
	    // After a seek into the middle of the file the first read returns a line fragment, which
	    // is discarded.
	    ras.readLine();  // possibly incomplete line
	} else {
	    ras.seek(0L);
	}
	long pos = ras.getFilePointer();
	String scanLine = null;
	while ( (scanLine = ras.readLine()) != null) {
	    long nextPtr = ras.getFilePointer();
	    // A line read in full advances the pointer by its length plus a terminator; a shorter
	    // advance means the last line had no newline and may be partly written, so the scan stops
	    // and keeps the previous complete line.
	    if (nextPtr - pos < scanLine.length()+1) break;
	    pos = nextPtr;
	    line = scanLine;
	}

	ras.close();

	// A file with a first line but no complete line in the scanned tail is reported as an error,
	// and no time limits are kept, so firstTime is never left set without lastTime.
	if (line == null) {
	    firstTime = null;
	    throw new IOException("Scan for latest time failed.");
	}

	// Parse last entry
	try { lastTime = new Double(decimalFormat.parse(line).doubleValue()); }
	catch (ParseException e) {
	    firstTime = null;
	    throw new IOException("Parse error:\n"+line);
	}

    }

    private void readLuxLog() {
	// Don't redo for same files unless real time
	if (!realTimeData && luxIntervals != null) return;

	if (luxIntervals == null) luxIntervals = new ArrayList();
	double thisLuxLogTime = tLuxLog;
	if (luxLogFile.exists()) thisLuxLogTime = luxLogFile.lastModified()/1000.;
	double thisSpikesOutTime = tSpikesOut;
	if (spikesOutFile.exists()) 
	    thisSpikesOutTime = spikesOutFile.lastModified()/1000.;
	if (thisLuxLogTime == tLuxLog && thisSpikesOutTime == tSpikesOut) 
	    return;
	luxIntervals = new LuxLog(luxLogFile, spikesOutFile).getIntervals();
	tLuxLog = thisLuxLogTime;
	tSpikesOut = thisSpikesOutTime;
    }



    //------------------------------------------------------------------
    // Data structure for plotting functions
    //------------------------------------------------------------------

    public class Point {

	// Minimum, maximum boundary times for point

	public double tmin = Double.NaN;
	public double tmax = Double.NaN;


	// Minimum, maximum, and average parameter value in
	// time interval

	public double ymin = Double.NaN;
	public double ymax = Double.NaN;
	public double yavg = Double.NaN;

        // Data type
        public int type = -1;


	public Point() {  }

	public Point(double tmin, double tmax, 
		     double ymin, double ymax, int n, double ysum, int type) {
	    this.tmin = tmin;
	    this.tmax = tmax;
	    this.ymin = ymin;
	    this.ymax = ymax;
	    // With n=0, yavg stays NaN.
	    if (n > 0) yavg = ysum/n;
            this.type = type;
	}
    }


    //------------------------------------------------------------------
    // Lists of binned minimum / average / maximum
    // values for plotting.

    public ArrayList rateMinMaxList(double t1, double t2, double deltaT) 
	throws IOException
    {
	try { allMinMaxList(t1, t2, deltaT); }
	catch (NumberFormatException e) {
	    throw new IOException("Parsing error.\n" + e.getMessage()); 
	}
	return rateList;
    }


    public ArrayList tempMinMaxList(double t1, double t2, double deltaT) 
	throws IOException
    {
	try { allMinMaxList(t1, t2, deltaT); }
	catch (NumberFormatException e) {
	    throw new IOException("Parsing error.\n" + e.getMessage()); 
	}
	return tempList;
    }


    public ArrayList presMinMaxList(double t1, double t2, double deltaT) 
	throws IOException
    {
	try { allMinMaxList(t1, t2, deltaT); }
	catch (NumberFormatException e) {
	    throw new IOException("Parsing error.\n" + e.getMessage()); 
	}
	return presList;
    }


    public ArrayList voltMinMaxList(double t1, double t2, double deltaT) 
	throws IOException
    {
	try { allMinMaxList(t1, t2, deltaT); }
	catch (NumberFormatException e) {
	    throw new IOException("Parsing error.\n" + e.getMessage()); 
	}
	return voltList;
    }


    public ArrayList currMinMaxList(double t1, double t2, double deltaT) 
	throws IOException
    {
	try { allMinMaxList(t1, t2, deltaT); }
	catch (NumberFormatException e) {
	    throw new IOException("Parsing error.\n" + e.getMessage());
	}
	return currList;
    }


    public void allMinMaxList(double t1, double t2, double deltaT) throws IOException, NumberFormatException {

        // Parse file if real time data, file has changed since last time,
        // or this is the first time for non-real-time.

	boolean tmFileChange = false;  // file has changed
	double tNow = tFile;
        if (realTimeData || tFile == 0.) {
            tNow = moniFile.lastModified()/1000.;
	    if (tNow != tFile) tmFileChange = true;
	}

	// Return immediately if same times and (if real-time) not changed.
	// Also do not parse (File.lastModified() call) if already parsed and
	// do not expect updates (file end time, t2, is less than file reading
	// time recorded in tFile).

        if (t1 == this.t1 && t2 == this.t2 && deltaT == this.deltaT &&
            (t2 < tFile || !tmFileChange)) return;

        // Need to correct time limits for real time
	if (tmFileChange) {
            extractTimeLimits();
        }

	tFile = tNow;
	this.t1 = t1;
	this.t2 = t2;
        this.deltaT = deltaT;

	// No file, or asked times are outside file times

	boolean outsideLimits = false;
	if (firstTime == null) outsideLimits =  true;
	else if (t2<firstTime.doubleValue() || t1>lastTime.doubleValue()) 
	    outsideLimits = true;

	if (outsideLimits) {
	    // All five lists become null, not empty, when the window misses the file.
	    rateList = tempList = presList = voltList = currList = null;
	    return;
	}

	// New time limits or new file:  parse file again

	double rateMin = 0.;
	double rateMax = 0.;
	double rateSum = 0.;
	int rateN = 0;
	double tempMin = 0.;
	double tempMax = 0.;
	double tempSum = 0.;
	int tempN = 0;
	double presMin = 0.;
	double presMax = 0.;
	double presSum = 0.;
	int presN = 0;
	double voltMin = 0.;
	double voltMax = 0.;
	double voltSum = 0.;
	int voltN = 0;
	double currMin = 0.;
	double currMax = 0.;
	double currSum = 0.;
	int currN = 0;

	boolean startRate = true;
	double rateBin1 = 0.;
	double rateBin2 = 0;

	boolean startTemp = true;
	double tempBin1 = 0.;
	double tempBin2 = 0.;

	boolean startPres = true;
	double presBin1 = 0.;
	double presBin2 = 0.;

	boolean startVolt = true;
	double voltBin1 = 0.;
	double voltBin2 = 0.;

	boolean startCurr = true;
	double currBin1 = 0.;
	double currBin2 = 0.;

	//----- Interval data -----------------------------------------

	readLuxLog();  // read interval data from lux.log, spikes.out

	rateList = new ArrayList();
	tempList = new ArrayList();
	presList = new ArrayList();
	voltList = new ArrayList();
	currList = new ArrayList();

	int luxType = LuxLog.LUX_OFF;
        int newLuxType = luxType;

	// Interval index for this file:
	int luxIpos = 0;
	// Time for next step into interval:
	double luxStepTime = (luxIpos < luxIntervals.size()) ?
		((LuxLog.Interval)luxIntervals.get(luxIpos)).startTime : 
		java.lang.Double.MAX_VALUE;
	boolean inInterval = false;

	//========== Parse file ======================================
	
	MultimonBufferedParser parser = new MultimonBufferedParser(moniFile);
	parser.skipToTime(t1);
	while (true) {

	    // End of file:  add final points in sequence.  A line that does not parse closes the
	    // file and forgets the time window, so no partly filled lists are served later.

	    boolean lineRead;
	    try {
		lineRead = parser.parseNextLine();
	    } catch (NumberFormatException e) {
		parser.close();
		this.t1 = Double.NaN;
		throw e;
	    }
	    if (!lineRead) {
		if (!startRate) {
		    rateList.add(new Point(rateBin1, rateBin2, rateMin, rateMax,
					   rateN, rateSum, luxType));
		}
		if (!startTemp) {
		    tempList.add(new Point(tempBin1, tempBin2, tempMin, tempMax,
					   tempN, tempSum, luxType));
		}
		if (!startPres) {
		    presList.add(new Point(presBin1, presBin2, presMin, presMax,
					   presN, presSum, luxType));
		}
		if (!startVolt) {
		    voltList.add(new Point(voltBin1, voltBin2, voltMin, voltMax, 
					   voltN, voltSum, luxType));
		}
		if (!startCurr) {
		    currList.add(new Point(currBin1, currBin2, currMin, currMax, 
					   currN, currSum, luxType));
		}
		break;
	    }

	    // Look for minimum required parameters (time)
		
	    if (parser.nFound < 1) continue;
	    double tTime = parser.time;

	    //--- Check for entering interval -------------------------

	    while (tTime > luxStepTime) {
		if (!inInterval) newLuxType = luxType;
		luxType = ((LuxLog.Interval)luxIntervals.get(luxIpos)).type;
		inInterval = true;
		luxIpos++;
		luxStepTime = (luxIpos < luxIntervals.size()) ? 
		    ((LuxLog.Interval)luxIntervals.get(luxIpos)).startTime : 
		    java.lang.Double.MAX_VALUE;
	    }

	    // All data points before t1
	    if (tTime < t1) continue;

	    //--- Check for exiting interval, and filling blank time ---

	    if (inInterval) {

		inInterval = false;

		//----- Add final point in sequence ----------------------

		if (!startRate) {
		    rateList.add(new Point(rateBin1, rateBin2, rateMin, rateMax,
					   rateN, rateSum, newLuxType));
		}
		startRate = true;
		if (!startTemp) {
		    tempList.add(new Point(tempBin1, tempBin2, tempMin, tempMax,
					   tempN, tempSum, newLuxType));
		}
		startTemp = true;
		if (!startPres) {
		    presList.add(new Point(presBin1, presBin2, presMin, presMax,
					   presN, presSum, newLuxType));
		}
		startPres = true;
		if (!startVolt) {
		    voltList.add(new Point(voltBin1, voltBin2, voltMin, voltMax, 
					   voltN, voltSum, newLuxType));
		}
		startVolt = true;
		if (!startCurr) {
		    currList.add(new Point(currBin1, currBin2, currMin, currMax, 
					   currN, currSum, newLuxType));
		}
		startCurr = true;
	    } 

	    // Finished all data points
	    if (tTime > t2) break;

	    //---------------------------------------------------------

	    // Get rate, check if need to add point to list (either
	    // empty list, or gone beyond time window).

	    if (parser.nFound < 2) continue;
	    double rate = parser.rate/1000.;

	    // A bin closes once a sample falls more than deltaT after its start, or before its start.
	    if (!startRate && (tTime < rateBin1 || tTime > rateBin1 + deltaT)) { 
		rateList.add(new Point(rateBin1, rateBin2, rateMin, rateMax, 
				       rateN, rateSum, luxType));
		startRate = true;
	    }

	    // Initialize new point.

	    if (startRate) {
                double currRate2 = rateBin2;
                // A new bin that starts within 30 s after the previous one begins where the
                // previous one ended, so plotted points join. Otherwise it begins 1 s before its
                // first sample.
                if (tTime > currRate2 && tTime < currRate2 + 30.) {
                    rateBin1 = rateBin2;
                } else {
                    rateBin1 = tTime - 1.;
                }
		rateBin2 = tTime;
		rateMin = rate;
		rateMax = rate;
                // Only positive values count toward the average; min and max include all values. A
                // bin with no positive value has n=0 and yavg NaN.
                if (rate > 0.) {
                    rateN = 1;
                    rateSum = rate;
                } else {
                    rateN = 0;
                    rateSum = 0.;
                }
		startRate = false;
	    } 

	    // Accumulate into point
	    
	    else {
                if (rate > rateMax) rateMax = rate;
                if (rate < rateMin) rateMin = rate;
                if (rate > 0.) {
                    rateN++;
                    rateSum += rate;
                }
		rateBin2 = tTime;
	    }


	    if (parser.nFound < 3) continue;
	    double temp = parser.temperature;

	    if (!startTemp && 
		(tTime<tempBin1 || tTime>tempBin1 + deltaT)) {
		tempList.add(new Point(tempBin1, tempBin2, 
				       tempMin, tempMax, tempN, tempSum, luxType));
		startTemp = true;
	    }
	    if (startTemp) {
                double currTemp2 = tempBin2;
                if (tTime > currTemp2 && tTime < currTemp2 + 30.) {
                    tempBin1 = tempBin2;
                } else {
                    tempBin1 = tTime - 1.;
                }
		tempBin2 = tTime;
		tempMin = temp;
		tempMax = temp;
                if (!Double.isNaN(temp)) {
                    tempN = 1;
                    tempSum = temp;
                } else {
                    tempN = 0;
                    tempSum = 0.;
                }
		startTemp = false;
	    } else {
                if (temp > tempMax) tempMax = temp;
                if (temp < tempMin) tempMin = temp;
                if (!Double.isNaN(temp)) {
                    tempN++;
                    tempSum += temp;
                }
		tempBin2 = tTime;
	    }


	    if (parser.nFound < 4) continue;
	    double pres = parser.pressure;

	    if (!startPres &&
		(tTime<presBin1 || tTime>presBin1 + deltaT)) {
		presList.add(new Point(presBin1, presBin2, 
				       presMin, presMax, presN, presSum, luxType));
		startPres = true;
	    }
	    if (startPres) {
                double currPres2 = presBin2;
                if (tTime > currPres2 && tTime < currPres2 + 30.) {
                    presBin1 = presBin2;
                } else {
                    presBin1 = tTime - 1.;
                }
		presBin2 = tTime;
		presMin = pres;
		presMax = pres;
                if (pres > 0.) {
                    presN = 1;
                    presSum = pres;
                } else {
                    presN = 0;
                    presSum = 0.;
                }
		startPres = false;
	    } else {
                if (pres > presMax) presMax = pres;
                if (pres < presMin) presMin = pres;
                if (pres > 0.) {
                    presN++;
                    presSum += pres;
                }
		presBin2 = tTime;
	    }


	    if (parser.nFound < 5) continue;
	    double volt = parser.voltage/1000.;

	    if (!startVolt &&
		(tTime<voltBin1 || tTime>voltBin1 + deltaT)) {
		voltList.add(new Point(voltBin1, voltBin2, voltMin, voltMax, 
				       voltN, voltSum, luxType));
		startVolt = true;
	    }
	    if (startVolt) {
                double currVolt2 = voltBin2;
                if (tTime > currVolt2 && tTime < currVolt2 + 30.) {
                    voltBin1 = voltBin2;
                } else {
                    voltBin1 = tTime - 1;
                }
		voltBin2 = tTime;
		voltMin = volt;
		voltMax = volt;
                if (volt > 0.) {
                    voltN = 1;
                    voltSum = volt;
                } else {
                    voltN = 0;
                    voltSum = 0.;
                }
		startVolt = false;
	    } else {
                if (volt > voltMax) voltMax = volt;
                if (volt < voltMin) voltMin = volt;
                if (volt > 0.) {
                    voltN++;
                    voltSum += volt;
                }
		voltBin2 = tTime;
	    }


	    if (parser.nFound < 6) continue;
	    double curr = parser.current;

	    if (!startCurr &&
		(tTime<currBin1 || tTime>currBin1 + deltaT)) {
		currList.add(new Point(currBin1, currBin2, currMin, currMax, 
				       currN, currSum, luxType));
		startCurr = true;
	    }
	    if (startCurr) {
                double currCurr2 = currBin2;
                if (tTime > currCurr2 && tTime < currCurr2 + 30.) {
                    currBin1 = currBin2;
                } else {
                    currBin1 = tTime - 1.;
                }
		currBin2 = tTime;
		currMin = curr;
		currMax = curr;
                if (curr > 0.) {
                    currN = 1;
                    currSum = curr;
                } else {
                    currN = 0;
                    currSum = 0.;
                }
		startCurr = false;
	    } else {
                if (curr > currMax) currMax = curr;
                if (curr < currMin) currMin = curr;
                if (curr > 0.) {
                    currN++;
                    currSum += curr;
                }
		currBin2 = tTime;
	    }
	}
	parser.close();

    }


    //-----------------------------------------------------------------
    // Average values in time window

    public class Average {
	public double ymin = java.lang.Double.MAX_VALUE;
	public double ymax = -java.lang.Double.MAX_VALUE;
	public double yavg = 0.;
	public double sigy = 0.;
	public double sigyavg = 0.;
	public int navg = 0;
	public double ysum = 0.;
	public double yysum = 0.;
	
	public void compute() {
	    if (navg > 0) yavg = ysum/navg;
	    if (navg > 1) {
		double avg2 = ysum*ysum / navg;
		// Sample standard deviation from the sums: (sum of squares - sum^2/n)/(n-1). With one
		// sample or none, the average stands in for both sigmas.
		sigy = Math.sqrt(( yysum - avg2 )/(navg-1.));
		sigyavg = sigy/Math.sqrt(navg);
	    } else {
		sigy = yavg;
		sigyavg = yavg;
	    }
	}

	/**
	 * Merges raw sums and extremes, then recomputes, so both sides must hold sums from the same
	 * units.
	 */
	public void add(Average avg) {
	    if (avg.ymin < ymin) ymin = avg.ymin;
	    if (avg.ymax > ymax) ymax = avg.ymax;
	    navg += avg.navg;
	    ysum += avg.ysum;
	    yysum += avg.yysum;
	    compute();
	}
    }


    public Average averageRate(double t1, double t2) throws IOException {
	allAverages(t1, t2);
	return avgRate;
    }

    public Average averageTemp(double t1, double t2) throws IOException {
	allAverages(t1, t2);
	return avgTemp;
    }

    public Average averagePres(double t1, double t2) throws IOException {
	allAverages(t1, t2);
	return avgPres;
    }

    public Average averageVolt(double t1, double t2) throws IOException {
	allAverages(t1, t2);
	return avgVolt;
    }

    public Average averageCurr(double t1, double t2) throws IOException {
	allAverages(t1, t2);
	return avgCurr;
    }

    double t1Avg, t2Avg, tFileAvg;
    Average avgRate, avgTemp, avgPres, avgVolt, avgCurr;

    public void allAverages(double t1, double t2) throws IOException {

	boolean fileChanged = false;
	double fileTime = tFileAvg;
	if (realTimeData || tFileAvg == 0.) {
	    fileTime = moniFile.lastModified()/1000.;
	    if (fileTime != tFileAvg) fileChanged = true;
	}

	// No change from last parse times and not real time:

	if (t1 == t1Avg && t2 == t2Avg && (t2 < tFileAvg || !fileChanged)) {
	    return;
	} 



	if (fileChanged) extractTimeLimits();

	// New values for last parse times
	
	t1Avg = t1;
	t2Avg = t2;
	tFileAvg = fileTime;
	avgRate = new Average();
	avgTemp = new Average();
	avgPres = new Average();
	avgVolt = new Average();
	avgCurr = new Average();


	// No file, or asked times are outside file times

	boolean outsideLimits = false;
	if (firstTime == null) outsideLimits =  true;
	else if (t2<firstTime.doubleValue() || t1>lastTime.doubleValue()) 
	    outsideLimits = true;

	if (outsideLimits) return;


	// New time limits or new file:  parse file again

	MultimonBufferedParser parser = new MultimonBufferedParser(moniFile);
	parser.skipToTime(t1);
	while (true) {

	    try {
		if (!parser.parseNextLine()) break;
	    } catch (NumberFormatException e) {
		// The file is closed and the window forgotten, so no unfinished average is served.
		parser.close();
		t1Avg = Double.NaN;
		throw new IOException("Parsing error.\n" + e.getMessage()); 
	    }
	    
	    // Look for minimum required parameters (time)
	    if (parser.nFound < 1) continue;
	    double tTime = parser.time;

	    // Data points before t1
	    if (tTime < t1) continue;

	    // Finished all data points
	    if (tTime > t2) break;

	    // If parameters are included:
		
	    if (parser.nFound < 2) continue;
	    double rate = parser.rate/1000.;
	    avgRate.navg++;
	    avgRate.ysum += rate;
	    avgRate.yysum += rate*rate;
	    if (rate > avgRate.ymax) avgRate.ymax = rate;
	    if (rate < avgRate.ymin) avgRate.ymin = rate;
		

	    if (parser.nFound < 3) continue;
	    double temp = parser.temperature;
	    avgTemp.navg++;
	    avgTemp.ysum += temp;
	    avgTemp.yysum += temp*temp;
	    if (temp > avgTemp.ymax) avgTemp.ymax = temp;
	    if (temp < avgTemp.ymin) avgTemp.ymin = temp;

		
	    if (parser.nFound < 4) continue;
	    double pres = parser.pressure;
	    avgPres.navg++;
	    avgPres.ysum += pres;
	    avgPres.yysum += pres*pres;
	    if (pres > avgPres.ymax) avgPres.ymax = pres;
	    if (pres < avgPres.ymin) avgPres.ymin = pres;


	    if (parser.nFound < 5) continue;
	    double volt = parser.voltage/1000.;
	    avgVolt.navg++;
	    avgVolt.ysum += volt;
	    avgVolt.yysum += volt*volt;
	    if (volt > avgVolt.ymax) avgVolt.ymax = volt;
	    if (volt < avgVolt.ymin) avgVolt.ymin = volt;


	    if (parser.nFound < 6) continue;
	    double curr = parser.current;
	    avgCurr.navg++;
	    avgCurr.ysum += curr;
	    avgCurr.yysum += curr*curr;
	    if (curr > avgCurr.ymax) avgCurr.ymax = curr;
	    if (curr < avgCurr.ymin) avgCurr.ymin = curr;
	}
	avgRate.compute();
	avgTemp.compute();
	avgPres.compute();
	avgVolt.compute();
	avgCurr.compute();

	parser.close();
	
    }
    
    //==========================================================================
    // Create histogram
    //==========================================================================
    
    double nBinsHist;
    double rateMinHist, rateMaxHist;
    double t1Hist, t2Hist, tFileHist;
    Histogram rateHist;

    public Histogram rateHistogram(int nBins, double rateMin, double rateMax, double t1, double t2) throws IOException {

	boolean fileChanged = false;
	double fileTime = tFileHist;
	if (realTimeData || tFileHist == 0.) {
	    fileTime = moniFile.lastModified()/1000.;
	    if (fileTime != tFileHist) fileChanged = true;
	}

	// No change from last parse times and not real time:

	if (    t1 == t1Hist && 
                t2 == t2Hist &&
                rateMin == rateMinHist &&
                rateMax == rateMaxHist &&
                nBins == nBinsHist &&
                (t2 < tFileHist || !fileChanged) )  {
	    return rateHist;
	} 

	if (fileChanged) extractTimeLimits();

	// New values for last parse times
	
	nBinsHist = nBins;
	rateMinHist = rateMin;
	rateMaxHist = rateMax;
	t1Hist = t1;
	t2Hist = t2;
	tFileHist = fileTime;
	rateHist = null;


	// No file, or asked times are outside file times

	boolean outsideLimits = false;
	if (firstTime == null) outsideLimits =  true;
	else if (t2<firstTime.doubleValue() || t1>lastTime.doubleValue()) 
	    outsideLimits = true;

	// Null is returned and cached when the window misses the file.
	if (outsideLimits) return null;


	rateHist = new Histogram(nBins, rateMin, rateMax);

	// New time limits or new file:  parse file again

	MultimonBufferedParser parser = new MultimonBufferedParser(moniFile);
	parser.skipToTime(t1);
	while (true) {

	    try {
		if (!parser.parseNextLine()) break;
	    } catch (NumberFormatException e) {
		// The file is closed and the window forgotten, so no half filled histogram is served.
		parser.close();
		t1Hist = Double.NaN;
		throw new IOException("Parsing error.\n" + e.getMessage()); 
	    }
	    
	    // Look for minimum required parameters (time)
	    if (parser.nFound < 1) continue;
	    double tTime = parser.time;

	    // Data points before t1
	    if (tTime < t1) continue;

	    // Finished all data points
	    if (tTime > t2) break;

	    // If parameters are included:
		
	    if (parser.nFound < 2) continue;
	    double rate = parser.rate/1000.;
	    rateHist.increment(rate);
	}

	parser.close();

	return rateHist;
	
    }
    
    //====================================================================
    // Special class for computing statistics of Lux rates

    public static class LuxRateList extends ArrayList {
	public double startTime, endTime;
	public double temperature;
	private final MultimonReader reader;
	public LuxRateList(MultimonReader reader) { 
	    this.reader = reader;
	    startTime = Double.NaN; 
	    endTime = Double.NaN;
	    temperature = Double.NaN;
	}
    }

    public class LuxRate {
 	public static final int LASER = 1;
 	public static final int MONOCHROMATOR = 2;
 	public static final int DARK = 3;
	public int source;
        public double wavelength;
        public int filter;
	public double rate = Double.NaN;
	public double rateUncertainty = Double.NaN;
	public int n = 0;
	public double time;
	public double darkRate = Double.NaN;
	public double darkRateUncertainty = Double.NaN;
	public int nDark = 0;
	public double rateCorr = Double.NaN;
	public double rateCorrUncertainty = Double.NaN;
    }

    //-----------------------------------------------------------------
    // Main method:  Calculate a list of Lux rate entries for an input
    // run data list.
    //-----------------------------------------------------------------

    public LuxRateList getLuxRateList(LuxLog.RunData runData) throws IOException {

	// List to hold results
	LuxRateList luxRateList = new LuxRateList(this);

	// Set list start / end times
	luxRateList.startTime = runData.startTime;
	luxRateList.endTime = runData.endTime;

	// Illumination iterator
	Iterator iter = runData.illumList.iterator();
	if (!iter.hasNext()) return luxRateList;

	// Time margin at the edges of each illumination and dark batch
	double margin = 2.;
	
	// Initialize:  Get starting time and starting illumination data
	LuxLog.IllumData illumData = (LuxLog.IllumData)iter.next();
	double illumStartTime = (illumData == null) ? 
	    luxRateList.endTime : illumData.startTime;

	// If starting illumination is dark, make the initial dark batch
	// for use as the list starting batch, and get the next illumination.

	LuxLog.IllumData darkStartIllumData = null;
	LuxLog.IllumData darkEndIllumData = null;
	if (illumData != null && illumData.source == LuxRate.DARK) {  
	    darkStartIllumData = illumData;
	    illumData = null;
	    if (iter.hasNext()) illumData = (LuxLog.IllumData)iter.next();
	    illumStartTime = (illumData == null) ?
		luxRateList.endTime : illumData.startTime;
	}

	// Without a starting dark illumination, start at least 100 seconds
	// before the first illumination.

	if (darkStartIllumData == null && 
	    luxRateList.startTime > illumStartTime-100) { 
	    luxRateList.startTime = illumStartTime-100;
	}


	// Instantiate parser

	MultimonBufferedParser parser = new MultimonBufferedParser(moniFile);
	parser.skipToTime(luxRateList.startTime);
	double prevTime = luxRateList.startTime;

	// Dark batches:  before the first illumination, between
	// illuminations, and after the last illumination.

	RateSet firstBatch = new RateSet();
	RateSet prevBatch = new RateSet();
	RateSet lastBatch  = new RateSet();

	// Temperature record (only do this once)
	double sumTemp = 0.;
	int nTemp = 0;

	// Set up initial batch of rates for first illumination

	RateSet rateBatch = new RateSet();

	// Main parsing loop

	while (true) {
	    
	    // Skip bad lines

	    try {
		if (!parser.parseNextLine()) break;
	    } catch (NumberFormatException e) {
		// Unparsable lines are skipped here, while the plotting and averaging methods turn them
		// into IOException.
		continue;
	    }

	    // Line must have time

	    if (parser.nFound < 1) continue;
	    double time = parser.time;

	    // Check if still before previous / next illumination.
	    // If after, set up for next group.

	    if (illumData != null && time > illumData.endTime-margin) {

		// Record rate data, uncertainty for illum

		LuxRate luxRate = new LuxRate();
		luxRate.source = illumData.source;
		luxRate.wavelength = illumData.wavelength;
		luxRate.filter = illumData.filter;

		// Illuminations with fewer than 6 usable samples produce no entry, so the result list can
		// be shorter than the illumination list.
		if (rateBatch.size() >= 6) {
		    luxRate.rate = rateBatch.computePercentile(50.);
		    double r16 = rateBatch.computePercentile(16.);
		    double r84 = rateBatch.computePercentile(84.);
		    luxRate.n = rateBatch.size();
		    // 0.625 times the 16 to 84 percentile width is half that width scaled by 1.25, a
		    // robust sigma over root n for the median. For r16=10, r84=14, n=25 this gives
		    // 0.625*4/5 = 0.5.
		    luxRate.rateUncertainty = 0.625*(r84-r16)/Math.sqrt(luxRate.n);
		    luxRate.time = rateBatch.averageTime();
		    luxRateList.add(luxRate);
		}

		// Task completed:  Start time is previous end time.

		prevTime = illumData.endTime;

		// Update illumination.  If another dark, set dark
		// ending illumination.

		if (iter.hasNext()) {
		    illumData = (LuxLog.IllumData)iter.next();
		    if (illumData.source == LuxRate.DARK) {
			darkEndIllumData = illumData;

			// Add this batch to the previous one since we
			// do not separately analyze it.

			prevBatch.add(lastBatch);

			lastBatch = new RateSet();

			illumData = null;
			if (iter.hasNext()) {
			    illumData = (LuxLog.IllumData)iter.next(); 
			}
		    }
		    if (illumData != null) {
			rateBatch = new RateSet();
			illumStartTime = illumData.startTime;
			// If uncertain whether last illumination was 
			// followed by another, set the end time 
			// 100 seconds later.
			if (darkEndIllumData == null && 
			    illumData.endTime + 100 > luxRateList.endTime) {
			    luxRateList.endTime = illumData.endTime + 100;
			}
		    }
		} else {
		    illumData = null;
		}
			
		// No illumination left - next dark batch runs to the end

		if (illumData == null) {
		    rateBatch = null;
		    illumStartTime = luxRateList.endTime;
		}
	    }

	    // Stop at the end of the run window

	    if (time > luxRateList.endTime-margin) break;

	    // Skip to logging that includes rate before proceeding (nFound must be >= 2).
	    // Since temperature is next, all with temperature have rate, and are therefore
	    // included in the temperature average.

	    if (parser.nFound < 2) continue;
	    double rate = parser.rate;

	    // Add dataset to group

	    if (illumData != null && 
		time-1. > illumData.startTime+margin && 
		time < illumData.endTime-margin) {
		rateBatch.add(rate, time);
	    }

	    // Add this record to the dark batch (previous or last) before
	    // the previous / next illumination

	    if (time < illumStartTime-margin && time-1. > prevTime+margin) {
		// Dark samples before the first illumination go to firstBatch, those after the last to
		// lastBatch, and the rest to prevBatch. With a dark illumination at either end, only
		// samples inside it, less the margin, count.
		if (prevTime == luxRateList.startTime) {
		    if (darkStartIllumData == null) {
			firstBatch.add(rate, time);
		    } else if (time-1. > darkStartIllumData.startTime+margin && 
			       time < darkStartIllumData.endTime-margin) {
			firstBatch.add(rate, time);
		    }
		} else if (illumStartTime == luxRateList.endTime) {
		    if (darkEndIllumData == null) {
			lastBatch.add(rate, time);
		    } else if (time-1. > darkEndIllumData.startTime+margin && 
			       time < darkEndIllumData.endTime-margin) {
			lastBatch.add(rate, time);
		    }
		} else {
		    prevBatch.add(rate, time);
		}
	    }

	    // Temperature (for whole time interval, just average)

	    if (parser.nFound < 3) continue;
	    sumTemp += parser.temperature;
	    nTemp++;
	}
	parser.close();

	boolean useInternal = false;

	// Interpolate the dark rate between the first and last dark batches

	if (firstBatch.size() >= 10 && lastBatch.size() >= 10) {

	    useInternal = true;

	    double r1 = firstBatch.computePercentile(50.);
	    double r1l = firstBatch.computePercentile(16.);
	    double r1h = firstBatch.computePercentile(84.);
	    double ntot1 = firstBatch.size();
	    double dt1 = firstBatch.averageTime();
	    // Compute 1-sigma error based on 16/84 width
	    double err1 = 0.625*(r1h-r1l)/Math.sqrt(ntot1);

	    double r2 = lastBatch.computePercentile(50.);
	    double r2l = lastBatch.computePercentile(16.);
	    double r2h = lastBatch.computePercentile(84.);
	    double ntot2 = lastBatch.size();
	    double dt2 = lastBatch.averageTime();
	    double err2 = 0.625*(r2h-r2l)/Math.sqrt(ntot2);
		
	    // Subtract dark time interval weighted interpolation for each
	    // illumination.

	    boolean someNegativeRateCorr = false;
	    Iterator iter2 = luxRateList.iterator();
	    while (iter2.hasNext()) {
		LuxRate luxRate = (LuxRate)iter2.next();
		// Linear weights by average time between the first and last dark batches; a rate at the
		// midpoint gets 0.5 from each. The weights fall outside 0..1 for times beyond either
		// batch.
		double wt1 = (dt2-luxRate.time)/(dt2-dt1);
		double wt2 = (luxRate.time-dt1)/(dt2-dt1);
		luxRate.darkRate = wt1*r1 + wt2*r2;
		luxRate.darkRateUncertainty = 
		    Math.sqrt(wt1*wt1*err1*err1 + wt2*wt2*err2*err2);
		luxRate.nDark = (int)(wt1*ntot1 + wt2*ntot2 + 0.5);
		luxRate.rateCorr = luxRate.rate - luxRate.darkRate;
		luxRate.rateCorrUncertainty = 
		    Math.sqrt(luxRate.rateUncertainty*luxRate.rateUncertainty+
			      luxRate.darkRateUncertainty*luxRate.darkRateUncertainty);

		// Check for bad negative rate within error

		if ((darkStartIllumData == null || darkEndIllumData == null) &&
		    luxRate.rateCorr < -4.*luxRate.rateCorrUncertainty) {
		    someNegativeRateCorr = true;
		    break;
		}
	    }

	    // Every entry is reset so no list mixes interpolated and fallback dark rates.
	    if (someNegativeRateCorr) {
		useInternal = false;
		iter2 = luxRateList.iterator();
		while (iter2.hasNext()) {
		    LuxRate luxRate = (LuxRate)iter2.next();
		    luxRate.darkRate = Double.NaN;
		    luxRate.darkRateUncertainty = Double.NaN;
		    luxRate.nDark = 0;
		    luxRate.rateCorr = Double.NaN;
		    luxRate.rateCorrUncertainty = Double.NaN;
		}
	    }
	}

	//----- Use lowest rate sets if no internal dark rate, or negative rate

	if (!useInternal) {

	    // Find dark rate with lowest median

	    double minDark = java.lang.Double.MAX_VALUE;
	    RateSet minDarkRateSet = null;

	    // The fallback dark rate needs at least 30 samples and uses the batch with the lowest
	    // median; without one, the dark fields stay NaN.
	    if (firstBatch.size() >= 30) {
		double median = firstBatch.computePercentile(50.);
		if (median < minDark) {
		    minDark = median;
		    minDarkRateSet = firstBatch;
		}
	    }
	    if (prevBatch.size() >= 30) {
		double median = prevBatch.computePercentile(50.);
		if (median < minDark) {
		    minDark = median;
		    minDarkRateSet = prevBatch;
		}
	    }
	    if (lastBatch.size() >= 30) {
		double median = lastBatch.computePercentile(50.);
		// minDark is not updated here because no later batch is compared.
		if (median < minDark) minDarkRateSet = lastBatch;
	    }
	    
	    if (minDarkRateSet != null) {

		double rateMedian = minDarkRateSet.computePercentile(50.);
		double rate16 = minDarkRateSet.computePercentile(16.);
		double rate84 = minDarkRateSet.computePercentile(84.);
		int nTotal = minDarkRateSet.size();
		double error = 0.625*(rate84-rate16)/Math.sqrt(nTotal);
		
		// Subtract the lowest dark rate from each illumination.

		Iterator iter2 = luxRateList.iterator();
		while (iter2.hasNext()) {
		    LuxRate luxRate = (LuxRate)iter2.next();
		    luxRate.darkRate = rateMedian;
		    luxRate.darkRateUncertainty = error;
		    luxRate.nDark = nTotal;
		    luxRate.rateCorr = luxRate.rate - luxRate.darkRate;
		    luxRate.rateCorrUncertainty = 
			Math.sqrt(luxRate.rateUncertainty*luxRate.rateUncertainty+
				  luxRate.darkRateUncertainty*luxRate.darkRateUncertainty);
		}
	    }
	}
	
	// Average temperature

	if (nTemp > 0) luxRateList.temperature = sumTemp / nTemp;

	return luxRateList;

    }

    //------------------------------------------------------------------
    // Private class for collecting rates for statistical computation.
    //------------------------------------------------------------------

    private class RateSet {
	/**
	 * Storage grows by 500 entries at a time; sorting is done lazily before percentiles.
	 */
	private int allocation = 500;
	private double[] rates = new double[allocation];
	private int n = 0;
	private int allocation_increment = 500;
	private boolean sorted = false;
	private double timeSum = 0.;
	private int timeN = 0;
	
	void add(double rate, double time) {
	    checkAllocation();
	    rates[n++] = rate;
	    timeSum += time;
	    timeN++;
	    sorted = false;
	}

	void add(double rate) {
	    checkAllocation();
	    rates[n++] = rate;
	    sorted = false;
	}

	void add(RateSet rateSet) {
	    // Merging grows the array to exactly the combined size; later single adds grow it again in
	    // steps of 500.
	    if (n+rateSet.n > allocation) {
		allocation = n+rateSet.n;
		double[] tmpRates = new double[allocation];
		System.arraycopy(rates, 0, tmpRates, 0, rates.length);
		rates = tmpRates;
	    }
	    for (int i=0; i<rateSet.n; i++) rates[n++] = rateSet.rates[i];
	    timeSum += rateSet.timeSum;
	    timeN += rateSet.timeN;
	    sorted = false;
	}

	int size() { return n; }

	double averageTime() {
	    // Sets filled only through add(double) have no times, so averaging them throws.
	    if (timeN == 0) throw new Error("RateSet.averageTime(): no points to average");
	    return (timeSum /((double)timeN));
	}

	double computePercentile(double percentile) {
	    // An empty set reports 0 rather than failing, so callers check size before trusting the
	    // value.
	    if (n == 0) return 0.;
	    if (!sorted) {
		Arrays.sort(rates, 0, n);
		sorted = true;
	    }
	    // Linear interpolation between sorted samples, treating sample i as sitting at percentile
	    // (i+0.5)/n. For n=10 and 50%, alpha=4.5, giving the mean of rates[4] and rates[5].
	    double alpha = percentile/100. * (double)n - 0.5;
	    int ipos1 = (int)Math.floor(alpha);
	    int ipos2 = ipos1+1;
	    double wt2 = alpha-(double)ipos1;
	    // Percentiles below the first sample's position or above the last's clamp to the end
	    // values instead of extrapolating.
	    if (ipos1 < 0) {
		return rates[0];
	    } else if (ipos2 > n-1) {
		return rates[n-1];
	    } else {
		return (1.-wt2)*rates[ipos1] + wt2*rates[ipos2];
	    }
	}

	private void checkAllocation() {
	    if (n >= allocation) {
		allocation += allocation_increment;
		double[] tmp = new double[allocation];
		System.arraycopy(rates, 0, tmp, 0, rates.length);
		rates = tmp;
	    }
	}
    }

}
