/*
 * Draws a two-dimensional plot inside a Swing panel through FreeHEP VectorGraphics. It places
 * titles, axis labels and tick labels around a plot box set in by plotInsets, then draws
 * notations, a legend and the axis tick paths. Last come the public paths and points lists, mapped
 * from data to pixels by getTransform and clipped to the box. The limits, titles, font and public
 * lists are all read by paintComponent on each repaint, while tick paths and label lists built by
 * drawLinearScale are kept in fields between paints. getTransform reads the width and height
 * recorded by the last paint, and a text-only mode makes paintComponent stop after drawing only
 * part of the text.
 */
package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;

/**
 * The public lists are untyped; paintComponent casts paths entries to Path, points to
 * SymbolPlacement, notations to Notation and legendItems to LegendItem, so any other element type
 * fails with a ClassCastException at paint time.
 */
public abstract class PlotPanel extends JPanel {

  // --- plot line descriptions ---

  public class Path {
    /**
     * Held in data coordinates; paintComponent transforms it with getTransform before drawing, so
     * its points are plot values, not pixels.
     */
    public GeneralPath generalPath;
    public Color color;
    public Stroke stroke;
    /**
     * When true the shape is filled in color as well as outlined; a null stroke with isFilled
     * gives a fill with no outline, and a null stroke without it draws nothing.
     */
    public boolean isFilled;

    /**
     * Reads the enclosing panel's defaultColor and defaultStroke when constructed, so later
     * changes to those fields do not reach paths already made.
     */
    public Path() {
      generalPath = new GeneralPath();
      color = defaultColor;
      stroke = defaultStroke;
      isFilled = false;
    }

    public Path (
      GeneralPath generalPath,
      Color color,
      Stroke stroke,
      boolean isFilled) {

      this.generalPath = generalPath;
      this.color = color;
      this.stroke = stroke;
      this.isFilled = isFilled;

    }

  }

  /**
   * Drawn in list order and before the points symbols, so later paths and all symbols cover
   * earlier paths.
   */
  public ArrayList paths = new ArrayList();
  Stroke defaultStroke = new BasicStroke();
  Color defaultColor = Color.black;

  // ---- symbol descriptions -----

  public class SymbolPlacement {

    public SymbolPlacement(double x, double y, double size, Color color, int symbol) {
      xy = new Point2D.Double(x, y);
      this.size = size;
      this.color = color;
      this.symbol = symbol;
    }

    Point2D.Double   xy;  // data coordinates
    double size;
    Color  color;
    /**
     * size and symbol go straight to VectorGraphics.fillSymbol at the pixel position transformed
     * from xy.
     */
    int    symbol;

  }

  public ArrayList points = new ArrayList();

  // --- Notations

  public class Notation {

    public Notation (String text, int corner, double offset) {

      this.text = text;
      this.corner = corner;
      this.offset = offset;

    }

    String text;
    int corner;
    /**
     * Added in font-size units to the vertical position in every corner, so a positive offset
     * moves the text down; offset 1 with a 12-point font shifts it 12 pixels.
     */
    double offset;

  }

  /**
   * Shared by Notation.corner and setLegendCorner; a value matching none of these skips every
   * notation branch and leaves the legend anchored at (0, 0).
   */
  public static final int NORTHEAST_CORNER = 1;
  public static final int NORTHWEST_CORNER = 2;
  public static final int SOUTHEAST_CORNER = 3;
  public static final int SOUTHWEST_CORNER = 4;

  public ArrayList notations = new ArrayList();

  // --- Legend 

  public class LegendItem {

    /**
     * color and stroke only style the sample line drawn left of the text; the text itself uses the
     * current color, and a null stroke leaves the item as text only.
     */
    public LegendItem (String text, Color color, Stroke stroke) {

      this.text = text;
      this.color = color;
      this.stroke = stroke;

    }

    String text;
    Color color;
    Stroke stroke;

  }

  public ArrayList legendItems = new ArrayList();

  // --- extra x labels ---
  public class Label {

    /**
     * x is in horizontal data units; while xLabels has entries, these labels replace the numeric
     * horizontal ticks and tick labels.
     */
    public Label(String text, double x) {
      this.text = text;
      this.x = x;
    }

    String text;
    double x;

  }

