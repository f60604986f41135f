/*
 * Abstract base for the optical-sensitivity plot of one DOM. The constructor stores the DOM and
 * reference DOM IDs with their lux-rate lists and derives the run date, test-station name and
 * temperature from the DOM's own list. setupTitle composes the plot title from the naming flags
 * set through setDOMNamingPreferences, so those flags must be set before it is called.
 */
package icecube.display;

import java.awt.Insets;
import java.util.Date;

abstract class OpticalSensitivityPlotPanel extends PlotPanel {

    protected Long mbid = null;
    protected Long refMBID = null;
    protected double allDOMsTemp = 0.;
    protected MultimonReader.LuxRateList luxRateList = null;
    protected MultimonReader.LuxRateList refLuxRateList = null;
    protected DOMNames domNames = null;
    protected boolean showDOMID = false;
    protected boolean showMBID = false;
    protected boolean showNickname = false;
    
    protected Date date = null;
    /**
     * Stays NaN, and stationName stays empty, when no lux-rate list is given.
     */
    protected double temperature = Double.NaN;
    protected String stationName = "";

    /**
     * Creates a new instance of OpticalSensitivityPlotPanel
     */
    public OpticalSensitivityPlotPanel(
            Long mbid,
            Long refMBID,
            double allDOMsTemp,
            MultimonReader.LuxRateList luxRateList,
            MultimonReader.LuxRateList refLuxRateList,
            DOMNames domNames,
            Insets insets,
            int fontSize ) {
        
        super(insets, LEFT_POSITION, true, true);
        
        setPanelFontSize(fontSize);

        this.mbid = mbid;
        this.refMBID = refMBID;
        this.allDOMsTemp = allDOMsTemp;
        this.luxRateList = luxRateList;
        this.refLuxRateList = refLuxRateList;
        this.domNames = domNames;
        
        // The list start time is in seconds; multiplying by 1000 gives the milliseconds Date
        // expects.
        if( luxRateList != null )
            date = new Date( (long)(luxRateList.startTime*1000.) );
        // The station name needs a date, so it is looked up only when a lux-rate list supplied
        // one.
        if( date != null )
            stationName = TestStationCalibration.getStationName( mbid, date );
        if( luxRateList != null )
            temperature = luxRateList.temperature;
    }


    public void setDOMNamingPreferences( boolean showDOMID,
                                         boolean showMBID,
                                         boolean showNickname ) {
        this.showDOMID = showDOMID;
        this.showMBID = showMBID;
        this.showNickname = showNickname;
    }

    public Long getMBID() { return mbid; }
    
    protected String getStationName() { return stationName; }
    protected Date getDate() { return date; }
    protected double getTemperature() { return temperature; }
    public MultimonReader.LuxRateList getLuxRateList() { return luxRateList; }
    protected double getAllDOMsTemp() { return allDOMsTemp; }
    
    /**
     * Does nothing when mbid is null. Parts are joined with " / " in the order DOM ID, MBID,
     * nickname, skipping null or empty ones; with none left, the MBID string becomes the title.
     */
    protected void setupTitle() {
        
        if( mbid != null ) {

            String title = null;

            if( domNames != null ) {

                if( showDOMID ) {
                    String domID = domNames.domID( mbid );
                    if( domID != null )
                        title = domID;
                }

                if( showMBID ) {
                    if( title == null )
                        title = DOMNames.longToString( mbid );
                    else
                        title += " / " + DOMNames.longToString( mbid );
                }

                if( showNickname ) {
                    String nickname = domNames.nickname( mbid );
                    if( nickname != null && !nickname.equals("") ) {
                        if( title == null )
                            title = nickname;
                        else
                            title += " / " + nickname;
                    }
                }
                
            }

            if( title == null )
                title = DOMNames.longToString( mbid );
            
            setPlotTitle( title );
        }
    }
}
