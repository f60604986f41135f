/*
 * Draws one monitoring plot for a single DOM, identified by its mainboard ID. The plot is either a
 * time series (rate, temperature, pressure, voltage or current), a rate histogram, or overlaid
 * passport rate histograms with their fits. makeLists is the entry point: it sets t0 from d0,
 * builds the title from DOMNames and the naming flags, then either reads points from each
 * MultimonReader that MoniFileSearch holds for this DOM and turns them into colored path segments,
 * or fills Histogram objects and turns them into paths. Times are read as seconds since the epoch
 * but drawn as hours after d0. The results go into the paths, legendItems, notations, limits and
 * labels that PlotPanel draws, so setDOMNamingPreferences must be called before makeLists to
 * affect the title.
 */
package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

//
// MultiMon Data Display plot panel
// - Displays one plot of monitoring data for a single DOM.
//
class MultimonDisplayPlot extends PlotPanel {

    //
    // private variables
    //
    private int plotType = -1;

    /**
     * Time range in hours after d0; it sets both the read window (t0 + hours * 3600 seconds) and
     * the x axis of time plots.
     */
    private PlotLimits timeLimits = null;

    /**
     * Value range: the y axis of time plots and the x axis and bin range of histograms; time plot
     * values above max are clamped to it.
     */
    private PlotLimits valueLimits = null;

    /**
     * Plot start time; makeLists dereferences it, so it must be non-null before that call.
     */
    private Date d0 = null;

    /**
     * d0 in seconds since the epoch, set by makeLists; every point time is drawn as (seconds - t0)
     * / 3600 hours.
     */
    private double t0;

    /**
     * Key into moniFiles.readerMaps and spikesSummary, and the fallback plot title.
     */
    private Long mbid = null;

    /**
     * Looked up once in the constructor; only its "A" prefix is tested, to choose the passport
     * histogram set.
     */
    private String domid = null;

    /**
     * When null, time plots and the rate histogram come out empty instead of reading files.
     */
    private MoniFileSearch moniFiles;

    /**
     * Read only for passport rate histograms.
     */
    private SpikesSummary spikesSummary;
    /**
     * Parent window for file read error dialogs.
     */
    private JFrame frame;
    /**
     * When null, the title falls back to the mainboard ID alone.
     */
    private DOMNames domNames;

    /**
     * This flag and the next three are set by setDOMNamingPreferences and combined into the title
     * in setupTitle.
     */
    private boolean showDOMID = false;

    private boolean showMBID = false;

    private boolean showNickname = false;

    private boolean showPosition = false;

    /**
     * When plotAverages is set, averaged values over bins of dtAverage hours replace min/max bars.
     */
    private AverageOption averageOption = null;

    //
    // Available plot types
    //
    public static final int RATE_PLOT_TYPE = 0;

    public static final int TEMPERATURE_PLOT_TYPE = 1;

    public static final int PRESSURE_PLOT_TYPE = 2;

    public static final int VOLTAGE_PLOT_TYPE = 3;

    public static final int CURRENT_PLOT_TYPE = 4;

    public static final int RATE_HISTOGRAM_TYPE = 5;

    public static final int PASSPORT_RATE_HISTOGRAM_TYPE = 6;

    //
    // Colors
    //
    private Color[] colorCode = { Color.black, Color.yellow, Color.red };

    /**
     * Colors cycled through for the passport histograms, one per curve.
     */
    private Color[] multipleCurvesColorList = { Color.black, Color.red,
            new Color( (float) 0.30, (float) 0.30, (float) 1.00 ), new Color( (float) 0.00, (float) 0.75, (float) 0.00 ) };

    //
    // Line strokes (dot/dash)
    //
    private int nCurveColors = multipleCurvesColorList.length;

    /**
     * On/off dash lengths for the dashed strokes below.
     */
    private float dashPattern1[] = { 8.0f, 3.0f };

    private float dashPattern2[] = { 8.0f, 3.0f, 3.0f, 3.0f };

