package icecube.display;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A Java panel which is configured into rows and optional columns, and
 * useful for displaying reports.
 * <p>
 * Extend this class, define the refreshText() method which is called each
 * time the panel's paintComponent() method is called, and use the protected
 * methods to print text to the panel.
 * Text formatting methods are provided.
 * <p>
 * <br /><strong>Panel Attributes</strong>
 * <br />Default text color is black and default panel color is white.
 * <br />Use setForeground() to change the default text color.
 * <br />Use setBackground() to change the default window color.
 *
 * <br /><strong>Creating a new class derived from TextPanel</strong>
 * <br />Extend this class to create a new panel for use in applications.
 *
 * <p><strong>setPanelFontSize(int fontSize)</strong>
 * <br />If a new objects font size is required use
 * <br />setPanelFontSize(int) to set the font which will be used.
 * <br />The font keeps its current name and style (Arial if none) with this size.
 *
 * <p><strong>setColumnWidthsByFraction(float[] fraction)</strong>
 * <br />Use this method to define the number of columns and their relative
 * widths.
 *
 * <p><strong>setDrawingFontSize(int size)</strong>
 * <br />The above will set the font size used when text is printed
 * using the print() methods.
 * <br />The font keeps its current name and style (Arial if none) with this size.
 *
 * <br /><strong>print methods</strong>
 * <br />print() uses the whole line, printToNextColumn() prints to the
 * column following the previous print.
 * <br />printToRange() routines allow range of print columns to be defined.
 *
 * <p><strong>Grids</strong>
 * <br />Horizontal and vertical lines allow defining rectangular grids.
 * <br />setGridRange() starts a grid over a range of columns,
 * stopGrid() ends it.
 * Horizontal lines are drawn between lines, vertical lines at the
 * column edges of the text.
 *
 * <p><strong>processLine()</strong>
 * All calls to printTo routines should be followed by a 'Process Line' call.
 */
public abstract class TextPanel extends JPanel
{
	// called each time the panel is repainted
	// invoking a repaint forces a screen refresh

	protected abstract void refreshText();

	public TextPanel()
	{
		// color background to white

		setBackground(Color.white);
		setForeground(Color.black);
		setOpaque(true);
	}

	// public methods for overall global font definition

	public void setPanelFontSize(int fontSize)
	{
		panelFontSize = fontSize;
		String name = "Arial";
		int style = java.awt.Font.PLAIN;
		if (panelFont != null) {
			name = panelFont.getFontName();
			style = panelFont.getStyle();
		}
		panelFont = new Font(name, style, fontSize);
	}
	public void setPanelFont(Font newFont)
	{
		panelFont = newFont;
		panelFontSize = newFont.getSize();
	}
	public int getPanelFontSize() { return panelFontSize; }
	public Font getPanelFont() { return panelFont; }

	// default global size to 12
	// you can override these

	private int panelFontSize = 12;
	private Font panelFont =
		new Font("Arial",Font.PLAIN,panelFontSize);

	// accessible graphics structures

	protected Graphics2D graphics2D;
	protected FontRenderContext fontRenderContext;

	//
	// text line drawing routines
	//

	// font used for drawing

	// default to global
	// you can override these

	Font drawingFont;
	int drawingFontSize;

	protected void setDrawingFontSize(int fontSize)
	{
		drawingFontSize = fontSize;
		String name = "Arial";
		int style = java.awt.Font.PLAIN;
		if (drawingFont != null) {
			name = drawingFont.getFontName();
			style = drawingFont.getStyle();
		}
		drawingFont = new Font(name, style, fontSize);
	}
	protected void setDrawingFont(Font newFont)
	{
		drawingFont = newFont;
		drawingFontSize = newFont.getSize();
	}
	protected int getDrawingFontSize() { return drawingFontSize; }
	protected Font getDrawingFont() { return drawingFont; }

	// Panel's size

	private int width;
	private int height;
	private Insets insets;

	// lines subdivisible into columns

	private int lineColumns;
	private float[] columnPosition;

	protected void deleteLine()
	{
		// if user wants to cancel a line (not draw it)
		// call this routine...
		// otherwise don't call it and let the draw complete
		// at the right time...
		// (clears out text and resets column)

		textGroups = new ArrayList();
		nextColumn = 0;
	}