  // --- fields ---
  private GeneralPath pTicksHorz = new GeneralPath();
  /**
   * Tick paths lie in a local axis frame with the axis along +x from 0 to its pixel length;
   * paintComponent translates them to the plot corner and rotates the vertical ones.
   */
  private GeneralPath pTicksVert = new GeneralPath();
  private GeneralPath sTicksHorz = new GeneralPath();
  private GeneralPath sTicksVert = new GeneralPath();
  /**
   * Drawn instead of pTicksHorz and sTicksHorz whenever xLabels is not empty.
   */
  private GeneralPath xLabelTicks = new GeneralPath();
  private String axisLabelHorz = "";
  private String axisLabelVert = "";
  private String plotTitle = "";
  private String topTitle = "";

  /**
   * TOP draws plotTitle above the box, LEFT draws it rotated on the left edge, BOTH draws topTitle
   * on top and plotTitle on the left, and OFF matches no branch, so no title is drawn.
   */
  public static final int TOP_POSITION  = 1;
  public static final int LEFT_POSITION = 2;
  public static final int OFF_POSITION  = 3;
  public static final int BOTH_POSITION  = 4;

  int plotTitlePosition = TOP_POSITION;
  boolean showXAxisText = true;
  boolean showYAxisText = true;
  private Insets plotInsets;
  private int textOnlyMode = 0; // 1 = left title only
  /**
   * Filled by drawLinearScale in step with the positions lists: entry i of a labels list is the
   * text for the pixel offset at entry i of the matching positions list.
   */
  private ArrayList tickLabelsHorz = new ArrayList();
  private ArrayList tickLabelsVert = new ArrayList();
  private ArrayList tickLabelPositionsHorz = new ArrayList();
  private ArrayList tickLabelPositionsVert = new ArrayList();
  public ArrayList xLabels = new ArrayList();
  /**
   * Data range shown on each axis, set together through setLimits.
   */
  private double minHorz = 0.D;
  private double maxHorz = 1.D;
  private double minVert = 0.D;
  private double maxVert = 1.D;

  // --- last positions we drew major axes ---
  private boolean scaleChanged;
  /**
   * Panel size at the last paint; getTransform depends on these.
   */
  private int width;
  private int height;
  /**
   * These let paintComponent see whether the axis lengths or tick sizes differ from the previous
   * paint.
   */
  private int lastXAxisLength;
  private int lastYAxisLength;
  private float lastPrimaryTickSize;
  private float lastSecondaryTickSize;

  public PlotPanel(Insets plotInsets) {

    this(plotInsets, TOP_POSITION, true, true);

  }

  public PlotPanel(
    Insets plotInsets,
    int plotTitlePosition,
    boolean showXAxisText,
    boolean showYAxisText
  ) {
    // Cloned so the panel owns its insets; setPlotInsets copies into this same object and
    // getPlotInsets hands out copies, so no caller holds a reference to it.
    this.plotInsets = (Insets) plotInsets.clone();
    this.plotTitlePosition = plotTitlePosition;
    this.showXAxisText = showXAxisText;
    this.showYAxisText = showYAxisText;
    setBackground(Color.white);
    setForeground(Color.black);
    setOpaque(true);
  }

  private int panelFontSize = 12;
  private Font panelFont = new Font("Arial", Font.PLAIN, panelFontSize);

  /**
   * Keeps the current font's name and style and swaps only the size; the size also scales tick
   * lengths and text offsets on the next paint.
   */
  public void setPanelFontSize(int panelFontSize) {

    this.panelFontSize = panelFontSize;
    String name;
    int style;

    if (panelFont == null) {

      name = "Arial";
      style = Font.PLAIN;

    } else {

      name = panelFont.getFontName();
      style = panelFont.getStyle();

    }

    panelFont = new Font(name, style, panelFontSize);

  }

  public int getPanelFontSize() {
    return panelFontSize;
  }

  /**
   * The font's own size becomes panelFontSize, which drives tick lengths, text spacing and legend
   * layout in paintComponent.
   */
  public void setPanelFont(Font panelFont) {
    this.panelFont = panelFont;
    panelFontSize = panelFont.getSize();
  }

  public Font getPanelFont() {
    return panelFont;
  }

  public void setLegendCorner(int legendCorner) {
    this.legendCorner = legendCorner;
  }

  private int legendCorner = NORTHEAST_CORNER;

  public static final int LEFT_TITLE_ONLY_MODE = 1;
  public static final int LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE = 2;
  public static final int BOTTOM_TEXT_ONLY_MODE = 3;