    private float dashPattern3[] = { 3.0f, 3.0f };

    /**
     * The solid stroke is used for the first color cycle; each later cycle of colors moves to the
     * next dashed pattern.
     */
    private Stroke[] multipleCurvesStrokeList = {
            new BasicStroke(),
            new BasicStroke( (float) 1.0, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, (float) 10.0, dashPattern1, (float) 0.0 ),
            new BasicStroke( (float) 1.0, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, (float) 10.0, dashPattern2, (float) 0.0 ),
            new BasicStroke( (float) 1.0, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, (float) 10.0, dashPattern3, (float) 0.0 ) };

    /**
     * With nCurveColors this gives 4 x 4 = 16 distinct color and stroke pairs before they repeat.
     */
    private int nCurveStrokes = multipleCurvesStrokeList.length;

    //
    // How should plots be made?
    //
    private int nTimeBins = 1000;

    /**
     * Bin count for the rate histogram, spread evenly over valueLimits.
     */
    private int nHistogramBins = 100;

    //
    // Date formatters
    //
    DateFormat dateFormatter = DateFormat.getDateInstance( DateFormat.SHORT );

    /**
     * Used for the start of the rate histogram's time range; the end uses the next formatter,
     * which adds the time zone.
     */
    DateFormat dateTimeFormatter = new SimpleDateFormat( "yyyy.MM.dd/HH:mm" );

    DateFormat dateTimeFormatter2 = new SimpleDateFormat( "yyyy.MM.dd/HH:mm z" );

    /**
     * Stores the settings only; no data is read until makeLists is called.
     */
    public MultimonDisplayPlot(int plotType, PlotLimits timeLimits, AverageOption averageOption, PlotLimits valueLimits, Date d0, Long mbid, DOMNames domNames, MoniFileSearch moniFiles, SpikesSummary spikesSummary, JFrame frame, Insets insets, int userAdjustedFontSize) {

        super( insets, LEFT_POSITION, true, true );

        this.setPanelFontSize( userAdjustedFontSize );

        this.plotType = plotType;
        this.timeLimits = timeLimits;
        this.averageOption = averageOption;
        this.valueLimits = valueLimits;
        this.d0 = d0;
        this.mbid = mbid;
        if(domNames != null){
            // A null domNames leaves domid null, so passport plots then use the four-type set.
            this.domid = domNames.domID( mbid );
        }
        this.domNames = domNames;
        this.moniFiles = moniFiles;
        this.spikesSummary = spikesSummary;
        this.frame = frame;
        // paths and points are inherited; they start empty so the panel can draw before makeLists
        // runs.
        paths = new ArrayList();
        points = null;

    }

    /**
     * Only affects the title built on the next makeLists call.
     */
    public void setDOMNamingPreferences( boolean showDOMID, boolean showMBID, boolean showNickname, boolean showPosition ) {

        this.showDOMID = showDOMID;
        this.showMBID = showMBID;
        this.showNickname = showNickname;
        this.showPosition = showPosition;

    }

    public Long getMBID() {

        return mbid;

    }

    /**
     * Limits are applied only when both ranges exist. Labels need d0, and only the five time plot
     * types get them here; histogram labels are set in makeLists.
     */
    private void setupAxes() {

        if( timeLimits != null && valueLimits != null ) {

            this.setLimits( timeLimits.min, timeLimits.max, valueLimits.min, valueLimits.max );

        }

        // The "Averaged " prefix marks the y label when averaged values replace min/max bars.
        String s = averageOption.plotAverages ? "Averaged " : "";
        //Update axis labels:
        if( d0 != null ) {
            switch( plotType ) {
            case RATE_PLOT_TYPE:
                this.setAxisLabels( "Time (hours) starting " + dateFormatter.format( d0 ), s + "Rate (kHz)" );
                break;
            case TEMPERATURE_PLOT_TYPE:
                this.setAxisLabels( "Time (hours) starting " + dateFormatter.format( d0 ), s + "Temp (C)" );
                break;
            case PRESSURE_PLOT_TYPE:
                this.setAxisLabels( "Time (hours) starting " + dateFormatter.format( d0 ), s + "Pressure (kPa)" );
                break;
            case VOLTAGE_PLOT_TYPE:
                this.setAxisLabels( "Time (hours) starting " + dateFormatter.format( d0 ), s + "Voltage (kV)" );
                break;
            case CURRENT_PLOT_TYPE:
                this.setAxisLabels( "Time (hours) starting " + dateFormatter.format( d0 ), s + "DOR Current (mA)" );
                break;
            }
        }
    }