	protected void setColumnWidthsFromText(int leadTrail, int justifyOffset)
	{
		// open up the columns to the widths of the text...

		// use min leadingAndTrailing width around the text
		// (don't let columns scrunch to exactly text width)

		// each text group must occupy a single column,
		// otherwise an error is thrown.

		float[] columnWidth = new float[lineColumns];
		for(int group = 0; group < textGroups.size(); ++group)
		{
			TextGroup textGroupHere = (TextGroup) textGroups.get(group);

			// Widths can only be fitted from single-column groups, since a spanning group gives no
			// width for any one column.
			if (textGroupHere.firstColumn != textGroupHere.lastColumn)
			{
				throw new RuntimeException(
					"cannot fit column widths, some text spans multiple columns.");
			}
			textGroupHere.advance = 0;
			textGroupHere.visibleAdvance = 0;
			for(int layout= 0; layout<textGroupHere.textLayouts.size(); ++layout)
			{
				TextLayout textLayout =
					(TextLayout) textGroupHere.textLayouts.get(layout);

				textGroupHere.visibleAdvance =
					textGroupHere.advance + textLayout.getVisibleAdvance();
				textGroupHere.advance += textLayout.getAdvance();
			}
			if (textGroupHere.firstColumn < lineColumns)
			{
				// Each column is the visible text width plus leadTrail on both sides plus one
				// pixel. Example: text 50, leadTrail 4 gives 59. If several groups share a column,
				// the last one wins. Columns with no text get zero width.
				columnWidth[textGroupHere.firstColumn] =
					textGroupHere.visibleAdvance + 2 * leadTrail + 1;
			}
			else
			{
				throw new RuntimeException("bug in column numbering");
			}
		}

		// now define the columns based on widths

		columnPosition[0] = 0;
		for (int c=0; c<lineColumns; ++c)
		{
			columnPosition[c+1] = columnPosition[c] + columnWidth[c];
		}

		// now adjust them as requested

		float widthLimitHere = columnPosition[lineColumns];
		float offsetLimitHere = 0;

		// A positive justifyOffset places the table that many pixels inside the left inset. Zero
		// centers it in the full panel width. A negative value places its right edge |offset|
		// pixels inside the right inset.
		if (justifyOffset > 0)
		{
			offsetLimitHere = (float) (insets.left + justifyOffset);
		}
		else if (justifyOffset == 0)
		{
			offsetLimitHere = (float) (0.5 * (width - widthLimitHere));
		}
		else if (justifyOffset < 0)
		{
			offsetLimitHere =
				(width - insets.right + justifyOffset) - widthLimitHere;
		}

		// and change positions

		for (int c=0; c<=lineColumns; ++c)
		{
			columnPosition[c] += offsetLimitHere;
		}
	}

	protected void setColumnWidthsByFraction(float[] fraction)
	{
		// fit column widths to a fraction of the available width

		// throws exception if called in middle of line
		// (have to do at start or end of line)
		// only resets grid if the number of columns changed

		if (textGroups.size() > 0 && lineColumns != fraction.length)
		{
			throw new IllegalArgumentException(
				"cannot change number of columns until current line is processed");
		}
		if (lineColumns != fraction.length)
		{
			stopGrid();
		}

		// One pixel is left off so the last column edge, and any grid rule drawn on it, stays
		// inside the visible area.
		float fitWidth =
			(float) (width - insets.left - insets.right - 1);

		// define new columns

		lineColumns = fraction.length;
		columnPosition = new float[lineColumns+1];
		columnPosition[0] = (float) insets.left;
		for (int column = 0; column < lineColumns; ++column)
		{
			columnPosition[column+1] =
				columnPosition[column] + fraction[column] * fitWidth;
		}
		// The last edge is forced to the right edge so fractions that don't sum to 1, or float
		// rounding, still end at the panel edge.
		columnPosition[lineColumns] =
			(float) (width - insets.right - 1);
	}

	protected void setColumnWidthsAbsolute(float[] absolute)
	{
		// use absolute number of pixels for column widths

		// throws exception if called in middle of line
		// (have to do at start or end of line)
		// only resets grid if the number of columns changed

		if (textGroups.size() > 0 && lineColumns != absolute.length)
		{
			throw new IllegalArgumentException(
				"cannot change number of columns until current line is processed");
		}
		if (lineColumns != absolute.length)
		{
			stopGrid();
		}

		// define new columns

		lineColumns = absolute.length;
		columnPosition = new float[lineColumns+1];
		columnPosition[0] = (float) insets.left;
		for (int column = 0; column < lineColumns; ++column)
		{
			columnPosition[column+1] = columnPosition[column] + absolute[column];
		}
	}