  /**
   * @param mode LEFT_TITLE_ONLY_MODE - only draw the left title,
   *             LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE - only draw the left title and the vertical axis text,
   *             BOTTOM_TEXT_ONLY_MODE - only draw the text on the bottom
   */
  public void setTextOnlyMode(int mode) {
    this.textOnlyMode = mode;
  }

  public boolean isTextOnlyMode() {
    return textOnlyMode != 0;
  }

  public abstract void makeLists();

  /**
   * Setting scaleChanged makes the next paint rebuild the tick paths and tick labels for the new
   * range.
   */
  public void setLimits(double minHorz, double maxHorz,
                        double minVert, double maxVert) {
    this.minHorz = minHorz;
    this.maxHorz = maxHorz;
    this.minVert = minVert;
    this.maxVert = maxVert;
    scaleChanged = true;
  }

  public void setAxisLabels(String horz, String vert) {
    axisLabelHorz = horz;
    axisLabelVert = vert;  
  }

  public void setPlotTitle(String plotTitle) { this.plotTitle = plotTitle; }

  public void setTopTitle(String topTitle) { this.topTitle = topTitle; }

  public void setTitlePosition(int plotTitlePosition) {
    this.plotTitlePosition = plotTitlePosition;
  }
  
  public Insets getPlotInsets() {
    return (Insets) plotInsets.clone();
  }

  /**
   * Copies the four values into the owned Insets instead of keeping the argument.
   */
  public void setPlotInsets(Insets plotInsets) {

    this.plotInsets.left   = plotInsets.left;
    this.plotInsets.right  = plotInsets.right;
    this.plotInsets.top    = plotInsets.top;
    this.plotInsets.bottom = plotInsets.bottom;

  }

  /** FreeHEP's VectorGraphics cannot draw an empty string, so none is passed on. */
  private static void drawString(VectorGraphics vg, String s, double x, double y,
                                 int horizontal, int vertical) {
    if (s != null && !s.equals("")) vg.drawString(s, x, y, horizontal, vertical);
  }