    /**
     * Joins the chosen name parts with " / " in the order DOM ID, mainboard ID, nickname, then
     * puts the position in front, e.g. "position / domID / nickname". Empty or null parts are
     * skipped. If nothing remains, or domNames is null, the mainboard ID string is used.
     */
    private void setupTitle() {

        if( mbid != null ) {

            String s = null;

            if( domNames != null ) {

                if( this.showDOMID ) {

                    String s1 = domNames.domID( mbid );
                    if( s1 != null ) {

                        s = s1;

                    }

                }

                if( this.showMBID ) {

                    if( s == null ) {

                        s = DOMNames.longToString( mbid );

                    } else {

                        s = s + " / " + DOMNames.longToString( mbid );

                    }

                }

                if( this.showNickname ) {

                    String s1 = domNames.nickname( mbid );
                    if( s1 != null && !s1.equals( "" ) ) {

                        if( s == null ) {

                            s = s1;

                        } else {

                            s = s + " / " + s1;

                        }

                    }

                }

                if( this.showPosition ) {

                    String s1 = domNames.position( mbid );
                    if( s1 != null && !s1.equals( "" ) ) {

                        if( s == null ) {

                            s = s1;

                        } else {

                            // Position goes first rather than last.
                            s = s1 + " / " + s;

                        }

                    }

                }

            }

            if( s == null ) {

                s = DOMNames.longToString( mbid );

            }

            this.setPlotTitle( s );

        }

    }

