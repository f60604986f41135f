/*
 * Shows a Swing window that lists the lux runs found for the main window's directory and time
 * range and lets the user tick runs. For each DOM selected in the main window's table, it lays out
 * a text panel plus one rate or sensitivity plot per ticked run on scrollable grid pages, which
 * can then be exported as tab-separated text, as one GIF, PNG or EPS file per page, or as
 * multi-page PDF or PS. Search builds LuxRun objects from the LuxLog run list, and the table model
 * reads and writes that shared luxRuns list. Display checks the settings, fills a PageList and
 * asks each plot to build its lists; Export walks the pages Display made, so the order is Search,
 * tick, Display, Export. Shared state lives in MultimonDisplay (doms, domsTable, moniFiles,
 * domNames, exportChooser) and in this panel's luxRuns, refMBID and selectedRows.
 */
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.png.PNGExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.util.export.ExportFileType;

/**
 * This window is directly connected to the <code>doms</code> and <code>moniFiles</code>
 * data structures in MultimonDisplay.
 */

public class OpticalSensitivityDisplay extends JPanel
{
    /**
     * The main window whose doms, domsTable, domNames, moniFiles, exportChooser, frame and
     * time-range settings are read here at each Search, Display and Export, so changes made there
     * show up on the next press of those buttons.
     */
    private MultimonDisplay multimonDisplay;

    /**
     * Set by Display from doms.getRefMBID(); in sensitivity mode each run's rate list for this
     * board is paired with the plotted board's list.
     */
    private Long refMBID = null;
    /**
     * Row indexes from the main window's DOM table, captured at the last Display; graphics export
     * compares their count with the number of pages to decide whether file names need page
     * numbers.
     */
    private int[] selectedRows = null;
    /**
     * One LuxRun per listed run, in LuxLog's order; Search and clearDisplay replace the whole list
     * rather than editing it, and the table model reads it through its display reference on every
     * call.
     */
    private ArrayList luxRuns = new ArrayList();  // content variable
    /**
     * Reads luxRuns on every call, so each time luxRuns is replaced fireTableDataChanged must
     * follow or the table shows stale rows.
     */
    LuxRunsTableModel luxRunsTableModel = new LuxRunsTableModel(this);
    /**
     * Rows and columns of plot slots per page, read by PageList as it places panels; after
     * construction only Display's field check changes them, to at least 1 row and 1 to 4 columns.
     */
    int displayNRows;  // content variable
    int displayNCols;  // content variable
    /**
     * Point size handed to every text and plot panel at Display; the field check keeps it at 1 or
     * more.
     */
    int fontSize;  // content variable
    /**
     * Plot margins handed to every plot panel; set once in createWindowAndGUI to 65 left, 40
     * bottom, 10 top and 25 right.
     */
    Insets plotInsets;
    private JTable luxRunsTable;
    private JScrollPane luxRunsTablePane;
    private JFormattedTextField displayNRowsField;
    private JFormattedTextField displayNColsField;
    private JFormattedTextField fontSizeField;
    private JCheckBox domIDCheckBox;
    private JCheckBox nicknameCheckBox;
    private JCheckBox mbidCheckBox;
    /**
     * Starting states of the three naming check boxes and the radio pair; because the rates
     * default is false, sensitivity mode starts selected.
     */
    private boolean defaultDOMIDCheckBox = true;
    private boolean defaultMBIDCheckBox = false;
    private boolean defaultNicknameCheckBox = true;
    private JRadioButton showRatesRadioButton;
    private boolean defaultShowRatesRadioButton = false;
    private JRadioButton showSensitivityRadioButton;
    JButton searchButton;
    JButton mainWindowButton;
    JButton displayButton;
    JButton exportButton;

    /**
     * Frame holding this panel as content pane; it is hidden rather than disposed on close, so the
     * runs and pages survive until it is shown again.
     */
    public JFrame frame;
    /**
     * Holds one page panel per grid page in a single-column GridLayout; PageList refills it at
     * Display and export reads its children as the pages.
     */
    JPanel allPagesPanel;
    JScrollPane plotScrollPane;

    /**
     * The main window's frame must already exist, because createWindowAndGUI positions this frame
     * from its location.
     */
    public OpticalSensitivityDisplay(MultimonDisplay multimonDisplay)
    {
        this.multimonDisplay = multimonDisplay;
        createWindowAndGUI();
    }

    /**
     * Empties the run list and the plot pages and makes Search the Enter-key default again, the
     * same state as just after the window opens.
     */
    public void clearDisplay()
    {
        // A new empty list is assigned, so the table's row count drops to zero once the model is
        // told.
        luxRuns = new ArrayList();
        luxRunsTableModel.fireTableDataChanged();
        frame.getRootPane().setDefaultButton(searchButton);

        // removeAll drops every page; repaint clears what was drawn in the scroll area.
        allPagesPanel.removeAll();
        allPagesPanel.repaint();
    }

    /**
     * Rebuilds luxRuns from a fresh LuxLog over the main window's directory and time range,
     * reusing old LuxRun objects so a run ticked before the search stays ticked. Runs with an
     * empty illumination list are dropped. Matching is by exact equality of startTime: an old run
     * starting at 1000.0 is reused for a new run at 1000.0, but a new run at 1000.5 gets a fresh,
     * unticked LuxRun.
     */
    private void updateLuxRunsTable()
    {
        LuxLog luxLog =
                new LuxLog(multimonDisplay.moniDir,
                           multimonDisplay.scanSubdirectories,
                           multimonDisplay.minDesiredTime,
                           multimonDisplay.maxDesiredTime);
        // The run list comes from LuxLog; each entry is a RunData with startTime and illumList,
        // both used below.
        ArrayList runList = luxLog.getRunList();
        ArrayList oldLuxRuns = luxRuns;
        LuxLog.RunData thisRunData;
        LuxRun oldLuxRun;
        double oldLuxRunDate;
        int j;

        // A new list is built rather than edited, so oldLuxRuns stays intact while matching runs
        // are looked up in it.
        luxRuns = new ArrayList();

        // Compare to arrayList of previously existing runs:
        // the matches will (should be able to) keep their previous selections (LuxRun.isVisible)

        for (int i = 0; i < runList.size(); i += 1)
        {
            thisRunData = (LuxLog.RunData)runList.get(i);
            // Only runs with at least one illumination entry get a row.
            if (thisRunData.illumList.size() != 0)
            {
                oldLuxRun = null;
                oldLuxRunDate = 0.0;
                // Linear search; after a break oldLuxRun and oldLuxRunDate hold the match,
                // otherwise they hold the last old run, whose date the test below then rejects.
                for (j = 0; j < oldLuxRuns.size(); j += 1)
                {
                    oldLuxRun = (LuxRun)oldLuxRuns.get(j);
                    oldLuxRunDate = oldLuxRun.runData.startTime;
                    if (oldLuxRunDate == thisRunData.startTime) break;
                }

                if (oldLuxRunDate == thisRunData.startTime)
                {
                    // A reused run re-reads its per-board rates, since boards may have been added
                    // to or removed from the main window's list since it was built.
                    oldLuxRun.updateMBIDList();  // in case the DOM list has changed
                    luxRuns.add(oldLuxRun);
                }
                else
                {
                    // A run seen for the first time starts unticked (the LuxRun constructor sets
                    // isVisible to false).
                    luxRuns.add(new LuxRun(thisRunData));
                }
            }
        }

        // The table is told only after the new list is complete, since the model reads luxRuns
        // directly.
        luxRunsTableModel.fireTableDataChanged();
    }

