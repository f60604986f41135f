/*
 * Draws one summary plot across a list of DOMs: each mainboard ID gets an x slot at its list index
 * plus one, holding the average of the chosen quantity (rate, temperature, pressure or voltage)
 * over a time window. makeLists drives the work: it turns startDate and the hour offsets in
 * timeLimits into a title, sets axes and limits, then calls getAverage per DOM and fills points,
 * paths and optional x labels. getAverage reads startTimeSec, which only makeLists sets, so it
 * must run inside makeLists. Naming preferences, bottom margin and errorBarsMode are read at build
 * time and should be set before makeLists.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.freehep.graphics2d.VectorGraphics;

class MultimonSummaryPlot extends PlotPanel {

    /**
     * Expected to be one of the *_PLOT_TYPE constants; any other value leaves the y label unset
     * and makes getAverage return null, so every DOM is drawn as a no-data box.
     */
    private int plotType = -1;
    /**
     * min and max are hour offsets from startDate that bound the averaging window.
     */
    private PlotLimits timeLimits = null;
    /**
     * Vertical range of the plot; averages outside it get arrow markers instead of being clipped
     * silently.
     */
    private PlotLimits valueLimits = null;
    private Date startDate = null;
    /**
     * Seconds since the epoch for startDate; written in makeLists and read by getAverage.
     */
    private double startTimeSec;
    private Long[] mbidList = null;
    private MoniFileSearch moniFiles = null;
    private JFrame frame = null;

    private DOMNames domNames;
    private boolean showDOMID = false;
    private boolean showMBID = false;
    private boolean showNickname = false;
    private boolean showPosition = false;
    private boolean labelledDOMs = false;

    public static final int RATE_PLOT_TYPE = 0;
    public static final int TEMPERATURE_PLOT_TYPE = 1;
    public static final int PRESSURE_PLOT_TYPE = 2;
    public static final int VOLTAGE_PLOT_TYPE = 3;
    
    public static final int ERROR_BARS_OFF = 0;
    public static final int ERROR_BARS_MIN_MAX = 1;
    public static final int ERROR_BARS_SIGMA = 2;
    public static final int ERROR_BARS_SIGMA_MEAN = 3;
    
    int errorBarsMode = ERROR_BARS_OFF;
    
    /**
     * Shared by every instance, so its values must not be mutated per plot.
     */
    private static Insets regularInsets = new Insets(0, 0, 0, 0);
    static {
        regularInsets.left = 48;
        regularInsets.bottom = 40;
        regularInsets.top = 20;
        regularInsets.right = 25;
    }
    /**
     * Per-instance copy, so setBottomMargin changes only this plot's labelled layout and never the
     * shared regular insets.
     */
    private Insets labelledDOMsInsets = (Insets)regularInsets.clone();
    DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd/HH:mm");
    /**
     * Same pattern with the time zone appended, used only for the end of the title.
     */
    DateFormat dateTimeFormatter2 = new SimpleDateFormat("yyyy.MM.dd/HH:mm z");

    /**
     * points stays null and paths empty until makeLists fills them.
     */
    public MultimonSummaryPlot(
            int plotType,
            PlotLimits timeLimits,
            PlotLimits valueLimits,
            Date startDate,
            Long[] mbidList,
            DOMNames domNames,
            MoniFileSearch moniFiles,
            JFrame frame) {

        super(regularInsets);

        this.plotType = plotType;
        this.timeLimits = timeLimits;
        this.valueLimits = valueLimits;
        this.startDate = startDate;
        this.mbidList = mbidList;
        this.domNames = domNames;
        this.moniFiles = moniFiles;
        this.frame = frame;

        this.paths = new ArrayList();
        this.points = null;


    }

    public void setDOMNamingPreferences(boolean showDOMID,
            boolean showMBID,
            boolean showNickname,
            boolean showPosition) {
        this.showDOMID = showDOMID;
        this.showMBID = showMBID;
        this.showNickname = showNickname;
        this.showPosition = showPosition;

        // Any single flag switches to labelled mode: x labels are built and the x axis title is
        // dropped.
        this.labelledDOMs = showDOMID
                || showMBID
                || showNickname
                || showPosition;

        setPlotInsets(labelledDOMs ? labelledDOMsInsets : regularInsets);

    }

    /**
     * Only the labelled insets change, so the new margin is visible at once only while labelled
     * mode is on; otherwise it waits for a later switch to labelled mode.
     */
    public void setBottomMargin(int bottom) {
        labelledDOMsInsets.bottom = bottom;
        setPlotInsets(labelledDOMs ? labelledDOMsInsets : regularInsets);
    }
    
    public void setErrorBarsMode(int mode) {
        errorBarsMode = mode;
    }

    /**
     * The x range runs from 0 to n+1 so that DOMs sit at 1..n with one unit of margin each side;
     * for example 3 DOMs give x from 0 to 4 with points at 1, 2 and 3. Limits are set only when
     * both limit objects exist.
     */
    private void setupAxes() {
        if( timeLimits != null && valueLimits != null )
            setLimits(0., (double)mbidList.length+1, valueLimits.min, valueLimits.max);

        String xAxisLabel = labelledDOMs ? "" : "DOM Index";
        String errorBarsLegend = null;
        
        switch( errorBarsMode ) {
            case ERROR_BARS_OFF:
                errorBarsLegend = "";
                break;
            case ERROR_BARS_MIN_MAX:
                errorBarsLegend = ", w. min. & max.";
                break;
            case ERROR_BARS_SIGMA:
                errorBarsLegend = ", w. std. dev.";
                break;
            case ERROR_BARS_SIGMA_MEAN:
                errorBarsLegend = ", w. uncertainty";
                break;
        }
        
        switch (plotType) {
            case RATE_PLOT_TYPE:
                setAxisLabels(xAxisLabel, "Avg. Rate (kHz)" + errorBarsLegend);
                break;
            case TEMPERATURE_PLOT_TYPE:
                setAxisLabels(xAxisLabel, "Avg. Temp (C)" + errorBarsLegend);
                break;
            case PRESSURE_PLOT_TYPE:
                setAxisLabels(xAxisLabel, "Avg. Pressure (kPa)" + errorBarsLegend);
                break;
            case VOLTAGE_PLOT_TYPE:
                setAxisLabels(xAxisLabel, "Avg. Voltage (kV)" + errorBarsLegend);
                break;
        }
    }

    /**
     * Rebuilds points, paths and labels from scratch on each call, so repeated calls do not
     * accumulate shapes.
     */
    public void makeLists() {

        int normalSize = getPanelFontSize();

        //------------------------------
        // plot title from the time range
        //------------------------------
        startTimeSec = startDate.getTime() / 1000.;
        // Hours times 3600 give seconds, times 1000 give milliseconds; with timeLimits.min 2 and
        // max 26 the title spans 2 to 26 hours after startDate.
        Date startTime = new Date((long) (1000. * (startTimeSec + 3600. * timeLimits.min)));
        Date endTime = new Date((long) (1000. * (startTimeSec + 3600. * timeLimits.max)));
        String title = dateTimeFormatter.format(startTime)
                + " - "
                + dateTimeFormatter2.format( endTime );
        setPlotTitle( title );

        setupAxes();

        points = new ArrayList();
        xLabels = new ArrayList();
        paths = new ArrayList();

        for( int idom=0; idom<mbidList.length; idom++ ) {
            
            Long mbid = mbidList[idom];
            MultimonReader.Average average = getAverage(mbid);
            
            // A missing average counts as zero entries, which sends the DOM to the grey no-data
            // box below.
            double yavg = average != null ? average.yavg : 0.;
            int navg = average != null ? average.navg : 0;
            
            if( navg > 0 ) {
                // Box symbol sized at half the panel font size, centred on the DOM's slot.
                points.add( new SymbolPlacement(
                        (double)idom+1, yavg, 0.5*normalSize,
                        Color.black, VectorGraphics.SYMBOL_BOX ) );
                
                // Each error bar is a vertical segment at the DOM's x position; its ends depend on
                // the mode: min to max, mean plus or minus the standard deviation, or mean plus or
                // minus the uncertainty of the mean.
                if( errorBarsMode != ERROR_BARS_OFF ) {
                    
                    Path errorBar = new Path();
                    GeneralPath shape = errorBar.generalPath;
                    
                    if( errorBarsMode == ERROR_BARS_MIN_MAX ) {
                        shape.moveTo( (float)idom+1, (float)average.ymin );
                        shape.lineTo( (float)idom+1, (float)average.ymax );
                    }
                    
                    else if( errorBarsMode == ERROR_BARS_SIGMA ) {
                        shape.moveTo( (float)idom+1, (float)(average.yavg-average.sigy) );
                        shape.lineTo( (float)idom+1, (float)(average.yavg+average.sigy) );
                    }

                    else if( errorBarsMode == ERROR_BARS_SIGMA_MEAN ) {
                        shape.moveTo( (float)idom+1, (float)(average.yavg-average.sigyavg) );
                        shape.lineTo( (float)idom+1, (float)(average.yavg+average.sigyavg) );
                    }
                    paths.add(errorBar);
                }
                
                // Arrow pointing up at the top edge: width is 1% of the x range and height 3% of
                // the y range; with 99 DOMs (x range 100) and values 0 to 10, the head is 1.0 wide
                // each side of x and 0.3 tall, with a shaft 0.1 wide each side reaching 0.6 below
                // the top.
                if( average.yavg > valueLimits.max ) {
                    Path aboveRangePath = new Path();
                    aboveRangePath.isFilled = true;

                    float width = (float)(0.01*(mbidList.length+1));
                    float height = (float)(0.03*(valueLimits.max-valueLimits.min));
                    float x = (float)(idom+1);
                    float y = (float)valueLimits.max;
                    
                    GeneralPath shape = aboveRangePath.generalPath;
                    shape.moveTo(x, y);
                    shape.lineTo(x-width, y-height);
                    shape.lineTo(x-width*(float)0.1, y-height);
                    shape.lineTo(x-width*(float)0.1, y-height-height);
                    shape.lineTo(x+width*(float)0.1, y-height-height);
                    shape.lineTo(x+width*(float)0.1, y-height);
                    shape.lineTo(x+width, y-height);
                    shape.lineTo(x, y);
                    
                    paths.add(aboveRangePath);
                }
                
                // Mirror of the upper arrow, pointing down at the bottom edge and extending upward
                // into the plot.
                if( average.yavg < valueLimits.min ) {
                    Path belowRangePath = new Path();
                    belowRangePath.isFilled = true;

                    float width = (float)(0.01*(mbidList.length+1));
                    float height = (float)(0.03*(valueLimits.max-valueLimits.min));
                    float x = (float)(idom+1);
                    float y = (float)valueLimits.min;
                    
                    GeneralPath path = belowRangePath.generalPath;
                    path.moveTo(x, y);
                    path.lineTo(x-width, y+height);
                    path.lineTo(x-width*(float)0.1, y+height);
                    path.lineTo(x-width*(float)0.1, y+height+height);
                    path.lineTo(x+width*(float)0.1, y+height+height);
                    path.lineTo(x+width*(float)0.1, y+height);
                    path.lineTo(x+width, y+height);
                    path.lineTo(x, y);
                    
                    paths.add(belowRangePath);
                }
            }
            
            else {
                // Light grey filled rectangle with no outline, one unit wide (x from idom+0.5 to
                // idom+1.5), covering the full value range to mark a DOM with no data.
                Path path = new Path();
                path.stroke = null;
                path.isFilled = true;
                path.color = Color.lightGray;
                
                GeneralPath shape = path.generalPath;
                
                shape.moveTo( (float)idom+0.5F, (float)valueLimits.min );
                shape.lineTo( (float)idom+1.5F, (float)valueLimits.min );
                shape.lineTo( (float)idom+1.5F, (float)valueLimits.max );
                shape.lineTo( (float)idom+0.5F, (float)valueLimits.max );
                shape.lineTo( (float)idom+0.5F, (float)valueLimits.min );
                
                paths.add( path );
            }

            // Parts are joined with " / " in the order DOM ID, MBID, nickname, position; null or
            // empty pieces are skipped, e.g. a DOM ID "A" plus nickname "B" gives "A / B". With no
            // usable piece the MBID string is used.
            if( labelledDOMs ) {
                
                String labelString = null;

                if( domNames != null ) {

                    if( showDOMID ) {
                        String domid = domNames.domID( mbid );
                        if( domid != null ) {
                            labelString = domid;
                        }
                    }

                    if( showMBID ) {
                        if( labelString == null )
                            labelString = DOMNames.longToString( mbid );
                        else
                            labelString += " / " + DOMNames.longToString( mbid );
                    }

                    if( showNickname ) {
                        String nickname = domNames.nickname( mbid );
                        if( nickname != null && !nickname.equals("") ) {
                            if( labelString == null )
                                labelString = nickname;
                            else
                                labelString += " / " + nickname;
                        }
                    }

                    if( showPosition ) {
                        String position = domNames.position( mbid );
                        if( position != null && !position.equals("") ) {
                            if( labelString == null )
                                labelString = position;
                            else
                                labelString += " / " + position;
                        }
                    }
                    
                }
                
                if( labelString == null )
                    labelString = DOMNames.longToString( mbid );

                xLabels.add( new Label( labelString, (double)idom+1 ) );
            }
        }
    }


    /**
     * Computes the same window as the title, in seconds, and merges the averages of every reader
     * for this DOM.
     */
    private MultimonReader.Average getAverage(Long mbid) {

        MultimonReader.Average average = null;
        double start = startTimeSec + 3600. * timeLimits.min;
        double end = startTimeSec + 3600. * timeLimits.max;

        if (moniFiles == null) {
            return null;
        }

        HashMap readersMap = (HashMap) moniFiles.readerMaps.get(mbid);
        // The TreeSet orders the readers by their natural ordering, and readers that compare equal
        // are kept once.
        TreeSet monisForDom = new TreeSet(readersMap.values());
        Iterator iter = monisForDom.iterator();

        while (iter.hasNext()) {

            MultimonReader monireader = (MultimonReader) iter.next();
            MultimonReader.Average partialAverage = null;

            try {

                if (plotType == RATE_PLOT_TYPE) {
                    partialAverage = monireader.averageRate(start, end);
                }
                if (plotType == TEMPERATURE_PLOT_TYPE) {
                    partialAverage = monireader.averageTemp(start, end);
                }
                if (plotType == PRESSURE_PLOT_TYPE) {
                    partialAverage = monireader.averagePres(start, end);
                }
                if (plotType == VOLTAGE_PLOT_TYPE) {
                    partialAverage = monireader.averageVolt(start, end);
                }

                // The first reader's partial average becomes the accumulator; later ones are
                // merged into it with add.
                if( average == null ) {
                    average = partialAverage;
                } else {
                    average.add( partialAverage );
                }

            } catch (IOException e) {
                // A read failure shows a dialog and skips that reader, so the returned average
                // covers only the readers that read successfully.
                JOptionPane.showMessageDialog(
                        frame,
                        "File read error: "
                        + monireader.getFile().getAbsolutePath()
                        + "\n" + e.getMessage());
            }
        }

        return average;
    }
}