    /**
     * Must run after d0 is set. t0 is computed first because every later conversion between hours
     * and seconds depends on it.
     */
    public void makeLists() {

        t0 = ( (double) d0.getTime() ) / 1000.; // seconds

        // Set up title:
        this.setupTitle();

        switch( plotType ) {
        case RATE_PLOT_TYPE:
        case TEMPERATURE_PLOT_TYPE:
        case PRESSURE_PLOT_TYPE:
        case VOLTAGE_PLOT_TYPE:
        case CURRENT_PLOT_TYPE:
            // The axes are set up after plotting because plotDataVsTime resets paths, and
            // setupAxes then fixes the visible ranges.
            this.plotDataVsTime( getDataVsTime() );
            this.setupAxes();
            break;
        case RATE_HISTOGRAM_TYPE:
            Histogram h1 = makeHistogram();
            Path p1 = new Path();
            p1.generalPath = h1.makePath();
            paths = new ArrayList();
            paths.add( p1 );
            // The x axis is the rate range, and the y axis gets 20% headroom over the tallest bin,
            // e.g. a peak of 50 gives a top of 60.
            this.setLimits( valueLimits.min, valueLimits.max, 0.0, 1.2 * h1.getNMax() );

            //Update axis labels:
            Date start = new Date( (long)( 1000. * ( t0 + timeLimits.min * 3600. ) ) );
            // timeLimits are hours after d0, so a min of 6 gives t0 + 21600 seconds, scaled by
            // 1000 for the millisecond Date constructor.
            Date end = new Date( (long)( 1000. * ( t0 + timeLimits.max * 3600. ) ) );
            this.setAxisLabels( "Rate (kHz), " + dateTimeFormatter.format( start ) + " - " + dateTimeFormatter2.format( end ), "N / 1000" );
            break;
        case PASSPORT_RATE_HISTOGRAM_TYPE:
            paths = new ArrayList();
            this.legendItems = new ArrayList();

            String[] passTypes = { "M20", "M45A", "M45B", "5E7" };

            // DOM IDs starting with "A" have an additional M55 histogram
            String[] passTypesWith2Arm = { "M20", "M45A", "M45B", "M55", "5E7" };
            // DOM IDs starting with "A" add M55, giving five histograms instead of four.
            if( domid != null && domid.startsWith( "A" ) ) {
                passTypes = passTypesWith2Arm;
            }

            double maxN = 0.0;
            // The returned array is indexed in step with passTypes, which supplies each legend
            // label.
            Histogram[] histograms = spikesSummary.getHistograms( mbid, passTypes );
            for( int i = 0; i < histograms.length; i++ ) {

                Histogram h2 = histograms[i];
                // Color cycles every curve and stroke every four curves: i = 4 gives black with
                // the first dashed stroke, (4 / 4) % 4 = 1.
                Color color = multipleCurvesColorList[i % nCurveColors];
                Stroke stroke = multipleCurvesStrokeList[( ( ( i ) / nCurveColors ) % nCurveStrokes )];
                // A legend entry is added even when the histogram is null, so legend order always
                // matches passTypes.
                this.legendItems.add( new LegendItem( passTypes[i], color, stroke ) );
                if( h2 != null ) {

                    if( h2.getNMax() > maxN ) {

                        maxN = h2.getNMax();

                    }
                    // Each present histogram adds two paths in the same style: the binned data and
                    // its fit.
                    this.paths.add( new Path( h2.makePath(), color, stroke, false ) );
                    this.paths.add( new Path( h2.drawFit(), color, stroke, false ) );

                }

            }
            // With no data at all, a count of 1 keeps the y range non-empty.
            if( maxN == 0.0 ) {

                maxN = 1.0;

            }

            this.setLimits( valueLimits.min, valueLimits.max, 0.0, 1.2 * maxN );

            //Update axis labels:
            this.setAxisLabels( "Rate (kHz)", "N / 1000" );
            break;
        }

    }

