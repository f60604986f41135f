package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * This class extracts the time intervals of the lux measurements from the 
 * lux.log file
 */
public class LuxLog implements Comparable {
//------------------------------------------------------------------------------
//  Data members
//------------------------------------------------------------------------------
   private SortedSet runList = new TreeSet();
   /**
    * Stays null for a log merged from several files or built from a directory scan.
    */
   private File luxFile;
   private double minDesiredTime;
   private double maxDesiredTime;

   public static final int LUX_OFF      = 0;
   public static final int LUX_CHANGING = 1;
   public static final int LUX_STABLE   = 2;

/**
 * Gets a list of intervals describing the state of the lux machine.  The 3
 * possible states are LUX_OFF, LUX_CHANGING, and LUX_STABLE.
 *
 * @return the list of Intervals
 **/
   public ArrayList getIntervals() {
      ArrayList intervals = new ArrayList();
      // Run list is a TreeSet ordered by start time, so intervals come out in time order within
      // each run; two runs with the same start time compare equal and only one is kept.
      Iterator  runs = runList.iterator();
      while (runs.hasNext()) {
         LuxLog.RunData run = (LuxLog.RunData) runs.next();
         // Each run contributes changing at its start, stable/changing pairs per illumination, and
         // off at its end; for a run with two illuminations that is six intervals.
         intervals.add(new LuxLog.Interval(run.startTime, LUX_CHANGING));
         ArrayList illumList = run.illumList;
         for (int iillum=0; iillum<illumList.size(); iillum++) {
            LuxLog.IllumData illum = (LuxLog.IllumData) illumList.get(iillum);
            intervals.add( new LuxLog.Interval(illum.startTime, LUX_STABLE));
            intervals.add(new LuxLog.Interval(illum.endTime, LUX_CHANGING));
         }
         intervals.add(new LuxLog.Interval(run.endTime, LUX_OFF));
      }
       return intervals;
   }

/**
 * Returns a list of <code>RunData</code> objects, ordered by start time.
 * @return the <code>ArrayList</code> of <code>RunData</code> objects.
 **/
   public ArrayList getRunList() {return new ArrayList(runList);}
   
/**
 * Constructor which reads a lux file (lux.log) and extracts a 
 * list of luxman run data objects.
 *
 * @param luxFile     the reference to the lux.log file
 **/   
   public LuxLog(File luxFile) {
       this(luxFile, -Double.MAX_VALUE, Double.MAX_VALUE);
   }
   
/**
 * Constructor which reads a lux file (lux.log) and extracts a 
 * list of luxman run data objects.
 *
 * @param luxFile     the reference to the lux.log file
 * @param minDesiredTime The earliest time for which data is needed.
 * @param maxDesiredTime The latest time for which data is needed
 **/   
   public LuxLog(File luxFile, double minDesiredTime, 
                                double maxDesiredTime) {
      this.luxFile          = luxFile;
      this.minDesiredTime   = minDesiredTime;
      this.maxDesiredTime   = maxDesiredTime;
      
      // A missing file gives an empty run list rather than an error.
      if (!luxFile.exists()) return;
      
      String parentDir = luxFile.getAbsoluteFile().getParent();
      BufferedReader lux = null;
      
      RunData run = null;
      try {
          lux = new BufferedReader(new FileReader(luxFile));
          String thisLine;
          
          while ((thisLine = lux.readLine()) != null) {
              if(thisLine.startsWith("#")) continue;
             
             // The possessive whitespace split means a line with leading spaces yields an empty
             // first field, which would then fail to parse as a time.
             String s[] = thisLine.split("\\s++");
             // A two-field "time RUN" line also starts a run, like "time RUN BEGIN"; any run still
             // open is stored first so an unterminated run is not lost.
             if(s.length == 2 && s[1].equals("RUN")){
                 if(run != null){
                     addRunData(run);
                 }
                 run = new RunData();
                 run.parentDirectory = parentDir;
                 run.startTime = Double.parseDouble(s[0]);
                 continue;
             }
             if(s.length < 3) throw new IOException("Unexpected data "+
                                      "format in lux.log: "+thisLine);
             // If the 2nd and 3rd entries on the line are RUN and BEGIN,
             // then a new interval is starting
             if (s[1].equals("RUN") && s[2].equals("BEGIN")) {
                 if(run != null){
                     addRunData(run);
                 }
                 run = new RunData();
                 run.parentDirectory = parentDir;
                 run.startTime = Double.parseDouble(s[0]);
                 continue;
             }

             // Illumination and end lines are accepted only inside a run; otherwise reading stops
             // with an error.
             if (run == null) throw new IOException(
                 "Unexpected line in lux.log, not during "+
                 "a lux run: "+thisLine);
              
              if(s[1].equals("RUN") && s[2].equals("END")){
                 run.endTime = Double.parseDouble(s[0]);
                 addRunData(run);
                  run = null;
                 continue;
             }
              IllumData illumData = new IllumData();
              illumData.startTime = Double.parseDouble(s[0]);
              illumData.endTime = Double.parseDouble(s[1]);
              if(s[2].equals("LASER")){
                  illumData.wavelength = 410.;
                  illumData.source = IllumData.LASER;
                  illumData.pulsefreq = Double.parseDouble(s[4]);
                  illumData.filter    = Integer.parseInt(s[6]);
              } else if(s[2].equals("MONO")){
                  // The monochromator field is divided by 10 to give nanometres, e.g. 4100 becomes
                  // 410 nm; laser lines always record 410 nm.
                  illumData.wavelength = Double.parseDouble(s[5])/10.;
                  illumData.source = IllumData.MONOCHROMATOR;
                  illumData.filter    = Integer.parseInt(s[7]);
              } else if(s[2].equals("DARK")){
                  illumData.wavelength = 0.;
                  illumData.source = IllumData.DARK;
                  illumData.filter = 1;
              } else if(s[2].equals("WARMUP")){
                  // Warm-up lines are skipped and add no illumination.
                  continue;
              } else {
                  throw new IOException("Unexpected data format in lux.log: "+thisLine);
              }

              run.illumList.add(illumData);
          }
      } catch (Exception e) {
          JOptionPane.showMessageDialog(null,
                "Input error in lux log file.  Will "+
                "proceed without it. "+e.getMessage());
          // Any parse error discards every run read so far, so a partly read file is never used; a
          // run still open at end of file is also never stored.
          runList.clear();
      }
      try { lux.close();
      } catch (Exception e) {}
   }

   
/**
 * Constructor which reads a spikes file (spikes.out) and extracts the
 * run durations.
 *
 * @param luxFile     the reference to the lux.log file
 * @param spikesFile   The reference to the spikes.out file
 **/   
   public LuxLog(File luxFile, File spikesFile) {
       this(luxFile, -Double.MAX_VALUE, Double.MAX_VALUE);
       
      // The lux.log is read first; runs from spikes.out are then added and overlapping ones
      // merged.
      if (!spikesFile.exists()) return;
      
      String parentDir = spikesFile.getAbsoluteFile().getParent();
      BufferedReader spikes = null;
      RunData run = null;
      
      // Create run list from the spikes file
      try {
          spikes = new BufferedReader(new FileReader(spikesFile));
          String thisLine;
          
          while ((thisLine = spikes.readLine()) != null) {
             String s[] = thisLine.split("\\s++");
             if(s.length < 3) throw new IOException("Unexpected data "+
                                 "format in spikes.out: "+thisLine);                                 
             int level = Integer.parseInt(s[2]);
             // Only lines with level 2 or more become runs, each widened by 10 on both sides; for
             // example 100 200 gives a run from 90 to 210.
             if (level < 2) continue;
             run = new RunData();
             run.parentDirectory = parentDir;
             run.startTime = Double.parseDouble(s[0])-10.;
             run.endTime   = Double.parseDouble(s[1])+10.;
             addRunData(run);
          }
      } catch (Exception e) {
          JOptionPane.showMessageDialog(null,
                "Input error in spikes.out file.  Will "+
                "proceed without it. "+e.getMessage());
      }
      try { spikes.close();
      } catch (Exception e) {}

      // Merge overlapping run lists...
      ArrayList  arrayList = new ArrayList(runList);
      // The list is ordered by start, so each run only needs comparing to the next; after a merge
      // the index stays put so the grown run is checked against its new neighbour.
      for(int ii=0; ii<arrayList.size()-1;){
         RunData run1 = (RunData) arrayList.get(ii);
         RunData run2 = (RunData) arrayList.get(ii+1);
         if(run1.endTime >= run2.startTime){
            if(run1.endTime < run2.endTime)run1.endTime = run2.endTime;
            run1.illumList.addAll(run2.illumList);
            arrayList.remove(ii+1);
         } else {
            ii++;
         }
      }
      runList = new TreeSet(arrayList);
   }
//------------------------------------------------------------------------------
// The various containment classes for the runs, the illumination, &c.
//------------------------------------------------------------------------------
   private void addRunData(LuxLog.RunData run){
       // Runs wholly outside the desired window are dropped; a run overlapping either edge is kept
       // whole.
       if(run.startTime > maxDesiredTime) return;
       if(run.endTime < minDesiredTime) return;
       runList.add(run);
   }