  /**
   * Draws in a fixed order: titles, the scale rebuild, then axis and tick text, after which
   * text-only modes stop; otherwise notations, legend, axis paths, and last the clipped data paths
   * and symbols follow.
   */
  public void paintComponent(Graphics g) {

    // The background is filled through a copy made by g.create(), which the VectorGraphics wrapper
    // then draws on.
    Graphics workG = g.create();
    workG.setColor(getBackground());
    workG.fillRect(0, 0, getWidth(), getHeight());
    VectorGraphics vg = VectorGraphics.create(workG);
    width = getWidth();
    height = getHeight();
    vg.setColor(getForeground());
    vg.setFont(panelFont);
    // Tick lengths follow the font: a 12-point font gives primary ticks of 6 and secondary ticks
    // of 3.6 pixels, replacing the initial 8 and 5.
    primaryTickSize = .5F * panelFontSize;
    secondaryTickSize = .3F * panelFontSize;

    FontRenderContext frc = vg.getFontRenderContext();

    // the last two drawString arguments are the horizontal and vertical text alignment

    if (textOnlyMode != BOTTOM_TEXT_ONLY_MODE) {

      // The top title needs mode 0, while a LEFT title is also drawn in LEFT_TITLE_ONLY_MODE and
      // LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE.
      if (plotTitlePosition == TOP_POSITION && textOnlyMode == 0) {

        // Centred over the plot box rather than the panel, with its bottom .2 font sizes above the
        // box top.
        drawString(vg, plotTitle, (width + plotInsets.left - plotInsets.right)/2,
            plotInsets.top - .2D * panelFontSize,
            VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_BOTTOM);

      } else if (plotTitlePosition == LEFT_POSITION) {

        // Rotating by -90 degrees maps a point (a, b) of the rotated frame to (b, -a) on screen,
        // so (-height/2, size/2) lands half a font size from the left edge at mid height with text
        // reading upward; the second rotate undoes it.
        vg.rotate(-Math.PI/2.D);
        drawString(vg, plotTitle, (float) (-height/2), panelFontSize/2.F,
            VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_TOP);
        vg.rotate(Math.PI/2.D);

      } else if (plotTitlePosition == BOTH_POSITION && textOnlyMode == 0) {

        drawString(vg, topTitle, (width + plotInsets.left - plotInsets.right)/2,
            plotInsets.top - .2D * panelFontSize,
            VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_BOTTOM);

        vg.rotate(-Math.PI/2.D);
        drawString(vg, plotTitle, (float) (-height/2), panelFontSize/2.F,
            VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_TOP);
        vg.rotate(Math.PI/2.D);

      }

    }

    // Left-title-only mode stops here, before any axis or scale work.
    if (textOnlyMode == LEFT_TITLE_ONLY_MODE) {
      vg.dispose();
      return;
    }

    // The vertical length leaves one extra pixel under the top inset, matching getTransform, which
    // maps maxVert to plotInsets.top + 1.
    int axisWidth = width - plotInsets.left - plotInsets.right;
    int axisHeight = height - (plotInsets.top+1) - plotInsets.bottom;

    // The cached lengths and tick sizes are compared before being overwritten below, so a resize
    // or a font size change also forces a rebuild.
    scaleChanged =  scaleChanged ||
         axisWidth != lastXAxisLength ||
         axisHeight != lastYAxisLength ||
         primaryTickSize != lastPrimaryTickSize ||
         secondaryTickSize != lastSecondaryTickSize;
         
    lastXAxisLength = axisWidth;
    lastYAxisLength = axisHeight;
    lastPrimaryTickSize = primaryTickSize;
    lastSecondaryTickSize = secondaryTickSize;

    // Runs in text-only modes too, since the tick label text drawn below comes from the lists
    // built here.
    if (scaleChanged) {
      // setup the axes
      drawLinearScale(minHorz, maxHorz,
          width - (plotInsets.left + plotInsets.right), 3, 7, RIGHT_TICKS, pTicksHorz, 
          sTicksHorz, tickLabelsHorz, tickLabelPositionsHorz);
      
      // Both calls ask for more than 3 primary intervals and secondary ticks more than 7 pixels
      // apart; horizontal ticks use RIGHT_TICKS and vertical ones LEFT_TICKS, so after the later
      // transforms both point away from the plot box.
      drawLinearScale(minVert, maxVert,
          height - (plotInsets.top+1 + plotInsets.bottom), 3, 7, LEFT_TICKS, pTicksVert,
          sTicksVert, tickLabelsVert, tickLabelPositionsVert);

      if (xLabels.size() > 0) {

        // Rebuilt from scratch: an axis line plus one primary-length tick per Label at (x -
        // minHorz) times pixels per data unit; axisWidth 500 over the range 0..10 puts a label at
        // x = 4 at 200 pixels.
        xLabelTicks.reset();
        // draw axes
        xLabelTicks.moveTo(0.F, 0.F);
        xLabelTicks.lineTo(axisWidth, 0.F);

        // draw x label ticks
        double labelScaleFactor = axisWidth/(maxHorz - minHorz);
        int len = xLabels.size();

        for (int i = 0; i < len; i++) {
          float x = (float) ((((Label) xLabels.get(i)).x - minHorz)*labelScaleFactor);
          xLabelTicks.moveTo(x, 0.F);
          xLabelTicks.lineTo(x, primaryTickSize);
        }

      }

    }

    // draw axis labels

    if ((textOnlyMode == 0 || textOnlyMode == BOTTOM_TEXT_ONLY_MODE) && showXAxisText) {

      if (xLabels.size() == 0) {

        // Tick labels start below the tick ends: one pixel plus the tick length plus .2 font sizes
        // under the box bottom.
        float y = primaryTickSize + .2F * panelFontSize +
          (1 + height - plotInsets.bottom);
        int len = tickLabelPositionsHorz.size();

        for (int i = 0; i < len; i++) {

          drawString(vg, (String) tickLabelsHorz.get(i),
            ((Float) tickLabelPositionsHorz.get(i)).floatValue() + plotInsets.left,
            y, VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_TOP);

        }

      } else {

        // Custom labels are rotated to read upward and right-aligned, so each text ends where the
        // numeric labels would start and runs downward, centred on its label's x.
        vg.rotate(-Math.PI/2.D);
        double labelScaleFactor = axisWidth/(maxHorz - minHorz);

        float y = primaryTickSize + .2F * panelFontSize +
          (1 + height - plotInsets.bottom);

        int len = xLabels.size();

        for (int i = 0; i < len; i++) {

          Label label = (Label) xLabels.get(i);

          // Under the -90 degree rotation, (-y, X) here lands at screen position (X, y).
          drawString(vg, label.text, -y,
            (float) (plotInsets.left + labelScaleFactor * (label.x - minHorz)),
              VectorGraphics.TEXT_RIGHT, VectorGraphics.TEXT_CENTER);

        }

        vg.rotate(Math.PI/2.D);

      }

    }

    if ((textOnlyMode == 0 || textOnlyMode == LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE) && showYAxisText) {

      // Right-aligned so each label ends a tick length plus .2 font sizes left of the box;
      // positions count up from the box bottom, hence their subtraction from height -
      // plotInsets.bottom.
      float x = -primaryTickSize - .2F * panelFontSize + plotInsets.left;
      int len = tickLabelPositionsVert.size();

      for (int i = 0; i < len; i++) {
        drawString(vg, (String) tickLabelsVert.get(i), x,
          -((Float) tickLabelPositionsVert.get(i)).floatValue() +
          height - plotInsets.bottom, VectorGraphics.TEXT_RIGHT, VectorGraphics.TEXT_CENTER);
      }

    }

    if ((textOnlyMode == 0 || textOnlyMode == BOTTOM_TEXT_ONLY_MODE) && showXAxisText) {

      // Sits below the tick labels, 1.4 font sizes past the tick ends.
      drawString(vg, axisLabelHorz, (float) ((width + plotInsets.left - plotInsets.right)/2),
        (float) (height - plotInsets.bottom + primaryTickSize + 1.4F * panelFontSize + 1.D),
        VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_TOP);

    }

    if ((textOnlyMode == 0 || textOnlyMode == LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE) && showYAxisText) {

      vg.rotate(-Math.PI/2.D);

      float y;

      // Moved out to 1.7 font sizes when the plot title also sits on the left edge, so the two
      // rotated texts do not overlap; otherwise .2 font sizes.
      if (plotTitlePosition == LEFT_POSITION || plotTitlePosition == BOTH_POSITION) {
        y = 1.7F * panelFontSize;
      } else {
        y = .2F * panelFontSize;
      }

      // Centred on the box's vertical middle, using the same rotation as the left title.
      drawString(vg, axisLabelVert,
        (float) -((height + plotInsets.top - plotInsets.bottom)/2), y,
        VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_TOP);

      vg.rotate(Math.PI/2.D);

    }

    // Every text-only mode returns here, so notations, legend, axes and data are drawn only in
    // mode 0.
    if (textOnlyMode != 0) {
      vg.dispose();
      return;
    }

    int len;

    // notations;

    if (notations != null) {

      len = notations.size();

      for (int i = 0; i < len; i++) {

        Notation notation = (Notation) notations.get(i);

        // North notes are placed from the box top and south notes from the box bottom, with a .2
        // font-size margin; east notes end at the box's right edge, west notes start half a font
        // size inside its left edge.
        if (notation.corner == NORTHEAST_CORNER) {

          drawString(vg, notation.text,
            (float) (width - plotInsets.right),
            (float) (plotInsets.top + (notation.offset + .2D)*panelFontSize),
            VectorGraphics.TEXT_RIGHT, VectorGraphics.TEXT_TOP);

        } else if (notation.corner == NORTHWEST_CORNER) {

          drawString(vg, notation.text,
            (float) (plotInsets.left + .5D*panelFontSize),
            (float) (plotInsets.top + (notation.offset + .2D)*panelFontSize),
            VectorGraphics.TEXT_LEFT, VectorGraphics.TEXT_TOP);

        } else if (notation.corner == SOUTHWEST_CORNER) {

          drawString(vg, notation.text,
            (float) (plotInsets.left + .5D*panelFontSize),
            (float) (height - plotInsets.bottom + (notation.offset - .2D)*panelFontSize),
            VectorGraphics.TEXT_LEFT, VectorGraphics.TEXT_BOTTOM);

        } else if (notation.corner == SOUTHEAST_CORNER) {

          drawString(vg, notation.text,
            (float) (width - plotInsets.right),
            (float) (height - plotInsets.bottom + (notation.offset - .2D)*panelFontSize),
            VectorGraphics.TEXT_RIGHT, VectorGraphics.TEXT_BOTTOM);

        }

      }

    }

    // legendItems

    if (legendItems != null) {

      // draw

      float maxWidth = 0.F;
      len = legendItems.size();

      for (int i = 0; i < len; i++) {

        LegendItem item = (LegendItem) legendItems.get(i);

        // The legend column width is the widest text advance in the panel font plus .2 font sizes,
        // so east legends end at the box's right edge.
        float w = (new TextLayout(item.text, panelFont, frc)).getAdvance();

        if (w > maxWidth) {
          maxWidth = w;
        }

      }

      maxWidth += .2F * panelFontSize;

      // Total legend height at 1.5 font sizes per row, used to lift south legends so the block of
      // rows ends at the box bottom.
      float lh = 1.5F * panelFontSize * legendItems.size();
      float x0 = 0.F;
      float y0 = 0.F;

      if (legendCorner == NORTHEAST_CORNER) {

        x0 = width - plotInsets.right  - maxWidth;
        y0 = plotInsets.top + .2F * panelFontSize;

      } else if (legendCorner == SOUTHEAST_CORNER) {

        x0 = width - plotInsets.right  - maxWidth;
        y0 = height - plotInsets.bottom - lh;

      } else if (legendCorner == NORTHWEST_CORNER) {

        // West legends start 6 font sizes in to leave room for the sample line; with a 12-point
        // font the text starts at left + 72 and its line runs from left + 12 to left + 60.
        x0 = plotInsets.left + 6.F * panelFontSize;
        y0 = plotInsets.top + .2F * panelFontSize;

      } else if (legendCorner == SOUTHWEST_CORNER) {

        x0 = plotInsets.left + 6.F * panelFontSize;
        y0 = height - plotInsets.bottom - lh;

      }

      for (int i = 0; i < len; i++) {

        LegendItem item = (LegendItem) legendItems.get(i);

        drawString(vg, item.text, x0, y0,
          VectorGraphics.TEXT_LEFT, VectorGraphics.TEXT_TOP);

        // Only items with a stroke get a sample line, drawn in the item's color from 5 to 1 font
        // sizes left of the text at half-row height.
        if (item.stroke != null) {

          vg.setColor(item.color);
          vg.setStroke(item.stroke);

          drawLine(vg, x0 - 5.F * panelFontSize, y0 + .5F * panelFontSize,
             x0 - panelFontSize, y0 + .5F * panelFontSize);

          // Resets to defaultColor and defaultStroke, not to whatever was set before the legend
          // loop.
          vg.setColor(defaultColor);
          vg.setStroke(defaultStroke);

        }

        y0 += 1.5F * panelFontSize;

      }

    }
    // Axis paths were built along +x from the origin; translating them to the box's lower-left
    // corner puts the horizontal axis on the box bottom, with its positive-y ticks pointing down.
    AffineTransform af =
        AffineTransform.getTranslateInstance(plotInsets.left, height - plotInsets.bottom);

    if (xLabels.size() == 0) {

      vg.draw(pTicksHorz.createTransformedShape(af));
      vg.draw(sTicksHorz.createTransformedShape(af));

    } else {

      vg.draw(xLabelTicks.createTransformedShape(af));

    }

    // Adding the -90 degree rotation turns the vertical axis upward from the same corner and
    // points its negative-y ticks left.
    af.rotate(-Math.PI/2.D);
    vg.draw(pTicksVert.createTransformedShape(af));
    vg.draw(sTicksVert.createTransformedShape(af));

    // set clippings to plot box, draw plot

    vg.clipRect(plotInsets.left, plotInsets.top,
               width - plotInsets.left - plotInsets.right,
               height - plotInsets.top - plotInsets.bottom);

    // The clip set above limits only the data drawn from here on; axes and text drawn earlier are
    // unclipped. This transform maps data coordinates to pixels for both paths and symbols.
    af = getTransform();

    if (paths != null) {

      len = paths.size();

      for (int i = 0; i < len; i++) {

        Path p = (Path) paths.get(i);
        Shape shape = p.generalPath.createTransformedShape(af);

        vg.setColor(p.color);

        if (p.stroke != null) {

          vg.setStroke(p.stroke);
          vg.draw(shape);

        }

        if (p.isFilled) {
          vg.fill(shape);
        }

      }

      // The color goes back to black, but the last path's stroke stays set on the graphics.
      vg.setColor(Color.black);

    }

    // paint symbols

    if (points != null) {

      // One destination point is reused for every symbol; only its x and y are read after each
      // transform.
      Point2D.Double dst = new Point2D.Double();

      len = points.size();

      for (int i = 0; i < len; i++) {

        SymbolPlacement sp = (SymbolPlacement) points.get(i);

        vg.setColor(sp.color);
        af.transform(sp.xy, dst);
        vg.fillSymbol(dst.x, dst.y, sp.size, sp.symbol);

      }

      vg.setColor(Color.black);

    }

    vg.dispose();

  }

