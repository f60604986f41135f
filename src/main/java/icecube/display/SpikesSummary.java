/*
 * Collects spike-histogram summaries from files named histo-clean.txt in a starting directory and,
 * when asked, in all its subdirectories. The constructor walks the tree, and each file found
 * becomes a SpikesRun keyed by its directory path relative to the start. Each parsed line of that
 * file becomes a HistoCleanSummary keyed by its hexadecimal MBID. Lookups then gather one MBID
 * across all runs, sorted by run title, or across a caller-given list of titles with one slot per
 * title. Read and parse errors are shown in a dialog rather than thrown, and anything parsed
 * before the error is kept.
 */
package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;

public class SpikesSummary
{
  /**
   * Maps the run title (the relative directory path, "" for the starting directory itself) to its
   * SpikesRun.
   */
  private HashMap spikesRuns = new HashMap();
    
  public class HistoCleanSummary
  {
    public String title;
    public Long mbid;
    public Histogram histogram;
    public double maxTemp;
    public double minTemp;
    public double avgTemp;
    public double maxHV;
    public double minHV;
    public double avgHV;
    public double maxPOverT;
    public double minPOverT;
    public double avgPOverT;
    public double maxCurrent;
    public double minCurrent;
    public double avgCurrent;
    public double maxRate;
    public double minRate;
    public double fitMean;
    public double fitWidth;
    public double fitConstant;
    public double fitR2;
    public int nSpikes;
    public int nCleanSamples;
    
    /**
     * words is one whitespace-split line: 21 fixed fields, ":" at index 21, then one count per
     * histogram bin; title is the run title, stored here and on the histogram.
     */
    public HistoCleanSummary(String[] words, String title)
      throws IOException
    {
      final int TITLE = 0;
      final int MAX_TEMP = 1;
      final int MIN_TEMP = 2;
      final int AVG_TEMP = 3;
      final int MAX_HV = 4;
      final int MIN_HV = 5;
      final int AVG_HV = 6;
      final int MAX_P_OVER_T = 7;
      final int MIN_P_OVER_T = 8;
      final int AVG_P_OVER_T = 9;
      final int MAX_CURRENT = 10;
      final int MIN_CURRENT = 11;
      final int AVG_CURRENT = 12;
      final int MAX_RATE = 13;
      final int MIN_RATE = 14;
      final int FIT_MEAN = 15;
      final int FIT_WIDTH = 16;
      final int FIT_CONSTANT = 17;
      final int N_SPIKES = 18;
      final int FIT_R2 = 19;
      final int BIN_WIDTH = 20;
      final int SEPARATOR = 21;
      final int HISTO_START = 22;
      
      this.title = title;
      
      // At least 22 words are needed to reach the separator; a line of exactly 22 passes this
      // check but then has zero bins and is rejected below.
      if (words.length < HISTO_START)
        throw new IOException(": separator not found, line too short.");
      
      if (!words[SEPARATOR].equals(":"))
        throw new IOException(": separator in wrong position.");
        
      // The bins are every word after the separator: a 25-word line gives 25 - 1 - 21 = 3 bins,
      // read from indices 22 to 24.
      final int nBins = words.length - 1 - SEPARATOR;
      
      if (nBins == 0)
        throw new IOException("Histogram data is empty.");
            
      try
        {
          // The MBID is parsed as hexadecimal, so a word such as "1f" gives 31.
          mbid = new Long(Long.parseLong(words[TITLE], 16));
          maxTemp = Double.parseDouble(words[MAX_TEMP]);
          minTemp = Double.parseDouble(words[MIN_TEMP]);
          avgTemp = Double.parseDouble(words[AVG_TEMP]);
          maxHV = Double.parseDouble(words[MAX_HV]);
          minHV = Double.parseDouble(words[MIN_HV]);
          avgHV = Double.parseDouble(words[AVG_HV]);
          maxPOverT = Double.parseDouble(words[MAX_P_OVER_T]);
          minPOverT = Double.parseDouble(words[MIN_P_OVER_T]);
          avgPOverT = Double.parseDouble(words[AVG_P_OVER_T]);
          maxCurrent = Double.parseDouble(words[MAX_CURRENT]);
          minCurrent = Double.parseDouble(words[MIN_CURRENT]);
          avgCurrent = Double.parseDouble(words[AVG_CURRENT]);
          // Rates, fit parameters and bin width are scaled by 1e-3 when read; the other values
          // keep the units they have in the file.
          maxRate = Double.parseDouble(words[MAX_RATE])*1e-3;
          minRate = Double.parseDouble(words[MIN_RATE])*1e-3;
          fitMean = Double.parseDouble(words[FIT_MEAN])*1e-3;
          fitWidth = Double.parseDouble(words[FIT_WIDTH])*1e-3;
          fitConstant = Double.parseDouble(words[FIT_CONSTANT])*1e-3;
          fitR2 = Double.parseDouble(words[FIT_R2]);
          nSpikes = Integer.parseInt(words[N_SPIKES]);
          double binWidth = Double.parseDouble(words[BIN_WIDTH])*1e-3;

          // The histogram spans 0 to binWidth times nBins: a bin-width word of 500 with 3 bins
          // gives bins of 0.5 over 0 to 1.5.
          histogram = new Histogram(nBins, 0., binWidth*nBins);
          nCleanSamples = 0;
          for (int i = 0; i<nBins; i++)
            {
              int y = Integer.parseInt(words[SEPARATOR+1+i]);
              // Each bin gets its count scaled by 1e-3, while nCleanSamples sums the raw counts,
              // so counts of 10, 20 and 5 total 35.
              histogram.incrementAsync(i, y*1e-3);
              nCleanSamples += y;
            }

          histogram.setTitle(title);
          // Stores the file's fitted constant, mean and width on the histogram, with zero in the
          // other two slots.
          histogram.saveFit(fitConstant, fitMean,0., fitWidth, 0.);
        }
      catch (NumberFormatException e)
        {
          // Any unparsable number becomes an IOException, which SpikesRun wraps together with the
          // offending line.
          throw new IOException("Invalid numeric value in line.");
        }
      
    }      
  }
  