    /**
     * Builds the frame: a left column of control groups (search, run table, main-window button,
     * display settings) and a right scroll pane for the plot pages, then shows the frame beside
     * the main window. The starting field values set here, 3 rows, 2 columns and 10 pt, are what
     * Display reads if the user changes nothing.
     */
    private void createWindowAndGUI()
    {
        frame = new JFrame("Optical Sensitivity");
        frame.setContentPane(this);

        // Closing only hides the frame; the main window can show it again with its state kept.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        this.setOpaque(true);

        //========================================================================================
        // fill the left part of the top-level JPanel with controls
        // fill the right part with JScrollPane containing a JPanel containing the plot pages

        this.setLayout(new GridBagLayout());

        // One constraints object serves both top-level children; only fill and weightx change, so
        // the left column keeps its preferred width and the plot area takes all extra width.
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel leftPanel = new JPanel();
        // A preferred width of 350 fixes the control column; the height of 0 is overridden by the
        // vertical fill below.
        leftPanel.setPreferredSize(new Dimension(350, 0));
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        this.add(leftPanel, constraints);

        // Margins are set field by field; they are read by each plot panel made at Display.
        plotInsets = new Insets(0, 0, 0, 0);
        plotInsets.left = 65;
        plotInsets.bottom = 40;
        plotInsets.top = 10;
        plotInsets.right = 25;

        // allPagesPanel, the main drawing area, goes on the JScrollPane
        // The JScrollPane, in turn, is added to the JPanel (this)

        allPagesPanel = new JPanel();  // To be set with a GridLayout in another method
        // Both scroll bars are always shown; PageList sizes each page to this viewport's visible
        // extent.
        plotScrollPane = new JScrollPane(allPagesPanel,
                                         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                         JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        add(plotScrollPane, constraints);

        //========================================================================================
        // "List Lux Runs" sub-panel

        Dimension buttonSize = new JButton("XXXXXmm").getPreferredSize();

        // buttonSize, the preferred size of a throwaway button with fixed sample text, is given to
        // every button here so they all match.
        searchButton = new JButton("Search");
        searchButton.addActionListener(new SearchButtonHandler());
        searchButton.setFocusable(false);

        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.Y_AXIS));
        searchPanel.setBorder(BorderFactory.createTitledBorder(

            BorderFactory.createLineBorder(Color.GRAY),
            "List Lux Runs"));
        JPanel searchButtonPanel = new JPanel();
        searchButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        searchButtonPanel.setLayout(new BoxLayout(searchButtonPanel, BoxLayout.X_AXIS));
        // The glue takes the spare width, pushing the Search button to the right edge of its
        // group.
        searchButtonPanel.add(Box.createHorizontalGlue());  // forces button right
        searchButton.setPreferredSize(buttonSize);
        // ...keeps the buttons a uniform size.
        searchButtonPanel.add(searchButton);
        searchPanel.add(searchButtonPanel);
        leftPanel.add(searchPanel);

        // Set up the Table frameworks for listing, choosing lux runs:

        luxRunsTable = new JTable();
        // Row selection is off; runs are chosen only through the Show check boxes in column 0, the
        // only column the model makes editable.
        luxRunsTable.setRowSelectionAllowed(false);
        luxRunsTable.setModel(luxRunsTableModel);
        // Preferred widths 100, 200 and 100 go to Show, Date and Temp; these calls need the model
        // to report at least three columns.
        luxRunsTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        luxRunsTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        luxRunsTable.getColumnModel().getColumn(2).setPreferredWidth(100);

        JPanel luxRunsTablePanel = new JPanel();
        luxRunsTablePanel.setLayout(new BoxLayout(luxRunsTablePanel, BoxLayout.X_AXIS));
        luxRunsTablePanel.setBorder(BorderFactory.createTitledBorder(

            BorderFactory.createLineBorder(Color.GRAY),
            "Select Lux Runs"));
        JPanel luxRunsTableInnerPanel = new JPanel();
        luxRunsTableInnerPanel.setLayout(new BoxLayout(luxRunsTableInnerPanel, BoxLayout.Y_AXIS));
        luxRunsTableInnerPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        luxRunsTable.setFocusable(false);
        luxRunsTablePane = new JScrollPane(luxRunsTable);
        luxRunsTablePane.setFocusable(false);
        luxRunsTableInnerPanel.add(luxRunsTablePane);
        luxRunsTablePanel.add(luxRunsTableInnerPanel);
        // Glue after the table's inner panel keeps the table at the left of its group.
        luxRunsTablePanel.add(Box.createHorizontalGlue());  // forces table left
        // A tall preferred height lets this group take most of the left column's height in the
        // vertical BoxLayout.
        luxRunsTablePanel.setPreferredSize(new Dimension(500, 1000));
        leftPanel.add(luxRunsTablePanel);

        //========================================================================================
        // "Select DOMs in Main Window" sub-panel

        mainWindowButton = new JButton("Main");
        // The Main button only brings the main window forward; DOMs are chosen in its table.
        mainWindowButton.addActionListener(new MainWindowButtonHandler());
        mainWindowButton.setFocusable(false);

        JPanel mainWindowPanel = new JPanel();
        mainWindowPanel.setLayout(new BoxLayout(mainWindowPanel, BoxLayout.Y_AXIS));
        mainWindowPanel.setBorder(BorderFactory.createTitledBorder(

            BorderFactory.createLineBorder(Color.GRAY),
            "Select DOMs in Main Window"));

        JPanel mainWindowButtonPanel = new JPanel();
        mainWindowButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        mainWindowButtonPanel.setLayout(new BoxLayout(mainWindowButtonPanel, BoxLayout.X_AXIS));
        mainWindowButtonPanel.add(Box.createHorizontalGlue());  // forces button right
        mainWindowButton.setPreferredSize(buttonSize);

        mainWindowButtonPanel.add(mainWindowButton);
        mainWindowPanel.add(mainWindowButtonPanel);
        leftPanel.add(mainWindowPanel);

        //========================================================================================
        // "Configure Display" sub-panel

        domIDCheckBox = new JCheckBox("DOM ID", defaultDOMIDCheckBox);
        mbidCheckBox = new JCheckBox("MBID", defaultMBIDCheckBox);
        nicknameCheckBox = new JCheckBox("Nickname", defaultNicknameCheckBox);
        domIDCheckBox.setFocusable(false);
        mbidCheckBox.setFocusable(false);
        nicknameCheckBox.setFocusable(false);

        // The two radio buttons share a ButtonGroup, so exactly one is selected; Display tests
        // only showRatesRadioButton and treats anything else as sensitivity mode.
        showRatesRadioButton = new JRadioButton("Show Lux rates");
        showRatesRadioButton.setSelected(defaultShowRatesRadioButton);
        showSensitivityRadioButton = new JRadioButton("Compute sensitivity");
        showSensitivityRadioButton.setSelected(!defaultShowRatesRadioButton);
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(showRatesRadioButton);
        radioGroup.add(showSensitivityRadioButton);

        // Each field parses with DecimalFormat("#"), so its value is a Number; Display commits the
        // edit and takes intValue, so text such as 2.7 is read as 2.
        displayNRowsField = new JFormattedTextField(new DecimalFormat("#"));
        displayNRows = 3;
        displayNRowsField.setValue(new Integer(displayNRows));

        displayNColsField = new JFormattedTextField(new DecimalFormat("#"));
        displayNCols = 2;
        displayNColsField.setValue(new Integer(displayNCols));

