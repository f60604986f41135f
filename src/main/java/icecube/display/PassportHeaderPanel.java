/*
 * Builds the text of a DOM's passport header: a title line naming the DOM, then a table
 * summarising cleaned monitoring data for each histogram channel. The constructor fixes the DOM's
 * MBID, the name and spike data sources and the base font size. setDOMNamingPreferences chooses
 * which names make up the title, and refreshText rebuilds all of the text from these fields each
 * time it runs. Each table row has a label column, one column per channel and a units column, and
 * a channel with no summary gets blank cells. Output goes through the inherited TextPanel print,
 * column and grid calls, which refreshText makes in a fixed order.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;

/**
 * Panel showing information about a DOM shown in a passport panel.
 *
 */

public class PassportHeaderPanel extends TextPanel {

    /**
     * Patterns with one, two, three and no decimals; each table row picks one, so 3.14159 shows as
     * 3.1, 3.14, 3.142 or 3.
     */
    private DecimalFormat oneTenthFormatter = new DecimalFormat("0.0");
    private DecimalFormat formatter2Digits = new DecimalFormat("0.00");
    private DecimalFormat formatter3Digits = new DecimalFormat("0.000");
    private DecimalFormat integerFormatter = new DecimalFormat("0");

    // MBID of the DOM shown in the panel.
    protected Long mbid;

    // Object storing info about DOM names.
    protected DOMNames domNames;

    // Object storing info about monitoring spikes.
    protected SpikesSummary spikesSummary;

    /**
     * Naming flags stay off until setDOMNamingPreferences is called; with all of them off and name
     * data present, the title falls back to the MBID.
     */
    protected boolean showDOMID = false;
    protected boolean showMBID = false;
    protected boolean showNickname = false;
    protected boolean showPosition = false;

    /**
     * Field initialisers run before the constructor body, so this name is already set when the
     * constructor builds the panel font.
     */
    protected String fontName = FontFinder.findLucidaSansRegular();


    /**
     * Constructor
     *
     * @param mbid		MBID of DOM shown in the panel
     * @param domNames		Object storing info about DOM names
     * @param spikesSummary	Object storing info about monitoring spikes
     * @param fontSize		monitoring font size.
     */

    public PassportHeaderPanel(Long mbid,
                               DOMNames domNames,
                               SpikesSummary spikesSummary,
                               int fontSize) {
        this.mbid = mbid;
        this.domNames = domNames;
        this.spikesSummary = spikesSummary;
        // This size is the base: refreshText draws the title at one and a half times it and the
        // table at this size.
        setPanelFont(new Font(fontName, Font.PLAIN, fontSize));
    }


    /**
     * Specifies whether DOM ID, MBID, nickname and position are displayed in
     * the header, highest-to-lowest precedence.
     */

    public void setDOMNamingPreferences(boolean showDOMID,
                                        boolean showMBID,
                                        boolean showNickname,
                                        boolean showPosition) {
        // Only stores the flags; the title changes the next time refreshText runs.
        this.showDOMID = showDOMID;
        this.showMBID = showMBID;
        this.showNickname = showNickname;
        this.showPosition = showPosition;
    }


    /** Returns the MBID of the DOM shown in the header panel. */

    public Long getMBID() {
        return mbid;
    }


    /**
     * Updates and redraws the text in the header.
     */

