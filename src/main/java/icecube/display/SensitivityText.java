/*
 * Lays out the text card for one DOM: a title line naming the module, a heading, and then a grid
 * with one row per sensitivity plot held by the superclass. refreshText calls the superclass
 * drawing methods in a fixed order: set the font size, print cells, then processLine to commit
 * each row. Column widths are measured from a row of widest sample texts, which is deleted before
 * the real rows are added. Missing values print as empty cells, so every row keeps eight cells
 * under the header.
 */
package icecube.display;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Text card describing the optical sensitivity data and metadata for DOM</p>
 * 
 */
public class SensitivityText extends OpticalSensitivityTextPanel 
{
	/** Formatters for dates and for values shown to one tenth precision */
	private DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
	/**
	 * "0.0" rounds to one decimal, so 23.456 becomes 23.5; the date pattern gives text as wide as
	 * the sizing sample "2222.22.22-22:22".
	 */
	private DecimalFormat oneTenthFormatter = new DecimalFormat("0.0");
	
	/** Create a new sensitivity text label  */
    public SensitivityText(Long mbid, DOMNames domNames, int fontSize)
    {
        super(mbid, domNames, fontSize);
    }
    
    
    /** 
     * Refresh the text card from the available data.
     */
    protected void refreshText()
    {
    	// All sizes below come from this value by integer arithmetic: with 12 the title is drawn
    	// at 18, each half-spacing is 6 and the extra leading is 1.2.
    	int panelFontSize = getPanelFontSize();
    	
    	// Print domID, MBID, etc. in title line by itself
    	setDrawingFontSize(3*panelFontSize/2);
    	
    	// Each enabled part gets a " / " prefix only if an earlier part was set, so a missing
    	// domID or empty nickname leaves no stray separator; if nothing was added, the MBID alone
    	// is used.
    	String title = null;
    	if (domNames != null) {
    		if (showDOMID) {
    			// Make sure MB ID exists in domNames table
    			String temp = domNames.domID(mbid);
    			if (temp != null)
    				title = temp;
    		}
    		
    		if (showMBID) {
    			if (title==null)
    				title = DOMNames.longToString(mbid);
    			else
    				title += " / "+DOMNames.longToString(mbid);    			
    		}
    		
    		if (showNickname) {
    			String temp = domNames.nickname(mbid);
    			if (temp != null && !temp.equals("")) {
	    			if (title==null)
	    				title = temp;
	    			else
	    				title += " / "+temp;    			
    			}
    		}
    	}
    	if (title==null)
    		title = DOMNames.longToString(mbid);
    	
   		print(title, 1, Color.black);
    	processLine();
    	
		// Print the title for the graphs
    	setDrawingFontSize(panelFontSize);
    	addVerticalSpace(panelFontSize*1/2);
		print("Optical Sensitivity", 1, Color.black);
		processLine();
		addVerticalSpace(panelFontSize*1/2);
    	
    	setExtraLeading((float) 0.10*panelFontSize);
    	float[] equalFractions = {(float) 0.10, (float) 0.10, (float) 0.10, (float) 0.10, (float) 0.10, (float) 0.10, (float) 0.10, (float) 0.10};
    	// Eight fractions, one per column printed below; the widths are then recomputed from the
    	// sample text.
    	setColumnWidthsByFraction(equalFractions);
    	
    	// Sample widest texts, used only to size the columns
    	printToNextColumn("Temp (\u00B0C)", 0, Color.black);
    	printToNextColumn("2222.22.22-22:22", 0, Color.black);
    	printToNextColumn("PSL3-3T2.03", 0, Color.black);
   	    printToNextColumn("340nm", 0, Color.black);
   	    printToNextColumn("360nm", 0, Color.black);
   	    printToNextColumn("380nm", 0, Color.black);
   	    printToNextColumn("400nm", 0, Color.black);
    	printToNextColumn("\u03BB (\u00BD), nm", 0, Color.black);
    	
    	// Widths come from the sample row just printed, with panelFontSize/4 as the first argument
    	// (3 for a 12-point font), so that row must be printed before this call and deleted after
    	// it.
    	setColumnWidthsFromText(panelFontSize/4, 1);
    	
    	// Remove the line that was only used for sizing the columns
    	deleteLine();
    	
    	// Row for Sensitivity units
    	setGridRange(3,6);
    	// Counting from 0 in the print order below, columns 3 to 6 are the four wavelength
    	// columns, so this label spans just those.
    	printToRange("Apparent efficiency, %", 3, 6, 0, Color.black);
    	processLine();
    	
    	//Row for column units
    	setGridRange(0,7);
    	// Each cell goes into the next column in turn, so this order must match both the sizing
    	// row and the per-plot cells.
    	printToNextColumn("Temp (\u00B0C)", 0, Color.black);
    	printToNextColumn("Date/Time", 0, Color.black);
    	printToNextColumn("Test Station", 0, Color.black);
		printToNextColumn("340nm", 0, Color.black);
		printToNextColumn("360nm", 0, Color.black);
		printToNextColumn("380nm", 0, Color.black);
		printToNextColumn("400nm", 0, Color.black);
    	printToNextColumn("\u03BB (\u00BD), nm", 0, Color.black);
    	
    	processLine();
    	
    	// Each element is cast to SensitivityPlot, so the list must hold only that type; every
    	// pass prints exactly eight cells and then ends the row.
    	for (int i=0; i<opticalSensitivityPlotPanels.size(); i++)
    	{
 	
    		SensitivityPlot plot = (SensitivityPlot) opticalSensitivityPlotPanels.get(i);
    		
    		// First column for temp, formatted to 0.1 precision
    		double t = plot.getTemperature();
    		// NaN marks a missing value; an empty cell is printed instead so the following cells
    		// stay in their columns.
    		if (!Double.isNaN(t)) {
    			printToNextColumn(oneTenthFormatter.format(t), 0, Color.black);
    		} else {
    			printToNextColumn("", 0, Color.black);
    		}
    		    		
    		Date d = plot.getDate();
    		if (d != null) {
    			printToNextColumn(dateTimeFormatter.format(d), 0, Color.black);
    		} else {
    			printToNextColumn("", 0, Color.black);
    		}

			String stationName = plot.getStationName();
			if (stationName != null) {
				printToNextColumn(stationName, 0, Color.black);
			} else {
				printToNextColumn("", 0, Color.black);
			}
			
    		// The wavelengths passed here must match the 340 to 400 nm headers above.
    		double eff340 = plot.getEfficiency(340.0);
    		if (!Double.isNaN(eff340)) {
    			printToNextColumn(oneTenthFormatter.format(eff340), 0, Color.black);
    		} else {
    			printToNextColumn("", 0, Color.black);
    		}
    		
    		double eff360 = plot.getEfficiency(360.0);
    		if (!Double.isNaN(eff360)) {
    			printToNextColumn(oneTenthFormatter.format(eff360), 0, Color.black);
    		} else {
    			printToNextColumn("", 0, Color.black);
    		}
    		
    		double eff380 = plot.getEfficiency(380.0);
    		if (!Double.isNaN(eff380)) {
    			printToNextColumn(oneTenthFormatter.format(eff380), 0, Color.black);
    		} else {
    			printToNextColumn("", 0, Color.black);
    		}

    		double eff400 = plot.getEfficiency(400.0);
    		if (!Double.isNaN(eff400)) {
    			printToNextColumn(oneTenthFormatter.format(eff400), 0, Color.black);
    		} else {
    			printToNextColumn("", 0, Color.black);
    		}
    		
    		double l = plot.getLambdaHalf();
    		if (!Double.isNaN(l)) {
    			printToNextColumn(oneTenthFormatter.format(l), 0, Color.black);
    		} else {
    			printToNextColumn("", 0, Color.black);
    		}
    		
    		processLine();
    	}    	
    	
     	// With no plots, the card holds only the title, the heading and the two header rows.
     	stopGrid();
    }

    
}
