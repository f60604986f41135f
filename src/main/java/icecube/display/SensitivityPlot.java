package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.freehep.graphics2d.VectorGraphics;

/**
   Graph of the glass effic vs wavelength, with uncertainties.
*/
class SensitivityPlot extends OpticalSensitivityPlotPanel
{
   // false for a degenerate set of inputs (nil or zero rates)
   private boolean sensitivityResultsValid = false;
   /**
    * Efficiency at 400 nm as a fraction; it is scaled by 100 only when drawn.
    */
   private double effic400;
   private double effic400Uncertainty;
   /**
    * Ends up sorted by wavelength with at most one entry per wavelength.
    */
   private ArrayList bestMeasurementList = new ArrayList();  // cast to Measurement
   /**
    * Multiplier taking the optical efficiency at 400 nm onto effic400; all other wavelengths are
    * scaled by it.
    */
   private double scaleFactor;
   private double scaleFactorUncertainty;
   /**
    * True when the test station gives a relative rate of 0 and the typical ratio is used in its
    * place; the plot then draws dotted.
    */
   private boolean uncalibrated;
   
   private DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
   private DecimalFormat tempFormatter = new DecimalFormat("0.0");

      
   /**
      Constructor takes all inputs upon which the displayed result depends.
      <p>
      The laser measurement gives the efficiency at 400 nm.
      Efficiencies at the other wavelengths are measured relative to the
      reference PMT and scaled so that they agree with it at 400 nm.
   */
   public SensitivityPlot(
      Long mbid,
      Long refMBID,
      double allDOMsTemp,
      MultimonReader.LuxRateList luxRateList,
      MultimonReader.LuxRateList refLuxRateList,
      DOMNames domNames,
      Insets insets,
      int fontSize)
   {
      super(
         mbid,
         refMBID,
         allDOMsTemp,
         luxRateList,
         refLuxRateList,
         domNames,
         insets,
         fontSize);
      // Runs after super so the inherited rate lists, mbid and date are already set.
      calculateSensitivity();
   }