	protected void processLine()
	{
		// print all the stored text

		float maxAscent = 0;
		float maxDescent = 0;
		float maxLeading = 0;

		// get the line measures
		// get max line character heights

		for(int group = 0; group < textGroups.size(); ++group)
		{
			TextGroup textGroupHere = (TextGroup) textGroups.get(group);
			// Advance and visibleAdvance are rebuilt from zero on every call, so text added by
			// printAppend after an earlier pass is still counted.
			textGroupHere.advance = 0;
			textGroupHere.visibleAdvance = 0;
			for(int layout= 0; layout<textGroupHere.textLayouts.size(); ++layout)
			{
				TextLayout textLayout =
					(TextLayout) textGroupHere.textLayouts.get(layout);

				if (textLayout.getAscent() > maxAscent)
				{
					maxAscent = textLayout.getAscent();
				}
				if (textLayout.getDescent() > maxDescent)
				{
					maxDescent = textLayout.getDescent();
				}
				if (textLayout.getLeading() > maxLeading)
				{
					maxLeading = textLayout.getLeading();
				}
				// visibleAdvance is the total advance of all earlier layouts plus the visible
				// advance of the last one, so trailing spaces of the final piece are ignored when
				// justifying. Example: advances 40 and 30, last visible 26, gives 66.
				textGroupHere.visibleAdvance =
					textGroupHere.advance + textLayout.getVisibleAdvance();
				textGroupHere.advance += textLayout.getAdvance();
			}
		}

		// have to do something if they didn't print anything
		// on this line...

		if ((maxAscent + maxDescent + maxLeading) == 0)
		{
			TextLayout textLayout =
				new TextLayout("Sample group", drawingFont, fontRenderContext);

			maxAscent = textLayout.getAscent();
			maxDescent = textLayout.getDescent();
			maxLeading = textLayout.getLeading();
		}

		// draw the line

		if (firstGridColumn >= 0)
		{
			drawHorizontalGridLine();
		}
		if (needLeading)
		{
			yNext = yNext + maxLeading + extraLeading;
		}
		needLeading = false;

		// draw the text
		// baseline left-most text, single spaced

		yNext = yNext + maxAscent;
		for(int group = 0; group < textGroups.size(); ++group)
		{
			TextGroup textGroupHere = (TextGroup) textGroups.get(group);

			// draw text

			float width;
			float leftX;

			leftX = columnPosition[textGroupHere.firstColumn];
			// Text inside the grid starts one pixel right of the column edge so the first glyph
			// does not touch the vertical rule.
			if (firstGridColumn >= 0 &&
				 textGroupHere.firstColumn >= firstGridColumn &&
				 textGroupHere.lastColumn <= lastGridColumn)
			{
				leftX += 1;
			}

			width = columnPosition[textGroupHere.lastColumn + 1] - leftX;

			leftX = leftX + textGroupHere.justifyOffset;
			// A negative offset right-justifies: the group ends at |offset| pixels from the right
			// edge of its range. Zero centers and ignores the offset. A positive offset is the
			// left indent.
			if (textGroupHere.justifyOffset < 0)
			{
				leftX += width - textGroupHere.visibleAdvance;
			}
			else if (textGroupHere.justifyOffset == 0)
			{
				leftX += 0.5 * (width - textGroupHere.visibleAdvance);
			}

			// A null color means the panel's foreground.
			graphics2D.setColor(textGroupHere.color == null ? getForeground() : textGroupHere.color);

			for(int layout= 0; layout<textGroupHere.textLayouts.size(); ++layout)
			{
				TextLayout textLayout =
					(TextLayout) textGroupHere.textLayouts.get(layout);
				textLayout.draw(
					graphics2D,
					leftX,
					yNext);
				leftX += textLayout.getAdvance();
			}
			// The color is reset to black after each group, so grid lines are always black
			// whatever the foreground is.
			graphics2D.setColor(Color.black);
			if (firstGridColumn >= 0 &&
				 textGroupHere.firstColumn >= firstGridColumn &&
				 textGroupHere.lastColumn <= lastGridColumn)
			{
				// and draw any grid surrounding text

				leftX = columnPosition[textGroupHere.firstColumn];
				// The vertical rules reach from the top of the leading above the text to below the
				// descent, so that rules on neighbouring grid lines meet.
				drawLine(
					leftX,
					yNext - maxLeading - extraLeading - maxAscent,
					leftX,
					yNext + maxDescent + 2 * maxLeading + extraLeading);

				leftX = columnPosition[textGroupHere.lastColumn + 1];
				drawLine(
					leftX,
					yNext - maxLeading - extraLeading-maxAscent,
					leftX,
					yNext + maxDescent + 2 * maxLeading + extraLeading);
			}
		}

		// bump to next line

		yNext = yNext + maxDescent + maxLeading + extraLeading;
		// Inside a grid the leading is added again below the text and the closing grid line is
		// drawn at once, so the next grid line needs no carried-over leading.
		if (gridActive)
		{
			yNext += maxLeading;
			lastLeading= 0;
			drawHorizontalGridLine();
		}
		else
		{
			lastLeading = maxLeading;
		}

		// clear out text

		textGroups = new ArrayList();
		nextColumn = 0;
	}