        fontSizeField = new JFormattedTextField(new DecimalFormat("#"));
        fontSize = 10;
        fontSizeField.setValue(new Integer(fontSize));

        displayButton = new JButton("Display");
        // The Display handler gets this panel explicitly because it is a static nested class.
        displayButton.addActionListener(new DisplayButtonHandler(this));
        displayButton.setFocusable(false);

        exportButton = new JButton("Export");
        exportButton.addActionListener(new ExportButtonHandler());
        exportButton.setFocusable(false);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridBagLayout());
        buttonsPanel.setBorder(BorderFactory.createTitledBorder(

            BorderFactory.createLineBorder(Color.GRAY),
            "Configure Display"));
        // One GridBagConstraints, left, is changed cell by cell; each placement must reset every
        // property the previous one changed (anchor, fill, insets, gridwidth), or it carries over.
        GridBagConstraints left = new GridBagConstraints();
        left.fill = GridBagConstraints.HORIZONTAL;
        left.anchor = GridBagConstraints.WEST;
        leftPanel.add(buttonsPanel);

        left.weightx = 1.0;
        left.weighty = 0.0;
        left.gridx = 0;
        buttonsPanel.add(Box.createRigidArea(new Dimension(35, 0)), left);
        left.gridx = 1;
        buttonsPanel.add(Box.createRigidArea(new Dimension(75, 0)), left);
        left.gridx = 2;
        buttonsPanel.add(Box.createRigidArea(new Dimension(80, 0)), left);
        left.gridx = 3;
        buttonsPanel.add(Box.createRigidArea(new Dimension(120, 0)), left);
        // Fixed minimum widths for the four columns.

        left.weightx = 0.0;
        // A zero-width, 30-pixel-high strut in column 4 of each of rows 1 to 5 gives every control
        // row a height of at least 30 and, with weighty 1, shares spare height among those rows.
        left.weighty = 1.0;
        left.gridx = 4;
        left.gridy = 1;
        buttonsPanel.add(Box.createRigidArea(new Dimension(0, 30)), left);

        left.gridy = 2;
        buttonsPanel.add(Box.createRigidArea(new Dimension(0, 30)), left);

        left.gridy = 3;
        buttonsPanel.add(Box.createRigidArea(new Dimension(0, 30)), left);

        left.gridy = 4;
        buttonsPanel.add(Box.createRigidArea(new Dimension(0, 30)), left);

        left.gridy = 5;
        buttonsPanel.add(Box.createRigidArea(new Dimension(0, 30)), left);

        // Row 1: font size field, its label, the DOM ID box and the Display button.
        left.weightx = 0.0;
        left.weighty = 0.0;
        left.gridy = 1;
        left.gridx = 0;
        left.insets = new Insets(0, 6, 0, 3);
        // Wider left inset on column 0 lines the number fields up 6 pixels in from the group
        // border.
        buttonsPanel.add(fontSizeField, left);
        left.gridx = 1;
        left.insets = new Insets(0, 3, 0, 3);
        buttonsPanel.add(new JLabel("pt font"), left);
        left.gridx = 2;
        buttonsPanel.add(domIDCheckBox, left);

        left.gridx = 3;
        // Buttons are pinned to the right edge at a fixed size by anchor EAST, fill NONE and equal
        // minimum, maximum and preferred sizes.
        left.anchor = GridBagConstraints.EAST;
        left.fill = GridBagConstraints.NONE;
        left.insets = new Insets(0, 3, 0, 6);
        displayButton.setMinimumSize(buttonSize);
        displayButton.setMaximumSize(buttonSize);
        displayButton.setPreferredSize(buttonSize);
        buttonsPanel.add(displayButton, left);

        // Row 2: row-count field, its label, the MBID box and the Export button; anchor and fill
        // go back to the row defaults first.
        left.anchor = GridBagConstraints.WEST;
        left.fill = GridBagConstraints.HORIZONTAL;
        left.gridy = 2;
        left.gridx = 0;
        left.insets = new Insets(0, 6, 0, 3);
        buttonsPanel.add(displayNRowsField, left);
        left.gridx = 1;
        left.insets = new Insets(0, 3, 0, 3);
        buttonsPanel.add(new JLabel("rows   "), left);
        left.gridx = 2;
        buttonsPanel.add(mbidCheckBox, left);

        left.gridx = 3;
        left.anchor = GridBagConstraints.EAST;
        left.fill = GridBagConstraints.NONE;
        left.insets = new Insets(0, 3, 0, 6);
        exportButton.setMinimumSize(buttonSize);
        exportButton.setMaximumSize(buttonSize);
        exportButton.setPreferredSize(buttonSize);
        buttonsPanel.add(exportButton, left);

        left.anchor = GridBagConstraints.WEST;
        left.fill = GridBagConstraints.HORIZONTAL;
        // Row 3: column-count field, its label and the Nickname box; its fourth column stays
        // empty.
        left.gridy = 3;
        left.gridx = 0;
        left.insets = new Insets(0, 6, 0, 3);
        buttonsPanel.add(displayNColsField, left);
        left.gridx = 1;
        left.insets = new Insets(0, 3, 0, 3);
        buttonsPanel.add(new JLabel("columns"), left);
        left.gridx = 2;
        buttonsPanel.add(nicknameCheckBox, left);

        // Rows 4 and 5 hold the radio buttons across all four columns; gridwidth 4 is still set
        // when the last one is added.
        left.gridy = 4;
        left.gridx = 0;
        left.gridwidth = 4;
        left.insets = new Insets(0, 6, 0, 3);
        buttonsPanel.add(showSensitivityRadioButton, left);
        left.gridy = 5;
        buttonsPanel.add(showRatesRadioButton, left);

        //========================================================================================
        // Finish up

        frame.setSize(925, 850);

        // The window opens 40 pixels right of the main window's top-left corner and level with it.
        Point multimonDisplayLocation = multimonDisplay.frame.getLocation();
        int x = (int)multimonDisplayLocation.getX()+40;
        int y = (int)multimonDisplayLocation.getY();
        frame.setLocation(x, y);

        frame.setVisible(true);
        // Enter triggers Search first; SearchButtonHandler later moves the default to Display and
        // clearDisplay moves it back.
        frame.getRootPane().setDefaultButton(searchButton);
    }

    //================================================================================================
    protected static class BackgroundPanel extends JPanel
    {
        /**
         * The display reference is stored but not read by paintComponent.
         */
        private final OpticalSensitivityDisplay display;

        public BackgroundPanel(OpticalSensitivityDisplay display)
        {
            this.display = display;
            // White and opaque: used for every page and as filler in unused grid slots, so blank
            // areas print white on export.
            setBackground(Color.white);
            setOpaque(true);
        }
        /**
         * Only fills its bounds with the background colour; child panels are painted over it
         * afterwards.
         */
        public void paintComponent(Graphics g)
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    //---------------------------------------------------------------------------

    /**
     * <code>PageList</code> lays out panels in a grid of
     * <code>displayNRows</code> by <code>displayNCols</code> on successive pages.
     */

    private class PageList
    {
        /**
         * All pages are made up front; the count must cover every slot callers fill, since
         * addPanel indexes pages[pageNum] without growing the array.
         */
        JPanel[] pages;
        /**
         * Page and grid cell for the next placement; they advance across a row, then down, and
         * after displayNRows rows to the next page at cell (0,0).
         */
        int pageNum = 0;
        GridBagConstraints cPage = new GridBagConstraints();

        /**
         * Clears allPagesPanel and stacks nPages white pages in one column, each sized to the
         * scroll viewport's current visible area, so one page fills the view and the others are
         * reached by scrolling.
         */
        public PageList(int nPages)
        {
            allPagesPanel.removeAll();  // just to make sure

            // One column and nPages rows: pages stack vertically, each getting an equal share of
            // the panel's height.
            allPagesPanel.setLayout(new GridLayout(nPages, 1));

            pages = new JPanel[nPages];
            for (int i = 0; i < nPages; i += 1)
            {
                pages[i] = new BackgroundPanel(OpticalSensitivityDisplay.this);
                pages[i].setPreferredSize(plotScrollPane.getViewport().getExtentSize());
                pages[i].setLayout(new GridBagLayout());
                allPagesPanel.add(pages[i]);
            }

            // Every cell has weight 1 in both directions, so all cells on a page share its space
            // equally.
            cPage.fill = GridBagConstraints.BOTH;
            cPage.weightx = 1.0;
            cPage.weighty = 1.0;
            cPage.gridx = 0;
            cPage.gridy = 0;
        }

        /**
         * Places panel in the next cell and advances. With 2 columns and 3 rows, six calls fill
         * (x,y) = (0,0), (1,0), (0,1), (1,1), (0,2), (1,2); the sixth makes gridy 3, which moves
         * on to the next page at (0,0).
         */
        public void addPanel(JPanel panel)
        {
            pages[pageNum].add(panel, cPage);

            cPage.gridx += 1;
            if (cPage.gridx >= displayNCols)
            {
                cPage.gridy += 1;
                cPage.gridx = 0;
            }
            // Page change happens right after the last cell is filled, so pageNum always points at
            // a page with room.
            if (cPage.gridy >= displayNRows)
            {
                pageNum += 1;
                cPage.gridx = 0;
                cPage.gridy = 0;
            }
        }

        /**
         * Like addPanel but spanning gridWidth columns; the width goes back to 1 before returning
         * so later panels are not widened. With gridWidth equal to displayNCols, a panel placed at
         * gridx 0 takes the whole row and the next panel starts the row below.
         */
        public void addPanel(JPanel panel, int gridWidth)
        {
            cPage.gridwidth = gridWidth;

            pages[pageNum].add(panel, cPage);

            cPage.gridwidth = 1;  // back to normal
            cPage.gridx += gridWidth;
            if (cPage.gridx >= displayNCols)
            {
                cPage.gridy += 1;
                cPage.gridx = 0;
            }
            if (cPage.gridy >= displayNRows)
            {
                pageNum += 1;
                cPage.gridx = 0;
                cPage.gridy = 0;
            }
        }

        /**
         * Pads the rest of the current page with blank white panels so all displayNRows by
         * displayNCols cells are filled, then moves to the next page. If the position is already
         * (0,0) nothing is added, so a set of panels that exactly fills its last page leaves no
         * empty page behind.
         */
        public void fillAnyBlankSpaces()
        {
            if ((cPage.gridx > 0) || (cPage.gridy > 0))  // page wasn't left off on last spot printed
            {
                while (cPage.gridy < displayNRows)
                {
                    pages[pageNum].add(new BackgroundPanel(OpticalSensitivityDisplay.this), cPage);

                    cPage.gridx += 1;
                    if (cPage.gridx >= displayNCols)
                    {
                        cPage.gridy += 1;
                        cPage.gridx = 0;
                    }
                }
                // After padding, the next panel starts at the top of a fresh page.
                pageNum += 1;
                cPage.gridx = 0;
                cPage.gridy = 0;
            }
        }
    }

    /**
     * Handles Display: checks inputs in order (fields, DOM list, reference board, table
     * selection), stopping with a message at the first failure, and only then rebuilds the pages
     * and has each plot build its data.
     */
    static class DisplayButtonHandler implements ActionListener
    {
        private final OpticalSensitivityDisplay display;

        DisplayButtonHandler(OpticalSensitivityDisplay display)
        {
            this.display = display;
        }

        public void actionPerformed(ActionEvent event)
        {
            // A bad field has already shown its own message and taken focus, so this returns
            // quietly.
            if (!processTextFields()) return;

            if (display.multimonDisplay.doms == null)
            {
                JOptionPane.showMessageDialog(display.frame, "No DOMs listed.");
                return;
            }
            // Display stops without a reference board even in rates mode, since this check comes
            // before the mode is read.
            display.refMBID = display.multimonDisplay.doms.getRefMBID();
            if (display.refMBID == null)
            {
                JOptionPane.showMessageDialog(display.frame, "No reference PMT board found.");
                return;
            }
            // The rows selected in the main window's table decide which DOMs get pages; each row
            // becomes an MBID through doms.getMBIDAt during layout.
            display.selectedRows = display.multimonDisplay.domsTable.getSelectedRows();
            if (display.selectedRows.length == 0)
            {
                JOptionPane.showMessageDialog(display.frame, "No DOM selected for plot.");
                return;
            }

            // The wait cursor covers the layout and the list building below.
            display.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            checkSelectionAndLayout(display.selectedRows);  // and set up the pages panel

            // Have each plot build its data lists

            Component[] pageComponents = display.allPagesPanel.getComponents();
            Component[] panelComponents;
            // Only direct children of each page are visited; makeLists runs for each plot panel
            // after all panels are placed, and text panels are not asked.
            for (int i = 0; i < pageComponents.length; i += 1) if (pageComponents[i] instanceof JPanel)
            {
                panelComponents = ((JPanel)pageComponents[i]).getComponents();
                for (int j = 0; j < panelComponents.length; j += 1) if (panelComponents[j] instanceof OpticalSensitivityPlotPanel)
                {
                    ((OpticalSensitivityPlotPanel)panelComponents[j]).makeLists();
                }
            }

            display.frame.setCursor(Cursor.getDefaultCursor());

            // Repaint shows the new pages once every plot has its lists.
            display.allPagesPanel.repaint();
        }

        /**
         * Reads the fields in order font size, rows, columns; the first bad one gets focus and a
         * message and false is returned, with earlier fields already stored in display.
         */
        private boolean processTextFields()
        {
            //------------------------------------------------------------------------
            // font size field:

            try
            {
                // commitEdit throws ParseException on text the format cannot parse; that and the
                // range check both reach the catch below, so unparseable text also gets the
                // font-size message.
                display.fontSizeField.commitEdit();
                display.fontSize = ((Number)display.fontSizeField.getValue()).intValue();
                if (display.fontSize < 1) throw new ParameterError();
            }
            catch (Exception exception)
            {
                display.fontSizeField.requestFocus();
                JOptionPane.showMessageDialog(display.frame, "Font size too small.");
                return false;
            }

            //------------------------------------------------------------------------
            // how many rows per page

            try
            {
                display.displayNRowsField.commitEdit();
                display.displayNRows = ((Number)display.displayNRowsField.getValue()).intValue();
                if (display.displayNRows < 1) throw new ParameterError();
            }
            catch (Exception exception)
            {
                display.displayNRowsField.requestFocus();
                JOptionPane.showMessageDialog(display.frame, "Invalid number of rows (must be at least 1).");
                return false;
            }

            //------------------------------------------------------------------------
            // how many columns per page

            try
            {
                display.displayNColsField.commitEdit();
                display.displayNCols = ((Number)display.displayNColsField.getValue()).intValue();
                // Columns are limited to 1 through 4, while rows have only a lower bound of 1.
                if ((display.displayNCols < 1) || (display.displayNCols > 4))
                {
                    throw new ParameterError();
                }
            }
            catch (Exception exception)
            {
                display.displayNColsField.requestFocus();
                JOptionPane.showMessageDialog(display.frame, "Invalid number of columns (1-4 allowed).");
                return false;
            }

            //------------------------------------------------------------------------

            return true;
        }

        /**
         * Lets range failures reach the same catch as parse failures.
         */
        private static class ParameterError extends Exception
        {
        }

        /**
         * Counts ticked runs, sizes the page list so each selected DOM gets a whole number of
         * pages, then places each DOM's text panel across the first row followed by one plot per
         * ticked run, padding that DOM's last page. It always returns true.
         */
        private boolean checkSelectionAndLayout(int[] selectedRows)
        {
            int pageNRows = display.displayNRows;
            int pageNCols = display.displayNCols;
            int slotsPerPage = pageNRows * pageNCols;

            int totalRuns = 0;
            // Counting uses the same isVisible test as placement below, so the page count matches
            // the panels placed.
            for (int i = 0; i < display.luxRuns.size(); i += 1)
            {
                if (((LuxRun)display.luxRuns.get(i)).isVisible.booleanValue())
                {
                    totalRuns += 1;
                }
            }
            // Example: 5 ticked runs and 2 columns give 7 slots; with 3 rows (6 slots per page)
            // pagesPerDom is (7+5)/6 = 2, and 4 selected DOMs need 8 pages. With no ticked runs
            // each DOM still gets one page for its text panel.
            int totalSlots = totalRuns + pageNCols;
            // The text panel takes a whole row; each visible run takes one slot.

            int pagesPerDom = (totalSlots + slotsPerPage-1)/slotsPerPage;
            // Each DOM starts on a new page.

            Long mbid;
            OpticalSensitivityTextPanel textPanel;
            // Creating the PageList clears allPagesPanel and adds all the pages at once.
            PageList pageList = display.new PageList(selectedRows.length * pagesPerDom);
            LuxRun run;
            MultimonReader.LuxRateList nonRefList = null;
            MultimonReader.LuxRateList refList;
            OpticalSensitivityPlotPanel plotPanel;

            for (int domNum = 0; domNum < selectedRows.length; domNum += 1)
            {
                // The selected table row is turned into a board MBID through the doms list.
                mbid = display.multimonDisplay.doms.getMBIDAt(selectedRows[domNum]);
                textPanel = null;
                if (display.showRatesRadioButton.isSelected())
                {
                    // The text panel type follows the radio button; both get the MBID, the name
                    // table and the font size.
                    textPanel = new LuxRateText(mbid, display.multimonDisplay.domNames, display.fontSize);
                }
                else   // sensitivity selected
                {
                    textPanel = new SensitivityText(mbid, display.multimonDisplay.domNames, display.fontSize);
                }
                // Both text and plot panels get the three naming check-box states.
                textPanel.setDOMNamingPreferences(display.domIDCheckBox.isSelected(),
                                                  display.mbidCheckBox.isSelected(),
                                                  display.nicknameCheckBox.isSelected());
                textPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                // Spanning pageNCols columns puts the text panel alone on the first row of the
                // DOM's first page.
                pageList.addPanel(textPanel, pageNCols);

                for (int runNum = 0; runNum < display.luxRuns.size(); runNum += 1)
                {
                    run = (LuxRun)display.luxRuns.get(runNum);
                    if (!run.isVisible.booleanValue()) continue;

                    // Null when this board has no rate list for this run; the plot is still made
                    // and placed.
                    nonRefList = (MultimonReader.LuxRateList)run.domRates.get(mbid);
                    refList = null;
                    plotPanel = null;

                    if (display.showRatesRadioButton.isSelected())
                    {
                        plotPanel = new LuxRatePlot(mbid,
                                                    run.temperature,
                                                    nonRefList,
                                                    display.multimonDisplay.domNames,
                                                    display.plotInsets,
                                                    display.fontSize);
                    }
                    else   // sensitivity selected
                    {
                        // Fetched only in sensitivity mode; null when the reference board has no
                        // rate list for this run.
                        refList = (MultimonReader.LuxRateList)run.domRates.get(display.refMBID);
                        plotPanel = new SensitivityPlot(mbid,
                                                        display.refMBID,
                                                        run.temperature,
                                                        nonRefList,
                                                        refList,
                                                        display.multimonDisplay.domNames,
                                                        display.plotInsets,
                                                        display.fontSize);
                    }
                    plotPanel.setDOMNamingPreferences(display.domIDCheckBox.isSelected(),
                                                      display.mbidCheckBox.isSelected(),
                                                      display.nicknameCheckBox.isSelected());
                    // The plot takes the next grid slot and is also registered with this DOM's
                    // text panel.
                    pageList.addPanel(plotPanel);
                    textPanel.addPlot(plotPanel);
                }
                // Padding the DOM's last page makes the next DOM start on a fresh page, as the
                // page count assumes.
                pageList.fillAnyBlankSpaces();
            }
            pageList.fillAnyBlankSpaces();
            // The new children are laid out before the repaint in actionPerformed.
            display.allPagesPanel.validate();
            display.plotScrollPane.validate();

            return true;
        }
    }

    //------------------------------------------------------------------------
    // Main window

    class MainWindowButtonHandler implements ActionListener
    {
        /**
         * Only shows the main window; its table selection is read at the next Display.
         */
        public void actionPerformed(ActionEvent event)
        {
            multimonDisplay.frame.setVisible(true);
        }
    }

    //------------------------------------------------------------------------
    // "List Lux Runs" panel search button

    class SearchButtonHandler implements ActionListener
    {
        /**
         * Reruns the run search and clears the drawn pages, so Display must be pressed again for
         * the new list; Display then becomes the Enter default.
         */
        public void actionPerformed(ActionEvent event)
        {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            updateLuxRunsTable();

            allPagesPanel.removeAll();
            allPagesPanel.repaint();

            frame.getRootPane().setDefaultButton(displayButton);

            frame.setCursor(Cursor.getDefaultCursor());
        }
    }

    //---------------------------------------------------------------------------

    /**
     * <code>FATTempDiviner</code> is just for export, which doesn't otherwise know about all the
     * settings of plots on the screen: it guesses a FAT temperature label from the board
     * temperature, giving each DOM successive suffixes for repeated temperatures.
     */

    private class FATTempDiviner
    {
        /**
         * Parallel arrays indexed by row: a label, the board temperature for that row, and the
         * suffix letters it offers; a space trims to nothing, giving the bare label.
         */
        private String[] dflTemps = {"-55", "-45", "-20", "+25"};
        private double[] mbTemps = {-45.0, -33.0, -10.0, 30.0};
        private String[] suffixSets = {" ", "AB", " ", "ABC"};

        /**
         * Labels handed out so far, keyed by MBID, so repeated rows for one board get different
         * labels within one export.
         */
        Map map;

        public FATTempDiviner()
        {
            map = new HashMap();
        }

        /**
         * Picks the row whose mbTemps entry is closest to mbTemp, a tie keeping the earlier row
         * because the test is strict, then returns the first label plus suffix not yet used for
         * this MBID. Example: -40 is 5 from -45 and 7 from -33, so row 0; the first call gives
         * "-55", the second "-55X". Near 30 the calls give "+25A", "+25B", "+25C", then "+25X".
         */
        public String divine(Long mbid, double mbTemp)
        {
            ArrayList suffixList = (ArrayList)map.get(mbid);  // the only contact with `map'.
            if (suffixList == null)
            {
                suffixList = new ArrayList();
                map.put(mbid, suffixList);
            }

            double current;
            // With bestRow starting at 0, a temperature 1000 or more from every entry falls back
            // to row 0.
            double bestDiff = 1000.0;
            int bestRow = 0;
            for (int i = 0; i < dflTemps.length; i += 1)
            {
                current = Math.abs(mbTemps[i] - mbTemp);
                if (current < bestDiff)
                {
                    bestDiff = current;
                    bestRow = i;
                }
            }

            String dflTemp = dflTemps[bestRow];
            String suffixes = suffixSets[bestRow];

            String candidate;
            for (int i = 0; i < suffixes.length(); i += 1)
            {
                // One suffix character per try; a space in suffixSets becomes the bare label.
                candidate = dflTemp + suffixes.substring(i, i+1).trim();
                                                   // " ".trim() gives ""
                if (!suffixList.contains(candidate))
                {
                    suffixList.add(candidate);
                    return candidate;
                }
            }

            // Once every suffix is used, "X" is appended, and the same label repeats for any
            // further call.
            return dflTemp + "X";
        }
    }

    //------------------------------------------------------------------------
    // Export button

    class ExportButtonHandler implements ActionListener
    {
        /**
         * Asks the main window's export chooser for a directory, base name, format and per-DOM
         * flag, then writes the displayed pages: "txt" as a table of sensitivity values, "eps",
         * "gif" and "png" as one file per page, and any other format through the multi-page PDF or
         * PS path.
         */
        public void actionPerformed(ActionEvent event)
        {
            // Things common to txt, graphics exports:

            Component[] pageComponents = allPagesPanel.getComponents();
            // Pages exist only after Display, so with none there is nothing to export.
            if (pageComponents.length == 0)
            {
                JOptionPane.showMessageDialog(frame, "No plots are displayed.  Choose Display before Export.");
                return;
            }
            // The first page's on-screen size becomes the page size of PDF and PS documents.
            Dimension pageSize = pageComponents[0].getSize(new Dimension());

            // The file selected in the open dialog is used as the target directory.
            if (multimonDisplay.exportChooser.showOpenDialog(frame)
                != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File directory = multimonDisplay.exportChooser.getSelectedFile();
            String baseName = multimonDisplay.exportChooser.getBaseName();
            String format = multimonDisplay.exportChooser.getFormat();
            boolean separateByDOMFlag = multimonDisplay.exportChooser.getSeparateByDOMFlag();

            // The wait cursor is reset on every exit path from here on.
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            //------------------------------------------------------------------------
            // Text call for export

            try
            {
                // The try covers only text export; for any other format control falls through to
                // the graphics code after the catch.
                if (format.equals("txt"))
                {
                    PrintStream out = null;

                    // The starting value 0 is never compared, since out is null until the first
                    // file opens.
                    long previousMBID = 0;
                    File thisFile;
                    String thisPrefix;
                    double[] wavelengths = null;  // of the efficiency columns

                    double allDOMsTemp;
                    double thisTemp;
                    Long thisMBID;
                    String thisNickname;
                    String thisDOMID;
                    Date thisDate;
                    String nameStation;

                    DecimalFormat effFormatter = new DecimalFormat("0.00");
                    DecimalFormat tempFormatter = new DecimalFormat("0.0");
                    DecimalFormat lambdaFormatter = new DecimalFormat("0");
                    FATTempDiviner tempDiviner = new FATTempDiviner();
                    SensitivityPlot thisSensitivityPlot;
                    DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");

                    // Pages are visited in display order and only SensitivityPlot children are
                    // written, so in rates mode no file is opened and nothing is written.
                    for (int i = 0; i < pageComponents.length; i += 1)
                    if (pageComponents[i] instanceof JPanel)
                    {
                        Component[] panelComponents = ((JPanel)pageComponents[i]).getComponents();

                        for (int j = 0; j < panelComponents.length; j += 1)
                        if (panelComponents[j] instanceof SensitivityPlot)
                        {
                            thisSensitivityPlot = (SensitivityPlot)panelComponents[j];
                            thisMBID = thisSensitivityPlot.getMBID();

                            if (separateByDOMFlag)
                            {
                                // A change of board closes the current file so the next row opens
                                // a new one; without the per-DOM flag every row goes to one file.
                                if ((thisMBID.longValue() != previousMBID) && (out != null))
                                {
                                    out.close();
                                    // PrintStream keeps write errors to itself until asked.
                                    if (out.checkError()) throw new IOException("Write error.");
                                    out = null;
                                    // Clearing wavelengths makes the next plot print the
                                    // efficiency column headers for the new file.
                                    wavelengths = null;  // force header
                                }
                            }

                            // Opening a file writes the fixed column headers without a line end;
                            // the efficiency headers and the newline follow when a plot with a
                            // wavelength list is first written.
                            if (out == null)
                            {
                                previousMBID = thisMBID.longValue();

                                thisPrefix = "";
                                if (separateByDOMFlag)
                                {
                                    thisPrefix = multimonDisplay.exportChooser.getPrefix(thisMBID, multimonDisplay.domNames);
                                }
                                // The file name joins the chooser's DOM prefix and the base name
                                // with "-", or uses whichever is non-empty; prefix "A1" and base
                                // "sens" give "A1-sens.txt".
                                if (!baseName.equals(""))
                                {
                                    if (thisPrefix.equals(""))
                                    {
                                        thisPrefix = baseName;  // prefix is empty
                                    }
                                    else
                                    {
                                        thisPrefix += "-" + baseName;
                                    }
                                }
                                thisFile = new File(directory, thisPrefix + "." + format);
                                out = new PrintStream(new FileOutputStream(thisFile));

                                out.print("mbid\t" +
                                          "nickname\t" +
                                          "domid\t" +
                                          "allDOMsTemp\t" +
                                          "fatTemp\t" +
                                          "temp\t" +
                                          "date\t" +
                                          "station");
                            }

                            // A plot without a wavelength list writes no row.
                            if (thisSensitivityPlot.getLambdaList() != null)
                            {
                                // The first plot with wavelengths in a file sets its efficiency
                                // columns; later plots in that file are read at those same
                                // wavelengths through getEfficiency.
                                if (wavelengths == null)
                                {
                                    wavelengths = thisSensitivityPlot.getLambdaList();
                                    for (int k = 0; k < wavelengths.length; k += 1)
                                    {
                                        out.print("\teff" + lambdaFormatter.format(wavelengths[k]));
                                    }
                                    out.print("\n");
                                }

                                // Each row starts with the MBID, converted to text by
                                // DOMNames.longToString.
                                out.print(DOMNames.longToString(thisMBID));

                                thisNickname = multimonDisplay.domNames.nickname(thisMBID);
                                out.print("\t");
                                if (thisNickname != null) out.print(thisNickname);

                                thisDOMID = multimonDisplay.domNames.domID(thisMBID);
                                out.print("\t");
                                if (thisDOMID != null) out.print(thisDOMID);

                                allDOMsTemp = thisSensitivityPlot.getAllDOMsTemp();
                                out.print("\t");
                                // A NaN temperature, null name or null date leaves an empty cell
                                // but keeps the tab, so columns stay aligned.
                                if (!Double.isNaN(allDOMsTemp))
                                {
                                    out.print(tempFormatter.format(allDOMsTemp));
                                }

                                out.print("\t");
                                if (!Double.isNaN(allDOMsTemp))
                                {
                                    // Label from FATTempDiviner for the all-DOMs temperature; each
                                    // call records the label for this board, so a board's second
                                    // row near the same temperature gets the next suffix.
                                    out.print(tempDiviner.divine(thisMBID, allDOMsTemp));
                                }

                                thisTemp = thisSensitivityPlot.getTemperature();
                                out.print("\t");
                                if (!Double.isNaN(thisTemp))
                                {
                                    out.print(tempFormatter.format(thisTemp));
                                }

                                thisDate = thisSensitivityPlot.getDate();
                                out.print("\t");
                                if (thisDate != null)
                                {
                                    out.print(dateTimeFormatter.format(thisDate));
                                }

                                nameStation = thisSensitivityPlot.getStationName();
                                out.print("\t" + nameStation);

                                for (int k = 0; k < wavelengths.length; k += 1)
                                {
                                    // A NaN efficiency leaves the cell empty.
                                    double thisEff = thisSensitivityPlot.getEfficiency(wavelengths[k]);
                                    out.print("\t");
                                    if (!Double.isNaN(thisEff))
                                    {
                                        out.print(effFormatter.format(thisEff));
                                    }
                                }

                                out.print("\n");
                            }
                        }
                    }
                    // Closing and then checkError reports any write failure the PrintStream kept
                    // to itself during the prints.
                    if (out != null)
                    {
                        out.close();
                        if (out.checkError()) throw new IOException("Write error.");
                    }
                    frame.setCursor(Cursor.getDefaultCursor());
                    return;
                }
            }
            catch (IOException ioError)
            {
                // The message shows the exception class and its text.
                JOptionPane.showMessageDialog(frame,
                                              "Text file could not be written.\n" +
                                              ioError.getClass() + "\n" +
                                              ioError.getMessage());
                frame.setCursor(Cursor.getDefaultCursor());
                return;
            }

            //------------------------------------------------------------------------
            // Graphics call for export

            Long[] mbids = new Long[pageComponents.length];
            Component[] panelComponents;
            // Each page's board is taken from its first child, a plot or text panel on pages built
            // by Display; the array groups pages by board for file names.
            for (int i = 0; i < pageComponents.length; i += 1)
            {
                panelComponents = ((JPanel)pageComponents[i]).getComponents();
                if (panelComponents[0] instanceof OpticalSensitivityPlotPanel)
                {
                    mbids[i] = ((OpticalSensitivityPlotPanel)panelComponents[0]).getMBID();
                }
                else if (panelComponents[0] instanceof OpticalSensitivityTextPanel)
                {
                    mbids[i] = ((OpticalSensitivityTextPanel)panelComponents[0]).getMBID();
                }
            }

            VectorGraphics mainVectorG2D = null;
            try
            {
                if (format.equals("eps") ||
                    format.equals("gif") ||
                    format.equals("png"))
                {
                    ExportFileType fileType = null;
                    Properties properties = new Properties();  // empty properties

                    // The FreeHEP export type is chosen from the format string; only these three
                    // reach this branch.
                    if      (format.equals("eps")) fileType = new EPSExportFileType();
                    else if (format.equals("gif")) fileType = new GIFExportFileType();
                    else if (format.equals("png")) fileType = new PNGExportFileType();

                    // Page numbers are added only when names would clash: per DOM, more pages than
                    // selected DOMs means some DOM has several pages; otherwise, more than one
                    // page in total.
                    boolean moreThanOnePrint =
                        separateByDOMFlag ?
                            pageComponents.length > selectedRows.length :
                            pageComponents.length > 1;

                    File thisFile;
                    String thisPrefix;
                    int line = 0;

                    // Each page goes to its own file; base "lux" with no DOM prefix and three
                    // pages gives lux-1.png, lux-2.png, lux-3.png.
                    for (int i = 0; i < pageComponents.length; i += 1)
                    {
                        thisPrefix = "";
                        if (separateByDOMFlag)
                        {
                            thisPrefix = multimonDisplay.exportChooser.
                                getPrefix(mbids[i], multimonDisplay.domNames);
                        }
                        if (!baseName.equals(""))
                        {
                            if (thisPrefix.equals(""))
                            {
                                thisPrefix = baseName;  // prefix is empty
                            }
                            else
                            {
                                thisPrefix += "-" + baseName;
                            }
                        }

                        if (moreThanOnePrint)
                        {
                            // Numbering restarts for each DOM's file set
                            if (separateByDOMFlag && (i > 0) && !mbids[i].equals(mbids[i-1])) line = 0;

                            // line counts pages within the current group; with per-DOM files,
                            // prefixes P and Q of two pages each and base "lux" give P-lux-1,
                            // P-lux-2, Q-lux-1, Q-lux-2.
                            thisPrefix += "-" + (line+1);
                            line += 1;
                        }

                        thisFile = new File(directory, thisPrefix + "." + format);

                        // Each page is exported with empty properties and a null page setup.
                        fileType.exportToFile(thisFile,
                                              pageComponents[i],
                                              frame,
                                              properties,
                                              null  // default page setup
                                              );
                    }
                }
                else
                {
                    // One multi-page document is open at a time in mainVectorG2D; pages are
                    // appended until a board change (per-DOM mode) or the end of the loop ends it.
                    MultiPageDocument export = null;
                    File thisFile;
                    String thisPrefix;

                    for (int i = 0; i < pageComponents.length; i += 1)
                    {
                        if (separateByDOMFlag)
                        {
                            // a new DOM starts a new file
                            if ((i > 0) && !mbids[i].equals(mbids[i-1]))
                            {
                                // endExport finishes the previous board's document before the
                                // block below opens a new one.
                                mainVectorG2D.endExport();
                                mainVectorG2D = null;
                            }
                        }

                        if (mainVectorG2D == null)
                        {
                            thisPrefix = "";
                            if (separateByDOMFlag)
                            {
                                thisPrefix = multimonDisplay.exportChooser.
                                    getPrefix(mbids[i], multimonDisplay.domNames);
                            }
                            if (!baseName.equals(""))
                            {
                                if (thisPrefix.equals(""))
                                {
                                    thisPrefix = baseName;  // prefix is empty
                                }
                                else
                                {
                                    thisPrefix += "-" + baseName;
                                }
                            }
                            thisFile = new File(directory, thisPrefix + "." + format);

                            // Only "pdf" and "ps" are accepted here; any other format throws
                            // IllegalArgumentException, which is not an IOException and so passes
                            // the catch below.
                            if (format.equals("pdf"))
                            {
                                mainVectorG2D = new PDFGraphics2D(thisFile, pageSize);
                            }
                            else if (format.equals("ps"))
                            {
                                mainVectorG2D = new PSGraphics2D(thisFile, pageSize);
                            }
                            else
                            {
                                throw new IllegalArgumentException("Unknown graphics format: " + format);
                            }
                            export = (MultiPageDocument)mainVectorG2D;
                            // Multi-page mode lets each openPage and closePage pair add a page to
                            // the same file.
                            export.setMultiPage(true);

                            mainVectorG2D.startExport();
                        }

                        // Each page panel is printed into its own document page between openPage
                        // and closePage.
                        export.openPage(pageComponents[i]);

                        pageComponents[i].print(mainVectorG2D);

                        export.closePage();
                    }
                    // Ends the last open document after the final page.
                    mainVectorG2D.endExport();
                }
            }
            catch (IOException ioError)
            {
                // The open document is still ended, so its file is closed.
                if (mainVectorG2D != null) mainVectorG2D.endExport();
                // The dialog does not show the exception text, unlike the text-export message.
                JOptionPane.showMessageDialog(frame, "Error while writing graphics.");
            }
            frame.setCursor(Cursor.getDefaultCursor());
        }
    }

    //------------------------------------------------------------------------
    // Lux runs table

    private static class LuxRunsTableModel extends AbstractTableModel
    {
        private DateFormat dateTimeFormatter;
        private DecimalFormat tempFormatter;
        /**
         * Reads display.luxRuns on every call, so rows always follow the current list once the
         * table is told of a change.
         */
        private final OpticalSensitivityDisplay display;

        private LuxRunsTableModel(OpticalSensitivityDisplay display)
        {
            super();
            this.display = display;
            dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
            tempFormatter = new DecimalFormat("0.0");
        }

        // required methods

        public int getColumnCount()
        {
            // Three columns: Show, Date and Temp; the widths set in createWindowAndGUI assume this
            // count.
            return 3;
        }

        public int getRowCount()
        {
            return display.luxRuns.size();
        }

        public String getColumnName(int column)
        {
            if (column == 0) return "Show";
            if (column == 1) return "Date";
            if (column == 2) return "Temp (\u00b0C)";
            return null;
        }

        /**
         * Column 0 returns the run's Boolean so the table shows a check box; column 1 the run
         * start formatted as year.month.day-hour:minute; column 2 the median board temperature to
         * one decimal, or "no data" when it is NaN.
         */
        public Object getValueAt(int row, int column)
        {
            LuxRun luxRun = (LuxRun)display.luxRuns.get(row);

            if (column == 0)
            {
                return luxRun.isVisible;
            }
            else if (column == 1)
            {
                return dateTimeFormatter.format(luxRun.date);
            }
            else if (column == 2)
            {
                if (Double.isNaN(luxRun.temperature)) return "no data";
                return tempFormatter.format(luxRun.temperature);
            }
            return null;
        }

        /**
         * Only column 0 is stored, writing the check-box value into the run's isVisible, which
         * Display counts and places; other columns are ignored, matching isCellEditable.
         */
        public void setValueAt(Object newValue, int row, int column)
        {
            LuxRun luxRun = (LuxRun)display.luxRuns.get(row);

            if (column == 0)
            {
                luxRun.isVisible = (Boolean)newValue;
            }
        }

        // optional methods

        public Class getColumnClass(int column)
        {
            // Boolean for column 0 makes the table use its check-box renderer and editor.
            if (column == 0)
            {
                return Boolean.class;
            }
            if (column == 1)
            {
                return String.class;
            }
            if (column == 2)
            {
                return String.class;
            }
            return null;
        }

        /**
         * Only the Show column can be edited; date and temperature are read-only.
         */
        public boolean isCellEditable(int row, int column)
        {
            if (column == 0)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Inner, not static, so it can read multimonDisplay and frame. It holds the run's data, its
     * tick state, start date, median temperature and a map from board MBID to that board's rate
     * list.
     */
    private class LuxRun
    {
        // everything's just public access

        public LuxLog.RunData runData;
        public Boolean isVisible;
        public Date date;
        public double temperature;
        public HashMap domRates;  // [mbid] -> LuxRateList

        /**
         * New runs start unticked; the start time in seconds becomes milliseconds for Date, so 1.5
         * becomes 1500 ms.
         */
        public LuxRun(LuxLog.RunData runData)
        {
            this.runData = runData;
            isVisible = new Boolean(false);
            date = new Date((long)(runData.startTime * 1000.0));
            domRates = new HashMap();
            updateMBIDList();
        }

        /**
         * Rebuilds domRates for the main window's current board list, reusing lists found earlier
         * for boards still present and searching files only for new boards, then recomputes the
         * median temperature. Boards no longer listed lose their entries.
         */
        public void updateMBIDList()
        {
            // A list, so boards reporting exactly the same temperature each count in the median.
            ArrayList temperatureList = new ArrayList();
            HashMap previousDomRates = domRates;
            domRates = new HashMap();

            MultimonReader.LuxRateList luxRateList;
            Long mbid;
            HashMap domFileMap;
            Long[] mbids = new Long[0];
            // With no board list nothing is found and temperature ends up NaN.
            if (multimonDisplay.doms != null)
            {
                mbids = multimonDisplay.doms.getMBIDList();
            }
            MultimonReader reader;
            ArrayList domFileList;
            Double firstTime;
            Double lastTime;

            for (int i = 0; i < mbids.length; i += 1)
            {
                mbid = mbids[i];
                // A list cached from the previous build is reused without reading files.
                luxRateList = (MultimonReader.LuxRateList)previousDomRates.get(mbid);
                if (luxRateList == null)
                {
                    // For a new board each of its reader files is tried in the map's value order;
                    // files without time bounds, or whose span misses the run's start-to-end
                    // window, are skipped.
                    domFileMap = (HashMap)multimonDisplay.moniFiles.readerMaps.get(mbid);
                    domFileList = new ArrayList(domFileMap.values());
                    for (int j = 0; j < domFileList.size(); j += 1)
                    {
                        reader = (MultimonReader)domFileList.get(j);

                        firstTime = reader.getFirstTime();
                        lastTime = reader.getLastTime();
                        if ((firstTime == null) || (lastTime == null)) continue;
                        // Overlap test: a file spanning 100 to 200 is used for a run from 150 to
                        // 300 but skipped for one from 201 to 300.
                        if ((firstTime > runData.endTime) ||
                            (lastTime < runData.startTime))
                        {
                            continue;
                        }

                        try
                        {
                            luxRateList = reader.getLuxRateList(runData);
                        }
                        catch (IOException ioError)
                        {
                            // A read error is reported in a dialog and the next file is tried.
                            JOptionPane.showMessageDialog(frame,
                                                          "File read error: " +
                                                          reader.getFile().getAbsolutePath() +
                                                          "\n" +
                                                          ioError.getMessage());
                        }
                        // The first file giving a non-empty list wins; null or empty results are
                        // dropped so the next file is tried, and a board with no data gets no
                        // entry.
                        if ((luxRateList != null) && (luxRateList.size() > 0))
                        {
                            break;
                        }
                        else
                        {
                            luxRateList = null;
                        }
                    }
                }

                if (luxRateList != null)
                {
                    domRates.put(mbid, luxRateList);

                    // Reference boards keep their rate list but are left out of the temperature
                    // median.
                    if (!ReferenceBoards.isKnown(mbid.longValue()))
                    {
                        temperatureList.add(new Double(luxRateList.temperature));
                    }
                }
            }

            // Get the temperature (median of the non-reference boards)

            Collections.sort(temperatureList);
            int nTemperatures = temperatureList.size();
            if (nTemperatures > 0)
            {
                // Median of the sorted non-reference board temperatures. With an odd count both
                // indexes hit the middle element (3 values: (1/2, 1/2) = (1, 1)); with an even
                // count they straddle it (4 values: (3/2, 4/2) = (1, 2)), and the two values are
                // averaged.
                temperature = ((Double)temperatureList.get((nTemperatures-1)/2) +
                               (Double)temperatureList.get(nTemperatures/2))
                              / 2;
            }
            else
            {
                // NaN means no board gave a temperature; the table shows it as "no data".
                temperature = Double.NaN;
            }
        }
    }
}
