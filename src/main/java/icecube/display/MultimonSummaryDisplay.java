package icecube.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.png.PNGExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.util.export.ExportFileType;

// MultimonSummaryDisplay is used to make selected DOM monitoring plots for
// analysis and presentations.
public class MultimonSummaryDisplay extends JPanel
{
   private MultimonDisplay multimonDisplay;
   
   // plot configuration
   int displayNRows;
   int displayNCols;
   int fontSize;
   int bottomMargin;
   private Date d0;  // starting point for time axis
   
   // set up the Summary Display
   public MultimonSummaryDisplay(MultimonDisplay multimonDisplay)
   {
      // save reference to MultimonDisplay instance
      this.multimonDisplay = multimonDisplay;
      
      // set up the GUI
      createWindowAndGUI();
   }


   
   
   // clearDisplay() - removes all previous plots
   public void clearDisplay()
   {
      // The Display button is made the default again so that pressing Enter redraws the plots
      // after they have been cleared.
      frame.getRootPane().setDefaultButton(displayButton);
      allPagesPanel.removeAll();
      allPagesPanel.repaint();
   }
   
   
   
   // plot data limits
   private PlotLimits hourLimits = new PlotLimits();
   private PlotLimits rateLimits = new PlotLimits();
   private PlotLimits tempLimits = new PlotLimits();
   private PlotLimits presLimits = new PlotLimits();
   private PlotLimits voltLimits = new PlotLimits();
   
   // GUI components for function buttons
   JButton mainWindowButton;
   JButton displayButton;
   JButton exportButton;
   
   // GUI components for date displayed on plot
   private JFormattedTextField startDateField;
   
   // GUI components for time range limits
   private JFormattedTextField minHourField;
   private JFormattedTextField maxHourField;
   
   // GUI components for rates limits and checkbox
   private JCheckBox ratesCheckBox;
   private JFormattedTextField minRateField;
   private JFormattedTextField maxRateField;
   
   // GUI components for temperature limits and checkbox
   private JCheckBox tempsCheckBox;
   private JFormattedTextField minTempField;
   private JFormattedTextField maxTempField;
   
   // GUI components for pressure limits and checkbox
   private JCheckBox pressCheckBox;
   private JFormattedTextField minPresField;
   private JFormattedTextField maxPresField;
   
   // GUI components for voltage limits and checkbox
   private JCheckBox voltsCheckBox;
   private JFormattedTextField minVoltField;
   private JFormattedTextField maxVoltField;
   
   // GUI components for error bars radio buttons
   private JRadioButton errorBarsOffButton = new JRadioButton("None");
   private JRadioButton errorBarsMinMaxButton =
                                    new JRadioButton("Minimum and maximum");
   private JRadioButton errorBarsSigmaButton =
                                      new JRadioButton("Sigma of distribution");
   private JRadioButton errorBarsSigmaMeanButton =
                                      new JRadioButton("Uncertainty of mean");
   private ButtonGroup errorBarsButtonGroup = new ButtonGroup();
   
