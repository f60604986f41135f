/*
 * Renders a text panel for one module: a title label built from the enabled naming options, a "Lux
 * Rates" heading, and a table with one row for each lux rate of each LuxRatePlot held in
 * opticalSensitivityPlotPanels. refreshText first fixes the eight column widths from sample
 * strings. It then prints a header spanning the three rate columns, the column labels and the data
 * rows, and ends the grid with stopGrid.
 */
package icecube.display;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LuxRateText extends OpticalSensitivityTextPanel{

    /**
     * The pattern gives 16 characters, the same length as the "2222.22.22-22:22" sample used to
     * size the date/time column.
     */
    private DateFormat dateTimeFormatter=new SimpleDateFormat("yyyy.MM.dd-HH:mm");
    private DecimalFormat oneTenthFormatter=new DecimalFormat("0.0");
    private DecimalFormat integerFormatter=new DecimalFormat("0");
    
    public LuxRateText(Long mbid,DOMNames domNames,int fontSize){
        super(mbid,domNames,fontSize);
    }

    protected void refreshText(){

        int panelFontSize=getPanelFontSize();
        // The title is drawn at 1.5 times the panel font size in integer math, so a size of 11
        // gives 16.
        setDrawingFontSize(panelFontSize*3/2);
        
        // Parts are joined with " / " in the order DOM ID, MBID, nickname. Each part is used only
        // when its show flag is set, and the DOM ID only when it is non-null. The nickname is used
        // only when it is non-null and non-empty. With no domNames, or no part added, the MBID
        // text alone is used.
        String withLabel=null;
        if(domNames!=null){
            if(showDOMID){
                String labelOfSpecifiedType=domNames.domID(mbid);
                if(labelOfSpecifiedType!=null){
                    withLabel=labelOfSpecifiedType;
                }
            }
            if(showMBID){
                if(withLabel==null){
                    withLabel=DOMNames.longToString(mbid);
                }else{
                    withLabel=withLabel+" / "+DOMNames.longToString(mbid);
                }
            }
            if(showNickname){
                String labelOfSpecifiedType=domNames.nickname(mbid);
                if(labelOfSpecifiedType!=null && !labelOfSpecifiedType.equals("")){
                    if(withLabel==null){
                        withLabel=labelOfSpecifiedType;
                    }else{
                        withLabel=withLabel+" / "+labelOfSpecifiedType;
                    }
                }
            }
        }
        if(withLabel==null){
            withLabel=DOMNames.longToString(mbid);
        }
        print(withLabel,1,Color.black);
        processLine();
        
        setDrawingFontSize(panelFontSize);
        addVerticalSpace(panelFontSize/2);
        
        print("Lux Rates",1,Color.black);
        processLine();
        
        addVerticalSpace(panelFontSize/2);
        
        setExtraLeading(0.1f*panelFontSize);
        // The equal fractions are only a starting layout. The row of sample strings below is
        // printed so that setColumnWidthsFromText can work from it, and deleteLine then removes
        // that row so it never shows.
        setColumnWidthsByFraction(new float[] {0.1f,0.1f,0.1f,0.1f,0.1f,0.1f,0.1f,0.1f});
            
        printToNextColumn("Temp (\u00b0C)",0,Color.black);
        printToNextColumn("2222.22.22-22:22",0,Color.black);
        printToNextColumn("PSL3-3T2.03",0,Color.black);
        printToNextColumn("FW",0,Color.black);
        printToNextColumn("\u03bb, nm",0,Color.black);
        printToNextColumn("222222",0,Color.black);
        printToNextColumn("222222",0,Color.black);
        printToNextColumn("222222+2222",0,Color.black);
        setColumnWidthsFromText(panelFontSize/4,1);
        deleteLine();


        // Columns 5 to 7 are Raw, Dark and Subtracted, so this header spans just the rate columns;
        // the range is then set back to all eight.
        setGridRange(5,7);
        printToRange("Rate (Hz)",5,7,0,Color.black);
        processLine();
        setGridRange(0,7);
        
        printToNextColumn("Temp (\u00b0C)",0,Color.black);
        printToNextColumn("Date/Time",0,Color.black);
        printToNextColumn("Test Station",0,Color.black);
        printToNextColumn("FW",0,Color.black);
        printToNextColumn("\u03bb, nm",0,Color.black);
        printToNextColumn("Raw",0,Color.black);
        printToNextColumn("Dark",0,Color.black);
        printToNextColumn("Subtracted",0,Color.black);
        processLine();

        // Every rate row of one plot repeats that plot's temperature, start date and test station.
        // startTime is in seconds, so 1.5e9 becomes 1.5e12 ms for Date.
        for(LuxRatePlot luxRatePlot:(ArrayList<LuxRatePlot>)opticalSensitivityPlotPanels){
            MultimonReader.LuxRateList luxRateList=luxRatePlot.getLuxRateList();
            double temperature=luxRatePlot.getTemperature();
            Date date=new Date((long)(luxRateList.startTime*1000.0));
            String testStationName=TestStationCalibration.getStationName(mbid,date);
            
            for(MultimonReader.LuxRate rate:(Iterable<MultimonReader.LuxRate>)luxRateList){

                // A NaN temperature still prints an empty cell, so the later values stay in their
                // own columns.
                if(!Double.isNaN(temperature)){
                    printToNextColumn(oneTenthFormatter.format(temperature),0,Color.black);
                }else{
                    printToNextColumn("",0,Color.black);
                }
                if(date!=null){
                    printToNextColumn(dateTimeFormatter.format(date),0,Color.black);
                }else{
                    printToNextColumn("",0,Color.black);
                }
                if(testStationName!=null){
                    printToNextColumn(testStationName,0,Color.black);
                }else{
                    printToNextColumn("",0,Color.black);
                }
                printToNextColumn(integerFormatter.format(rate.filter),0,Color.black);
                printToNextColumn(integerFormatter.format(rate.wavelength),0,Color.black);
                printToNextColumn(integerFormatter.format(rate.rate),0,Color.black);
                printToNextColumn(integerFormatter.format(rate.darkRate),0,Color.black);
                // The background-subtracted rate and its uncertainty are rounded by
                // DecimalFormat's default half-even mode, so 1234.6 and 12.4 print as 1235±12.
                printToNextColumn(integerFormatter.format(rate.rateCorr)+
                                  "\u00b1"+
                                  integerFormatter.format(rate.rateCorrUncertainty),
                                  0,Color.black);
                processLine();
            }
        }
        stopGrid();
    }
}
