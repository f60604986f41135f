package icecube.display;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 *  This class searches a directory for *.moni files, opens all the
 *  available ones as MultimonReader objects, and stores these objects in
 *  a HashMap, using the MBID as key.
 */
class MoniFileSearch {
    /**  minTimeAvailable is the minimum time for which *.moni data is avaiable.
     *   (If one file covers times from 10 to 30 and the other from -5 to 3,
     *   then minTimeAvailable is -5.
     */
    public double minTimeAvailable =  Double.MAX_VALUE;

    /**  maxTimeAvailable is the maximum time for which *.moni data is avaiable.
     *   (If one file covers times from 10 to 30 and the other from -5 to 3,
     *   then maxTimeAvailable is 30.
     */
    public double maxTimeAvailable= -Double.MAX_VALUE;

    /**
     * This maps MBIDs into maps from directory path to MultimonReader objects.
     */
    public HashMap readerMaps=new HashMap();

    private File dir;
    private boolean scanSubdirectories;
    private boolean realTimeData;
    private double minDesiredTime, maxDesiredTime;
    private JFrame frame;
    
    /**
     * This contains the filenames already seen.
     */
    private Set fileNames=new HashSet();

    /**
     * This is a temporary holding place for new File objects.
     */
    private ArrayList newFiles=null;
    
    /**
     *  This is the time in milliseconds of the last update.
     */
    private long lastUpdateTime=0;
        
    /**
     *  @param dir is the directory where the scan begins
     *  @param scanSubdirectories indicates if subdirectores should be scanned
     *  @param realTimeData indicates if all the *.moni files should be kept
     *  open and periodically updated
     */
    public MoniFileSearch(File dir,
                          boolean scanSubdirectories,
                          boolean realTimeData,
                          double minDesiredTime,
                          double maxDesiredTime,
                          JFrame frame,DOMNames domNames){
        this.dir=dir;
        this.scanSubdirectories=scanSubdirectories;
        this.realTimeData=realTimeData;
        this.minDesiredTime=minDesiredTime;
        this.maxDesiredTime=maxDesiredTime;
        this.frame=frame;
        this.domNames=domNames;
        update();
    }

    private DOMNames domNames;
    
    public void setRealTimeData(boolean realTimeData){
        this.realTimeData=realTimeData;
        Iterator it=readerMaps.values().iterator();
        while(it.hasNext()){
            HashMap hashMap=(HashMap)it.next();
            Iterator it2=hashMap.values().iterator();
            while(it2.hasNext()){
                MultimonReader reader=(MultimonReader)it2.next();
                reader.realTimeData=realTimeData;
            }
        }
    }
         
    private boolean firstCall=true;
    