	protected void printToRange(
		TextLayout text,
		int firstPrintColumn,
		int lastPrintColumn,
		int leftRightJustify,
		Color color)
		// leftRightJustify < 0 = right, 0 = center, > 0 = left...
		// its magnitude is the # pixels to offset
	{
		// firstColumn is first column to use, lastColumn is last

		if (firstPrintColumn > lastPrintColumn ||
			 firstPrintColumn < 0 || lastPrintColumn >= lineColumns)
		{
			throw new IllegalArgumentException(
				"illegal column range: " +
				firstPrintColumn +
				"-" +
				lastPrintColumn +
				" with lineColumns=" +
				lineColumns);
		}

		// the range is Ok,
		// set the current position

		nextColumn = lastPrintColumn + 1;

		// store text for the range

		textGroups.add(new TextGroup(
			text,
			firstPrintColumn,
			lastPrintColumn,
			leftRightJustify,
			color));
	}

	protected void printToRange(
		String string,
		int firstPrintColumn,
		int lastPrintColumn,
		int leftRightJustify,
		Color color)
	{
		// routine to print string
		// make text object and call text printer

		TextLayout text = null;
		// For null or empty text a group with no layouts is still stored, so the columns are used
		// up and grid rules are drawn, but nothing is printed.
		if (string == null || string.equals(""))
		{
			// nothing to print
		}
		else
		{
			text = new TextLayout(string, drawingFont, fontRenderContext);
		}

		printToRange(
			text,
			firstPrintColumn,
			lastPrintColumn,
			leftRightJustify,
			color);
	}

	protected void print(
		TextLayout text,
		int leftRightJustify,
		Color color)
	{
		// set range then print
		// use maximum range

		printToRange(
			text,
			0,
			lineColumns - 1,
			leftRightJustify,
			color);
	}

	protected void print(
		String string,
		int leftRightOrCenter,
		Color color)
	{
		// set range then print
		// use maximum range

		printToRange(
			string,
			0,
			lineColumns - 1,
			leftRightOrCenter,
			color);
	}

	protected void printToNextColumn(
		TextLayout text,
		int leftRightJustify,
		Color color)
	{
		// print into next single column

		printToRange(
			text,
			nextColumn,
			nextColumn,
			leftRightJustify,
			color);
	}

	protected void printToNextColumn(
		String string,
		int leftRightJustify,
		Color color)
	{
		// print into next single column

		printToRange(
			string,
			nextColumn,
			nextColumn,
			leftRightJustify,
			color);
	}

	protected void printToNextColumn(
		TextLayout text,
		int columnsCovered,
		int leftRightJustify,
		Color color)
	{
		// print across columnsCovered columns starting at the next column

		printToRange(
			text,
			nextColumn,
			nextColumn + columnsCovered - 1,
			leftRightJustify,
			color);
	}

	protected void printToNextColumn(
		String string,
		int columnsCovered,
		int leftRightJustify,
		Color color)
	{
		// print across columnsCovered columns starting at the next column

		printToRange(
			string,
			nextColumn,
			nextColumn + columnsCovered - 1,
			leftRightJustify,
			color);
	}

	protected void printAppend(
		TextLayout text)
	{
		// print into column of previous print

		int groupCount = textGroups.size();
		// printAppend adds to the last group in the same line and keeps that group's columns,
		// justification and color.
		if (groupCount == 0)
		{
			throw new RuntimeException(
				"printAppend must follow other print calls.");
		}
		TextGroup group =
			((TextGroup) textGroups.get(groupCount - 1));

		group.textLayouts.add(text);
	}

	protected void printAppend(
		String string)
	{
		// print into column of previous print

		if (string != null && !string.equals(""))
		{
			printAppend(
				new TextLayout(string, drawingFont, fontRenderContext));
		}
	}

	//
	// grid support for outlining things
	//