    /**
     * Each point becomes a cross: a vertical bar from ymin to ymax at the bin center and a
     * horizontal bar across the bin at yval. Points that abut the previous one (start within 0.01
     * h, i.e. 36 s, after its end) are joined to it, and a new colored path starts whenever
     * point.type changes. Afterwards, connected runs are checked for overlap and a warning is
     * added.
     */
    private void plotDataVsTime(ArrayList dataVsTime) {

        // Starting a fresh list means calling this again replaces the curves instead of adding to
        // them.
        paths = new ArrayList();
        if( dataVsTime == null ) {
            return;
        }

        int nPoints = dataVsTime.size();
        if( nPoints <= 0 ) {
            return;
        }

        // Starting at -MAX_VALUE makes the join test fail for the first point, so path is never
        // dereferenced before the first type change creates it.
        float tLast = -Float.MAX_VALUE;

        float yminLast = 0;
        float ymaxLast = 0;
        float yavgLast = 0;

        int typeLast = -1;
        // Nonzero only for the first point of each new path, which needs a moveTo before joining.
        int firstTime = 1;

        // Limits off-scale arrows to one per unbroken off-scale run.
        int arrowDrawn = 0; // False

        GeneralPath path = null;

        // Ordered by start time so overlapping runs can be found after the loop.
        SortedSet<ConnectedSection> connectedSections = new TreeSet<ConnectedSection>();

        ConnectedSection section = null;

        for( int i = 0; i < nPoints; i++ ) {
            MultimonReader.Point point = (MultimonReader.Point) dataVsTime.get( i );
            // Bin edges in hours after d0; e.g. tmin = t0 + 7200 seconds gives t1 = 2.0.
            float t1 = (float) ( ( point.tmin - t0 ) / 3600. );
            float t2 = (float) ( ( point.tmax - t0 ) / 3600. );
            // Bins ending before the left edge are dropped; bins past the right edge are left for
            // the panel's limits to clip.
            if( t2 < timeLimits.min ) {
                continue;
            }
            float tval = (float) ( ( t1 + t2 ) / 2. );
            float ymin;
            float ymax;
            float yval;

            if( averageOption.plotAverages ) {
                //
                // Skip NaN values, they are holes in the data.
                //
                if( Double.isNaN( point.yavg ) ) {
                    continue;
                }
                ymin = (float) point.yavg;
                ymax = (float) point.yavg;
                yval = (float) point.yavg;
                // Only the upper bound is clamped, so a clamped value equal to valueLimits.max
                // triggers the off-scale arrow below.
                if( ymax > (float) valueLimits.max ) {
                    ymax = (float) valueLimits.max;
                }
                if( ymin > (float) valueLimits.max ) {
                    ymin = (float) valueLimits.max;
                }
                if( yval > (float) valueLimits.max ) {
                    yval = (float) valueLimits.max;
                }
            } else {
                // Without averaging, the horizontal bar sits at the midpoint of the bin's min and
                // max.
                ymin = (float) point.ymin;
                ymax = (float) point.ymax;
                yval = (float) ( ( ymin + ymax ) / 2. );
                if( ymax > (float) valueLimits.max ) {
                    ymax = (float) valueLimits.max;
                }
                if( ymin > (float) valueLimits.max ) {
                    ymin = (float) valueLimits.max;
                }
                if( yval > (float) valueLimits.max ) {
                    yval = (float) valueLimits.max;
                }

            }
            // Ends true only when this point was joined to the previous one, which also decides
            // below whether a new connected section starts.
            boolean newPathNeeded = false; // False
            // StartNewPath:
            if( point.type != typeLast ) {

                // On a type change, if the new point abuts the old one and its max is lower, the
                // old path is first extended down to it, which counts as the join.
                if( ( t1 < tLast + .01 && t1 >= tLast ) && ymax < ymaxLast ) {

                    path.lineTo( t1, ymax );
                    newPathNeeded = true; // True

                }
                typeLast = point.type;

                Path p = new Path();
                path = p.generalPath;
                // point.type indexes colorCode, so only types 0 to 2 can be drawn.
                p.color = colorCode[point.type];
                paths.add( p );

                // Resetting here makes the new path's first join start with a moveTo, since its
                // pen has no position yet.
                firstTime = 1;

            }

            // The join is skipped if the type change above already joined the point.
            if( ( t1 < tLast + .01 && t1 >= tLast ) && ( !newPathNeeded ) ) {

                newPathNeeded = true; // True

                if( firstTime != 0 ) {

                    // On a jump, the connector runs between the nearest extremes (previous max to
                    // current min on a rise, previous min to current max on a drop) instead of
                    // through the midpoints.
                    if( ymaxLast <= ymin ) {

                        // A big rate rise
                        path.moveTo( tLast, ymaxLast );
                        path.lineTo( t1, ymin );

                    } else if( yminLast >= ymax ) {

                        // A big rate drop
                        path.moveTo( tLast, yminLast );
                        path.lineTo( t1, ymax );

                    } else {

                        // A continuous plot.
                        path.moveTo( tLast, yavgLast );
                        path.lineTo( t1, yval );

                    }

                } else {

                    // Within a path the pen is already at (tLast, yavgLast), left there by the
                    // previous point, so a plain lineTo joins the bars.
                    path.lineTo( t1, yval );

                }

            } else {

                // A gap ends the off-scale run, so the next clamped point draws its own arrow.
                arrowDrawn = 0;

            }
            // PathSegmentNext:
            path.moveTo( tval, ymin );
            path.lineTo( tval, ymax );
            path.moveTo( t1, yval );
            path.lineTo( t2, yval );
            if( ymax == (float) valueLimits.max ) {

                if( arrowDrawn == 0 ) {

                    // Arrow marking an off-scale value
                    float xdel = (float) ( 0.01 * ( timeLimits.max - timeLimits.min ) );
                    // Arrowhead half-sizes are 1% of the time span and 3% of the value span, e.g.
                    // 0.24 h and 0.3 for ranges of 0 to 24 h and 0 to 10.
                    float ydel = (float) ( 0.03 * ( valueLimits.max - valueLimits.min ) );
                    path.moveTo( t2, ymax );
                    path.lineTo( t2 - xdel, ymax - ydel );
                    path.moveTo( t2, ymax );
                    path.lineTo( t2 + xdel, ymax - ydel );
                    // Returns the pen to the end of the horizontal bar so the next point's lineTo
                    // starts from there.
                    path.moveTo( t2, yval );

                    arrowDrawn = 1; // True
                }

            }
            if( ymax < (float) valueLimits.max ) {

                arrowDrawn = 0;

            }

            // Saved for the next point's join test and connector choice.
            yavgLast = yval;
            tLast = t2;
            yminLast = ymin;
            ymaxLast = ymax;

            firstTime = 0;
            // Track connected sections to detect overlapping or out of order moni files.
            if( !newPathNeeded ) {

                // An unjoined point starts a new run in seconds; later joined points only push its
                // end forward.
                section = new ConnectedSection( point.tmin, point.tmax );
                connectedSections.add( section );

            }
            if( section != null ) {

                section.tMax = point.tmax;

            }

        }

        //
        // Check for overlapping or out of order sections in one DOM
        //
        double timeOffset = 1.0;
        // Runs are compared in start order, and a run that starts more than timeOffset (1 s)
        // before the previous run's end is flagged. For example, runs from 100 to 200 and from 150
        // to 300 overlap.
        boolean outOfOrderMonifiles = false;

        section = null;
        for( ConnectedSection next : connectedSections ) {

            if( section != null ) {

                if( next.tMin + timeOffset < section.tMax ) {

                    outOfOrderMonifiles = true;

                }

            }
            section = next;

        }

        if( outOfOrderMonifiles ) {

            // Five lines stacked at offsets of 1.25 in the top right corner.
            this.notations.add( new Notation( "WARNING: moni files", NORTHEAST_CORNER, 0.0 ) );
            this.notations.add( new Notation( "have duplicate times", NORTHEAST_CORNER, 1.25 ) );
            this.notations.add( new Notation( "or out of order times.", NORTHEAST_CORNER, 2.5 ) );
            this.notations.add( new Notation( "Information may be", NORTHEAST_CORNER, 3.75 ) );
            this.notations.add( new Notation( "displayed incorrectly.", NORTHEAST_CORNER, 5.0 ) );

        }

    }