   public File getFile() {return luxFile;}
   
/**
 * Class which defines the start and end time of a luxman run.
 **/   
   public class RunData implements Comparable {
       public double   startTime, endTime;
       public String   parentDirectory;
/** luxman measurements of intensity and spectrum */
       public ArrayList illumList = new ArrayList();
       
       /**
        * Ordering by start time alone means runs with equal start times are treated as duplicates
        * by the sorted set.
        */
       public int compareTo(Object o){
           RunData that = (RunData) o;
           return (new Double(this.startTime)).compareTo(new Double(that.startTime));
       }
   }

/**
 * Class which defines the time of a luxman measurement.
 **/   
   public class IllumData {
       public int source;
       public static final int LASER = 1; 
       public static final int MONOCHROMATOR = 2;
       public static final int DARK = 3;
       
       public double startTime, endTime;
       public double wavelength;
       public double pulsefreq;
       public int filter;
   }
   
/**
 * Class which defines the time at which the lux machine enters a state.
 **/   
   public class Interval {
/** time at which the state begins. */
        public double startTime;
/** LUX_OFF, LUX_CHANGING or LUX_STABLE */
        public int type;
   
        public Interval(double startTime, int type) {
            this.startTime = startTime;
            this.type      = type;
        }
   }
   
   public int  compareTo(Object o){
       LuxLog that = (LuxLog) o;
       
       // A log without runs sorts as if it started at time 0.
       Double thisDouble = new Double(0D);
       if(this.runList.size() > 0){
           thisDouble = new Double(((RunData)(this.runList.first())).startTime);
       }
       Double thatDouble = new Double(0D);
       if(that.runList.size() > 0){
           thatDouble = new Double(((RunData)(that.runList.first())).startTime);
       }
       return thisDouble.compareTo(thatDouble);
   }