   /**
      Derive sensitivity from rates.
      <p>
      Missing or zero rates leave the results invalid.
   */
   private void calculateSensitivity()
   {
      // Every result is reset first, so an early return always leaves zeros and an invalid flag.
      sensitivityResultsValid = false;
      effic400 = 0.0;
      effic400Uncertainty = 0.0;
      bestMeasurementList = new ArrayList();  // cast to Measurement
      scaleFactor = 0.0;
      scaleFactorUncertainty = 0.0;
      
      if (refLuxRateList == null)
         // no reference rates - try again later
         return;

      if (luxRateList == null)
         // no rates - try again later
         return;
      
      // the reference PMT itself is not calibrated here
      if (ReferenceBoards.isRefPMTBoard(mbid.longValue()))
         return;

      // glass laser effic measurement
      MultimonReader.LuxRate rate = null;

      // The laser entry through filter 1; only the first such entry counts.
      for (int i=0; i<luxRateList.size(); i++) {
         MultimonReader.LuxRate r = (MultimonReader.LuxRate)luxRateList.get(i);
         
         if (r.source==MultimonReader.LuxRate.LASER && r.filter==1) {
            rate = r;      // r is a laser rate through #1 filter
            break;         // use 1st laser set of rates
         }
      }


      // laser measurement on reference PMT
      MultimonReader.LuxRate refRate = null;

      for (int i=0; i<refLuxRateList.size(); i++) {
         MultimonReader.LuxRate r = (MultimonReader.LuxRate)refLuxRateList.get(i);
         
         if (r.source==MultimonReader.LuxRate.LASER && r.filter==1) {
            refRate = r;   // r is a laser rate through #1 filter
            break;         // use 1st laser set of rates
         }
      }
      
      // Either side missing leaves the results invalid.
      if (rate==null || refRate==null)
         // try again later
         return;
   
      // ratio to reference
      double ratio;
      double ratioUncertainty;
   
      {
      double numerator = rate.rateCorr;
      double denominator = refRate.rateCorr;
   
      if (numerator==0.0 || denominator==0.0)
         // don't try dividing by 0 - try again later
         return;

      ratio = numerator / denominator;

      double uNumerator = rate.rateCorrUncertainty;
      double uDenominator = refRate.rateCorrUncertainty;
      
      // Relative errors add in quadrature for a quotient. Example: 2% on each rate gives ratio
      // times sqrt(0.0004+0.0004), about 2.8%.
      ratioUncertainty = ratio * Math.sqrt(
         (uNumerator*uNumerator) / (numerator*numerator) +
         (uDenominator*uDenominator) / (denominator*denominator));
      }

      {
      final double RAYLEIGH_DEPTH = 16.51;
      // 0.8726666666666666 rad is 50 degrees.
      final double FARTHEST_PMT_LAT_ANGLE = 0.8726666666666666;   // rad, 50 deg

      // spherical cap area: 2 pi (1 - cos theta) r^2
      double solidAngle =
         (1.0 - Math.cos(FARTHEST_PMT_LAT_ANGLE)) * 2.0 * 3.1416 *
            RAYLEIGH_DEPTH * RAYLEIGH_DEPTH;      

      double relativeRate =
         TestStationCalibration.getRelativeRate(mbid, date);
   
      uncalibrated = relativeRate==0.0;

      if (uncalibrated)
         // can't calibrate this DOM
         // but calibrate it anyway, under pretense that it has same relative
         // rate as the typical DOM connected to this reference PMT board
         relativeRate = TestStationCalibration.getTypicalRatio(refMBID, date);
      
      double domCE =
         TestStationCalibration.getCalibSensitivity(refMBID, date);

      // Uncertainty scales by the same factor; the calibration inputs add no error of their own.
      double factor = domCE / relativeRate / solidAngle;

      effic400 = ratio * factor;
      effic400Uncertainty = ratioUncertainty * factor;
      }

      {
      // convert adjacent optical rates to efficiency
      
      // consider optical rates >= threshold to be OK
      final double threshold = 10000.0;
   
      // transform the table of LuxRates into a list of best measurements
      bestMeasurementList = new ArrayList();

      for (int i=0; i<luxRateList.size(); i++) {
         MultimonReader.LuxRate glassLuxRate = (MultimonReader.LuxRate)luxRateList.get(i);

         // optical measurements only
         if (glassLuxRate.source != MultimonReader.LuxRate.MONOCHROMATOR)
            continue;
            
         int bestIndex = -1;
         Measurement best = null;
         
         for (int j=0; j<bestMeasurementList.size(); j++) {
            best = (Measurement)bestMeasurementList.get(j);
            
            // Exact double equality; wavelengths only a little apart make separate entries.
            if (glassLuxRate.wavelength == best.wavelength) {
               bestIndex = j;
               // bestIndex >= 0 implies there is a best so far
               break;
            }
         }
         
         if (bestIndex >= 0) {
            // is the new measurement better than the best so far?
            
            if (glassLuxRate.rateCorr >= threshold &&
               glassLuxRate.filter > best.filter) {
               
               // remove the worse measurement
               bestMeasurementList.remove(bestIndex);
            }
            else {
               if (best.rateCorr < threshold &&
                  glassLuxRate.filter < best.filter) {
                  
                  // remove the worse measurement
                  bestMeasurementList.remove(bestIndex);
               }
               else
                  // keep the best so far
                  continue;
            }
         }
            
         // here if new is better than the best so far, or the first one

         Measurement m = new Measurement();
         m.wavelength = glassLuxRate.wavelength;
         m.filter = glassLuxRate.filter;
         m.rateCorr = glassLuxRate.rateCorr;
         m.rateCorrUncertainty = glassLuxRate.rateCorrUncertainty;
         bestMeasurementList.add(m);
      }

      // transform the best measurements from optical rates to efficiency
      for (int i=0; i<bestMeasurementList.size(); i++) {
         Measurement m = (Measurement)bestMeasurementList.get(i);

         // use the first matching optical reference rate
         for (int j=0; j<refLuxRateList.size(); j++) {
            MultimonReader.LuxRate refLuxRate = (MultimonReader.LuxRate)refLuxRateList.get(j);
            // The reference must match source, filter and wavelength. With no match the
            // measurement keeps efficiency 0 and is skipped when drawn.
            if (refLuxRate.source!=MultimonReader.LuxRate.MONOCHROMATOR ||
               refLuxRate.filter!=m.filter || refLuxRate.wavelength!=m.wavelength)
               continue;
               
            double wlRatio, ratioU;

            {
            double num = m.rateCorr;
            double denom = refLuxRate.rateCorr;
         
            // A zero rate leaves efficiency at 0, which marks the point bad further on.
            if (num==0.0 || denom==0.0)
               // don't try dividing by 0; efficiency stays zero
               break;
      
            wlRatio = num / denom;
      
            double uNum = m.rateCorrUncertainty;
            double uDenom = refLuxRate.rateCorrUncertainty;
            
            ratioU = wlRatio * Math.sqrt(
               (uNum*uNum) / (num*num) +
               (uDenom*uDenom) / (denom*denom));
            }         
   
            double refTypicalEffic =
               TestStationCalibration.getRefPMTSensitivity(refMBID, m.wavelength);
               
            m.efficiency = wlRatio * refTypicalEffic;
            // Equal to refTypicalEffic * ratioU, in the same absolute units as efficiency.
            m.efficiencyUncertainty = m.efficiency * ratioU / wlRatio;

            break;
         }
      }

      //      
      //   scale factor from the laser result at 400 nm
      //      
      scaleFactor = 0.0;
      scaleFactorUncertainty = 0.0;
      
      // find the 400 nm data point and use it to scale up 
      for (int i=0; i<bestMeasurementList.size(); i++) {
         Measurement m = (Measurement)bestMeasurementList.get(i);
         // Exact comparison; a point at 399.9 nm would not serve as the scale anchor.
         if (m.wavelength != 400.0)
            continue;
   
         // Results stay invalid, scaleFactor is left at 0, and the list is not re-sorted.
         if (m.efficiency == 0.0)
            // zero efficiency because of bad denominator  
            // result is invalid
            return;

         // here when valid result
         scaleFactor = effic400 / m.efficiency;
         
         scaleFactorUncertainty = scaleFactor * Math.sqrt(
            square(effic400Uncertainty / effic400) +
            square(m.efficiencyUncertainty / m.efficiency));
         
         break;
      }

      // Without a 400 nm point there is no scale factor, and the results stay invalid.
      if (scaleFactor == 0.0)
         return;
   
      // sort by wavelength; measurements at an equal wavelength are dropped
      TreeSet measurementSet = new TreeSet(bestMeasurementList);
      bestMeasurementList = new ArrayList(measurementSet);
      
      sensitivityResultsValid = true;
      }
   }