  public class SpikesRun
  {
    /**
     * Keyed by MBID, so a later line with the same MBID replaces the earlier one.
     */
    public Map histoCleanSummaries = new TreeMap();

    public SpikesRun(File histoCleanFile, String title)
    {
      BufferedReader in = null;
      String line;

      try
      {
        in = new BufferedReader(new FileReader(histoCleanFile));
        String[] words = null;
        // The first line is a header and is never parsed.
        line = in.readLine(); // Throw away header line
        
        while ((line = in.readLine()) != null)
          {
            String trimmedLine = line.trim();
            
            if (trimmedLine.equals("")) continue;
            
            // The line is trimmed before splitting on runs of whitespace, so leading blanks never
            // yield an empty first word.
            words = trimmedLine.split("\\s++");
            
            HistoCleanSummary result = null;
            try
            {
              result = new HistoCleanSummary(words, title);
            }
            catch (Exception e)
            {
              // Lines longer than 80 characters are cut to their first 80 plus " ..." to keep the
              // dialog readable.
              if (line.length()>80) line = line.substring(0,80)+" ...";
              throw new IOException("Invalid line in histo-clean.txt:\n"
                                    +line+"\n"+e.getMessage());
            }
            
            histoCleanSummaries.put(result.mbid, result);
          }
      }
      catch (Exception e)
      {
        // The first bad line ends reading of this file; summaries already added stay in the map,
        // and the caller still stores the run.
        JOptionPane.showMessageDialog(null,
          "Input error in histo-clean.txt file.  Will skip rest of file and proceed. "
          +e.getMessage());
      }
      
      try
      {
        // Runs after both success and failure; any exception here, including the case where the
        // file never opened, is ignored.
        in.close();
      }
      catch (Exception e) {}
        
    }
  }
  
    
  public SpikesSummary(File startingDirectory, boolean recurse)
    
  {
    try
    {
      // The starting directory gets the empty title; subdirectories get slash-joined names below
      // it.
      scanAllHistoCleanFiles(startingDirectory, "", recurse);
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(null,
       "IO error while scanning directory for histo-clean.txt files.\n"+
       e.getMessage());
    }
  }
  
  
  private void scanAllHistoCleanFiles(File directory, String title, boolean recurse)
    throws IOException
  {
    File histoCleanFile = new File(directory, "histo-clean.txt");
              
    try
      {
        if (histoCleanFile.exists())
          spikesRuns.put(title, new SpikesRun(histoCleanFile, title));
      }
    catch (Exception e)
      {
        JOptionPane.showMessageDialog(null, "Error while processing file:\n"
          +histoCleanFile.getAbsolutePath()+"\n"+e.getMessage());
      }
              
    // Without recursion, only the starting directory's own file is read.
    if (!recurse) return;
          
    // Only directories pass the filter; listFiles returns null when the path cannot be listed as a
    // directory, which the check below covers.
    File[] subDirs = directory.listFiles(
      new FilenameFilter()
      {
        public boolean accept(File dir, String name)
        {
          return new File(dir, name).isDirectory();
        }
      });
          
      if (subDirs != null)
        for (int i=0; i<subDirs.length; i++)
          {
            String subTitle = null;
            // Names are joined by "/" with no leading slash at the top level, so a child "b" of
            // "a" gets "a/b".
            if (!title.equals(""))
              subTitle = title+"/"+subDirs[i].getName();
                  
            else
              subTitle = subDirs[i].getName();
            
            // Recursion stays on from here down, so the whole subtree is walked.
            scanAllHistoCleanFiles(subDirs[i], subTitle, true);
          }
  }


