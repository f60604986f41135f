/*
 * Builds the main window: a left column of configuration controls and a right scrollable area of
 * plot pages for the DOMs found in a monitoring-data directory. Choosing a directory runs
 * getMoniFiles, which scans the files, fills the DOM table and creates, for every MBID, one panel
 * per plot type plus a passport header, kept in maps keyed by the MBID. Display copies every text
 * field into the limit objects and the d0 Date handed to those panels, then updateLayout packs the
 * selected DOMs' panels into pages of a fixed row and column grid through PageList. Export
 * rebuilds the same pages, optionally one DOM per page, and writes them with FreeHEP export types
 * or multi-page PDF/PS graphics. updateDisplay must run on the event thread; it slides the time
 * window forward and clicks Display again.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.TableColumnModel;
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

/**
 * Main panel for the MultimonDisplay.
 *
 * <p> The display configuration is controlled by many variables specific to
 * this object; the underlying MultimonDisplayPlot objects do most of the
 * work of painting plots, so these merely configure a set of underlying panels
 * and add them to the main panel.
 *
 */
class MultimonDisplay extends JPanel implements Updateable {

  /** Directory containing data files. */
  protected File moniDir;

  /** Whether or not to scan for subdirectories of moniDir. */
  protected boolean scanSubdirectories;

  /** Whether or not to re-scan files on each update (for real time data). */
  protected boolean realTimeData;

  /** Desired lower limit of the times of data viewed (secs). */
  protected double minDesiredTime;

  /** Desired upper limit of the times of data viewed (secs). */
  protected double maxDesiredTime;

  /** DOM names database. */
  protected DOMNames domNames;

  /** List of DOMs displayed. */
  protected DOMsTableData doms;

  /** List of monitoring files. */
  protected MoniFileSearch moniFiles;

  /** Summary of DOMs' spike files. */
  protected SpikesSummary spikesSummary;

  /** Main frame of the program. */
  protected JFrame frame;

  /** Delay in seconds between refresh cycles. */
  private double refreshPeriod = 5.;

  /** Timer that regularly updates display. */
  protected MultimonDisplayUpdater updater;

  /** Time limits (in hours) for display (relative to d0). */
  protected PlotLimits hourLimits = new PlotLimits();

  /** Time limits date for display. */
  protected Date d0;

  /** Zero day for hour values (start of DOM data). */
  private Date d0DOMs;

  /** Starting time of DOM data (hours relative to d0DOMs). */
  double minHourDOMs;

  /** Stopping time of DOM data (hours relative to d0DOMs). */
  double maxHourDOMs;

  /** Whether to average points, and window hours to use. */
  private AverageOption averageOption = new AverageOption();

  /** Limits for rate plot. */
  private PlotLimits rateLimits = new PlotLimits();

  /** Limits for rate histogram plot. */
  private PlotLimits histRateLimits = new PlotLimits();

  /** Limits for rate PassportHeader histogram . */
  private PlotLimits ppHistRateLimits = new PlotLimits();

  /** Limits for temperature plot. */
  private PlotLimits tempLimits = new PlotLimits();

  /** Limits for pressure plot. */
  private PlotLimits presLimits = new PlotLimits();

  /** Limits for voltage plot. */
  private PlotLimits voltLimits = new PlotLimits();

  /** Limits for current plot. */
  private PlotLimits currLimits = new PlotLimits();

  /** Individual rate plots for each DOM. */
  private HashMap ratePlots;

  /** Individual rate  histogram plots for each DOM. */
  private HashMap histRatePlots;

  /** Individual rate PassportHeader histogram for each DOM. */
  private HashMap ppHistRatePlots;
  /** Individual temperature plots for each DOM. */
  private HashMap tempPlots;

  /** Individual pressure plots for each DOM. */
  private HashMap presPlots;

  /** Individual voltage plots for each DOM. */
  private HashMap voltPlots;

  /** Individual current plots for each DOM. */
  private HashMap currPlots;

  /** Individual passport header panels for each DOM. */
  private HashMap passportHeaderPanels;

  /** Selected rows for last display. */
  private int[] selectedRows = new int[0];

  /** Number of rows on each page. */
  private int displayNRows = 2;

  /** Heights of rows (in percent of page). */
  private double[] displayRowSizes = {50.,50.};

  /** Number of columns on each page. */
  private int displayNCols = 1;

  /** Horizontal widths for various plots. */
  private int[] displayColsPerPlot = {1};

  /** Default size of font (in points). */
  private int fontSize;

  /** Sizes for plot margins, in pixels; values are now set in
    * computePlotInsets.
    */
  private Insets plotInsets = new Insets(0,0,0,0);

  /** Configuration fields */

  private JTextField moniDirField;
  private JButton moniDirButton;
  protected JTable domsTable;
  private JScrollPane domsTablePane;
  private JCheckBox scanSubdirectoriesCheckBox;
  private JCheckBox realTimeDataCheckBox;
  private JFormattedTextField minHourField;
  private JFormattedTextField maxHourField;
  private JFormattedTextField startDateField;
  private JCheckBox plotAveragesCheckBox;
  private JFormattedTextField dtAverageField;
  private JCheckBox passportHeaderCheckBox;
  private JCheckBox ppHistRatesCheckBox;
  private JFormattedTextField minPPHistRateField;
  private JFormattedTextField maxPPHistRateField;
  private JCheckBox ratesCheckBox;
  private JFormattedTextField minRateField;
  private JFormattedTextField maxRateField;
  private JCheckBox histRatesCheckBox;
  private JFormattedTextField minHistRateField;
  private JFormattedTextField maxHistRateField;

  private JCheckBox tempsCheckBox;
  private JFormattedTextField minTempField;
  private JFormattedTextField maxTempField;
  private JCheckBox pressCheckBox;
  private JFormattedTextField minPresField;
  private JFormattedTextField maxPresField;
  private JCheckBox voltsCheckBox;
  private JFormattedTextField minVoltField;
  private JFormattedTextField maxVoltField;
  private JCheckBox currsCheckBox;
  private JFormattedTextField minCurrField;
  private JFormattedTextField maxCurrField;
  private JFormattedTextField displayRowSizesField;
  private JFormattedTextField displayNColsField;
  private JFormattedTextField displayColsPerPlotField;
  private JFormattedTextField fontSizeField;
  private JCheckBox domIDCheckBox;
  private JCheckBox mbidCheckBox;
  private JCheckBox nicknameCheckBox;
  private JCheckBox positionCheckBox;

  /** Default DOM naming options for plot labels. */
  private boolean defaultDOMIDCheckBox = true;
  private boolean defaultMBIDCheckBox = false;
  private boolean defaultNicknameCheckBox = true;
  private boolean defaultPositionCheckBox = false;

  /** "Display" button. */
  private JButton displayButton;

  /** "Export" button. */
  private JButton exportButton;

  /** "Lux" button. */
  private JButton luxButton;

  /** "Summary" button. */
  private JButton summaryButton;

  /** Panel for auto update components (for position in GridBag). */
  private JPanel updatePanel = new JPanel();

  /** Panel holding all display pages. */
  private JPanel allPagesPanel;

  /** Scroll pane for plot panels, for access to ScrollBars. */
  private JScrollPane plotScrollPane;

  /** Common size for buttons. */
  private Dimension buttonSize = new JButton("XXXXXmm").getPreferredSize();

  /** Sets the value of plotInsets as a function of font size. */
  private void computePlotInsets() {
    // Integer arithmetic, so odd font sizes round down. For fontSize 12 this gives left 66, bottom
    // 42, top 12 and right 24 pixels; for fontSize 5 it gives left 27 and bottom 17. The same
    // Insets object is changed in place, not replaced, and checkFontSize passes it to every plot
    // after calling this.
    plotInsets.left = 11*fontSize/2;
    plotInsets.bottom = 7*fontSize/2;
    plotInsets.top = fontSize;
    plotInsets.right = 2*fontSize;
  }

  /** Main configuration panel Constructor. */
  public MultimonDisplay(JFrame frame) {

    // The outer GridBagLayout has two cells in one row. The config panel gets weightx 0 and a
    // fixed preferred width, so only the plot scroll pane takes extra horizontal space when the
    // frame is resized.
    super(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    this.frame = frame;

    // A preferred height of 0 leaves the height to the GridBag cell, which fills vertically
    // because weighty is 1.
    JPanel configPanel = new JPanel();
    configPanel.setPreferredSize(new Dimension(350,0));
    configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.Y_AXIS));
    configPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    c.fill = GridBagConstraints.VERTICAL;
    c.weightx = 0;
    c.weighty = 1;
    add(configPanel, c);

    // fontSize is still 0 here, so every inset is 0 and the plots built in getMoniFiles first
    // receive zero insets. Real values come from checkFontSize on the first Display, which always
    // runs its body because lastFontSize starts at -1.
    computePlotInsets();