  /**
   * Rounds half up: 2.5 gives 3 and -2.5 gives -2.
   */
  private int round(float f) {
    return (int) Math.floor(f + .5F);
  }

  private void drawLine(VectorGraphics vg, float x0, float y0,
                        float x1, float y1) {

    vg.drawLine(round(x0), round(y0), round(x1), round(y1));

  }

  /**
   * Uses the width and height saved by the last paintComponent. With width 560, insets left 50 and
   * right 10 and range 0..10, m00 = 50 and m02 = 50, so x = 4 maps to 250; with height 461, top
   * 20, bottom 40 and range 0..100, m11 = -4 and m12 = 421, so y = 25 maps to 321.
   */
  public AffineTransform getTransform() {

    double m00 = (width - plotInsets.left - plotInsets.right)/(maxHorz - minHorz);
    double m01 = 0.D;
    double m02 = plotInsets.left - (minHorz * (width - plotInsets.left - plotInsets.right)/(maxHorz - minHorz));
    double m10 =  0.D; 
    double m11 = -(height - (plotInsets.top+1) - plotInsets.bottom)/(maxVert - minVert);
    double m12 = plotInsets.top+1 + (maxVert * (height - (plotInsets.top+1) - plotInsets.bottom)/(maxVert - minVert));

    // The AffineTransform constructor takes the matrix column by column: m00, m10, m01, m11, m02,
    // m12.
    return new AffineTransform(m00, m10, m01, m11, m02, m12);

  }