   /**
      Make three lists.
      Each list contains an ordered set of drawing commands
      unique to a particular drawing element (path, points, or notation).
   */
   public void makeLists()
   {
      paths = new ArrayList();
      points = new ArrayList();
      notations = new ArrayList();
      setupTitle();

      // Limits are set before the validity check, so empty axes are drawn even without results.
      setLimits(300.0, 410.0, 0.0, 40.0);
      setAxisLabels("Wavelength (nm)", "Apparent Efficiency (%)");

      if (!sensitivityResultsValid)
         return;

      
      // 1.st = result at 400 nm
      PlotPanel.Path path = new PlotPanel.Path();
      GeneralPath form1 = new GeneralPath();
      path.generalPath = form1;
      path.color = Color.BLACK;
      path.stroke = new BasicStroke();

      final float DOTTED_PATH_LEN = 1.0f;
      final float DOTTED_SPACE_LEN = 2.0f;

      if (uncalibrated)
         // non-calibratable board, mark its path as such      
         path.stroke = new BasicStroke(
            1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
            10.0f, new float[]{DOTTED_PATH_LEN, DOTTED_SPACE_LEN}, 0f);

      paths.add(path);

      // A vertical error bar of plus and minus one uncertainty, in percent.
      form1.moveTo(400.0f, (float)(100.0 * (effic400-effic400Uncertainty)));
      form1.lineTo(400.0f, (float)(100.0 * (effic400+effic400Uncertainty)));

      points.add(
         new PlotPanel.SymbolPlacement(
            400.0, 100.0*effic400, 5.0, Color.BLACK, VectorGraphics.SYMBOL_BOX));

      
      // 2.nd = results scaled at other wavelengths
      for (int i=0; i<bestMeasurementList.size(); i++) {
         Measurement m = (Measurement)bestMeasurementList.get(i);

         // 400 nm is already drawn from the laser result above.
         if (m.wavelength == 400.0)
            continue;

         if (m.efficiency == 0.0)
            // zero efficiency because of bad denominator in OPTICAL measurement 
            continue;

         double e = m.efficiency * scaleFactor;
         // Quadrature of relative errors; if scaleFactor is 0 this divides 0 by 0 and gives NaN.
         double du = e * Math.sqrt(
            square(m.efficiencyUncertainty / m.efficiency) +
            square(scaleFactorUncertainty / scaleFactor));
            
         form1.moveTo((float)m.wavelength, (float)(100.0 * (e-du)));
         form1.lineTo((float)m.wavelength, (float)(100.0 * (e+du)));

         points.add(
            new PlotPanel.SymbolPlacement(
               m.wavelength, 100.0*e, 5.0, Color.BLACK, VectorGraphics.SYMBOL_BOX));
         }


      // notations
      String dtLabel = dateTimeFormatter.format(date);
      String tempLabel = tempFormatter.format(temperature) + "\u00B0C";
      
      notations.add(new PlotPanel.Notation(dtLabel, NORTHEAST_CORNER, 0d));         // top line
      notations.add(new PlotPanel.Notation(tempLabel, NORTHEAST_CORNER, 1.2d));     // below date
   }