    allPagesPanel = new JPanel();
    // Both scroll bars are always shown, so the viewport extent, which startNewPage uses as the
    // preferred size of each page, does not change when scroll bars would otherwise appear or
    // vanish.
    plotScrollPane = new JScrollPane(allPagesPanel,
      JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
      JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    add(plotScrollPane, c);

    // The directory field cannot be typed into; moniDir changes only through the Browse chooser,
    // which keeps the field text and moniDir the same.
    moniDirField = new JTextField();
    moniDirField.setEditable(false);
    moniDirField.setBackground(Color.WHITE);
    moniDirField.setFont(moniDirField.getFont().deriveFont(10f));
    moniDirButton = new JButton("Browse");
    moniDirButton.setFocusable(false);
    moniDirButton.addActionListener(new MoniDirButtonHandler());

    // The box starts ticked and scanSubdirectories is set to match by hand, because the handler
    // only runs on a click.
    scanSubdirectoriesCheckBox = new JCheckBox("Include subdirectories", true);
    scanSubdirectoriesCheckBox.setFocusable(false);
    scanSubdirectoriesCheckBox.addActionListener(new SubdirButtonHandler());
    scanSubdirectories = true;

    // As with the subdirectory box, the flag is set to match the box's initial state, since no
    // action event fires at construction.
    realTimeDataCheckBox = new JCheckBox("Files may change in real time", false);
    realTimeDataCheckBox.setFocusable(false);
    realTimeDataCheckBox.addActionListener(new RealTimeDataButtonHandler());
    realTimeData = false;

    JPanel moniDirPanel = new JPanel();
    moniDirPanel.setLayout(new BoxLayout(moniDirPanel, BoxLayout.Y_AXIS));
    moniDirPanel.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createLineBorder(Color.GRAY), "Monitoring Data Directory"));

    JPanel autoFlowPanel = new JPanel();
    autoFlowPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
    autoFlowPanel.setLayout(new BoxLayout(autoFlowPanel, BoxLayout.X_AXIS));
    autoFlowPanel.add(moniDirField);

    JPanel subdirPanel = new JPanel();
    subdirPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
    subdirPanel.setLayout(new BoxLayout(subdirPanel, BoxLayout.X_AXIS));
    subdirPanel.add(scanSubdirectoriesCheckBox);
    subdirPanel.add(Box.createHorizontalGlue());

    JPanel realTimeDataPanel = new JPanel();
    realTimeDataPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
    realTimeDataPanel.setLayout(new BoxLayout(realTimeDataPanel, BoxLayout.X_AXIS));
    realTimeDataPanel.add(realTimeDataCheckBox);
    realTimeDataPanel.add(Box.createHorizontalGlue());
    moniDirButton.setPreferredSize(buttonSize);
    realTimeDataPanel.add(moniDirButton);

    moniDirPanel.add(autoFlowPanel);
    moniDirPanel.add(subdirPanel);
    moniDirPanel.add(realTimeDataPanel);
    configPanel.add(moniDirPanel);

    // maxDesiredTime is midnight today plus seven days, in seconds. Adding to DAY_OF_YEAR lets
    // Calendar roll over month and year ends. Together with minDesiredTime below it bounds the
    // time range passed to MoniFileSearch.
    Calendar cal = setTo0000Hrs(Calendar.getInstance());
    cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 7);
    d0 = new Date(cal.getTimeInMillis());
    maxDesiredTime = cal.getTimeInMillis()/1000.;
    // clear() resets every Calendar field, including the time of day, so the date set next gives
    // midnight of that day. minDesiredTime is that instant in seconds.
    cal.clear();
    cal.set(2004, 7, 1);
    d0 = new Date(cal.getTimeInMillis());
    minDesiredTime = cal.getTimeInMillis()/1000.;

    // Compute the reference height to make the data fields uniform.
    int refHeight = (int)((new JTextField()).getPreferredSize().getHeight());

    // Sorting is done by the table model on header clicks (TableHeaderHandler), not by a JTable
    // row sorter, so the row indexes from getSelectedRows always match model rows.
    domsTable = new JTable();
    TableHeaderHandler headerListener= new TableHeaderHandler(this);
    domsTable.getTableHeader().addMouseListener(headerListener);
    // Several separate ranges of DOMs can be selected at once; updateLayout plots them in
    // selected-row order.
    domsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    JPanel domsPanel = new JPanel();
    domsPanel.setLayout(new BoxLayout(domsPanel, BoxLayout.X_AXIS));
    domsPanel.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createLineBorder(Color.GRAY), "Select DOMs from List"));

    JPanel domsTablePanel = new JPanel();
    domsTablePanel.setLayout(new BoxLayout(domsTablePanel, BoxLayout.Y_AXIS));
    domsTablePanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
    domsTable.setFocusable(false);
    domsTablePane = new JScrollPane(domsTable);
    domsTablePane.setFocusable(false);
    domsTablePanel.add(domsTablePane);
    domsPanel.add(domsTablePanel);
    domsPanel.add(Box.createHorizontalGlue());

    configPanel.add(domsPanel);

    //////////////////////////////////////////////////////////////////////////
    // Configuration fields for display quantities/limits
    //////////////////////////////////////////////////////////////////////////

    // Define the format of text fields that read positive reals.
    DecimalFormat abbreviatedPositiveDoubleFormat =
      new DecimalFormat("############.######");
    // The grouped pattern is used for display and as the default; the plain pattern is only for
    // editing. Example: 1234.5 shows as "1,234.5" and is edited as "1234.5". DecimalFormat also
    // accepts a leading minus, as the -60 temperature default shows.
    DecimalFormat positiveDoubleFormat = new DecimalFormat("###,###,###.######");
    // DefaultFormatterFactory takes the default, display and edit formatters in that order, so one
    // factory instance is shared by every numeric field below.
    DefaultFormatterFactory positiveDoubleFormatterFactory =
      new DefaultFormatterFactory(new NumberFormatter(positiveDoubleFormat),
        new NumberFormatter(positiveDoubleFormat),
        new NumberFormatter(abbreviatedPositiveDoubleFormat));

    // The hour limits are offsets in hours from d0. Each field is seeded from its PlotLimits
    // object so the two hold the same value before the first Display.
    minHourField = new JFormattedTextField(positiveDoubleFormatterFactory);
    hourLimits.min = 0.0;
    minHourField.setValue(new Double(hourLimits.min));

    maxHourField = new JFormattedTextField(positiveDoubleFormatterFactory);
    hourLimits.max = 500.0;
    maxHourField.setValue(new Double(hourLimits.max));

    // SHORT uses the default locale's short date style. Its value is a Date that processTextFields
    // copies into d0 with setTime.
    startDateField = new JFormattedTextField(DateFormat.getDateInstance(
      DateFormat.SHORT));
    // d0 ends up as midnight today; later changes to the date go through d0.setTime so the same
    // Date instance stays in use.
    Calendar c0 = setTo0000Hrs(Calendar.getInstance());
    d0 = new Date(c0.getTimeInMillis());
    startDateField.setValue(d0);

    // Averaging starts off, with a 1-hour window ready if the box is ticked.
    averageOption.plotAverages = false;
    plotAveragesCheckBox = new JCheckBox("Average in time bins of", false);
    plotAveragesCheckBox.setFocusable(false);

    dtAverageField = new JFormattedTextField(positiveDoubleFormatterFactory);
    averageOption.dtAverage = 1.0;
    dtAverageField.setValue(new Double(averageOption.dtAverage));

    passportHeaderCheckBox = new JCheckBox("Passport header", false);
    passportHeaderCheckBox.setFocusable(false);

    ppHistRatesCheckBox = new JCheckBox("Passport hist", false);
    ppHistRatesCheckBox.setFocusable(false);

    minPPHistRateField = new JFormattedTextField(positiveDoubleFormatterFactory);
    ppHistRateLimits.min = 0.0;
    minPPHistRateField.setValue(new Double(ppHistRateLimits.min));

    maxPPHistRateField = new JFormattedTextField(positiveDoubleFormatterFactory);
    ppHistRateLimits.max = 6.0;
    maxPPHistRateField.setValue(new Double(ppHistRateLimits.max));

    ratesCheckBox = new JCheckBox("Rate vs. time", true);
    ratesCheckBox.setFocusable(false);

    minRateField = new JFormattedTextField(positiveDoubleFormatterFactory);
    rateLimits.min = 0.0;
    minRateField.setValue(new Double(rateLimits.min));

    maxRateField = new JFormattedTextField(positiveDoubleFormatterFactory);
    rateLimits.max = 10.0;
    maxRateField.setValue(new Double(rateLimits.max));

    histRatesCheckBox = new JCheckBox("Rate histogram", false);
    histRatesCheckBox.setFocusable(false);

    minHistRateField = new JFormattedTextField(positiveDoubleFormatterFactory);
    histRateLimits.min = 0.0;
    minHistRateField.setValue(new Double(histRateLimits.min));

    maxHistRateField = new JFormattedTextField(positiveDoubleFormatterFactory);
    histRateLimits.max = 10.0;
    maxHistRateField.setValue(new Double(histRateLimits.max));


    tempsCheckBox = new JCheckBox("Temperature", true);
    tempsCheckBox.setFocusable(false);

    minTempField = new JFormattedTextField(positiveDoubleFormatterFactory);
    // A negative default is valid here: the lower limit must only stay below the upper one, which
    // processTextFields checks.
    tempLimits.min = -60.0;
    minTempField.setValue(new Double(tempLimits.min));

    maxTempField = new JFormattedTextField(positiveDoubleFormatterFactory);
    tempLimits.max = 40.0;
    maxTempField.setValue(new Double(tempLimits.max));

    pressCheckBox = new JCheckBox("Pressure", false);
    pressCheckBox.setFocusable(false);

    minPresField = new JFormattedTextField(positiveDoubleFormatterFactory);
    presLimits.min = 0.0;
    minPresField.setValue(new Double(presLimits.min));

    maxPresField = new JFormattedTextField(positiveDoubleFormatterFactory);
    presLimits.max = 100.0;
    maxPresField.setValue(new Double(presLimits.max));

    voltsCheckBox = new JCheckBox("Voltage", false);
    voltsCheckBox.setFocusable(false);

    minVoltField = new JFormattedTextField(positiveDoubleFormatterFactory);
    voltLimits.min = 0.0;
    minVoltField.setValue(new Double(voltLimits.min));

    maxVoltField = new JFormattedTextField(positiveDoubleFormatterFactory);
    voltLimits.max = 2.0;
    maxVoltField.setValue(new Double(voltLimits.max));

    currsCheckBox = new JCheckBox("DOR Current", false);
    currsCheckBox.setFocusable(false);

    minCurrField = new JFormattedTextField(positiveDoubleFormatterFactory);
    currLimits.min = 0.0;
    minCurrField.setValue(new Double(currLimits.min));

    maxCurrField = new JFormattedTextField(positiveDoubleFormatterFactory);
    currLimits.max = 100.0;
    maxCurrField.setValue(new Double(currLimits.max));

    // Built from a String, so the field's value stays a String; processTextFields splits it on
    // commas and rescales the parts to percentages.
    displayRowSizesField = new JFormattedTextField(".5,.5");

    // The value is set as an Integer, but the shared formatter parses edits as numbers, which
    // processTextFields truncates with intValue.
    displayNColsField = new JFormattedTextField(positiveDoubleFormatterFactory);
    displayNColsField.setValue(new Integer(displayNCols));

    // Also a String-valued field. Its comma list is cycled over each DOM's plots, so "1" makes
    // every plot one column wide.
    displayColsPerPlotField = new JFormattedTextField("1");

    // fontSize gets its starting value here, after computePlotInsets has already run with 0.
    fontSizeField = new JFormattedTextField(positiveDoubleFormatterFactory);
    fontSize = 12;
    fontSizeField.setValue(new Integer(fontSize));

    // The checkboxes start from the default* fields; checkDOMNamingPreferences reads their state
    // on every Display.
    domIDCheckBox = new JCheckBox("DOM ID", defaultDOMIDCheckBox);
    nicknameCheckBox = new JCheckBox("Nickname", defaultNicknameCheckBox);
    mbidCheckBox = new JCheckBox("MBID", defaultMBIDCheckBox);
    positionCheckBox = new JCheckBox("Position", defaultPositionCheckBox);
    domIDCheckBox.setFocusable(false);
    nicknameCheckBox.setFocusable(false);
    mbidCheckBox.setFocusable(false);
    positionCheckBox.setFocusable(false);

    //////////////////////////////////////////////////////////////////////////
    // Other controls: "Display" button and "Start" button
    //////////////////////////////////////////////////////////////////////////

    displayButton = new JButton("Display");
    displayButton.addActionListener(new DisplayButtonHandler());
    displayButton.setFocusable(false);

    exportButton = new JButton("Export");
    exportButton.addActionListener(new ExportButtonHandler());
    exportButton.setFocusable(false);

    summaryButton = new JButton("Summary");
    summaryButton.addActionListener(new SummaryButtonHandler());
    summaryButton.setFocusable(false);

    luxButton = new JButton("Lux");
    luxButton.addActionListener(new LuxButtonHandler());
    luxButton.setFocusable(false);

    // refreshPeriodFieldHandler, though declared further down, is already set here because
    // instance field initializers run before the constructor body.
    refreshPeriodField = new JFormattedTextField(positiveDoubleFormatterFactory);
    refreshPeriodField.setValue(new Double(this.refreshPeriod));
    // Listening to the "value" property reacts only to committed edits, for example on Enter or
    // focus loss, not to each keystroke.
    refreshPeriodField.addPropertyChangeListener("value", refreshPeriodFieldHandler);

    // The button toggles between Start and Stop in UpdaterButtonHandler; autoUpdate starts false
    // to match the "Start" label.
    updaterButton = new JButton("Start");
    updaterButton.addActionListener(new UpdaterButtonHandler());
    updaterButton.setFocusable(false);

    //////////////////////////////////////////////////////////////////////////
    // configure each megapanel, and add to main panel
    //////////////////////////////////////////////////////////////////////////

    JPanel multimonDisplayConfigPanel = new JPanel();
    // The display settings use a seven-column grid: label, spacer, date, minimum field, "to",
    // maximum field and unit.
    multimonDisplayConfigPanel.setLayout(new GridBagLayout());
    multimonDisplayConfigPanel.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createLineBorder(Color.GRAY), "Configure Display"));
    GridBagConstraints multimonDisplayConfigC = new GridBagConstraints();
    multimonDisplayConfigC.fill = GridBagConstraints.HORIZONTAL;
    multimonDisplayConfigC.anchor = GridBagConstraints.WEST;

    configPanel.add(multimonDisplayConfigPanel);
    multimonDisplayConfigC.weightx = 1.;
    multimonDisplayConfigC.weighty = 0.;

    // Row 0 holds only invisible rigid areas, giving each of the seven columns a minimum width in
    // pixels (30, 10, 80, 75, 10, 80, 20) so later rows line up with one another.
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigPanel.add(Box.createRigidArea(new Dimension(30,0)),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 1;
    multimonDisplayConfigPanel.add(Box.createRigidArea(new Dimension(10,0)),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 2;
    multimonDisplayConfigPanel.add(Box.createRigidArea(new Dimension(80,0)),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigPanel.add(Box.createRigidArea(new Dimension(75,0)),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(Box.createRigidArea(new Dimension(10,0)),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(Box.createRigidArea(new Dimension(80,0)),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(Box.createRigidArea(new Dimension(20,0)),
      multimonDisplayConfigC);

    // From here each row gets weighty 1, so extra vertical space is shared evenly among the
    // control rows rather than given to the spacer row.
    multimonDisplayConfigC.weightx = 0.;
    multimonDisplayConfigC.weighty = 1.;
    multimonDisplayConfigC.insets = new Insets(3,3,3,3);
    multimonDisplayConfigC.gridy = 1;

    // The time row spans columns 0 to 1 for its label, then start date, minimum hour, "to",
    // maximum hour and unit in columns 2 to 6.
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 2;
    multimonDisplayConfigPanel.add(new JLabel(" Times"),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 2;
    multimonDisplayConfigC.gridwidth = 1;
    startDateField.setPreferredSize(new Dimension(80,refHeight));
    multimonDisplayConfigPanel.add(startDateField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigPanel.add(minHourField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxHourField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("hrs"), multimonDisplayConfigC);

    // The averaging checkbox spans five columns, putting the window field in the same column as
    // the maximum limit fields.
    multimonDisplayConfigC.gridy = 2;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 5;
    multimonDisplayConfigPanel.add(plotAveragesCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(dtAverageField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("hrs"), multimonDisplayConfigC);
    
    multimonDisplayConfigC.gridy = 3;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 4;
    multimonDisplayConfigPanel.add(passportHeaderCheckBox, multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 4;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 3;
    multimonDisplayConfigPanel.add(ppHistRatesCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(minPPHistRateField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxPPHistRateField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("kHz"), multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 5;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 3;
    multimonDisplayConfigPanel.add(ratesCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(minRateField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxRateField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("kHz"), multimonDisplayConfigC);
    
    multimonDisplayConfigC.gridy = 6;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 3;
    multimonDisplayConfigPanel.add(histRatesCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(minHistRateField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxHistRateField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("kHz"), multimonDisplayConfigC);
    
    multimonDisplayConfigC.gridy = 7;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 3;
    multimonDisplayConfigPanel.add(tempsCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(minTempField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxTempField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("C"), multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 8;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 3;
    multimonDisplayConfigPanel.add(pressCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(minPresField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxPresField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("kPa"), multimonDisplayConfigC);
    
    multimonDisplayConfigC.gridy = 9;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 3;
    multimonDisplayConfigPanel.add(voltsCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(minVoltField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxVoltField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("kV"), multimonDisplayConfigC);
    
    multimonDisplayConfigC.gridy = 10;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 3;
    multimonDisplayConfigPanel.add(currsCheckBox, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigPanel.add(minCurrField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 4;
    multimonDisplayConfigPanel.add(new JLabel("to"), multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigPanel.add(maxCurrField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 6;
    multimonDisplayConfigPanel.add(new JLabel("mA"), multimonDisplayConfigC);

    // Rows 11 to 14 share three groups: layout fields on the left, naming checkboxes in the middle
    // (columns 3 to 4) and action buttons on the right (columns 5 to 6).
    multimonDisplayConfigC.gridy = 11;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.insets = new Insets(4,6,4,3);
    multimonDisplayConfigPanel.add(fontSizeField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 1;
    multimonDisplayConfigC.gridwidth = 2;
    multimonDisplayConfigC.insets = new Insets(0,3,0,3);
    multimonDisplayConfigPanel.add(new JLabel("pt font"),
      multimonDisplayConfigC);

    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigC.gridy = 12;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 2;
    multimonDisplayConfigC.insets = new Insets(0,6,0,3);
    multimonDisplayConfigPanel.add(displayRowSizesField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 2;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigC.insets = new Insets(0,3,0,3);
    multimonDisplayConfigPanel.add(new JLabel("row sizes"),
      multimonDisplayConfigC);
    multimonDisplayConfigC.gridy = 13;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.insets = new Insets(0,6,0,3);
    multimonDisplayConfigPanel.add(displayNColsField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 1;
    multimonDisplayConfigC.gridwidth = 2;
    multimonDisplayConfigC.insets = new Insets(0,3,0,3);
    multimonDisplayConfigPanel.add(new JLabel("columns"),
      multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 14;
    multimonDisplayConfigC.gridx = 0;
    multimonDisplayConfigC.gridwidth = 2;
    multimonDisplayConfigC.insets = new Insets(0,6,3,3);
    multimonDisplayConfigPanel.add(displayColsPerPlotField, multimonDisplayConfigC);
    multimonDisplayConfigC.gridx = 2;
    multimonDisplayConfigC.gridwidth = 1;
    multimonDisplayConfigC.insets = new Insets(0,3,3,3);
    multimonDisplayConfigPanel.add(new JLabel("cols/plot"),
      multimonDisplayConfigC);

    // Buttons use fill NONE and anchor EAST with the same minimum and maximum size, so they keep
    // one width regardless of their labels.
    multimonDisplayConfigC.gridx = 5;
    multimonDisplayConfigC.gridwidth = 2;
    multimonDisplayConfigC.anchor = GridBagConstraints.EAST;
    multimonDisplayConfigC.fill = GridBagConstraints.NONE;
    multimonDisplayConfigC.insets = new Insets(0,3,0,6);

    multimonDisplayConfigC.gridy = 11;
    displayButton.setMinimumSize(buttonSize);
    displayButton.setMaximumSize(buttonSize);
    multimonDisplayConfigPanel.add(displayButton, multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 12;
    exportButton.setMinimumSize(buttonSize);
    exportButton.setMaximumSize(buttonSize);
    multimonDisplayConfigPanel.add(exportButton, multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 13;
    summaryButton.setMinimumSize(buttonSize);
    summaryButton.setMaximumSize(buttonSize);
    multimonDisplayConfigPanel.add(summaryButton, multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 14;
    multimonDisplayConfigC.insets = new Insets(0,3,3,6);
    luxButton.setMinimumSize(buttonSize);
    luxButton.setMaximumSize(buttonSize);
    multimonDisplayConfigPanel.add(luxButton, multimonDisplayConfigC);

    // Anchor and fill are put back to WEST and HORIZONTAL because the shared constraints object
    // still holds the button settings.
    multimonDisplayConfigC.anchor = GridBagConstraints.WEST;
    multimonDisplayConfigC.fill = GridBagConstraints.HORIZONTAL;
    multimonDisplayConfigC.gridx = 3;
    multimonDisplayConfigC.gridwidth = 2;
    multimonDisplayConfigC.insets = new Insets(2,0,5,0);

    multimonDisplayConfigC.gridy = 11;
    multimonDisplayConfigPanel.add(domIDCheckBox, multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 12;
    multimonDisplayConfigPanel.add(mbidCheckBox, multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 13;
    multimonDisplayConfigPanel.add(nicknameCheckBox, multimonDisplayConfigC);

    multimonDisplayConfigC.gridy = 14;
    multimonDisplayConfigPanel.add(positionCheckBox, multimonDisplayConfigC);

    // Grid bag layout for start/pause panel
    updatePanel.setLayout(new GridBagLayout());
    // The update panel is a field, not a local, so UpdaterButtonHandler can revalidate it after
    // changing the button label.
    updatePanel.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createLineBorder(Color.GRAY), "Continuous Update"));
    GridBagConstraints autoFlowC = new GridBagConstraints();
    autoFlowC.fill = GridBagConstraints.HORIZONTAL;
    configPanel.add(updatePanel);

    autoFlowC.weightx = 0.;
    autoFlowC.weighty = 0.;
    autoFlowC.gridy = 0;
    autoFlowC.gridx = 0;
    // As in the display panel, a spacer row fixes the column widths; only the middle column
    // (weightx 1) grows.
    updatePanel.add(Box.createRigidArea(new Dimension(32,0)),
      autoFlowC);
    autoFlowC.weightx = 1.;
    autoFlowC.gridx = 1;
    updatePanel.add(Box.createRigidArea(new Dimension(180,0)),
      autoFlowC);
    autoFlowC.weightx = 0.;
    autoFlowC.gridx = 2;
    updatePanel.add(Box.createRigidArea(new Dimension(120,0)),
      autoFlowC);

    // Row 1 holds the refresh period field, its label and the Start/Stop button on the right.
    autoFlowC.weighty = 1.;
    autoFlowC.gridy = 1;
    autoFlowC.anchor = GridBagConstraints.WEST;
    autoFlowC.gridx = 0;
    autoFlowC.insets = new Insets(0,3,0,3);
    updatePanel.add(refreshPeriodField,
      autoFlowC);
    autoFlowC.gridx = 1;
    autoFlowC.insets = new Insets(0,0,0,0);
    updatePanel.add(new Label("Secs Delay"),
      autoFlowC);
    autoFlowC.anchor = GridBagConstraints.EAST;
    autoFlowC.fill = GridBagConstraints.NONE;
    updaterButton.setMinimumSize(buttonSize);
    updaterButton.setMaximumSize(buttonSize);
    autoFlowC.gridx = 2;
    autoFlowC.insets = new Insets(0,3,3,4);
    updatePanel.add(updaterButton,
      autoFlowC);

    // Until a directory is chosen, moniDir is the working directory; the Browse chooser opens at
    // its parent.
    moniDir = new File(System.getProperty("user.dir"));
    moniDirField.setText(moniDir.toString());
    // Enter first triggers Browse; MoniDirButtonHandler later makes Display the default.
    frame.getRootPane().setDefaultButton(moniDirButton);
    // DOM names are read once with the frame as dialog parent; every later DOM table and plot
    // reuses this object.
    domNames = DOMNames.readFromStandardLocations(frame);
    // The updater is built last, after refreshPeriod and all controls exist, and gets this panel
    // as its Updateable and the 5-second starting period.
    updater = new MultimonDisplayUpdater(this, refreshPeriod);
  }

  /** Sets any Calendar object to midnight of the date defined in it. */
  private Calendar setTo0000Hrs(Calendar c) {
    // Changes the Calendar given and returns that same instance, so callers may chain it; the date
    // fields are unchanged.
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  /** Sets date and time limits back to the default date limits. */
  private void setDefaultTimeLimits() {
    // d0 is changed in place, not replaced, so the Date instance given to the plots stays the one
    // in use. Needs d0DOMs and the DOM hour bounds, which only getMoniFiles sets.
    d0.setTime(d0DOMs.getTime());
    startDateField.setValue(d0);
    hourLimits.min = minHourDOMs;
    minHourField.setValue(new Double(hourLimits.min));
    hourLimits.max = maxHourDOMs;
    maxHourField.setValue(new Double(hourLimits.max));
  }

  /** moniDir button */
  private class MoniDirButtonHandler implements ActionListener {
    /**
     * One chooser is kept per handler so it is not rebuilt on every click.
     */
    JFileChooser moniDirChooser;
    private MoniDirButtonHandler() {
      super();
      moniDirChooser = new JFileChooser();
      moniDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      moniDirChooser.setDialogTitle("Multimon data file directory");
    }
    public void actionPerformed(ActionEvent e) {
      // Setting the directory and then moving to its parent shows the current directory as an
      // entry that can be selected.
      moniDirChooser.setCurrentDirectory(moniDir);
      moniDirChooser.changeToParentDirectory();
      // Cancelling leaves moniDir, the table and the plots unchanged.
      if (JFileChooser.APPROVE_OPTION == moniDirChooser.showOpenDialog(frame)) {
        moniDir = moniDirChooser.getSelectedFile();
        moniDirField.setText(moniDir.toString());
        // The old table and plot pages are cleared before the rescan so no panel from the previous
        // directory stays on screen if the scan is slow.
        doms = new DOMsTableData();
        domsTable.setModel(doms);
        allPagesPanel.removeAll();
        allPagesPanel.repaint();
        if (opticalSensitivityDisplay != null)
          opticalSensitivityDisplay.clearDisplay();
        if (multimonSummaryDisplay != null)
          multimonSummaryDisplay.clearDisplay();
        // Scans the new directory and rebuilds the table and all plot panels; the time limits are
        // reset to the new data span.
        getMoniFiles();
      }
      // Runs on approve and cancel alike, so Enter now presses Display.
      frame.getRootPane().setDefaultButton(displayButton);
    }
  }

  /** Subdirectories button */
  private class SubdirButtonHandler implements ActionListener {
    /**
     * Clears the DOM table and the pages but does not rescan; the default button goes back to
     * Browse so Enter starts a new scan with the new setting.
     */
    public void actionPerformed(ActionEvent e) {
      scanSubdirectories = scanSubdirectoriesCheckBox.isSelected();
      doms = new DOMsTableData();
      domsTable.setModel(doms);
      allPagesPanel.removeAll();
      allPagesPanel.repaint();
      if (opticalSensitivityDisplay != null)
        opticalSensitivityDisplay.clearDisplay();
      frame.getRootPane().setDefaultButton(moniDirButton);
    }
  }

  /** RealTimeData button */
  private class RealTimeDataButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      realTimeData = realTimeDataCheckBox.isSelected();
      // Before any directory is scanned moniFiles is null; the flag is then only stored and
      // reaches the search when getMoniFiles builds it.
      if (moniFiles != null) moniFiles.setRealTimeData(realTimeData);
    }
  }

  /** Obtain monitoring files according to directory, subdirectory, and date. */
  private void getMoniFiles() {
    // The wait cursor is set first; the default cursor comes back only at the end of this method.
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    moniFiles = new MoniFileSearch(moniDir, scanSubdirectories, realTimeData,
      minDesiredTime, maxDesiredTime, frame, domNames);
    // The spike summary is built from the same directory and subdirectory setting as the file
    // search; both are passed to every plot below.
    spikesSummary = new SpikesSummary(moniDir, scanSubdirectories);

    // A new table model is built rather than the old one emptied; allPagesPanel is cleared so no
    // panel of the old maps remains on screen.
    doms = new DOMsTableData();
    allPagesPanel.removeAll();
    allPagesPanel.repaint();
    if (opticalSensitivityDisplay != null)
        opticalSensitivityDisplay.clearDisplay();

    // The MBID list is sorted before filling the table; doms.sort(0) then orders the rows by
    // column 0.
    Long[] mbidList = moniFiles.getMBIDList();
    Arrays.sort(mbidList);
    doms.fill(mbidList, domNames);
    doms.sort(0);
    domsTable.setModel(doms);
    doms.setupToolTips(domsTable);
    // Selecting the first row means Display works at once without a manual choice.
    if (doms.getRowCount() > 0) domsTable.setRowSelectionInterval(0,0);

    // Every map is replaced, so panels from an earlier directory are no longer reachable. Every
    // map ends up with the same MBID keys, which checkFontSize and checkDOMNamingPreferences rely
    // on when they look up each DOM's panels.
    ratePlots = new HashMap();
    histRatePlots=new HashMap();
    ppHistRatePlots=new HashMap();
    tempPlots = new HashMap();
    presPlots = new HashMap();
    voltPlots = new HashMap();
    currPlots = new HashMap();
    passportHeaderPanels=new HashMap();
    // Plot types: 0 rate, 1 temperature, 2 pressure, 3 voltage, 4 current,
    // 5 rate histogram, 6 passport histogram.
    for (int i = 0; i < mbidList.length; i++) {
      // All seven plot types and the passport header are built for every DOM up front, whether or
      // not they are selected for display, so changing checkboxes needs no rescan. The panels of
      // one DOM share hourLimits, averageOption, d0 and their type's PlotLimits object.
      ratePlots.put(mbidList[i], new MultimonDisplayPlot(
        MultimonDisplayPlot.RATE_PLOT_TYPE, hourLimits, averageOption, rateLimits, 
        d0, mbidList[i], domNames, moniFiles, spikesSummary, frame,
        plotInsets, fontSize));
      histRatePlots.put(mbidList[i], new MultimonDisplayPlot(
        MultimonDisplayPlot.RATE_HISTOGRAM_TYPE, hourLimits, averageOption, histRateLimits, 
        d0, mbidList[i], domNames, moniFiles, spikesSummary, frame,
        plotInsets, fontSize));
      ppHistRatePlots.put(mbidList[i], new MultimonDisplayPlot(
        MultimonDisplayPlot.PASSPORT_RATE_HISTOGRAM_TYPE, hourLimits, averageOption, ppHistRateLimits, 
        d0, mbidList[i], domNames, moniFiles, spikesSummary, frame,
        plotInsets, fontSize));
      tempPlots.put(mbidList[i], new MultimonDisplayPlot(
        MultimonDisplayPlot.TEMPERATURE_PLOT_TYPE, hourLimits, averageOption, tempLimits, 
        d0, mbidList[i], domNames, moniFiles, spikesSummary, frame,
        plotInsets, fontSize));
      presPlots.put(mbidList[i], new MultimonDisplayPlot(
        MultimonDisplayPlot.PRESSURE_PLOT_TYPE, hourLimits, averageOption, presLimits, 
        d0, mbidList[i], domNames, moniFiles, spikesSummary, frame,
        plotInsets, fontSize));
      voltPlots.put(mbidList[i], new MultimonDisplayPlot(
        MultimonDisplayPlot.VOLTAGE_PLOT_TYPE, hourLimits, averageOption, voltLimits, 
        d0, mbidList[i], domNames, moniFiles, spikesSummary, frame,
        plotInsets, fontSize));
      currPlots.put(mbidList[i], new MultimonDisplayPlot(
        MultimonDisplayPlot.CURRENT_PLOT_TYPE, hourLimits, averageOption, currLimits, 
        d0, mbidList[i], domNames, moniFiles, spikesSummary, frame,
        plotInsets, fontSize));
      passportHeaderPanels.put(mbidList[i],new PassportHeaderPanel(
        mbidList[i], domNames,  spikesSummary, fontSize));
    }
    
    double minTimeAvailable, maxTimeAvailable;    
    // If the search found no usable span (maximum not above minimum, for example when no files
    // were found), the desired range from the constructor is used instead.
    if (moniFiles.maxTimeAvailable > moniFiles.minTimeAvailable) {
      minTimeAvailable = moniFiles.minTimeAvailable;
      maxTimeAvailable = moniFiles.maxTimeAvailable;
    } else {
      minTimeAvailable = minDesiredTime;
      maxTimeAvailable = maxDesiredTime;
    }
    // The start of the span is turned into a Calendar and cut back to midnight; that day becomes
    // the zero for the default hour limits.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis((long)(minTimeAvailable*1.e3));
    cal = setTo0000Hrs(cal);
    double quarterHour = 900.;
    d0DOMs = cal.getTime();
    // The same midnight in seconds.
    double d0DOMsSeconds = cal.getTimeInMillis()/1000.;
    // Times are rounded outward to whole quarter hours, in hours after midnight. Example: data
    // from 11,400 s to 100,200 s after midnight give 11400/900 = 12.67, floored to 12, /4 = 3.0 h,
    // and 100200/900 = 111.33, ceiled to 112, /4 = 28.0 h.
    minHourDOMs = Math.floor(
      (minTimeAvailable - d0DOMsSeconds)/quarterHour)/4.;
    maxHourDOMs = Math.ceil(
      (maxTimeAvailable - d0DOMsSeconds)/quarterHour)/4.;
    // Copies the new DOM span into d0 and the hour fields, so Display afterwards shows all data
    // found.
    setDefaultTimeLimits();

    frame.setCursor(Cursor.getDefaultCursor());
  }

  /** Special exception used internally to check parameters simultaneously. */
  private static class ParameterError extends Exception {
    /**
     * Only used as a marker: processTextFields throws it to reach the same catch block as a parse
     * failure, showing one message per field.
     */
    private ParameterError() {
      super();
    }
  }

  /** Save data to file button */
  protected ExportChooser exportChooser = new ExportChooser(new File(""));
  /**
   * Exports the pages built by the last Display. For one-DOM-per-file export the pages are rebuilt
   * padded, written, then the normal layout is put back.
   */
  private class ExportButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {

      Component[] pages;
      Component [] panels;
      pages = allPagesPanel.getComponents();
      // Needs a prior Display; without pages there is nothing to size or print.
      if (pages.length == 0) {
          JOptionPane.showMessageDialog(frame, "No plots are displayed."
          + "  Choose Display before Export.");
          return;
        }
      // The first page's on-screen size becomes the page size for PDF and PS output; all pages
      // share one layout, so one size fits all.
      Dimension plotSize = pages[0].getSize(new Dimension());

      // Determine the output directory and file prefix
      File outputDir;
      String prefix;
      // User chooses the name and destination
      if (JFileChooser.APPROVE_OPTION != exportChooser.showOpenDialog(frame)) 
        return;
      // The chooser supplies the directory, a base name and the format string that picks the
      // branch below.
      outputDir = exportChooser.getSelectedFile();
      prefix = exportChooser.getBaseName();
      String graphicsFormat = exportChooser.getFormat();

      // Text export stops here, before the wait cursor is set, so the cursor needs no resetting.
      if (graphicsFormat.equals("txt")) {
        JOptionPane.showMessageDialog(frame, "Sorry, 'txt' export format is not"
          + " implemented.");
        return;
      }

      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // Conversion routines assume the existence of a flat list of component,
      // whereas the multimon display uses a nested list of panels (pages;
      // then DOMs; then plots).  For backward compatibility with the multipe
      // file export option, flatten out the panel list, but also create a 
      // simultaneous list of MBID's, so we know if we're crossing a DOM 
      // boundary.  For the multiple PNG's option, defer setting starting page
      // numbers until runtime (starting at one for each new DOM).

      boolean separateByDOMFlag = exportChooser.getSeparateByDOMFlag();
      // With lengthOnly true, each DOM is padded to whole pages so no page holds two DOMs. The
      // panels are moved from the on-screen pages into these new pages, which is why the screen
      // layout is rebuilt afterwards.
      if (separateByDOMFlag) {
        PageList pages2 = updateLayout(selectedRows,true);
        allPagesPanel.removeAll();
        allPagesPanel.setLayout(new GridLayout(pages2.size(), 1));
        for (int i = 0; i < pages2.size(); i++) 
          allPagesPanel.add((JPanel) pages2.get(i));
        allPagesPanel.validate();
        pages = allPagesPanel.getComponents();
      }
      // Each page is tagged with the MBID of its first panel that has one; blank BackgroundPanels
      // are skipped. The tags let the writers below tell where one DOM ends and the next begins.
      Long[] pageMBIDs = new Long[pages.length];
      for (int i = 0; i < pages.length; i++) {
        panels = ((JPanel) pages[i]).getComponents();
        Long mbid = null;
        for (int j = 0; j < panels.length && mbid == null; j++)
          if (panels[j] instanceof MultimonDisplayPlot)
            mbid = ((MultimonDisplayPlot) panels[j]).getMBID();
          else if (panels[j] instanceof PassportHeaderPanel)
            mbid = ((PassportHeaderPanel) panels[j]).getMBID();
        // A page made only of padding would have no MBID and stops export with an Error.
        if (mbid == null) throw new Error("No panels with mbid assignment"
          + " on page.  BUGS=TRUE.");
        pageMBIDs[i] = mbid;
      }

      // Export pages as required.  For single document modes, construct 
      // Iterative document into which pages will be added.
      try {
        // EPS, GIF and PNG write one file per page; every other format goes to the multi-page
        // branch below.
        if (graphicsFormat.equals("eps") || graphicsFormat.equals("gif")
          || graphicsFormat.equals("png")) {
          ExportFileType exportFileType = null;
          Properties properties = new Properties();
          if (graphicsFormat.equals("eps")) 
            exportFileType = new EPSExportFileType();
          else if (graphicsFormat.equals("gif")) 
            exportFileType = new GIFExportFileType();
          else if (graphicsFormat.equals("png")) 
            exportFileType = new PNGExportFileType();

          // Page numbers are added only when file names would otherwise repeat. Example, by DOM:
          // three DOMs on one page each give 3 pages for 3 rows, so no numbers; if one DOM needs
          // two pages, 4 > 3 and numbers are added. Without by-DOM, numbers appear once there is
          // more than one page.
          boolean printPageNumbers = (separateByDOMFlag) ?
            pages.length > selectedRows.length : pages.length > 1;
          int pageNumber = 1;
          for (int i = 0; i < pages.length; i++) {
            String pageName = "";
            if (separateByDOMFlag) 
              pageName = exportChooser.getPrefix(pageMBIDs[i], domNames);
            // Name rules: with no base name the DOM prefix, possibly empty, is used alone; with a
            // base name and no DOM prefix the base name is used; with both, "dom-base".
            if (prefix.equals("")) {
              // No auxiliary prefix option.
            } else if (pageName.equals("")) {
              pageName = prefix;
            } else pageName = pageName + "-" + prefix;
            if (!printPageNumbers) {
              // Don't give page numbers to a single document.
            } else {
              // Separate each page/(DOM) graphic into its own file.  Change
              // page numbers whenever moving to a page in a new file (DOM).
              if (separateByDOMFlag && i > 0 && !pageMBIDs[i].equals(
                pageMBIDs[i-1])) pageNumber = 1;
              // Example by DOM: DOM A pages give "A-base-1", "A-base-2"; the first page of DOM B
              // resets the counter, giving "B-base-1".
              pageName = pageName + "-" + pageNumber;
              pageNumber++;
            }
            // Each page component is rendered straight into its own file in the chosen directory,
            // with the format string as extension.
            exportFileType.exportToFile(new File(outputDir, pageName + "."
              + graphicsFormat), pages[i], frame, properties, null);
          }
        } else {
          // PDF and PS export all pages to one uber document.  Start a new
          // document when crossing a MBID boundary.
          VectorGraphics g = null;
          // g and doc are the same object seen through two interfaces; doc is set by casting g
          // once it is created.
          MultiPageDocument doc = null;
          for (int i = 0; i < pages.length; i++) {
            // Determine when to start a new file.
            if (separateByDOMFlag && i > 0 && !pageMBIDs[i].equals(
              pageMBIDs[i-1])) {
                g.endExport();
                g = null;
            }
            // A null g means no document is open: on the first page, or just after the previous
            // DOM's document was ended.
            if (g == null) {
              // Start a new document as necessary.
              String pageName = "";
              if (separateByDOMFlag) 
                pageName = exportChooser.getPrefix(pageMBIDs[i], domNames);
              if (prefix.equals("")) {
                // No auxiliary prefix option.
              } else if (pageName.equals("")) {
                pageName = prefix;
              } else pageName = pageName + "-" + prefix;
              File outputFile = new File(outputDir, pageName + "."
              + graphicsFormat);
              if (graphicsFormat.equals("pdf")) {
                g = new PDFGraphics2D(outputFile, plotSize);
              } else if (graphicsFormat.equals("ps")) {
                g = new PSGraphics2D(outputFile, plotSize);
              } else {
                JOptionPane.showMessageDialog(frame, 
                  "Unknown graphics format: " + graphicsFormat);
                frame.setCursor(Cursor.getDefaultCursor());
                break;
              }
              // Multi-page mode makes each openPage/closePage pair below a new page of the same
              // file.
              doc = (MultiPageDocument) g;
              doc.setMultiPage(true);
              g.startExport();
            }
            // Each page is printed into the open document between openPage and closePage.
            doc.openPage(pages[i]);
            pages[i].print(g);
            doc.closePage();
          }
          // Ends the last open document; in by-DOM mode the earlier ones were ended when the MBID
          // changed.
          g.endExport();
        }
      } catch (IOException se) {
        // A write failure only shows a message; the layout is still restored and the cursor reset
        // below.
        JOptionPane.showMessageDialog(frame, 
          "Error while writing graphics.");
      }

      // Replace the temporary layout with the real onscreen display
      if (separateByDOMFlag) {
        // Rebuilds the normal layout from the same selected rows, moving the panels back onto
        // screen pages.
        PageList pages2 = updateLayout(selectedRows,false);
        allPagesPanel.removeAll();
        allPagesPanel.setLayout(new GridLayout(pages2.size(), 1));
        for (int i = 0; i < pages2.size(); i++) 
          allPagesPanel.add((JPanel) pages2.get(i));
        allPagesPanel.validate();
        plotScrollPane.validate();
      }
      frame.setCursor(Cursor.getDefaultCursor());
    }
  }

  /** Holds time (in milliseconds) of the last update. */
  private long lastUpdateTime = 0;

  /** "Start" button to automatically update data and time limits. */
  private JButton updaterButton;
  private class DisplayButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {

      // The time is taken before validation, so a Display that fails validation still counts as an
      // update in getLastUpdateTime.
      lastUpdateTime = Calendar.getInstance().getTimeInMillis();
      // Stops at the first bad field; fields already processed keep their new values.
      if (! processTextFields()) return;

      // Identify the requested DOM's
      selectedRows = domsTable.getSelectedRows();
      // With no directory loaded the table has no rows, so this check returns before moniFiles or
      // the plot maps are used.
      if (selectedRows.length == 0) {
        JOptionPane.showMessageDialog(frame, "No DOM selected for plot.");
        return;
      }
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // In real-time mode the file list is refreshed before the pages are built.
      if (realTimeData) moniFiles.update();

      // Clear any existing plots and begin and allocate size of pages.
      PageList pages = updateLayout(selectedRows,false);
      // Font size and naming preferences are pushed to all DOMs' panels, not just the selected
      // ones, after the layout is built and before makeLists and the repaint.
      checkFontSize();
      checkDOMNamingPreferences();

      // The pages become rows of a one-column GridLayout, stacked for scrolling.
      allPagesPanel.removeAll();
      allPagesPanel.setLayout(new GridLayout(pages.size(), 1));
      for (int i = 0; i < pages.size(); i++) {
        // makeLists is called on every plot being shown so its data reflects the limits just
        // entered; padding panels are skipped by the instanceof test.
        Component[] plotPanels = ((JPanel) pages.get(i)).getComponents();
        for(int j = 0; j<plotPanels.length; j++)
          if (plotPanels[j] instanceof PlotPanel)
            ((PlotPanel) plotPanels[j]).makeLists();
        allPagesPanel.add((JPanel) pages.get(i));
      }
      // The page panel and scroll pane are validated so the scroll bars cover the new total
      // height.
      allPagesPanel.validate();
      plotScrollPane.validate();
      allPagesPanel.repaint();
      frame.setCursor(Cursor.getDefaultCursor());
    }

    /** Converts text in input fields to data for each plot. */
    private boolean processTextFields() {

      // First process the most commonly changed input (times and limits)
      // immediately.  This way if the user wants to display data as it
      // streams in, she can adjust the limits and click 'Display' without
      // having to fuss around until the end of the parameters input form.
      try {
        // commitEdit throws if the text does not parse; the generic catch also covers a null value
        // or cast failure.
        startDateField.commitEdit();
        // Copies into the existing d0 instead of assigning a new Date, keeping the object the
        // plots were built with.
        d0.setTime(((Date) startDateField.getValue()).getTime());
      } catch(Exception exception) {
        startDateField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid start date.");
        return false;
      }
      try {
        minHourField.commitEdit();
        hourLimits.min = ((Number)minHourField.getValue()).doubleValue();
      } catch(Exception exception) {
        minHourField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid time limits.");
        return false;
      }
      try {
        maxHourField.commitEdit();
        hourLimits.max = ((Number)maxHourField.getValue()).doubleValue();
        // Equal limits are rejected as well, so every range has positive width.
        if (hourLimits.max <= hourLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxHourField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid time limits.");
        return false;
      }

      try {
        dtAverageField.commitEdit();
        // The checkbox state is stored only if the window parses, so a bad window leaves both
        // settings as they were.
        averageOption.plotAverages = plotAveragesCheckBox.isSelected();
        averageOption.dtAverage =
          ((Number)dtAverageField.getValue()).doubleValue();
      } catch(Exception exception) {
        dtAverageField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid averaging window.");
        return false;
      }

      try {
        minRateField.commitEdit();
        rateLimits.min = ((Number)minRateField.getValue()).doubleValue();
      } catch(Exception exception) {
        minRateField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
        return false;
      }
      try {
        maxRateField.commitEdit();
        rateLimits.max = ((Number)maxRateField.getValue()).doubleValue();
        if (rateLimits.max <= rateLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxRateField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
        return false;
      }

      try {
        minHistRateField.commitEdit();
        histRateLimits.min = ((Number)minHistRateField.getValue()).doubleValue();
      } catch(Exception exception) {
        minHistRateField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
        return false;
      }
      try {
        maxHistRateField.commitEdit();
        histRateLimits.max = ((Number)maxHistRateField.getValue()).doubleValue();
        if (histRateLimits.max <= histRateLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxHistRateField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
        return false;
      }

      try {
        minPPHistRateField.commitEdit();
        ppHistRateLimits.min = ((Number)minPPHistRateField.getValue()).doubleValue();
      } catch(Exception exception) {
        minPPHistRateField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
        return false;
      }
      try {
        maxPPHistRateField.commitEdit();
        ppHistRateLimits.max = ((Number)maxPPHistRateField.getValue()).doubleValue();
        if (ppHistRateLimits.max <= ppHistRateLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxPPHistRateField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid rate limits.");
        return false;
      }

      try {
        minTempField.commitEdit();
        tempLimits.min = ((Number)minTempField.getValue()).doubleValue();
      } catch(Exception exception) {
        minTempField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid temperature limits.");
        return false;
      }
      try {
        maxTempField.commitEdit();
        tempLimits.max = ((Number)maxTempField.getValue()).doubleValue();
        if (tempLimits.max <= tempLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxTempField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid temperature limits.");
        return false;
      }

      try {
        minPresField.commitEdit();
        presLimits.min = ((Number)minPresField.getValue()).doubleValue();
      } catch(Exception exception) {
        minPresField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid pressure limits.");
        return false;
      }
      try {
        maxPresField.commitEdit();
        presLimits.max = ((Number)maxPresField.getValue()).doubleValue();
        if (presLimits.max <= presLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxPresField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid pressure limits.");
        return false;
      }

      try {
        minVoltField.commitEdit();
        voltLimits.min = ((Number)minVoltField.getValue()).doubleValue();
      } catch(Exception exception) {
        minVoltField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid voltage limits.");
        return false;
      }
      try {
        maxVoltField.commitEdit();
        voltLimits.max = ((Number)maxVoltField.getValue()).doubleValue();
        if (voltLimits.max <= voltLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxVoltField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid voltage limits.");
        return false;
      }

      try {
        minCurrField.commitEdit();
        currLimits.min = ((Number)minCurrField.getValue()).doubleValue();
      } catch(Exception exception) {
        minCurrField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid currage limits.");
        return false;
      }
      try {
        maxCurrField.commitEdit();
        currLimits.max = ((Number)maxCurrField.getValue()).doubleValue();
        if (currLimits.max <= currLimits.min) throw new ParameterError();
      } catch(Exception exception) {
        maxCurrField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Invalid currage limits.");
        return false;
      }

      // Get parameters for the layout
      try {
        fontSizeField.commitEdit();
        // intValue truncates: 12.9 becomes 12, and anything below 1 is refused.
        fontSize = ((Number)fontSizeField.getValue()).intValue();
        if (fontSize < 1) throw new ParameterError();
      } catch(Exception exception) {
        fontSizeField.requestFocus();
        JOptionPane.showMessageDialog(frame, "Font size too small.");
        return false;
      }

      try {
        displayRowSizesField.commitEdit();
        String rowSizesString = ((String) displayRowSizesField.getValue());
        // Example: ".5,.5" gives 2 rows of 0.5 each; "1.5,2,1" gives 3 rows. The row count is set
        // before parsing, so a failure can leave displayNRows and displayRowSizes changed.
        String[] rowSizesStringArray = rowSizesString.split(",");
        displayRowSizes = new double[rowSizesStringArray.length];
        displayNRows = rowSizesStringArray.length;
        try {
          double totalRowSize = 0.;
          for (int i = 0; i < rowSizesStringArray.length; i++) {
            displayRowSizes[i] = 
              Double.parseDouble(rowSizesStringArray[i].trim());
            if (displayRowSizes[i] <= 0.) throw new ParameterError();
            totalRowSize += displayRowSizes[i];
          }
          // Scales the parts to sum to 100: "1.5,2,1" totals 4.5 and becomes 33.3, 44.4 and 22.2;
          // startNewPage uses these as GridBag row weights.
          for (int i = 0; i < rowSizesStringArray.length; i++)
            displayRowSizes[i] *= 100./totalRowSize;
        } catch (NumberFormatException n) {
          throw new ParameterError();
        }
      } catch(Exception exception) {
        displayRowSizesField.requestFocus();
        JOptionPane.showMessageDialog(frame,
          "For row sizes, enter a list like \"1.5,2,1\"." + "\n"
          + "Each number specifies the RELATIVE size of the corresponding row.");
        return false;
      }

      try {
        displayNColsField.commitEdit();
        // Decimals are truncated as with font size; the value must be at least 1.
        displayNCols = ((Number)displayNColsField.getValue()).intValue();
        if (displayNCols < 1) throw new ParameterError();
      } catch(Exception exception) {
        displayNColsField.requestFocus();
        JOptionPane.showMessageDialog(frame,
          "Invalid number of columns (must be 1-4).");
        return false;
      }

      try {
        displayColsPerPlotField.commitEdit();
        String colsPerPlotString =
          ((String) displayColsPerPlotField.getValue());
        String[] colsPerPlotStringArray = colsPerPlotString.split(",");
        displayColsPerPlot = new int[colsPerPlotStringArray.length];
        try {
          for (int i = 0; i < colsPerPlotStringArray.length; i++) {
            displayColsPerPlot[i] = 
              Integer.parseInt(colsPerPlotStringArray[i].trim());
            // Each width must fit a row, between 1 and displayNCols inclusive, because PageList
            // places a plot in a single row and cannot split it.
            if (displayColsPerPlot[i] < 1 ||
              displayColsPerPlot[i] > displayNCols) throw new ParameterError();
          }
        } catch (NumberFormatException n) {
          throw new ParameterError();
        }
      
      } catch(Exception exception) {
        displayColsPerPlotField.requestFocus();
        JOptionPane.showMessageDialog(frame,
          "For columns per plot, enter a list like 1,2,1.\n" 
          + "Each width must be at least 1, and less than columns per page.");
        return false;
      }
      return true;
    }

    /** If font size has changed, take it out on each plot. */
    private int lastFontSize = -1;
    private void checkFontSize() {
      // lastFontSize starts at -1, so the first Display always runs this and sets the real insets.
      if (fontSize != lastFontSize) {
        lastFontSize = fontSize;
        computePlotInsets();
        // Uses the MBIDs of the whole table, so panels of DOMs not on screen get the new size too.
        Long[] mbidList = doms.getMBIDList();
        for (int i = 0; i < mbidList.length; i++) {
          ((TextPanel) passportHeaderPanels.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) ratePlots.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) histRatePlots.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) ppHistRatePlots.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) tempPlots.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) presPlots.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) voltPlots.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) currPlots.get(mbidList[i])).setPanelFontSize(fontSize);
          ((PlotPanel) ratePlots.get(mbidList[i])).setPlotInsets(plotInsets);
          ((PlotPanel) histRatePlots.get(mbidList[i])).setPlotInsets(plotInsets);
          ((PlotPanel) ppHistRatePlots.get(mbidList[i])).setPlotInsets(plotInsets);
          ((PlotPanel) tempPlots.get(mbidList[i])).setPlotInsets(plotInsets);
          ((PlotPanel) presPlots.get(mbidList[i])).setPlotInsets(plotInsets);
          ((PlotPanel) voltPlots.get(mbidList[i])).setPlotInsets(plotInsets);
          ((PlotPanel) currPlots.get(mbidList[i])).setPlotInsets(plotInsets);
        }
      }
    }

    /** If the DOM naming conventions changed, tell each plot. */
    private void checkDOMNamingPreferences() {
      // Unlike font size this runs on every Display, whether or not the boxes changed.
      boolean showDomID = domIDCheckBox.isSelected();
      boolean showMbid = mbidCheckBox.isSelected();
      boolean showNickname = nicknameCheckBox.isSelected();
      boolean showPosition = positionCheckBox.isSelected();
      Long[] mbidList = doms.getMBIDList();
      for (int i = 0; i < mbidList.length; i++) {
        ((PassportHeaderPanel) passportHeaderPanels.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
        ((MultimonDisplayPlot) ratePlots.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
        ((MultimonDisplayPlot) histRatePlots.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
        ((MultimonDisplayPlot) ppHistRatePlots.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
        ((MultimonDisplayPlot) tempPlots.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
        ((MultimonDisplayPlot) presPlots.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
        ((MultimonDisplayPlot) voltPlots.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
        ((MultimonDisplayPlot) currPlots.get(mbidList[i])).setDOMNamingPreferences(
          showDomID, showMbid, showNickname, showPosition);
      }
    }
  }

  private class UpdaterButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // A pending edit of the period is committed first so start and stop use the value shown.
      refreshPeriodFieldHandler.updatePeriod();
      // autoUpdate mirrors the button label: true while the button reads Stop.
      autoUpdate = !autoUpdate;
      updater.setEnabled(autoUpdate);
      if (autoUpdate) updaterButton.setText("Stop");
      else updaterButton.setText("Start");
      updatePanel.validate();
    }
  }
  private boolean autoUpdate = false;

  /** Text field to hold and display value of refreshPeriod. */
  private JFormattedTextField refreshPeriodField;

  /** Listener that watches changes to refresh period field. */
  private RefreshPeriodFieldHandler refreshPeriodFieldHandler = 
    new RefreshPeriodFieldHandler();
  private class RefreshPeriodFieldHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      updatePeriod();
    }
    /**
     * Called both on a committed value change and before the updater is toggled.
     */
    public void updatePeriod() {
      try {
        refreshPeriodField.commitEdit();
        refreshPeriod = 
          ((Number) refreshPeriodField.getValue()).doubleValue();
        // A negative period is replaced by 5 before the error path; a parse failure keeps the last
        // valid period. Zero is accepted.
        if (refreshPeriod < 0) {
          refreshPeriod = 5.;
          throw new Exception();
        }
      } catch (Exception exception) {
        refreshPeriodField.requestFocus();
        JOptionPane.showMessageDialog(frame, 
          "Invalid refresh period, will reset to 5.", "Error", 
          JOptionPane.ERROR_MESSAGE);
        // Rewrites the field with the period actually in force, so field and updater agree after
        // an error.
        refreshPeriodField.setValue(new Double(refreshPeriod));
      }
      // Runs on success and failure alike, so the updater always gets the current period.
      updater.setPeriod(refreshPeriod);
    }
  }

  /** Updates all the plots and time limits. */
  public void updateDisplay() {
    // Raised as an Error rather than an exception, since it calls Swing components and clicks
    // buttons.
    if (! EventQueue.isDispatchThread())
      throw new Error("cannot call updateDisplay outside event dispatch thread.");
    // Window edges in seconds since the epoch. The window moves once now plus 2% of its length
    // passes its end. Example: limits 0 to 500 h span 1,800,000 s, dt = 36,000 s (10 h); at 495 h
    // after d0, 505 > 500, so dhr = 5 and the limits become 5 to 505 h.
    double t1 = d0.getTime()/1000. + hourLimits.max*3600;
    double t0 = d0.getTime()/1000. + hourLimits.min*3600;
    double dt = (t1 - t0)*0.02;
    Calendar c = Calendar.getInstance();
    long tNow = c.getTimeInMillis()/1000;
    if (tNow + dt > t1) {
      double dhr = (tNow + dt - t1)/3600.;
      hourLimits.min += dhr;
      hourLimits.max += dhr;
      minHourField.setValue(new Double(hourLimits.min));
      maxHourField.setValue(new Double(hourLimits.max));
    }

    // doClick fires the real-time handler, which sets the flag and passes it to moniFiles, so the
    // Display click below rescans changed files.
    if (!realTimeData) realTimeDataCheckBox.doClick();
    displayButton.doClick();
  }

  /** Returns time of the last update (milliseconds from midnight Jan 1, 1970). */
  public long getLastUpdateTime() {
    // Set at the start of every Display click, whether manual or from updateDisplay.
    return lastUpdateTime;
  }

  /** Builds the list of pages of plots for the specified rows.
    * @param rows The indexes of the doms table that are being plotted.
    * @param lengthOnly Whether to pad each DOM out to its own page.
    */
  private PageList updateLayout(int[] rows, boolean lengthOnly) {

    // Determine the total grid width that would be required in the single
    // row case.  If the layout will have to cycle across rows at some point,
    // we will need to plan ahead to make the panel a fixed number of
    // columns wide for the final grid.
    int plotsPerDOM = 0;
    // One slot for each ticked plot type; the same order is used when adding panels below.
    if      (passportHeaderCheckBox.isSelected()) plotsPerDOM++;
    if      (ppHistRatesCheckBox.isSelected()) plotsPerDOM++;
    if      (ratesCheckBox.isSelected()) plotsPerDOM++;
    if      (histRatesCheckBox.isSelected()) plotsPerDOM++;
    if      (tempsCheckBox.isSelected()) plotsPerDOM++;
    if      (pressCheckBox.isSelected())  plotsPerDOM++;
    if      (voltsCheckBox.isSelected())  plotsPerDOM++;
    if      (currsCheckBox.isSelected())  plotsPerDOM++;

    // Walks one DOM's plots through rows of displayNCols, counting the grid rows it needs (nPages)
    // and its total width (cols). Example: 2 columns, widths {1,2}, 3 plots: widths 1, 2, 1; the 2
    // does not fit the 1 left and the last 1 does not fit the 0 left, so nPages = 3 and cols = 4.
    int cols = 0;
    int nPages = 1;
    int nColsInRow = displayNCols;
    for (int i = 0; i < plotsPerDOM; i++) {
      int nColsPerPlot = displayColsPerPlot[i%displayColsPerPlot.length];
      cols += nColsPerPlot;
      if (nColsInRow < nColsPerPlot) {
        nPages++;
        nColsInRow = displayNCols;
      }
      nColsInRow -= nColsPerPlot;
    }

    PageList pages = new PageList();
    for (int i = 0; i < rows.length; i++) {
      Long mbid = DOMNames.stringToLong((String) doms.getValueAt(rows[i], 3));

      // A DOM that needs more rows than remain starts a new page. When no page is open
      // getNRowsLeft is 0, so the first DOM always opens one; this must come before padRow, which
      // uses the current page.
      if (nPages > pages.getNRowsLeft()) {
        pages.startNewPage();
      }

      // The MultimonDisplay is as wide as the layout on each page is.
      // If we expect the pages to extend beyond one grid width, pad the 
      // first grid by moving rows out.
      if (nPages == 1 && cols > pages.getNColsLeft()) {
        // A DOM fitting in one row, but not in what is left of the current row, starts on a fresh
        // row so it is not split across two.
        pages.padRow();
      }
      // Resets the width cycle so each DOM's n-th plot gets the same width and the DOMs line up in
      // columns.
      pages.startNewDOM();

      if (passportHeaderCheckBox.isSelected()) pages.addPanel((PassportHeaderPanel)
        passportHeaderPanels.get(mbid));
      if (ppHistRatesCheckBox.isSelected()) pages.addPanel((MultimonDisplayPlot) 
        ppHistRatePlots.get(mbid));
      if (ratesCheckBox.isSelected()) pages.addPanel((MultimonDisplayPlot) 
        ratePlots.get(mbid));
      if (histRatesCheckBox.isSelected()) pages.addPanel((MultimonDisplayPlot) 
        histRatePlots.get(mbid));
      if (tempsCheckBox.isSelected()) pages.addPanel((MultimonDisplayPlot) 
        tempPlots.get(mbid));
      if (pressCheckBox.isSelected()) pages.addPanel((MultimonDisplayPlot) 
        presPlots.get(mbid));
      if (voltsCheckBox.isSelected()) pages.addPanel((MultimonDisplayPlot) 
        voltPlots.get(mbid));
      if (currsCheckBox.isSelected()) pages.addPanel((MultimonDisplayPlot) 
        currPlots.get(mbid));

      // If exporting each DOM to its own page, pad the remaining space so 
      // that no page contains plots from two different DOMs.
      if (lengthOnly) pages.padPage(); 
    }
    // Pads the last partly filled page so it is added to the list; with no page open this does
    // nothing.
    pages.padPage();
    return pages;
  }

  /** Class representing the collection of multimon pages to be displayed.
    * The ArrayList component will store BackgroundPanel objects, and be used
    * for paging and padding.
    */
  private class PageList extends ArrayList {
    /**
     * currentPage is null between pages; c holds the next free cell, with gridx in columns and
     * gridy in rows.
     */
    JPanel currentPage;
    int plotIndex; // Index of location within currentPage, for setting width
    GridBagConstraints c;

    private PageList() {
      super();
      currentPage = null;
      plotIndex = 0;
      c = new GridBagConstraints();
    }

    /** Returns the number of blank rows left on the sheet. */
    public int getNRowsLeft() {
      // With no page open, 0 rows are left, which forces a new page.
      if (currentPage == null) return 0;
      // A row already partly used is not counted. Example with 2 rows: at gridy 1, gridx 0, one
      // row is left; at gridy 1, gridx 1, none.
      if (c.gridx == 0) return displayNRows - c.gridy;
      else return displayNRows - (c.gridy+1);
    }

    /** Returns the number of columns left in the current row. */
    public int getNColsLeft() {
      // With no page open the whole width is free.
      if (currentPage == null) return displayNCols;
      return displayNCols - c.gridx;
    }

    /** Starts a new DOM, resetting the index used for plot widths. */
    public void startNewDOM() {
      plotIndex = 0;
    }

    /** Starts a new block on a blank grid. */
    public void startNewPage() {
      // Any page still open is padded out and added to the list before the new one replaces it.
      padPage();
      currentPage =  new BackgroundPanel();
      // Each page asks for exactly the visible viewport size, so one page fills the screen and the
      // pages scroll one after another.
      currentPage.setPreferredSize(plotScrollPane.getViewport().getExtentSize());
      currentPage.setLayout(new GridBagLayout());
      c.fill = GridBagConstraints.BOTH;
      // Spacers in the row below the grid give every column weightx 1, so columns share the width
      // equally whatever spans the plots use.
      for (int i = 0; i < displayNCols; i++) {
        c.gridx = i;
        c.gridy = displayNRows;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        currentPage.add(Box.createRigidArea(new Dimension(10,0)), c);
      }

      // Spacers in the column right of the grid carry the row weights, so row heights follow the
      // percentages from displayRowSizes.
      for (int i = 0; i < displayNRows; i++) {
        c.gridx = displayNCols;
        c.gridy = i;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = displayRowSizes[i];
        currentPage.add(Box.createRigidArea(new Dimension(0,
          (int)displayRowSizes[i])), c);
      }
      // Back to the top-left cell. fill stays BOTH, so every panel fills its cells.
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.weightx = 0.0;
      c.weighty = 0.0;
    }
  

    /** Pad a page by adding whatever rows are required, filling leftover spaces
      * with blank panels and moving row forward.
      */
    public void padPage() {
      while (currentPage != null) padRow();
    }

    /** Add a plot to a page, moving to a new row or page if it doesn't fit. */
    public void addPanel(JPanel p) {

      // A page is opened lazily on the first panel after the last page was closed.
      if (currentPage == null) startNewPage();
      int nGridxLeft = displayNCols - c.gridx;
      int plotWidth = displayColsPerPlot[plotIndex % displayColsPerPlot.length];
      plotIndex++;
      // A plot too wide for what is left of the row moves to the next row; padRow may close a full
      // page, which the next line reopens.
      if (nGridxLeft < plotWidth) padRow();
      if (currentPage == null) startNewPage();

      c.gridwidth = plotWidth;
      currentPage.add(p, c);
      // Advancing past the last column wraps to the next row; passing the last row closes the page
      // and adds it to the list.
      c.gridx += plotWidth;
      if (c.gridx >= displayNCols) {
        c.gridx = 0;
        c.gridy++;
        if (c.gridy >= displayNRows) {
          add(currentPage);
          currentPage = null;
        }
      }
    }

    /** Pads the page by pushing plotting down to a new row. */
    public void padRow() {
      // Fills the rest of the row with one blank panel spanning the leftover columns; at gridx 0
      // it blanks the whole row.
      int nGridxLeft = displayNCols - c.gridx;
      if (nGridxLeft <= 0) return;
      c.gridwidth = nGridxLeft;
      // The blank keeps later rows in place, since GridBagLayout would otherwise let plots spread
      // into empty cells.
      currentPage.add(new BackgroundPanel(), c);
      c.gridx = 0;
      c.gridy ++;
      // Closing the page here is how padPage's loop ends: it pads row by row until currentPage
      // becomes null.
      if (c.gridy >= displayNRows) {
        add(currentPage);
        currentPage = null;
      }
    }
  }

  /** Event handler class for clicks on doms table header (sort). */
  private static class TableHeaderHandler extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // Static handler, so it reaches the panel's table, model and scroll pane through the display
      // reference passed in.
      TableColumnModel colModel = display.domsTable.getColumnModel();

      // The click position is mapped to a view column and then to a model column, so sorting is
      // correct even after columns are dragged.
      int vColIndex = colModel.getColumnIndexAtX(e.getX());
      int mColIndex = colModel.getColumn(vColIndex).getModelIndex();

      if(mColIndex != -1) {
        // sort returns the new row positions of the rows that were selected, so the same DOMs stay
        // selected after the reorder.
        int[] newSelectedRows = display.doms.sort(mColIndex, display.domsTable.getSelectedRows());
        display.domsTable.clearSelection();
        for (int i = 0; i < newSelectedRows.length; i++) {
          display.domsTable.addRowSelectionInterval(newSelectedRows[i], newSelectedRows[i]);
        }
        // The list is scrolled back to the top after each sort.
        JScrollBar vScroll = display.domsTablePane.getVerticalScrollBar();
        if (vScroll != null) { vScroll.setValue(0); }
      }
    }
    /**
     * Set once in the constructor, from the MultimonDisplay that registers this handler.
     */
    private final MultimonDisplay display;
    private TableHeaderHandler(MultimonDisplay display) {
      super();
      this.display = display;
    }
  }

  /** Panel with a white background (used for padding in previous class). */
  protected class BackgroundPanel extends JPanel {
    public BackgroundPanel() {
      super();
      setBackground(Color.white);
      setOpaque(true);
    }
    /**
     * The background is filled explicitly before the children are painted, so the panel shows
     * white whatever its parent paints.
     */
    public void paint(Graphics g) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      super.paint(g);
    }
  }

  /** Frame containing the optical sensitivity display. */
  OpticalSensitivityDisplay opticalSensitivityDisplay;
  /**
   * Gives the inner handler classes a plain reference to this panel for the secondary display
   * constructors.
   */
  private MultimonDisplay thisMultimonDisplay=this;

  private class LuxButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The window is built only once; later clicks just show it again.
      if (opticalSensitivityDisplay == null) {
        try {
          // Calibration files must load before the window is built; on failure no window is
          // created, so the next click tries again.
          TestStationCalibration.readFiles();
        } catch (IOException exception) {
          JOptionPane.showMessageDialog(frame, 
            "Error reading calibration files:\n" + exception.getMessage());
          return;
        }
        opticalSensitivityDisplay = 
          new OpticalSensitivityDisplay(thisMultimonDisplay);
      } else opticalSensitivityDisplay.frame.setVisible(true);
    }
  }

  /** Frame containing the spike summary table. */
  MultimonSummaryDisplay multimonSummaryDisplay;

  private class SummaryButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // As with Lux, one summary window is built and later only shown again; a new directory
      // clears it through clearDisplay.
      if (multimonSummaryDisplay == null) {
        multimonSummaryDisplay = 
          new MultimonSummaryDisplay(thisMultimonDisplay);
      } else multimonSummaryDisplay.frame.setVisible(true);
    }
  }

  /** Creates the GUI, and makes it visible.
    * For thread safety, should be invoked from the event dispatch
    * thread.
    */
  private static void createAndShowGUI() {

      // Create and set up the window.
      JFrame.setDefaultLookAndFeelDecorated(true);
      JDialog.setDefaultLookAndFeelDecorated(true);
      // Tooltips stay up for 20,000 ms, longer than Swing's default, so long tooltips such as the
      // DOM table's can be read.
      ToolTipManager.sharedInstance().setDismissDelay(20000);
      JFrame frame = new JFrame("MultimonDisplay");
      // Closing the main window ends the program, including any open Lux or Summary windows.
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      // Create and set up the content pane.
      JComponent newContentPane = new MultimonDisplay(frame);
      newContentPane.setOpaque(true); //content panes must be opaque
      frame.setContentPane(newContentPane);

      // Display the window.
      frame.setSize(925, 850);
      // The frame is sized before it is made visible, so the first layout uses this size and
      // startNewPage's viewport size is not based on a packed frame.
      frame.setVisible(true);
  }

  /**
   * Only puts GUI creation on the event dispatch thread; nothing here reads args.
   */
  public static void main(String[] args) {

      // Schedule a job for the event dispatch thread:
      //     creating and showing this application's GUI.
      SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                  createAndShowGUI();
              }
          });
  }
}