   // GUI components for configuring the display
   private JFormattedTextField displayNRowsField;
   private JFormattedTextField displayNColsField;
   private JFormattedTextField fontSizeField;
   private JFormattedTextField bottomMarginField;
   private JLabel bottomMarginLabel;
   private JCheckBox domIDCheckBox;
   private JCheckBox nicknameCheckBox;
   private JCheckBox mbidCheckBox;
   private JCheckBox positionCheckBox;
   private boolean defaultDOMIDCheckBox = false;
   private boolean defaultMBIDCheckBox = false;
   private boolean defaultNicknameCheckBox = true;
   private boolean defaultPositionCheckBox = true;

   
   // GUI top level components and supporting objects
   public JFrame frame;
   JPanel allPagesPanel;
   JScrollPane plotScrollPane;

   
   // createWindowAndGUI() - constructs the GUI for the Multimon plot display
   private void createWindowAndGUI()
   {
      frame = new JFrame("MultimonDisplay Summary");
      frame.setContentPane(this);
      frame.setDefaultCloseOperation(
                                   JFrame.HIDE_ON_CLOSE);
      setOpaque(true);
      setLayout(new GridBagLayout());
      GridBagConstraints widgetConstraint = new GridBagConstraints();
      
      // allocate panel for buttons and parameter settings
      JPanel mainPanel = new JPanel();
      // A width of 350 pins the control column. Its height of 0 is stretched by the VERTICAL fill
      // in the outer GridBagLayout.
      mainPanel.setPreferredSize(new Dimension(350,0));
      mainPanel.setLayout(new GridBagLayout());
      mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
      widgetConstraint.fill = GridBagConstraints.VERTICAL;
      widgetConstraint.weightx = 0.0;
      widgetConstraint.weighty = 1.0;
      add(mainPanel,widgetConstraint);


      
      // set up frame and pane for the DOM plots
      allPagesPanel = new JPanel();
      plotScrollPane = new JScrollPane(allPagesPanel,
                              JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                              JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      widgetConstraint.fill = GridBagConstraints.BOTH;
      widgetConstraint.weightx = 1.0;
      add(plotScrollPane,widgetConstraint);
      
      
      
      
      // mainPanel
      // +---------------+
      // | Main          |
      // | [Menus...]    |
      // | [Error bars]  |
      // | [Time range]  |
      // | [Rate range]  |
      // | [Temp range]  |
      // | [Pres range]  |
      // | [Volt range]  |
      // | [Plot config] |
      // +---------------+
      
      // This common size is used for menu buttons to make their appearance
      // consistent.  The height of a standard text box is used for the
      // start date field.
      Dimension commonButtonSize =
                                 new JButton("XXXXXmm").getPreferredSize();
      double commonControlHeight =
                                 new JTextField().getPreferredSize().getHeight();
      
      
      
      
      // Setup the GridBagLayout for the rows of the mainPanel by adding
      // a glue component at weighty = 1.0.
      GridBagConstraints panelConstraint = new GridBagConstraints();
      panelConstraint.fill = GridBagConstraints.HORIZONTAL;
      panelConstraint.weightx = 1.0;
      panelConstraint.weighty = 1.0;
      // This glue takes all of the extra vertical space at weighty 1.0, and the later rows are
      // added with weighty 0. This keeps the panel rows packed together instead of spread apart.
      mainPanel.add(Box.createVerticalGlue(),panelConstraint);
      panelConstraint.weighty = 0.0;
      
      
      
      
      
      
      // mainPanel row: menu buttons
      
      // main window button
      mainWindowButton = new JButton("Main");
      mainWindowButton.addActionListener(new MainWindowButtonHandler());
      
      // don't get focus ring when pushed, avoids ambiguity
      mainWindowButton.setFocusable(false);
      
      // menu panel
      JPanel menuPanel = new JPanel();
      menuPanel.setLayout(new BoxLayout(menuPanel,BoxLayout.Y_AXIS));
      menuPanel.setBorder(BorderFactory.createTitledBorder(
                                 BorderFactory.createLineBorder(Color.GRAY),
                                 "Select DOMs in Main Window"));

      // menu panel sub-panel
      JPanel mainWindowSubPanel = new JPanel();
      mainWindowSubPanel.setBorder(
                                 BorderFactory.createEmptyBorder(0,5,5,5));
      mainWindowSubPanel.setLayout(
                                 new BoxLayout(mainWindowSubPanel,BoxLayout.X_AXIS));
      mainWindowSubPanel.add(Box.createHorizontalGlue());
      mainWindowButton.setPreferredSize(commonButtonSize);
      mainWindowSubPanel.add(mainWindowButton);

      // assemble menu panel
      menuPanel.add(mainWindowSubPanel);
      
      // add menu panel to mainPanel
      panelConstraint.gridy = 1;
      mainPanel.add(menuPanel,panelConstraint);
      
      
      
      
      // mainPanel row: error bar radio buttons
      
      errorBarsButtonGroup.add(errorBarsOffButton);
      errorBarsButtonGroup.add(errorBarsMinMaxButton);
      errorBarsButtonGroup.add(errorBarsSigmaButton);
      errorBarsButtonGroup.add(errorBarsSigmaMeanButton);
      errorBarsOffButton.setSelected(true);
      
      // panel
      JPanel errorBarsPanel = new JPanel();
      errorBarsPanel.setLayout(new GridBagLayout());
      errorBarsPanel.setBorder(BorderFactory.createTitledBorder(
                                 BorderFactory.createLineBorder(Color.GRAY),
                                 "Error bars"));
      GridBagConstraints errorBarsConstraint = new GridBagConstraints();
      errorBarsConstraint.fill = GridBagConstraints.HORIZONTAL;
      errorBarsConstraint.anchor = GridBagConstraints.WEST;
      
      // add panel to mainPanel
      panelConstraint.gridy = 2;
      mainPanel.add(errorBarsPanel,panelConstraint);

      // construct error bars panel
      // width fixed to match control panel (no stretch or shrink)
      errorBarsConstraint.weightx = 1.0;
      errorBarsConstraint.weighty = 0.0;
      errorBarsConstraint.gridx = 0;
      // The 300-pixel rigid strut in column 0 fixes the panel's width so that it lines up with the
      // configuration panel below.
      errorBarsPanel.add(Box.createRigidArea(new Dimension(300,0)),
                         errorBarsConstraint);
      errorBarsConstraint.weightx = 0.0;
      errorBarsConstraint.weighty = 1.0;
      errorBarsConstraint.insets = new Insets(3,3,3,3);
      errorBarsConstraint.gridx = 0;
      
      errorBarsConstraint.gridy = 1;
      errorBarsPanel.add(errorBarsOffButton,errorBarsConstraint);
      errorBarsConstraint.gridy = 2;
      errorBarsPanel.add(errorBarsMinMaxButton,errorBarsConstraint);
      errorBarsConstraint.gridy = 3;
      errorBarsPanel.add(errorBarsSigmaButton,errorBarsConstraint);
      errorBarsConstraint.gridy = 4;
      errorBarsPanel.add(errorBarsSigmaMeanButton,errorBarsConstraint);
      
      
      
      
      // mainPanel row: define limits for time, rate, temp, press, volt
      
      // decimal formats with and without digit grouping
      DecimalFormat decFormat = new DecimalFormat(
                                    "############.######");
      DecimalFormat decGroupedFormat = new DecimalFormat(
                                    "###,###,###.######");
      
      // common selector for all of the number input boxes
      DefaultFormatterFactory commonNumberFormatFactory =
         new DefaultFormatterFactory(
                     new NumberFormatter(decGroupedFormat),
                     new NumberFormatter(decGroupedFormat),
                     new NumberFormatter(decFormat));

      // element for left edge of start hour range
      minHourField = new JFormattedTextField(commonNumberFormatFactory);
      
      // synchronize to main menu
      hourLimits.min = multimonDisplay.hourLimits.min;
      minHourField.setValue(new Double(hourLimits.min));
      
      // element for right edge of start hour range
      maxHourField = new JFormattedTextField(commonNumberFormatFactory);
      
      // synchronize to main menu
      hourLimits.max = multimonDisplay.hourLimits.max;
      maxHourField.setValue(new Double(hourLimits.max));
      
      // date displayed on plot
      startDateField = new JFormattedTextField(
                           DateFormat.getDateInstance(DateFormat.SHORT));
      
      // sync to initial date in multimonDisplay
      d0 = (Date)multimonDisplay.d0.clone();
      startDateField.setValue(d0);

      // checkbox for rates
      ratesCheckBox = new JCheckBox("Rate",true);
      ratesCheckBox.setFocusable(false);
      
      // element for left edge of rate range
      minRateField = new JFormattedTextField(commonNumberFormatFactory);
      
      // local rate limits are set here independently of multimonDisplay
      rateLimits.min = 0.0;
      
      minRateField.setValue(new Double(rateLimits.min));
      
      // element for right edge of rate range
      maxRateField = new JFormattedTextField(commonNumberFormatFactory);
      
      rateLimits.max = 1.0;
      maxRateField.setValue(new Double(rateLimits.max));
      
      // checkbox for temperatures
      tempsCheckBox = new JCheckBox("Temperature",true);
      tempsCheckBox.setFocusable(false);
      
      // element for left edge of temperature range
      minTempField = new JFormattedTextField(commonNumberFormatFactory);
      
      tempLimits.min = -40.0;
      minTempField.setValue(new Double(tempLimits.min));
      
      // element for right edge of temperature range
      maxTempField = new JFormattedTextField(commonNumberFormatFactory);
      
      tempLimits.max = 0.0;
      maxTempField.setValue(new Double(tempLimits.max));
      
      // checkbox for pressure
      pressCheckBox = new JCheckBox("Pressure",false);
      pressCheckBox.setFocusable(false);
      
      // element for left edge of pressure range
      minPresField = new JFormattedTextField(commonNumberFormatFactory);
      
      presLimits.min = 0.0;
      minPresField.setValue(new Double(presLimits.min));
      
      // element for right edge of pressure range
      maxPresField = new JFormattedTextField(commonNumberFormatFactory);
      
      presLimits.max = 100.0;
      maxPresField.setValue(new Double(presLimits.max));
      
      // checkbox for voltage
      voltsCheckBox = new JCheckBox("Voltage",false);
      voltsCheckBox.setFocusable(false);
      
      // element for left edge of voltage range
      minVoltField = new JFormattedTextField(commonNumberFormatFactory);
      
      voltLimits.min = 0.0;
      minVoltField.setValue(new Double(voltLimits.min));
      
      // element for right edge of voltage range
      maxVoltField = new JFormattedTextField(commonNumberFormatFactory);
      
      voltLimits.max = 2.0;
      maxVoltField.setValue(new Double(voltLimits.max));
      
      // name configuration
      domIDCheckBox =
         new JCheckBox("DOM ID",defaultDOMIDCheckBox);
      mbidCheckBox =
         new JCheckBox("MBID",defaultMBIDCheckBox);
      nicknameCheckBox =
         new JCheckBox("Nickname",defaultNicknameCheckBox);
      positionCheckBox =
         new JCheckBox("Position",defaultPositionCheckBox);
      domIDCheckBox.setFocusable(false);
      mbidCheckBox.setFocusable(false);
      nicknameCheckBox.setFocusable(false);
      positionCheckBox.setFocusable(false);
      domIDCheckBox.addActionListener(nameCheckBoxHandler);
      mbidCheckBox.addActionListener(nameCheckBoxHandler);
      nicknameCheckBox.addActionListener(nameCheckBoxHandler);
      positionCheckBox.addActionListener(nameCheckBoxHandler);
      
      
      // configuration options
      displayNRowsField = new JFormattedTextField(new DecimalFormat("#"));
      displayNRows = 2;
      displayNRowsField.setValue(new Integer(displayNRows));
      displayNColsField = new JFormattedTextField(new DecimalFormat("#"));
      displayNCols = 1;
      displayNColsField.setValue(new Integer(displayNCols));
      fontSizeField = new JFormattedTextField(new DecimalFormat("#"));
      fontSize = 12;
      fontSizeField.setValue(new Integer(fontSize));
      bottomMarginField = new JFormattedTextField(new DecimalFormat("#"));
      bottomMargin = 200;
      bottomMarginField.setValue(new Integer(bottomMargin));
      bottomMarginLabel = new JLabel("pt margin");
      
      // display & export buttons
      displayButton = new JButton("Display");
      displayButton.addActionListener(new DisplayButtonHandler());
      displayButton.setFocusable(false);
      exportButton = new JButton("Export");
      exportButton.addActionListener(new ExportButtonHandler());
      exportButton.setFocusable(false);
      
      // configuration options panel
      JPanel configPanel = new JPanel();
      configPanel.setLayout(new GridBagLayout());
      configPanel.setBorder(BorderFactory.createTitledBorder(
                                 BorderFactory.createLineBorder(Color.GRAY),
                                 "Configure Display"));
      GridBagConstraints configConstraint = new GridBagConstraints();
      configConstraint.fill = GridBagConstraints.HORIZONTAL;
      configConstraint.anchor = GridBagConstraints.WEST;
      
      // add panel to mainPanel
      panelConstraint.gridy = 3;
      mainPanel.add(configPanel,panelConstraint);
      
      // construct configuration options panel
      // width fixed to match control panel (no stretch or shrink)
      configConstraint.weightx = 1.0;
      configConstraint.weighty = 0.0;
      configConstraint.gridx = 0;
      // These struts in row 0 set the minimum width of each of the seven grid columns used by the
      // rows below.
      configPanel.add(Box.createRigidArea(new Dimension(40,0)),configConstraint);
      configConstraint.gridx = 1;
      configPanel.add(Box.createRigidArea(new Dimension(10,0)),configConstraint);
      configConstraint.gridx = 2;
      configPanel.add(Box.createRigidArea(new Dimension(80,0)),configConstraint);
      configConstraint.gridx = 3;
      configPanel.add(Box.createRigidArea(new Dimension(75,0)),configConstraint);
      configConstraint.gridx = 4;
      configPanel.add(Box.createRigidArea(new Dimension(10,0)),configConstraint);
      configConstraint.gridx = 5;
      configPanel.add(Box.createRigidArea(new Dimension(80,0)),configConstraint);
      configConstraint.gridx = 6;
      configPanel.add(Box.createRigidArea(new Dimension(20,0)),configConstraint);
      
      
      configConstraint.weightx = 0.0;
      configConstraint.weighty = 1.0;
      configConstraint.insets = new Insets(3,3,3,3);

      // start date
      configConstraint.gridy = 1;
      configConstraint.gridx = 0;
      configConstraint.gridwidth = 2;
      configPanel.add(new JLabel(" Times"),configConstraint);
      configConstraint.gridx = 2;
      configConstraint.gridwidth = 1;
      startDateField.setPreferredSize(new Dimension(80,(int)commonControlHeight));
      configPanel.add(startDateField,configConstraint);
      configConstraint.gridx = 3;
      configPanel.add(minHourField,configConstraint);
      configConstraint.gridx = 4;
      configPanel.add(new JLabel("to"),configConstraint);
      configConstraint.gridx = 5;
      configPanel.add(maxHourField,configConstraint);
      configConstraint.gridx = 6;
      configPanel.add(new JLabel("hrs"),configConstraint);
      
      // rate range
      configConstraint.gridy = 2;
      configConstraint.gridx = 0;
      configConstraint.gridwidth = 3;
      configPanel.add(ratesCheckBox,configConstraint);
      configConstraint.gridx = 3;
      configConstraint.gridwidth = 1;
      configPanel.add(minRateField,configConstraint);
      configConstraint.gridx = 4;
      configPanel.add(new JLabel("to"),configConstraint);
      configConstraint.gridx = 5;
      configPanel.add(maxRateField,configConstraint);
      configConstraint.gridx = 6;
      configPanel.add(new JLabel("kHz"),configConstraint);

      // temperature range
      configConstraint.gridy = 3;
      configConstraint.gridx = 0;
      configConstraint.gridwidth = 3;
      configPanel.add(tempsCheckBox,configConstraint);
      configConstraint.gridx = 3;
      configConstraint.gridwidth = 1;
      configPanel.add(minTempField,configConstraint);
      configConstraint.gridx = 4;
      configPanel.add(new JLabel("to"),configConstraint);
      configConstraint.gridx = 5;
      configPanel.add(maxTempField,configConstraint);
      configConstraint.gridx = 6;
      configPanel.add(new JLabel("C"),configConstraint);

      // pressure range
      configConstraint.gridy = 4;
      configConstraint.gridx = 0;
      configConstraint.gridwidth = 3;
      configPanel.add(pressCheckBox,configConstraint);
      configConstraint.gridx = 3;
      configConstraint.gridwidth = 1;
      configPanel.add(minPresField,configConstraint);
      configConstraint.gridx = 4;
      configPanel.add(new JLabel("to"),configConstraint);
      configConstraint.gridx = 5;
      configPanel.add(maxPresField,configConstraint);
      configConstraint.gridx = 6;
      configPanel.add(new JLabel("kPa"),configConstraint);

      // voltage range
      configConstraint.gridy = 5;
      configConstraint.gridx = 0;
      configConstraint.gridwidth = 3;
      configPanel.add(voltsCheckBox,configConstraint);
      configConstraint.gridx = 3;
      configConstraint.gridwidth = 1;
      configPanel.add(minVoltField,configConstraint);
      configConstraint.gridx = 4;
      configPanel.add(new JLabel("to"),configConstraint);
      configConstraint.gridx = 5;
      configPanel.add(maxVoltField,configConstraint);
      configConstraint.gridx = 6;
      configPanel.add(new JLabel("kV"),configConstraint);

      // plot configuration
      configConstraint.gridy = 6;
      
      configConstraint.gridx = 0;
      configConstraint.insets = new Insets(4,6,4,3);
      configPanel.add(fontSizeField,configConstraint);
      configConstraint.gridx = 1;
      configConstraint.gridwidth = 2;
      configConstraint.insets = new Insets(0,3,0,3);
      configPanel.add(new JLabel("pt font"),configConstraint);
      
      configConstraint.gridwidth = 1;
      configConstraint.gridy = 7;
      configConstraint.gridx = 0;
      configConstraint.insets = new Insets(0,6,0,3);
      configPanel.add(bottomMarginField,configConstraint);
      configConstraint.gridx = 1;
      configConstraint.gridwidth = 2;
      configConstraint.insets = new Insets(0,3,0,3);
      configPanel.add(bottomMarginLabel,configConstraint);
      
      configConstraint.gridwidth = 1;
      configConstraint.gridy = 8;
      configConstraint.gridx = 0;
      configConstraint.insets = new Insets(0,6,0,3);
      configPanel.add(displayNRowsField,configConstraint);
      configConstraint.gridx = 1;
      configConstraint.gridwidth = 2;
      configConstraint.insets = new Insets(0,3,0,3);
      configPanel.add(new JLabel("rows"),configConstraint);
      
      configConstraint.gridwidth = 1;
      configConstraint.gridy = 9;
      configConstraint.gridx = 0;
      configConstraint.insets = new Insets(0,6,3,3);
      configPanel.add(displayNColsField,configConstraint);
      configConstraint.gridx = 1;
      configConstraint.gridwidth = 2;
      configConstraint.insets = new Insets(0,3,0,3);
      configPanel.add(new JLabel("columns"),configConstraint);
      
      configConstraint.gridx = 5;
      configConstraint.gridwidth = 2;
      configConstraint.anchor = GridBagConstraints.EAST;
      configConstraint.fill = GridBagConstraints.NONE;
      configConstraint.insets = new Insets(0,3,0,6);
      configConstraint.gridy = 6;
      displayButton.setMinimumSize(commonButtonSize);
      displayButton.setMaximumSize(commonButtonSize);
      configPanel.add(displayButton,configConstraint);
      
      configConstraint.gridy = 7;
      exportButton.setMinimumSize(commonButtonSize);
      exportButton.setMaximumSize(commonButtonSize);
      configPanel.add(exportButton,configConstraint);
      
      configConstraint.anchor = GridBagConstraints.WEST;
      configConstraint.fill = GridBagConstraints.HORIZONTAL;
      configConstraint.gridx = 3;
      configConstraint.gridwidth = 2;
      configConstraint.insets = new Insets(2,0,5,0);
      
      configConstraint.gridy = 6;
      configPanel.add(domIDCheckBox,configConstraint);
      configConstraint.gridy = 7;
      configPanel.add(mbidCheckBox,configConstraint);
      configConstraint.gridy = 8;
      configPanel.add(nicknameCheckBox,configConstraint);
      configConstraint.gridy = 9;
      configPanel.add(positionCheckBox,configConstraint);
      

      // adjust the size and position of the frame
      frame.setSize(1100,850);
      // The summary window opens 40 pixels to the right of the main window, level with its top
      // edge.
      Point mainLocation = multimonDisplay.frame.getLocation();
      int xPosition = (int)mainLocation.getX() + 40;
      int yPosition = (int)mainLocation.getY();
      frame.setLocation(xPosition,yPosition);

      // display the frame and set the default button
      frame.setVisible(true);
      // The default button is set after setVisible, when the root pane is showing. Pressing Enter
      // in any field then runs Display.
      frame.getRootPane().setDefaultButton(displayButton);
   }


   
   
   // MainWindowButtonHandler brings the main window to the foreground over
   // the summary display.  This makes it easier to select DOMs to be
   // displayed in the summary plots.
   class MainWindowButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent arg0)
      {
         // setVisible(true) is used to bring the main window back to the front, which is needed if
         // it has been hidden or covered.
         multimonDisplay.frame.setVisible(true);
      }
   }
   
   
   
   
   
   // DisplayButtonHandler regenerates the plots when the BUTTON is pressed.
   class DisplayButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent arg0)
      {
         // make sure data is good and we have a starting point
         if(processTextFields() == false) return;
         if(multimonDisplay.doms == null)
         {
            JOptionPane.showMessageDialog(frame,"No DOMs listed.");
            return;
         }

         
         
         // get selection of DOMs from GUI
         int[] domRows = multimonDisplay.domsTable.getSelectedRows();
         if(domRows.length == 0)
         {
            JOptionPane.showMessageDialog(frame,"No DOM selected for plot.");
            return;
         }
         Long[] domToDisplay = new Long[domRows.length];
         for(int i=0; i<domRows.length; i++)
         {
            // Column 3 of the DOM table is read as the DOM's identifying string and converted to a
            // Long for the plots.
            domToDisplay[i] = DOMNames.stringToLong(
                                  (String)multimonDisplay.doms.getValueAt(
                                              domRows[i],3));
         }
         

         
         // show wait cursor
         frame.setCursor(
                      Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
         
         // reload files?
         if(multimonDisplay.realTimeData)
            multimonDisplay.moniFiles.update();
         
         // get selected DOMs and plot types
         PageList pages = updateLayout(domToDisplay);
         
         // get selections from GUI
         boolean diid = domIDCheckBox.isSelected();
         boolean mbid = mbidCheckBox.isSelected();
         boolean nn = nicknameCheckBox.isSelected();
         boolean pp = positionCheckBox.isSelected();
         
         // get error bar mode
         int errorBarMode = MultimonSummaryPlot.ERROR_BARS_OFF;
         // The buttons belong to one ButtonGroup and errorBarsOffButton is selected at startup, so
         // exactly one of these tests matches.
         if(errorBarsOffButton.isSelected())
            errorBarMode = MultimonSummaryPlot.ERROR_BARS_OFF;
         if(errorBarsMinMaxButton.isSelected())
            errorBarMode = MultimonSummaryPlot.ERROR_BARS_MIN_MAX;
         if(errorBarsSigmaButton.isSelected())
            errorBarMode = MultimonSummaryPlot.ERROR_BARS_SIGMA;
         if(errorBarsSigmaMeanButton.isSelected())
            errorBarMode = MultimonSummaryPlot.ERROR_BARS_SIGMA_MEAN;
         
         // make/update the plots

         // clear the main plot display panel
         allPagesPanel.removeAll();
         
         // good idea to layout a row for each page
         allPagesPanel.setLayout(new GridLayout(pages.pages.length,1));
      
         for(int i=0; i<pages.pages.length; i++)
         {
            // configure plots on this page
            Component[] pageComponents = pages.pages[i].getComponents();
            // Pages also contain BackgroundPanel fillers, so only MultimonSummaryPlot components
            // are configured here.
            for(int j=0; j<pageComponents.length; j++)
            {
               if(pageComponents[j] instanceof MultimonSummaryPlot)
               {
                  MultimonSummaryPlot plot = 
                                       (MultimonSummaryPlot)pageComponents[j];
                  plot.setPanelFontSize(fontSize);
                  plot.setDOMNamingPreferences(diid,mbid,nn,pp);
                  plot.setBottomMargin(bottomMargin);
                  plot.setErrorBarsMode(errorBarMode);
                  // makeLists is called after all the preferences above have been set.
                  plot.makeLists();
               }
            }
            
            // add this page to the display panel
            allPagesPanel.add(pages.pages[i]);
         }
         // update primary scroll pane
         allPagesPanel.validate();
         plotScrollPane.validate();
         allPagesPanel.repaint();
         
         // restore cursor to default
         frame.setCursor(
                         Cursor.getDefaultCursor());
      }
      
      
      // ParameterError exception handling for crude parameter test.   
      private class ParameterError extends Exception
      {
         private ParameterError() {};
      }
      
      
      // processTextFields -- verify and save all of the parameters
      private boolean processTextFields()
      {
         // start date
         try
         {
            startDateField.commitEdit();
            // The value is copied into the existing d0 object instead of replacing it. Plots that
            // were built earlier hold this same Date reference, and they see the new start date.
            d0.setTime(((Date)startDateField.getValue()).getTime());
         }
         catch(Exception e)
         {
            startDateField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid start date.");
            return false;
         }

         
         // min time
         try
         {
            minHourField.commitEdit();
            // commitEdit throws ParseException on text that cannot be parsed, and the cast throws
            // if the value is null. Both cases are handled by the catch below as invalid input.
            hourLimits.min = ((Number)minHourField.getValue()).doubleValue();                            
         }
         catch (Exception e)
         {
            minHourField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid time limits.");
            return false;
         }
         
         // max time
         try
         {
            maxHourField.commitEdit();
            hourLimits.max = ((Number)maxHourField.getValue()).doubleValue();
            // The comparison is strict, so equal min and max values are refused; a zero-width axis
            // range would give the plot nothing to scale against. The thrown ParameterError is
            // caught by the catch below, which shows the same message as a format error.
            if(hourLimits.max <= hourLimits.min) throw new ParameterError();                           
         }
         catch(Exception e)
         {
            maxHourField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid time limits.");
            return false;
         }
         
         // min rate
         try
         {
            minRateField.commitEdit();
            rateLimits.min = ((Number)minRateField.getValue()).doubleValue();                            
         }
         catch (Exception e)
         {
            minRateField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
            return false;
         }
         
         // max rate
         try
         {
            maxRateField.commitEdit();
            rateLimits.max = ((Number)maxRateField.getValue()).doubleValue();
            if( (rateLimits.max <= rateLimits.min)) throw new ParameterError();                          
         }
         catch(Exception e)
         {
            maxRateField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
            return false;
         }
         
         // min temperature
         try
         {
            minTempField.commitEdit();
            tempLimits.min = ((Number)minTempField.getValue()).doubleValue();                            
         }
         catch(Exception e)
         {
            minTempField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid temperature limits.");
            return false;
         }
         
         // max temperature
         try
         {
            maxTempField.commitEdit();
            tempLimits.max = ((Number)maxTempField.getValue()).doubleValue();                          
            if( (tempLimits.max <= tempLimits.min)) throw new ParameterError();                           
         }
         catch (Exception e)
         {
            maxTempField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid temperature limits.");
            return false;
         }
         
         // min pressure
         try
         {
            minPresField.commitEdit();
            presLimits.min = ((Number)minPresField.getValue()).doubleValue();                            
         }
         catch(Exception e)
         {
            minPresField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid pressure limits.");
            return false;
         }
         
         // max pressure
         try
         {
            maxPresField.commitEdit();
            presLimits.max = ((Number)maxPresField.getValue()).doubleValue();
            if( (presLimits.max <= presLimits.min)) throw new ParameterError();
         }
         catch(Exception e)
         {
            maxPresField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid pressure limits.");
            return false;
         }
         
         // min voltage
         try
         {
            minVoltField.commitEdit();
            voltLimits.min = ((Number)minVoltField.getValue()).doubleValue();                            
         }
         catch (Exception e)
         {
            minVoltField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid voltage limits.");
            return false;
         }
         
         // max voltage
         try
         {
            maxVoltField.commitEdit();
            voltLimits.max = ((Number)maxVoltField.getValue()).doubleValue();                          
            if( (voltLimits.max <= voltLimits.min)) throw new ParameterError();                           
         }
         catch (Exception e)
         {
            maxVoltField.requestFocus();
            JOptionPane.showMessageDialog(frame, "Invalid voltage limits.");
            return false;
         }
         
         // font size
         try
         {
            fontSizeField.commitEdit();
            fontSize = ((Number)fontSizeField.getValue()).intValue();
            // Only sizes below 1 are rejected. There is no maximum font size.
            if(fontSize < 1) throw new ParameterError();
         }
         catch (Exception e)
         {
            fontSizeField.requestFocus();
            JOptionPane.showMessageDialog(frame,
                                  "Font size too small.");
            return false;
         }
         
         // bottom margin
         if(bottomMarginField.isVisible())
            try
            {
               bottomMarginField.commitEdit();
               bottomMargin =
                                ((Number)bottomMarginField.getValue()).intValue();
               // The lower bound of 30 leaves room for the x axis labels, as the error message
               // says.
               if(bottomMargin < 30) throw new ParameterError();
            }
            catch (Exception e)
            {
               bottomMarginField.requestFocus();
               JOptionPane.showMessageDialog(frame,
                                    "Margin too small, need to have room for"+
                                    " x axis labels.");
               return false;
            }
         
         // number of rows on plot display
         try
         {
            displayNRowsField.commitEdit();
            displayNRows = ((Number)displayNRowsField.getValue()).intValue();
            if(displayNRows < 1) throw new ParameterError();
         }
         catch (Exception e)
         {
            displayNRowsField.requestFocus();
            JOptionPane.showMessageDialog(frame,
                                  "Invalid number of rows (must be at least 1).");
            return false;
         }
         // number of columns on plot display
         try
         {
            displayNColsField.commitEdit();
            displayNCols = ((Number)displayNColsField.getValue()).intValue();
            // The number of columns is limited to the range 1 through 4. There is no upper limit
            // on the number of rows.
            if((displayNCols < 1) || (displayNCols > 4))
            throw new ParameterError();
         }
         catch (Exception e)
         {
            displayNColsField.requestFocus();
            JOptionPane.showMessageDialog(frame,
                                  "Invalid number of columns (1-4 allowed).");
            return false;
         }
         
         return true;
      }

      
      
      
      // updateLayout - called by DisplayButtonHandler to select DOMs and
      // plot parameters
      private PageList updateLayout(Long[] domsToDisplay)
      {
         // make the 2 dimensional plot layout array
         int slotsPerPage = displayNRows*displayNCols;
         int numPlots = 0;
         if(ratesCheckBox.isSelected()) numPlots++;
         if(tempsCheckBox.isSelected()) numPlots++;
         if(pressCheckBox.isSelected()) numPlots++;
         if(voltsCheckBox.isSelected()) numPlots++;
         
         // This rounding up keeps any empty slots at the bottom of the pages
         // of the scroll panel.
         int numPages = (numPlots + slotsPerPage - 1)/slotsPerPage;
         PageList pages = new PageList(numPages);
      
         // figure out which parameters are to be plotted
         if(ratesCheckBox.isSelected())
            pages.addPlot(new MultimonSummaryPlot(
                                MultimonSummaryPlot.RATE_PLOT_TYPE,
                                hourLimits,
                                rateLimits,
                                d0,
                                domsToDisplay,
                                multimonDisplay.domNames,
                                multimonDisplay.moniFiles,
                                frame));
         if(tempsCheckBox.isSelected())
            pages.addPlot(new MultimonSummaryPlot(
                                MultimonSummaryPlot.TEMPERATURE_PLOT_TYPE,
                                hourLimits,
                                tempLimits,
                                d0,
                                domsToDisplay,
                                multimonDisplay.domNames,
                                multimonDisplay.moniFiles,
                                frame));
         if(pressCheckBox.isSelected())
            pages.addPlot(new MultimonSummaryPlot(
                                MultimonSummaryPlot.PRESSURE_PLOT_TYPE,
                                hourLimits,
                                presLimits,
                                d0,
                                domsToDisplay,
                                multimonDisplay.domNames,
                                multimonDisplay.moniFiles,
                                frame));
         if(voltsCheckBox.isSelected())
            pages.addPlot(new MultimonSummaryPlot(
                                MultimonSummaryPlot.VOLTAGE_PLOT_TYPE,
                                hourLimits,
                                voltLimits,
                                d0,
                                domsToDisplay,
                                multimonDisplay.domNames,
                                multimonDisplay.moniFiles,
                                frame));
         // Pads the last page with blank panels so its GridLayout keeps the same cell size as the
         // full pages. Without this, a page holding one plot in a 2x1 grid would stretch that plot
         // over the whole page.
         pages.fillAnyBlankSpaces();
         
         return pages;
      }
   }

   
   
   
   
   
   // ExportButtonHandler gets export file name and parameter and uses them
   // to export what is displayed in the plot display component of the
   // summary dispay.
   class ExportButtonHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent arg0)
      {
         Component[] pages = allPagesPanel.getComponents();
         if(pages.length == 0)
         {
            JOptionPane.showMessageDialog(frame,
                              "No plots are displayed.  Choose Display before Export.");
            return;
         }
         // Every page has the viewport size set in PageList, so the first page's size is used as
         // the PDF and PS page size for all pages.
         Dimension pageSize = pages[0].getSize(new Dimension());
         
         // disable export selection in the multimonDisplay filechooser
         boolean sepbyDOMFlag = multimonDisplay.exportChooser.getSeparateByDOMFlag();
         multimonDisplay.exportChooser.setDisplaySeparateByDOMCheckBox(false);
         
         // open file chooser dialog get the file base name and format
         int choice = multimonDisplay.exportChooser.showOpenDialog(frame);
         try
         {
            // Cancelling is handled by throwing into the outer catch, which exits quietly and
            // still runs the cleanup.
            if(choice != JFileChooser.APPROVE_OPTION) throw new Exception();
            File outputDirectory = 
                                multimonDisplay.exportChooser.getSelectedFile();
            String fileBaseName = multimonDisplay.exportChooser.getBaseName();
            String formatString = multimonDisplay.exportChooser.getFormat();


            // export plots of selected format
            VectorGraphics g = null;
            MultiPageDocument document = null;
            
            // show wait cursor
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // export as TXT or displayed plots?
            if(formatString.equals("txt"))
            {
               JOptionPane.showMessageDialog(frame,
                                 "Sorry, 'txt' export format is not implemented.");
               throw new Exception();
            }
            
            // need to handle exception of canvas image too large
            try
            {
               // export all the plots
               if(formatString.equals("eps")  || 
                                    formatString.equals("gif")  ||
                                    formatString.equals("png"))
               {
                  // filetype properties
                  ExportFileType exportFileType = null;
                  Properties exportProperties = new Properties();
               
                  // filetype
                  if(formatString.equals("eps"))
                     exportFileType = new EPSExportFileType();
                  else if(formatString.equals("gif"))
                     exportFileType = new GIFExportFileType();
                  else if(formatString.equals("png"))
                     exportFileType = new PNGExportFileType();
               
                  // add page number to the end of file name if
                  // there is more than one page of plots
                  boolean addPageNumberToFileName = (pages.length > 1);
                  int pageNumber = 1;
                  for(int i=0; i<pages.length; i++)
                  {
                     // construct file name
                     String fileName = "";
                     if(!fileBaseName.equals(""))
                     {
                        // fileName is always empty at this point, so the file name is simply
                        // fileBaseName.
                        if(fileName.equals("")) fileName = fileBaseName;
                        else fileName += "-" + fileBaseName;
                     }
                     if(addPageNumberToFileName) fileName += "-" + pageNumber++;
                  
                     exportFileType.exportToFile(
                                    new File(outputDirectory,fileName + "." + formatString),
                                    pages[i],
                                    frame,
                                    exportProperties,
                                    null);
                  }
               }
               else
               {
                  // export PDF and PS formats
                  // loop over the pages and add them to the file
                  for(int i=0; i<pages.length; i++)
                  {
                     // a single document is opened for all the pages
                     if(g == null)
                     {
                        // fileName is constructed
                        String fileName = "";
                        if(!fileBaseName.equals(""))
                        {
                           if(fileName.equals("")) fileName = fileBaseName;
                           else fileName += "-" + fileBaseName;
                        }
                     
                        // create a file and open a vector graphics document
                        File exportFile = new File(outputDirectory,fileName + "." + formatString);
                        if(formatString.equals("pdf"))
                           g = new PDFGraphics2D(exportFile, pageSize);
                        else if(formatString.equals("ps"))
                           g = new PSGraphics2D(exportFile, pageSize);
                        else
                           throw new IllegalArgumentException("Unknown graphics format: " + formatString);

                        // set up for opening more than one page
                        document = (MultiPageDocument)g;
                        // setMultiPage must be called before startExport so that openPage and
                        // closePage make separate pages.
                        document.setMultiPage(true);
                        g.startExport();
                     }

                     // take the document to the next page and draw the plot
                     document.openPage(pages[i]);
                     pages[i].print(g);
                     document.closePage();
                  }

                  // end the document after the last page
                  g.endExport();
               }
            }
            catch(IOException | RuntimeException e)
            {
               // The open document is still ended, so its file is closed.
               if(g != null) g.endExport();
               JOptionPane.showMessageDialog(frame, "Error while writing graphics.");
            }
         }
         // quit on error or cancel
         catch(Exception e)
         {
         }

         // cleanup
         multimonDisplay.exportChooser.setSeparateByDOMFlag(sepbyDOMFlag);
         multimonDisplay.exportChooser.setDisplaySeparateByDOMCheckBox(true);
         frame.setCursor(Cursor.getDefaultCursor());
      }
   }
   

   
   
   // nameCheckBoxHandler shows the bottom margin setting only while some
   // DOM name is selected for display
   private ActionListener nameCheckBoxHandler = new ActionListener()
   {
      public void actionPerformed(ActionEvent aevt)
      {
         boolean namesAreSelected = false;
         if(domIDCheckBox.isSelected()) namesAreSelected = true;
         if(mbidCheckBox.isSelected()) namesAreSelected = true;
         if(nicknameCheckBox.isSelected()) namesAreSelected = true;
         if(positionCheckBox.isSelected()) namesAreSelected = true;
         // Names are drawn in the bottom margin, so the margin setting is shown only while at
         // least one name type is selected.
         bottomMarginLabel.setVisible(namesAreSelected);
         bottomMarginField.setVisible(namesAreSelected);
      }
   };
   
   
   
   
   // PageList is internal class for organizing the plots into pages for
   // display.
   private class PageList
   {
      JPanel[] pages;
      int pageNum = 0;
      int position = 0;
      
      // PageList constructor receives the number of pages needed for the
      // plots and create the pages with JPanels having the layout and size
      // of the scroll pane display space for the main plot display panel.
      public PageList(int numPages)
      {
         pages = new JPanel[numPages];
         
         for(int i=0; i<numPages; i++)
         {
            // each page is a background panel so the plot display looks
            // nice even if individual slots are not filled with
            // MultimonSummaryPlot components.
            pages[i] = new BackgroundPanel();
            // Each page is sized to the visible part of the scroll pane, so one page fills the
            // viewport and additional pages scroll vertically. The size is read at the moment the
            // pages are built, so resizing the window afterwards does not change it until Display
            // is pressed again.
            pages[i].setPreferredSize(plotScrollPane.getViewport().getExtentSize());
            pages[i].setLayout(new GridLayout(displayNRows,displayNCols));
         }
      }
      
      
      // addPlot - add a plot and increment the page and column position
      public void addPlot(JPanel plot)
      {
         pages[pageNum].add(plot);
         position++;
         // Rolls over to the next page once every slot is used. This relies on the PageList having
         // been sized with the same displayNRows and displayNCols, or pages[pageNum] would run
         // past the end of the array.
         if(position >= (displayNRows*displayNCols))
         {
            pageNum++;
            position = 0;
         }
      }
      
      
      // fillAnyBlankSpaces -- fill any blank empty slots at the end
      public void fillAnyBlankSpaces()
      {
         // Only a partly filled page needs padding. When position is 0 the last page is already
         // full, or no plot was added at all.
         if(position > 0)
         {
            while(position < (displayNRows*displayNCols))
            {
               pages[pageNum].add(new BackgroundPanel());
               position++;
            }
            pageNum++;
            position = 0;
         }
      }
   }
   
   
   
   
   // Background panel used to make nicer layout when plots do not fill up
   // the main plot display area.
   protected class BackgroundPanel extends JPanel
   {
      public BackgroundPanel()
      {
         super();
         setBackground(Color.white);
         setOpaque(true);
      }

      /**
       * The whole area is filled with the background color every time it paints, so empty slots
       * look the same as the white space around the plots.
       */
      public void paintComponent(Graphics g)
      {
         // erase the component with background color
         g.setColor(getBackground());
         g.fillRect(0,0,getWidth(),getHeight());
      }
   }
}