  /**
   * Each entry pairs a count of primary steps per power of ten with a count of secondary steps;
   * primary counts never decrease along the table and secondary counts rise within equal
   * primaries, which the search in drawLinearScale depends on.
   */
  private static int primaryTicks[] =
    {2, 2, 5, 5, 5, 10, 10, 10, 20, 20, 50, 50};

  private static int secondaryTicks[] =
    {2, 10, 5, 10, 20, 10, 20, 50, 20, 100, 50, 100};

  public static final int LEFT_TICKS  = 0;
  public static final int RIGHT_TICKS = 1;
  public static final int BOTH_TICKS  = 2;

  /**
   * Overwritten from the font size at the start of each paint.
   */
  protected float primaryTickSize = 8.F;
  protected float secondaryTickSize = 5.F;

  /**
   * LEFT_TICKS puts ticks on the negative side of the axis, RIGHT_TICKS on the positive side, and
   * BOTH_TICKS across it.
   */
  private void addTickMark(GeneralPath path, int tickPositionMode,
                           float position, float size) {

    // A mode value outside these three cases adds no tick to the path.
    switch (tickPositionMode) {

      case LEFT_TICKS:
        path.moveTo(position,        0.F);
        path.lineTo(position,  -size);
        break;

      case RIGHT_TICKS:
        path.moveTo(position,        0.F);
        path.lineTo(position,   size);
        break;

      case BOTH_TICKS:
        path.moveTo(position,  -size);
        path.lineTo(position,   size);
        break;

    }

  }

