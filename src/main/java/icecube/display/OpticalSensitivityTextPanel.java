/*
 * Abstract text panel for one DOM that stores its naming flags and collects the plot panels passed
 * to addPlot, in the order they are added. Its font is the face found by FontFinder at the
 * requested size.
 */
package icecube.display;

import java.awt.Font;
import java.util.ArrayList;

public abstract class OpticalSensitivityTextPanel extends TextPanel {
    
    protected Long mbid = null;
    protected DOMNames domNames = null;
    protected boolean showDOMID = false;
    protected boolean showMBID = false;
    protected boolean showNickname = false;
    
    protected ArrayList opticalSensitivityPlotPanels = new ArrayList();
    
    /**
     * Field initializers run before the constructor body, so fontName is already set when the font
     * is built.
     */
    protected String fontName = FontFinder.findLucidaSansRegular();

    
    /**
     * Creates a new instance of OpticalSensitivityTextPanel
     */
    public OpticalSensitivityTextPanel(
            Long mbid,
            DOMNames domNames,
            int fontSize ) {
        
        this.mbid = mbid;
        this.domNames = domNames;
        
        setPanelFont( new Font( fontName, Font.PLAIN, fontSize ) );
    }

    public void setDOMNamingPreferences( boolean showDOMID,
                                         boolean showMBID,
                                         boolean showNickname ) {
        this.showDOMID = showDOMID;
        this.showMBID = showMBID;
        this.showNickname = showNickname;
    }
    
    public void addPlot( OpticalSensitivityPlotPanel plotPanel ) {
        opticalSensitivityPlotPanels.add( plotPanel );
    }
    
    public Long getMBID() { return mbid; }

}