   /**
      @return true if there is a valid shape to draw.
   */
   protected boolean isDataValid()
   {
      return sensitivityResultsValid;
   }


   /**
      @return wavelength at which efficiency is half of effic400.
      nan on error.
      @see #isDataValid
   */
   protected double getLambdaHalf()
   {
      // lower and upper measurements
      Measurement lower = null;
      Measurement upper = null;
         
      // scale up and find bounding points
      for (int i=0; i<bestMeasurementList.size(); i++) {
         Measurement m = (Measurement)bestMeasurementList.get(i);

         if (m.wavelength < 330.0)
            // measurements below 330 nm are not used
            continue;

         if (m.efficiency == 0.0)
            // zero efficiency marks a bad point (no reference rate)
            continue;
            
         double effic = m.efficiency * scaleFactor;

         // Points below half of effic400 are lower candidates and the rest upper, each keeping the
         // one closest to 400 nm. This assumes efficiency rises with wavelength.
         if (effic < 0.5*effic400) {
            if (lower == null)
               // 1.st point
               lower = m;
            else
               // upcoming point is better if it's closer to lam400
               if (m.wavelength > lower.wavelength)
                  lower = m;
         }
         else
            if (effic >= 0.5*effic400) {
               if (upper == null)
                  // 1.st point
                  upper = m;
               else
                  // upcoming point is better if it's closer to lam400
                  if (m.wavelength < upper.wavelength)
                     upper = m;
            }
      }

      if (lower==null || upper==null)
         // no measurement on one side of the half point
         return Double.NaN;
      else {
         // interpolate the two nearest points = successful result
         double fraction = (0.5*effic400 - lower.efficiency*scaleFactor) /
            (upper.efficiency - lower.efficiency) / scaleFactor;

         return (1.0 - fraction) * lower.wavelength +
            fraction * upper.wavelength;
      }
   }


   /**
      @return sensitivity in percent at given wavelength,
      as by the first measurement closer than 1 nm.
      NaN on error: invalid results, or a wavelength with no close measurement.
      @see #getLambdaList
   */
   protected double getEfficiency(double wavelength)
   {
      if (!sensitivityResultsValid)
         return Double.NaN;

      for (int j=0; j<bestMeasurementList.size(); j++) {
         Measurement m = (Measurement)bestMeasurementList.get(j);
         double delta = m.wavelength - wavelength;

         // The list is sorted, so the shortest wavelength within 1 nm wins.
         if (delta>-1.0 && delta<1.0)
            return 100.0 * m.efficiency * scaleFactor;
      }

      return Double.NaN;
   }


   /**
      @return sorted array of the wavelengths of the optical reference rates.
      Null if there are no reference rates.
   */
   protected double[] getLambdaList()
   {      
      if (refLuxRateList == null)
         return null;

      if (refLuxRateList.size() == 0)
         return null;

      // sorted list of unique wavelengths      
      SortedSet wavelengths = new TreeSet();

      for (int i=0; i<refLuxRateList.size(); i++) {
         MultimonReader.LuxRate rate = (MultimonReader.LuxRate)refLuxRateList.get(i);

         // Only optical (monochromator) wavelengths; the set sorts them and drops duplicates.
         if (rate.source==MultimonReader.LuxRate.MONOCHROMATOR)
            wavelengths.add(new Double(rate.wavelength));
      }

      ArrayList list = new ArrayList(wavelengths);
      double[] array = new double[list.size()];

      for (int i=0; i<array.length; i++)
         array[i] = ((Double)list.get(i)).doubleValue();

      return array;
   }
   


   /*
    * inner classes
    */

   private class Measurement implements Comparable
   {
      double wavelength;
      int filter;
      double rateCorr;
      double rateCorrUncertainty;
      double efficiency;
      double efficiencyUncertainty;

      /**
         Defines sort order by increasing wavelength.
      */
      public int compareTo(Object other)
      {
         // Consistent with equals only on wavelength, which is why the TreeSet drops equal
         // wavelengths.
         return
            (new Double(wavelength)).compareTo(new Double(((Measurement)other).wavelength));
      }
   }


   private double square(double x) {return x*x;}
}