    /**
     * Holds a run of joined points as start and end times in seconds.
     */
    private class ConnectedSection implements Comparable {

        double tMin;

        double tMax;

        public ConnectedSection(double t1, double t2) {
            tMin = t1;
            tMax = t2;
        }

        @Override
        public int compareTo(Object o) {

            double value = ( (ConnectedSection) o ).tMin;
            if( tMin < value ) {
                return -1;
            }
            if( tMin > value ) {
                return 1;
            }
            // Equal start times are ordered by hash code, so the TreeSet keeps two runs with the
            // same start unless their hash codes are also equal.
            int hashCode = hashCode();
            int value1 = o.hashCode();
            if( hashCode < value1 ) {
                return -1;
            }
            if( hashCode > value1 ) {
                return 1;
            }

            return 0;

        }
    }

    /**
     * Collects points from every reader for this DOM, in the TreeSet's natural order of readers,
     * into one list. Bins are dtAverage hours when averaging, otherwise the span divided into
     * nTimeBins, e.g. 24 h gives 86.4 s bins.
     */
    private ArrayList getDataVsTime() {

        ArrayList points = new ArrayList();

        // The window is widened by 5 seconds on each side.
        double t1 = 3600. * timeLimits.min + t0 - 5.; // 5 seconds of wiggle room
        double t2 = 3600. * timeLimits.max + t0 + 5.; // 5 seconds of wiggle room

        double dt = averageOption.plotAverages ? 3600. * averageOption.dtAverage : 3600. * ( timeLimits.max - timeLimits.min ) / (double) nTimeBins;

        //
        // Check for files
        //
        if( moniFiles == null ) {

            return points;

        }

        HashMap moniFileMap = (HashMap) moniFiles.readerMaps.get( mbid );
        for( Iterator i = new TreeSet( moniFileMap.values() ).iterator(); i.hasNext(); ) {
            MultimonReader reader = (MultimonReader) i.next();
            ArrayList pointsN = null;

            try {
                if( plotType == RATE_PLOT_TYPE ) {

                    pointsN = reader.rateMinMaxList( t1, t2, dt );

                } else if( plotType == TEMPERATURE_PLOT_TYPE ) {

                    pointsN = reader.tempMinMaxList( t1, t2, dt );

                } else if( plotType == PRESSURE_PLOT_TYPE ) {

                    pointsN = reader.presMinMaxList( t1, t2, dt );

                } else if( plotType == VOLTAGE_PLOT_TYPE ) {

                    pointsN = reader.voltMinMaxList( t1, t2, dt );

                } else if( plotType == CURRENT_PLOT_TYPE ) {

                    pointsN = reader.currMinMaxList( t1, t2, dt );

                }

                if( pointsN != null ) {

                    points.addAll( pointsN );

                }

            } catch( IOException ee ) {

                // A read error is reported and that file skipped; the other files are still read.
                JOptionPane.showMessageDialog( this.frame, "File read error: " + reader.getFile().getAbsolutePath() + "\n" + ee.getMessage() );

            }

        }

        return points;

    }

