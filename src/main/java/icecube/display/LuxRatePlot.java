/*
 * Builds the drawable lists for a plot of corrected lux rate against wavelength for one DOM.
 * makeLists fills the paths, points and notations lists it inherits: each usable rate becomes a
 * symbol whose shape depends on its filter setting, plus a vertical error bar in one shared black
 * path. The date and temperature notations are added last. A null rate list leaves all three lists
 * empty, with no title or limits set.
 */
package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.freehep.graphics2d.VectorGraphics;

/**
 * This class contains extensions to the default PlotPanel
 * which define GeneralPaths and specifications for plotting
 * lux rates against wavelength.
 */
class LuxRatePlot extends OpticalSensitivityPlotPanel {
/** The format for dates associated with each line */
    private DateFormat      dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
    private DecimalFormat   tempFormatter = new DecimalFormat("0.0");


    
    public LuxRatePlot(Long mbid,     double allDOMsTemp,    MultimonReader.LuxRateList rateList, 
                    DOMNames names,  Insets insets,  int fontSize             ){
        super(mbid, null, allDOMsTemp, rateList, null, names, insets, fontSize);
    }

    public void makeLists(){
    
        paths = new ArrayList();
        points = new ArrayList();
        notations = new ArrayList();
        
        // Returning here skips setupTitle and setLimits as well as the notations.
        if(luxRateList == null) return;        
        
        // All error bars share this single path as separate segments, because each one starts with
        // moveTo.
        Path            path = new Path();
        GeneralPath generalPath = new GeneralPath();
        path.generalPath = generalPath;
        path.color       = Color.black;
        path.stroke      = new BasicStroke();
        paths.add(path);

        setupTitle();
        setLimits(300.,420., 2.0, 5.);
        setAxisLabels("Wavelength (nm)", "Log\u2081\u2080 Rate (Hz, corrected)");

        // Symbol type indexed by filter setting
        int[] symbolType = {VectorGraphics.SYMBOL_VLINE, VectorGraphics.SYMBOL_BOX,
            VectorGraphics.SYMBOL_CIRCLE, VectorGraphics.SYMBOL_UP_TRIANGLE,
            VectorGraphics.SYMBOL_DIAMOND, VectorGraphics.SYMBOL_STAR, VectorGraphics.SYMBOL_VLINE};

        MultimonReader.LuxRate luxRate;
        // log10(x) is computed as ln(x)/ln(10); for example, rateCorr 1000 plots at 3.
        double logTen = Math.log(10.);
        Iterator it = luxRateList.iterator();
        while(it.hasNext()){
            luxRate = (MultimonReader.LuxRate) it.next();
            if(luxRate.n == 0) continue;
            // Filters 1 to 5 index symbolType, so entries 0 and 6 are never used; filter 2, for
            // example, draws a box.
            if(luxRate.filter < 1 || luxRate.filter > 5) continue;
            // Non-positive rates are skipped because their logarithm is undefined.
            if(luxRate.rateCorr <= 0) continue;
            SymbolPlacement  symbolPlacement = new SymbolPlacement( luxRate.wavelength, 
                         Math.log(luxRate.rateCorr)/logTen, 10.,
                         Color.black, symbolType[luxRate.filter]);
            points.add(symbolPlacement);
            double lowRate  = luxRate.rateCorr-luxRate.rateCorrUncertainty;
            double highRate = luxRate.rateCorr+luxRate.rateCorrUncertainty;
            // The low end is clamped to 1 Hz, which is log 0; for example, 500±800 gives a bar
            // from log10(1300)≈3.11 down to 0.
            if(lowRate < 1) lowRate = 1.;
            generalPath.moveTo((float) luxRate.wavelength, (float)(Math.log(highRate)/logTen));
            generalPath.lineTo((float) luxRate.wavelength, (float)(Math.log(lowRate)/logTen));
        }
        
        String dateString = dateTimeFormatter.format(date);
        // One decimal place, so 21.347 becomes "21.3°C".
        String tempString = tempFormatter.format(temperature)+"\u00B0"+"C";
        Notation notation = new Notation(dateString, NORTHWEST_CORNER, 0.);
        notations.add(notation);
        // Both notations sit in the northwest corner, at offsets 0 and 1.2 respectively.
        notation = new Notation(tempString, NORTHWEST_CORNER, 1.2);
        notations.add(notation);

    }

}