  // tickPosition is LEFT_TICKS, RIGHT_TICKS or BOTH_TICKS
  private void drawLinearScale(double beg, double end, int distance,
               int min_divisions, int max_divisions, int tickPosition,
               GeneralPath pathPrimary, GeneralPath pathSecondary,
               ArrayList labels, ArrayList positions) {

    // Builds one axis in a local frame: the axis line from 0 to distance pixels along x, ticks at
    // round data values, and each primary tick's label text and pixel offset.
    double span = Math.abs(end - beg);

    // --- get closest power of ten

    double log10d10 = Math.log(10.D);
    // mind is the smallest power of ten not below the span; span 7 gives fp = 1 and mind = 10.
    double fp = Math.ceil(Math.log(span)/log10d10);
    double mind = Math.pow(10.D, fp);

    double df = distance;
    // An entry passes when more than min_divisions primary steps fit in the span (primary > pmin)
    // and its secondary ticks land more than max_divisions pixels apart (secondary < pmax); span 7
    // over 700 pixels with 3 and 7 gives pmin 4.29 and pmax 142.9.
    double pmin = mind * min_divisions/span;
    double pmax = df * mind/(span * max_divisions);

    int p = -1;
    int p1 = -1;
    int pmaj = Integer.MAX_VALUE;

    // Given the table's order, the first passing entry sets pmaj, and later entries win only with
    // the same primary count and more secondary steps; span 7 over 700 pixels ends at index 4,
    // with primary step 10/5 = 2 and secondary step 10/20 = 0.5.
    for (int i = 0; i < primaryTicks.length; i++) {

      if (primaryTicks[i] > pmin &&
         secondaryTicks[i] < pmax &&
         primaryTicks[i] <= pmaj &&
         secondaryTicks[i] > p1) {

        p1 = secondaryTicks[i];
        pmaj = primaryTicks[i];
        p = i;

      }

    }

    pathPrimary.reset();
    pathSecondary.reset();

    // draw axis

    pathPrimary.moveTo(0.F, 0.F);
    pathPrimary.lineTo((float) df, 0.F);

    pathSecondary.moveTo(0.F, 0.F);
    pathSecondary.lineTo((float) df, 0.F);

    // When p stays at or below zero, only the two axis lines are rebuilt, and the label and
    // position lists keep their previous contents.
    if (p > 0) {

      labels.clear();
      positions.clear();

      // draw secondary ticks

      double ddec2 = mind/((double) secondaryTicks[p]);

      // Subtracting mid before the int cast turns truncation toward zero into a ceiling for beg
      // and a floor for end when they lie below and above mid; beg 1.3, end 7 and step 0.5 give
      // mid 8 and mini (int)(2.6 - 8) + 8 = 3, a first tick at 1.5 where (int) 2.6 would give 1.0.
      int mid = (int) (0.5D * (beg + end)/ddec2);

      int mini = (int) (beg/ddec2 - mid) + mid;
      int maxi = (int) (end/ddec2 - mid) + mid;
      int min = Math.min(mini, maxi);
      int max = Math.max(maxi, mini);

      for (int i = min; i <= max; i++) {
        addTickMark(pathSecondary, tickPosition,
                    interpolate(i * ddec2, df, beg, end), secondaryTickSize);
      }

      // draw primary ticks

      double ddec1 = mind/primaryTicks[p];

      // n becomes the label's decimal count, floor(log10 step) negated, or zero for steps of 10
      // and above; steps 2, 0.2 and 0.05 give 0, 1 and 2 decimals.
      int n = (int) Math.floor(Math.log(ddec1)/log10d10);

      if (n > 0) {
        n = 0;
      } else {
        n = -n;
      }

      mid = (int) (0.5D * (beg + end)/ddec1);

      mini = (int) (beg/ddec1 - mid) + mid;
      maxi = (int) (end/ddec1 - mid) + mid;
      min = Math.min(mini, maxi);
      max = Math.max(maxi, mini);

      double dd;

      for (int i = min; i <= max; i++) {

        dd = i * ddec1;

        // dd is a whole number of primary steps, so the range 0..7 with step 2 labels ticks 0, 2,
        // 4 and 6.
        float f = interpolate(dd, df, beg, end);

        addTickMark(pathPrimary, tickPosition, f, primaryTickSize);

        labels.add(fixedPrecision(dd, n));
        positions.add(new Float(f));

      }

    }

  }