	protected void setGridRange(
		int firstGridColumn,
		int lastGridColumn)
	{
		// define and start grid
		// throws unless range valid
		// set both to -1 to stop
		// use the column number convention

		this.firstGridColumn = firstGridColumn;
		this.lastGridColumn = lastGridColumn;
		gridActive = false;

		// (-1, -1) is the one accepted way to turn the grid off; any other range outside
		// 0..lineColumns-1 throws. Any change turns gridActive off, so the next grid line counts
		// as a first line.
		if (firstGridColumn == -1 && lastGridColumn == -1)
		{
			// grid stopped
		}
		else if (
			firstGridColumn > lastGridColumn ||
			lastGridColumn >= lineColumns ||
			firstGridColumn < 0)
		{
			throw new RuntimeException(
				"illegal grid range: " +
				firstGridColumn +
				"-" +
				lastGridColumn +
				" with lineColumns=" +
				lineColumns);
		}
	}

	protected void stopGrid()
	{
		// stop grid...

		setGridRange(-1, -1);
	}

	protected void setExtraLeading(float value)
	{
		// scalar extra leading for line spacing

		extraLeading = value;
	}

	protected void addVerticalSpace(float value)
	{
		// move the next line down by the given amount

		yNext += value;
	}

	// modes

	private boolean gridActive = false;
	private int firstGridColumn = -1;
	private int lastGridColumn = -1;

	// scratch

	private boolean needLeading = false;
	private float lastLeading = 0;

	// current line's print info

	private int nextColumn = 0;

	// vertical position and extra spacing

	private float yNext;
	private float extraLeading= 0;

	// text stored in line objects in the order specified by the user

	private ArrayList textGroups;

	private class TextGroup
	{
		ArrayList textLayouts = new ArrayList();
		int firstColumn;
		int lastColumn;
		int justifyOffset;
		float advance;
		float visibleAdvance;
		Color color;

		TextGroup(
			TextLayout textLayout,
			int firstColumn,
			int lastColumn,
			int justifyOffset,
			Color color)
		{
			if (textLayout != null)
			{
				textLayouts.add(textLayout);
			}
			this.firstColumn = firstColumn;
			this.lastColumn = lastColumn;
			this.justifyOffset = justifyOffset;
			this.color = color;
		}
	}

	private void drawHorizontalGridLine()
	{
		// draw across the grid range if it is valid (else ignore)

		if (firstGridColumn > lastGridColumn ||
			 lastGridColumn >= lineColumns || firstGridColumn < 0)
		{
			// no valid grid range, nothing to draw
		}
		else
		{
			// draw the line

			if (!gridActive)
			{
				// first line...
				yNext = yNext + lastLeading;
			}
			drawLine(
				columnPosition[firstGridColumn],
				yNext,
				columnPosition[lastGridColumn + 1],
				yNext);
			gridActive = true;
			needLeading = true;
		}
	}

	//
	// routine that Java calls for us to handle screen
	//

	public void paintComponent(Graphics g)
	{
		//
		// paints a screen of information supplied by callback
		//

		// window dimensions in pixels

		this.width = this.getWidth();
		this.height = this.getHeight();

		// get graphics

		graphics2D = (Graphics2D) g;
		graphics2D.setColor(this.getBackground());
		graphics2D.fillRect(0, 0, width, height);
		insets = getInsets();

		// set default clip in case user changes it during display

		graphics2D.clipRect(
			insets.left,
			insets.top,
			width - insets.left - insets.right,
			height - insets.top - insets.bottom);

		// set up column widths: every paint starts from one column across the current width

		lineColumns = 1;
		columnPosition = new float[2];
		columnPosition[0] = insets.left;
		columnPosition[1] = width - insets.right;

		// set up scratch

		yNext = insets.top;
		nextColumn = 0;
		textGroups = new ArrayList();
		firstGridColumn = -1;
		lastGridColumn = -1;
		lastLeading = 0;
		gridActive = false;
		needLeading = false;
		graphics2D.setColor(this.getForeground());

		// set up default font for drawing,
		// provide font render for user

		fontRenderContext = graphics2D.getFontRenderContext();
		drawingFont = panelFont;
		drawingFontSize = panelFontSize;

		// call text refresh...

		refreshText();
	}

	/**
	 * Rounds half up toward positive infinity, so -1.5 becomes -1 and 2.5 becomes 3.
	 */
	private int round(float value)
	{
		return (int) Math.floor(value + 0.5f);
	}

	private void drawLine(float x1, float y1, float x2, float y2)
	{
		graphics2D.drawLine(round(x1), round(y1), round(x2), round(y2));
	}
}