    protected void refreshText() {
        // Every spacing, leading and title size below is derived from this base size.
        int fontSize = getPanelFontSize();

        // Stays null without name data, which also selects the default channel list further down.
        String domID = null;
        if (domNames != null) {
            domID = domNames.domID(mbid);
        }

        // Integer arithmetic, so a base size of 12 gives 18 and a base size of 13 gives 19.
        setDrawingFontSize(3 * fontSize / 2);

        // Print the header line of the panel, composed including the DOM ID,
        // MBID, nickname and position according to certain precedence rules.

        // With no name data the header is the MBID. Otherwise precedence is DOM ID, then MBID, then
        // nickname, joined by " / ".
	String headerText = (domNames == null) ? DOMNames.longToString(mbid) : null;
        if (domNames != null) {

            if (showDOMID && domID != null) {
                headerText = domID;
            }
            if (showMBID) {
                if (headerText == null) headerText = DOMNames.longToString(mbid);
                else headerText += " / " + DOMNames.longToString(mbid);
            }
            if (showNickname) {
                String nickname = domNames.nickname(mbid);
                if (nickname != null && !nickname.equals("")) {
                    if (headerText == null) headerText = nickname;
                    else headerText += " / " + nickname;
                }
            }
            // Reached when none of the chosen names was found, so the MBID becomes the title. The
            // position is appended only after this point, so it is never the whole title. For
            // example, with DOM ID and position both shown and both known, the title is the ID, a
            // slash, then the position.
            if (headerText == null) {
                headerText = DOMNames.longToString(mbid);
            }
            if (showPosition) {
                String position = domNames.position(mbid);
                if (position != null && !position.equals("")) {
                    headerText += " / " + position;
                }
            }
        }


	print(headerText, 1, Color.black);
        processLine();

        // Back to the base size for the section title and the table.
        setDrawingFontSize(fontSize);

        // Half the base size, rounded down, is the space above and below the section title.
        addVerticalSpace(fontSize / 2);
        print("Monitoring summary (cleaned)", 1, Color.black);
        processLine();
        addVerticalSpace(fontSize / 2);


        // Names of histo channels for which to show the data.
        final String[] defaultNames = new String[] {
            "M20", "M45A", "M45B", "5E7"
        };

        // Channel names used for DOMs whose ID starts with "A".

        final String[] namesWithM55 = new String[] {
            "M20", "M45A", "M45B", "M55", "5E7"
        };
        String[] names = defaultNames;
        // Only the ID's first letter is tested. An ID starting with A adds the M55 channel, giving
        // five channels instead of four and so seven table columns instead of six.
        if (domID != null && domID.startsWith("A")) names = namesWithM55;


        // Get histo cleaning summaries for the corresponding channels.

        SpikesSummary.HistoCleanSummary[] histoCleanSummaries =
            spikesSummary.getHistoCleanSummaries(mbid, names);


        // Some channels might be missing.

        int count = names.length;
        // The summaries are read by the same index as names, so the array must hold at least count
        // entries. A null entry marks a missing channel and leaves that column blank in every row
        // below.
        boolean[] isMissing = new boolean[count];
        for (int i = 0; i < count; i++) {
            isMissing[i] = histoCleanSummaries[i] == null;
        }


        // Adds a tenth of the base size as leading between the table rows.
        setExtraLeading(0.1f * fontSize);

        float fraction = 0.1f;
        // Eight equal tenths are enough for the label, up to five channel columns and the units
        // column. They give a first layout for the sizing row that follows.
        setColumnWidthsByFraction(new float[] { fraction, fraction, fraction, fraction, fraction, fraction, fraction, fraction });
        // A sizing row: the label text and the units text are the longest each of their columns
        // must hold, and XXXXXX sets the width of every channel column.
        printToNextColumn("Duration  net", 0, Color.black);
        for (int i = 0; i < count; i++) {
            printToNextColumn("XXXXXX", 0, Color.black);
        }
        printToNextColumn("kPa/\u00b0K", 0, Color.black);
        // Column widths are then set from the text of that sizing row, replacing the equal tenths.
        setColumnWidthsFromText(fontSize / 4, 1);


	// The sizing row is removed, so only the widths it produced remain.
	deleteLine();
	// Channel names go in grid columns 1 to count, leaving column 0 free for row labels. The range
	// is then widened to include column 0 for the data rows.
	setGridRange(1, count);
	for (int i = 0; i < count; i++) {
	    printToRange(names[i], i + 1, i + 1, 0, Color.black);
	}
	processLine();
	setGridRange(0, count);


        printToRange("Duration", 0, 0, 1, Color.black);
        // A justification of -1 sets sub-labels right in the same column as their group label,
        // such as "net" beside "Duration"; 1 sets text left and 0 centres it.
        printToRange("net", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                // Net duration is clean samples times 0.9 divided by 3600. For example, 4000
                // samples give 3600 / 3600, shown as 1.0.
                printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].nCleanSamples * .9 / 3600.), 0, Color.black);
            }
        }
	// The unit is printed in the column after the last channel, set with justification 1.
	printToNextColumn("hrs", 1, Color.black);
	processLine();


	// A group label such as Temp goes in column 0 only on its first row; the following rows carry
	// only their sub-label.
	printToRange("Temp", 0, 0, 1, Color.black);
        printToRange("min", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].minTemp), 0, Color.black);
            }
        }
	printToNextColumn("\u00b0C", 1, Color.black);
	processLine();


	printToRange("max", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].maxTemp), 0, Color.black);
            }
        }
	printToNextColumn("\u00b0C", 1, Color.black);
	processLine();


	printToRange("avg", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].avgTemp), 0, Color.black);
            }
        }
	printToNextColumn("\u00b0C", 1, Color.black);
	processLine();


	// The avg and width rows of this group show the fitted mean and fitted width, not the min and
	// max fields.
	printToRange("Rate", 0, 0, 1, Color.black);
        printToRange("min", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].minRate), 0, Color.black);
            }
        }
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	printToRange("max", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].maxRate), 0, Color.black);
            }
        }
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	printToRange("avg", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].fitMean), 0, Color.black);
            }
        }
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	printToRange("width", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(formatter2Digits.format(histoCleanSummaries[i].fitWidth), 0, Color.black);
            }
        }
	printToNextColumn("kHz", 1, Color.black);
	processLine();


	printToRange("spikes", 0, 0, -1, Color.black);
	for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(integerFormatter.format(histoCleanSummaries[i].nSpikes), 0, Color.black);
            }
        }
        // An empty units cell keeps the spikes row the same width as the other rows.
        printToNextColumn("", 1, Color.black);


	processLine();


	printToRange("HV", 0, 0, 1, Color.black);
        printToRange("min", 0, 0, -1, Color.black);
        for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                // The whole-number pattern rounds the voltages to whole volts.
                printToNextColumn(integerFormatter.format(histoCleanSummaries[i].minHV), 0, Color.black);
            }
        }
	printToNextColumn("volts", 1, Color.black);
	processLine();


	printToRange("max", 0, 0, -1, Color.black);
	for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(integerFormatter.format(histoCleanSummaries[i].maxHV), 0, Color.black);
            }
        }
	printToNextColumn("volts", 1, Color.black);
	processLine();


	printToRange("avg", 0, 0, -1, Color.black);
	for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(integerFormatter.format(histoCleanSummaries[i].avgHV), 0, Color.black);
            }
        }
	printToNextColumn("volts", 1, Color.black);
	processLine();


	printToRange("Current", 0, 0, 1, Color.black);
	printToRange("min", 0, 0, -1, Color.black);
	for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                // Currents are shown to one decimal place.
                printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].minCurrent), 0, Color.black);
            }
        }
	printToNextColumn("mA", 1, Color.black);
	processLine();


	printToRange("max", 0, 0, -1, Color.black);
	for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].maxCurrent), 0, Color.black);
            }
        }
	printToNextColumn("mA", 1, Color.black);
	processLine();


	printToRange("avg", 0, 0, -1, Color.black);
	for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                printToNextColumn(oneTenthFormatter.format(histoCleanSummaries[i].avgCurrent), 0, Color.black);
            }
        }
	printToNextColumn("mA", 1, Color.black);
        processLine();


	printToRange("P/T", 0, 0, 1, Color.black);
	printToRange("avg", 0, 0, -1, Color.black);
	for (int i = 0; i < count; i++) {
            if (isMissing[i]) {
                printToNextColumn("", 0, Color.black);
            } else {
                // P/T is the only row shown to three decimals.
                printToNextColumn(formatter3Digits.format(histoCleanSummaries[i].avgPOverT), 0, Color.black);
            }
        }
	printToNextColumn("kPa/\u00b0K", 1, Color.black);
	processLine();
	// Ends grid mode once every row has been printed.
	stopGrid();
    }
}