    /**
     * Sums per-file histograms, each scaled by 0.001 to match the "N / 1000" axis label. When
     * averaging, each non-NaN averaged value counts once per dtAverage bin; otherwise the reader
     * bins the raw rates itself.
     */
    private Histogram makeHistogram() {

        Histogram h = new Histogram( nHistogramBins, valueLimits.min, valueLimits.max );

        double t1 = 3600. * timeLimits.min + t0;
        double t2 = 3600. * timeLimits.max + t0;

        //
        // Check for files
        //
        if( moniFiles == null ) {

            return h;

        }
        // The file list is refreshed here before reading, unlike in getDataVsTime.
        moniFiles.update();

        HashMap moniFileMap = (HashMap) moniFiles.readerMaps.get( mbid );
        for( Iterator i = new TreeSet( moniFileMap.values() ).iterator(); i.hasNext(); ) {
            MultimonReader reader = (MultimonReader) i.next();

            Histogram hN = null;
            try {
                // Only the rate histogram type fills hN; other types return an empty histogram.
                if( plotType == RATE_HISTOGRAM_TYPE ) {
                    if( averageOption.plotAverages ) {

                        hN = new Histogram( nHistogramBins, valueLimits.min, valueLimits.max );
                        ArrayList pointsN = reader.rateMinMaxList( t1, t2, 3600. * averageOption.dtAverage );
                        for( Iterator j = pointsN.iterator(); j.hasNext(); ) {
                            MultimonReader.Point point = (MultimonReader.Point) j.next();
                            if( !Double.isNaN( point.yavg ) ) {

                                hN.increment( point.yavg );

                            }

                        }
                    } else {

                        hN = reader.rateHistogram( nHistogramBins, valueLimits.min, valueLimits.max, t1, t2 );

                    }

                }

                if( hN != null ) {

                    h.add( hN, .001 );

                }

            } catch( IOException ee ) {

                JOptionPane.showMessageDialog( this.frame, "File read error: " + reader.getFile().getAbsolutePath() + "\n" + ee.getMessage() );

            }

        }
        return h;

    }

}