  /**
   * Returns all the Histograms for a given MBID in this Spikes summary,
   * sorted by title.
   * @return The histograms found; an empty array if there are none.
   */
    public Histogram[] getHistograms(Long mbid)
    {
      // Gathers this MBID's histogram from every run that has one; HashMap order is arbitrary, so
      // the results are sorted by histogram title, which is the run title.
      ArrayList arrayList = new ArrayList();
      
      for (Iterator iterator =
             spikesRuns.values().iterator();iterator.hasNext();)
        {
          SpikesRun spikesRun = (SpikesRun) iterator.next();
          HistoCleanSummary histoCleanSummary = 
            (HistoCleanSummary) spikesRun.histoCleanSummaries.get(mbid);
          
          if (histoCleanSummary != null)
            arrayList.add(histoCleanSummary.histogram);
        }
      
      // Returning early here means the toArray and sort below always see at least one element.
      if (arrayList.size() == 0)
        return new Histogram[0];
      
      Histogram[] histograms = (Histogram[]) arrayList.toArray(new Histogram[1]);
      Arrays.sort(histograms, new Comparator()
                  {
                    public int compare(Object element1, Object element2)
                    {
                      Histogram h1 = (Histogram) element1;
                      Histogram h2 = (Histogram) element2;
                      return h1.getTitle().compareTo(h2.getTitle());
                    }
                  });
      return histograms;
    }


  /**
   * Returns all the Histograms in this Spikes summary for the given list of
   * titles.  The number returned
   * is always equal to the number of titles passed in: If no histogram
   * was found for any particular title, it is given a null element in the
   * returned array.  This is so that if an array of Histograms is being created
   * by iterating over required titles, the correspondences can be maintained.
   * @return One histogram per title, null where none was found.
   */
    public Histogram[] getHistograms(Long mbid, String[] titles)
    {
      // Slots are filled by index, so histograms[i] belongs to titles[i]; titles with no run, or
      // no entry for the MBID, stay null.
      Histogram[] histograms = new Histogram[titles.length];
      
      for (int i = 0; i<titles.length; i++)
        {
          SpikesRun spikesRun = (SpikesRun) spikesRuns.get(titles[i]);
          if (spikesRun != null)
          {
            HistoCleanSummary histoCleanSummary = 
              (HistoCleanSummary) spikesRun.histoCleanSummaries.get(mbid);
          
            if (histoCleanSummary != null)
              histograms[i] = histoCleanSummary.histogram;
          }
        }
      return histograms;  
    }
    
    
  /**
   * Returns all the spikes summaries for the given mbid, sorted by title.
   * @return The summaries found; an empty array if there are none.
   */
    public HistoCleanSummary[] getHistoCleanSummaries(Long mbid)
    {
      // Same collection as getHistograms, but returns whole summaries sorted by run title; the
      // starting directory's empty title sorts first.
      ArrayList arrayList = new ArrayList();
      
      for (Iterator iterator =
             spikesRuns.values().iterator();iterator.hasNext();)
        {
          SpikesRun spikesRun = (SpikesRun) iterator.next();
          HistoCleanSummary histoCleanSummary = 
            (HistoCleanSummary) spikesRun.histoCleanSummaries.get(mbid);
          if (histoCleanSummary != null)
            arrayList.add(histoCleanSummary);
        }
      
      if (arrayList.size() == 0)
        return new HistoCleanSummary[0];
      
      HistoCleanSummary[] histoCleanSummaries = 
        (HistoCleanSummary[]) arrayList.toArray(new HistoCleanSummary[1]);
      
      Arrays.sort(histoCleanSummaries, new Comparator()
                  {
                    public int compare(Object element1, Object element2)
                    {
                      HistoCleanSummary h1 = (HistoCleanSummary) element1;
                      HistoCleanSummary h2 = (HistoCleanSummary) element2;
                      return h1.title.compareTo(h2.title);
                    }
                  });
        
      return histoCleanSummaries;
    }


  /**
   * Returns all the spikes summaries in this Spikes summary for the given list of
   * titles.  The number returned
   * is always equal to the number of titles passed in: If no summary
   * was found for any particular title, it is given a null element in the
   * returned array.  This is so that if an array of HistoCleanSummaries is being 
   * created from a list of titles, the correspondences can be maintained.
   * @return One spikes summary per title, null where none was found.
   */
      public HistoCleanSummary[] getHistoCleanSummaries(Long mbid, String[] titles)
    {
      HistoCleanSummary[] histoCleanSummaries = 
        new HistoCleanSummary[titles.length];
      
      for (int i = 0; i<titles.length; i++)
        {
          SpikesRun spikesRun = (SpikesRun) spikesRuns.get(titles[i]);
          if (spikesRun != null)
            histoCleanSummaries[i] = (HistoCleanSummary) spikesRun.histoCleanSummaries.get(mbid);
        }
      
      return histoCleanSummaries;
        
    }
    
}