    public void update(){
        // After the first call, files are rescanned only for real time data.
        if(!firstCall && !realTimeData) return;
        firstCall=false;

        // Taken before the scan, so a file changed while the scan runs is newer than this time and
        // is read again next update.
        long thisUpdateTime=Calendar.getInstance().getTimeInMillis();

        this.newFiles=new ArrayList();
        try{
            listAllMoniFiles(dir,scanSubdirectories);
        }catch(Exception e){
            JOptionPane.showMessageDialog(frame,
                                          "IO error while scanning directory"+
                                          " for *.moni files.\n"+
                                          e.getMessage());
        }

        HashMap names=new HashMap();
        HashMap positions=new HashMap();
        Set mbids=new HashSet();
        for(int i=0;i<this.newFiles.size();i++){
            File file=(File)this.newFiles.get(i);
            String fileName=file.getName();
            
            // The name is split on "-" after dropping ".moni": the first part is the MBID in hex,
            // the second a name, the third a position.
            String[] elements=
                fileName.substring(0,fileName.length()-".moni".length()).
                split("-");
            String mbidString=elements[0].toLowerCase();
            Long mbid=null;
            try{
                // Names whose first part is not hexadecimal are skipped.
                mbid=new Long(Long.parseLong(mbidString,16));
            }catch(NumberFormatException e){
                // Just skip it if this wasn't a valid hexadecimal integer
                continue;
            }
            HashMap hashMap=(HashMap)(this.readerMaps.get(mbid));
            if(hashMap==null){
                hashMap=new HashMap();
            }
            
            // Readers are keyed by parent directory, so one MBID may have one reader in each
            // directory; a file in a directory that already has a reader is not opened again.
            String hashKey=file.getParentFile().getAbsolutePath();
            if(hashMap.get(hashKey)==null){  // If not open...
                try{
                    MultimonReader reader=new MultimonReader(file);
                    Double fileStartTime=reader.getFirstTime();
                    // Files with no times, or none inside the desired range, are not kept.
                    if(fileStartTime==null){
                        continue;
                    }else if(fileStartTime.doubleValue()>maxDesiredTime){
                        continue;
                    }
                    Double fileStopTime=reader.getLastTime();
                    if(fileStopTime==null){
                        continue;
                    }else if(fileStopTime.doubleValue()<minDesiredTime){
                        continue;
                    }

                    hashMap.put(hashKey,reader);
                    // An MBID is listed only once one of its files is kept.
                    this.readerMaps.put(mbid,hashMap);
                    reader.realTimeData=this.realTimeData; 
                    
                    // The available range grows only out to the desired range and is clamped at
                    // its ends, e.g. desired 0 to 100 with a file from -5 to 30 gives a minimum of
                    // 0.
                    if(this.minTimeAvailable>minDesiredTime){
                        if(fileStartTime.doubleValue()<=minDesiredTime){
                            this.minTimeAvailable=minDesiredTime;
                        }else if(fileStartTime.doubleValue()<
                                 this.minTimeAvailable){
                            this.minTimeAvailable=fileStartTime.doubleValue();
                        }
                    }
                    if(this.maxTimeAvailable<maxDesiredTime){
                        if(fileStopTime.doubleValue()>=maxDesiredTime){
                            this.maxTimeAvailable=maxDesiredTime;
                        }else if(fileStopTime.doubleValue()>
                                 this.maxTimeAvailable){
                            this.maxTimeAvailable=fileStopTime.doubleValue();
                        }
                    }
                    mbids.add(mbidString);
                    
                    // The first file seen for an MBID in this update supplies its name and
                    // position; later files do not change them.
                    if(elements.length<2){
                        // nothing
                    }else if(names.get(mbidString)==null){
                        names.put(mbidString,elements[1]);
                    }
                    if(elements.length<3){
                        // nothing
                    }else if(positions.get(mbidString)==null){
                        positions.put(mbidString,elements[2]);
                    }
                }catch(Exception e){
                    JOptionPane.showMessageDialog(frame,
                                                  "File read error: "+
                                                  file.getAbsolutePath()+"\n"+
                                                  e.getMessage());
                }
            }
        }
        this.lastUpdateTime=thisUpdateTime;
        // Names are added only for MBIDs whose files were opened in this update.
        if(this.domNames==null) return;
        Iterator it=mbids.iterator();
        while(it.hasNext()){
            String mbid=(String)it.next();
            String name=(String)names.get(mbid);
            String position=(String)positions.get(mbid);
            domNames.add(mbid,null,name,position,null);
        }
    }

    public Long[] getMBIDList(){
        Set set=this.readerMaps.keySet();
        // Keys are the Long MBIDs parsed from file names.
        return (Long[])set.toArray(new Long[0]);
    }
    
    private void listAllMoniFiles(File dir,boolean includeSubdirectories)
        throws IOException{

        File[] fileList=null;
        fileList=dir.listFiles(new FilenameFilter(){
                public boolean accept(File dir,String name){
                    return name.endsWith(".moni");
                }
            });
        if(fileList!=null){
            for(int i=0;i<fileList.length;i++){
                File file=fileList[i];
                /*
                  If the file is new, add it to the list.  If it was
                  seen before, add it again only if it was modified
                  since the last update.
                */               
                if(this.fileNames.contains(file.getAbsolutePath())){
                    // Files seen before are returned again only if modified since the previous
                    // update began.
                    if(file.lastModified()<this.lastUpdateTime){
                        continue;
                    }
                }else{
                    this.fileNames.add(file.getAbsolutePath());
                }
                this.newFiles.add(file);   
            }
        }
        // Subdirectories are scanned depth first, and every level below is included.
        if(!includeSubdirectories) return;
        
        fileList=dir.listFiles(new FilenameFilter(){
                public boolean accept(File dir,String name){
                    return (new File(dir,name)).isDirectory();
                }
            });
        if(fileList!=null){
            for(int i=0;i<fileList.length;i++){
                listAllMoniFiles(fileList[i],true);
            }
        }
    }
}