   public LuxLog(File rootDir, boolean includeSubdirs,
                       double minDesiredTime, double maxDesiredTime){
       this.minDesiredTime   = minDesiredTime;
       this.maxDesiredTime   = maxDesiredTime;
       try {
           scanAllLuxLogFiles(rootDir, includeSubdirs);
       } catch (Exception e){
           JOptionPane.showMessageDialog(null,"IO error while scanning directory "+
                   "for lux.log files.\n"+e.getMessage());
       }
   }

   
   public void addLuxLogData(LuxLog that){
        // Only runs inside this log's desired time window are taken.
        Iterator runs = that.runList.iterator();
        while (runs.hasNext()) addRunData((RunData) runs.next());
        // The merged log no longer comes from a single file.
        this.luxFile = null;
   }

   private void scanAllLuxLogFiles(File that, boolean includeSubdirs) 
                                       throws IOException {
           File luxLog = new File(that, "lux.log");
           try {
                if(luxLog.exists()) addLuxLogData(new LuxLog(luxLog, new File(that, "spikes.out")));
           } catch (Exception e) {
                JOptionPane.showMessageDialog(null,"Error while processing "+
                                   "file:\n"+luxLog.getAbsolutePath()+"\n"+
                                   e.getMessage());
           }
           if(!includeSubdirs) return;

           // Only subdirectories are returned; listFiles gives null if the directory cannot be
           // read, which ends the scan of that branch.
           File[] subRunDirList = that.listFiles(new FilenameFilter(){
                public boolean accept(File dir, String fileName){
                    File testFile = new File(dir, fileName);
                    return testFile.isDirectory();
                }
           });
           if(subRunDirList == null) return;
           for(int ii = 0; ii<subRunDirList.length; ii++){
               scanAllLuxLogFiles(subRunDirList[ii], true);
           }
   }
}