  // maps x in [x0, x1] linearly onto [0, n]:
  //
  //   n (x - x0)
  //  ----------
  //   x1 - x0
  //

  private static float interpolate(double x, double n,
                                   double x0, double x1) {
    // Gives 0 at x0 and n at x1; with n 700 and the range 0..7, x = 2 maps to 200.
    return (float) (n * (x - x0) / (x1 - x0));
  }

  /**
   * Cuts the plain decimal text of the value (never in E notation, so 1.0E7 reads 10000000) to
   * the given number of decimals and pads with zeros.
   * Examples: (3.0, 0) gives "3", (2.5, 1) gives "2.5", (0.5, 2) gives "0.50".
   */
  private static String fixedPrecision(
    double value,
    int precision) {

    // BigDecimal.valueOf goes through Double.toString, so 3 * 0.2 reads 0.6000000000000001 and the
    // cut leaves 0.6; digits past the precision are dropped, not rounded.
    String s = java.math.BigDecimal.valueOf(value).toPlainString();
    StringBuffer sb = new StringBuffer(s);
    int n = s.lastIndexOf(".");

    // A value with no decimal point gets one appended so that the same index arithmetic works,
    // with n pointing at it.
    if (n < 0) {
      sb.append(".");
      n = sb.length() - 1;
    }

    if (precision == 0) {
      n--; // knock off the decimal point
    }

    // Keeps the sign, the digits and the point up to precision decimals, or stops before the point
    // when precision is 0; growing the length fills the new places with '\0'.
    sb.setLength(n + precision + 1);

    int ii;
    for (ii = 0; ii < sb.length(); ii++) {
      // Each '\0' added by setLength becomes a padding zero, so 0.5 at 2 decimals reads 0.50.
      if (sb.charAt(ii) == '\0') { sb.setCharAt(ii, '0'); }
    }

    return sb.toString();

  }

}
