package icecube.display;

import com.l2fprod.common.swing.JDirectoryChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Subclass of JDirectoryChooser which supports the exporting calibration
 * plots to files.  It adds checkboxes which allow the user to select a
 * name option and a file format.  The default constructor is identical
 * to the JDirectoryChooser constructor.
 */
public class ExportChooser extends JDirectoryChooser {
    //------------------------------------------------------------------------
    // Methods for setting the file name.  These can be used at the same
    // time to configure a default name.  Only the base name (no path) may
    // be set with the setBaseName method.
    //------------------------------------------------------------------------
    /** Returns the file format specified by the user... pdf, eps, ps, gif... */
    public String     getFormat()                           { 
            // The label always holds a leading dot followed by the format, as set by setFormat or
            // the format buttons, so dropping the first character yields the bare format; an empty
            // label would make substring throw.
            String extension = extensionField.getText();
         return extension.substring(1,extension.length());
    }

    /** Sets the button corresponding to the input format. */
    public void       setFormat(String name) {
        boolean set = false;

        // Matching is on each button's action command, case-insensitively, so "PDF" selects the
        // pdf button but the extension label is always written in lower case.
        Enumeration buttons = formatButtonGroup.getElements();

        while (buttons.hasMoreElements()) {
            JRadioButton button = (JRadioButton) buttons.nextElement();
            if (button.getActionCommand().equalsIgnoreCase(name)) {
                button.setSelected(true);  
                extensionField.setText("."+name.toLowerCase());
                set = true;
                break;
            }
        }

        // Any name that matches no button's action command is rejected rather than ignored,
        // leaving the previous selection and extension unchanged.
        if (!set) {
            throw new IllegalArgumentException("Invalid file format: "+name);
        }
    }
    
    /** Returns the base name (w/o DOM label) in directory text box. */
    public String     getBaseName()                         { return baseNameField.getText(); }
    
    /** Sets the base name of the file (w/o DOM label). */
    public void       setBaseName(String name)              { baseNameField.setText(name); }

    /**
     * Returns the setting of the DOM labeling option.  Returns
     * true if export files are to be named by DOM, returns false
     * otherwise.
     */
    public boolean    getSeparateByDOMFlag()                { return separateByDOMCheckBox.isSelected(); }
    
    /** Sets the DOM labeling option. */
    public void       setSeparateByDOMFlag(boolean tf)      { separateByDOMCheckBox.setSelected(tf);
                                                              // Setting the checkbox programmatically fires no
                                                              // action event, so the handler is called directly to
                                                              // re-enable the prefix boxes and refresh the prefix
                                                              // label.
                                                              nameButtonHandler.processOptions();
                                                            }

    /* 
     * Sets the prefix options (position, domID, nickname, mbid)
     * as boolean flags 
     */
    public void       setPrefixOptions(boolean position, boolean domID,
                                          boolean nickname, boolean mbid){
        positionCheckBox.setSelected(position);
        domIDCheckBox.setSelected(domID);
        nicknameCheckBox.setSelected(nickname);
        mbidCheckBox.setSelected(mbid);
        // Called after all four flags are set, because processOptions forces mbid on when
        // position, DOMID and nickname are all off; a caller passing all false therefore ends with
        // mbid selected.
        nameButtonHandler.processOptions();
    }
    
    /** Sets the visibility of the yes/no name by DOM check box. */
    public void       setDisplaySeparateByDOMCheckBox(boolean tf)  { 
                                                        // Hides the whole DOM-naming group together;
                                                        // approveSelection checks this visibility to choose
                                                        // which error message to show.
                                                        separateByDOMCheckBox.setVisible(tf);
                                                        positionCheckBox.setVisible(tf);
                                                        domIDCheckBox.setVisible(tf);
                                                        nicknameCheckBox.setVisible(tf);
                                                        mbidCheckBox.setVisible(tf);
                                                        prefixField.setVisible(tf);
                                                        // Refreshes the enabled state and prefix text so the
                                                        // hidden or shown group matches the current checkbox
                                                        // selections.
                                                        nameButtonHandler.processOptions();
                                                    }

    /** Returns the name prefix defined by the DOM label checkboxes. */
    public String     getPrefix(Long mbid, DOMNames nameTool){
        // Pieces are joined with "-" in the fixed order position, DOMID, nickname, mbid; any piece
        // the name tool returns as null is skipped without leaving an extra dash.
        String label = null;
        if(positionCheckBox.isSelected()){
            String partialLabel = nameTool.position(mbid);
            if(partialLabel != null) label = partialLabel;
        }
        if(domIDCheckBox.isSelected()){
            String partialLabel = nameTool.domID(mbid);
            if(partialLabel != null){
                if(label == null){
                    label = partialLabel;
                } else {
                    label = label+"-"+partialLabel;
                }
            }
        }
        if(nicknameCheckBox.isSelected()){
            String partialLabel = nameTool.nickname(mbid);
            if(partialLabel != null){
                if(label == null){
                    label = partialLabel;
                } else {
                    label = label+"-"+partialLabel;
                }
            }
            
        }
        // The mbid string is appended when its box is ticked, and also whenever no other piece was
        // found, so the returned label is never null; for example with only position ticked and no
        // position known, the result is just the mbid string.
        if(label == null || mbidCheckBox.isSelected()){
            String partialLabel = DOMNames.longToString(mbid);
            if(label == null){
                label = partialLabel;
            } else {
                label = label+"-"+partialLabel;
            }
        }
        
        return label;
    }

	//------------------------------------------------------------------------
	// Fields and buttons for the name by DOM check box and the text box
	// which displays the name
	//------------------------------------------------------------------------
    private JCheckBox   separateByDOMCheckBox    = new JCheckBox("Name output files by DOM");
    /**
     * The prefix checkboxes start ticked but disabled and become editable only while the
     * name-by-DOM box is selected.
     */
    private JCheckBox   positionCheckBox         = new JCheckBox("Position-");
    private JCheckBox   domIDCheckBox            = new JCheckBox("DOMID-");
    private JCheckBox   nicknameCheckBox         = new JCheckBox("Nickname-");
    private JCheckBox   mbidCheckBox             = new JCheckBox("mbid-");
    
    /**
     * The extension label starts as ".pdf" to match the pdf button, which setupDialog selects by
     * default; getFormat relies on the leading dot.
     */
    private JLabel      extensionField           = new JLabel(".pdf");
    private JTextField  baseNameField            = new JTextField("");
    /**
     * The prefix label keeps its text even when not in use and is hidden by a fully transparent
     * colour, so its space in the layout stays reserved.
     */
    private JLabel      prefixField               = new JLabel("");
    
	//------------------------------------------------------------------------
	// Buttons for defining to file format.
	//------------------------------------------------------------------------
    private JRadioButton   pdfButton             = new JRadioButton("pdf");
    private JRadioButton   psButton              = new JRadioButton("ps");
    private JRadioButton   epsButton             = new JRadioButton("eps");
    private JRadioButton   gifButton             = new JRadioButton("gif");
    private JRadioButton   pngButton             = new JRadioButton("png");
    private JRadioButton   txtButton             = new JRadioButton("txt");

    /**
     * Grouping makes the format buttons mutually exclusive, so exactly one format is selected at a
     * time.
     */
    private ButtonGroup      formatButtonGroup   = new ButtonGroup();
    
    /** Constructs a chooser pointing to the specified directory. */
    public ExportChooser(File dir) {
        super(dir);
        setupDialog();
    }

    /** Constructs a chooser pointing to the specified path. */
    public ExportChooser(String path) {
        super(path);
        setupDialog();
    }
    
    /** Constructs a chooser pointing to the user's default directory. */
    public ExportChooser() {
        super();
        setupDialog();
    }
    
    // Handles the "Done" button.  If the user hasn't selected the 'name by DOM'
    // option and hasn't entered a file name, complains.
    public void approveSelection() {
        // Approval is refused only when neither a base name nor DOM naming is given; the message
        // refers to DOM naming only when that option is visible to the user.
        if (!separateByDOMCheckBox.isSelected() && baseNameField.getText().equals("")) {
            if(separateByDOMCheckBox.isVisible()){
                JOptionPane.showMessageDialog(null, "Either name by DOM or supply a file name.");
            } else {
                JOptionPane.showMessageDialog(null, "Please supply a file name.");
            }
            return;
        }
        // Only valid selections reach the superclass, which closes the dialog with an approve
        // result.
        super.approveSelection();
    }
    
    // Sets up the GUI.  Uses BoxLayout in the top and a GridBagLayout for
    // the boxes on the right.  Specifies the button names and toggles the
    // default.  Adds the button handler.  Finally, tells the superclass to
    // place the GUI as the right accessory pane.
    private void setupDialog() {
        setDialogTitle("Export");
        setApproveButtonText("Done");
        setApproveButtonToolTipText(null);        

        // Fix the setup for the format buttons.
        pdfButton.setSelected(true);
        // The action commands double as the format strings returned by getFormat and compared in
        // setFormat, so they must stay lower case and equal to the file extensions.
        pdfButton.setActionCommand("pdf");
        psButton.setActionCommand("ps");
        epsButton.setActionCommand("eps");
        gifButton.setActionCommand("gif");
        pngButton.setActionCommand("png");
        txtButton.setActionCommand("txt");
        pdfButton.addActionListener(formatButtonHandler);
        psButton.addActionListener(formatButtonHandler);
        epsButton.addActionListener(formatButtonHandler);
        gifButton.addActionListener(formatButtonHandler);
        pngButton.addActionListener(formatButtonHandler);
        txtButton.addActionListener(formatButtonHandler);
        
        // Fix the setups for the name boxes.
        separateByDOMCheckBox.setSelected(false);
        positionCheckBox.setSelected(true);
        domIDCheckBox.setSelected(true);
        nicknameCheckBox.setSelected(true);
        mbidCheckBox.setSelected(true);
        // The disabled state here matches separateByDOMCheckBox starting unselected;
        // processOptions keeps the two in step afterwards.
        positionCheckBox.setEnabled(false);
        nicknameCheckBox.setEnabled(false);
        domIDCheckBox.setEnabled(false);
        mbidCheckBox.setEnabled(false);
        separateByDOMCheckBox.addActionListener(nameButtonHandler);
        positionCheckBox.addActionListener(nameButtonHandler);
        domIDCheckBox.addActionListener(nameButtonHandler);
        nicknameCheckBox.addActionListener(nameButtonHandler);
        mbidCheckBox.addActionListener(nameButtonHandler);
        
        // Create the GUI.  Top JPanel uses BoxLayout and contains two interior
        // boxes...one for the format select buttons and one for the name stuff.
        setPreferredSize(new Dimension(400,400));
        JPanel  extraGuiPanel = new JPanel();
        extraGuiPanel.setLayout(new BoxLayout(extraGuiPanel, BoxLayout.X_AXIS));
        
        JPanel  formatButtons = new JPanel();
        formatButtons.setPreferredSize(new Dimension(75,180));
        JPanel  nameBoxes     = new JPanel();
        nameBoxes.setPreferredSize(new Dimension(310,180));
        
        extraGuiPanel.add(formatButtons);
        extraGuiPanel.add(Box.createHorizontalStrut(5));
        extraGuiPanel.add(nameBoxes);
        
        // Format buttons are grouped and stacked vertically with box layout
        // inside a gray titled border.
        formatButtonGroup.add(pdfButton);
        formatButtonGroup.add(psButton);
        formatButtonGroup.add(epsButton);
        formatButtonGroup.add(gifButton);
        formatButtonGroup.add(pngButton);
        formatButtonGroup.add(txtButton);
        
        formatButtons.setLayout(new BoxLayout(formatButtons,BoxLayout.Y_AXIS));
        formatButtons.setBorder(BorderFactory.createTitledBorder(
                           BorderFactory.createLineBorder(Color.GRAY),"Format"));
                           
        formatButtons.add(pdfButton);
        formatButtons.add(psButton);
        formatButtons.add(epsButton);
        formatButtons.add(gifButton);
        formatButtons.add(pngButton);
        formatButtons.add(txtButton);
        formatButtons.add(Box.createVerticalGlue());
        
        // The option buttons are made non-focusable, which keeps keyboard focus away from them.
        pdfButton.setFocusable(false);
        psButton.setFocusable(false);
        epsButton.setFocusable(false);
        gifButton.setFocusable(false);
        pngButton.setFocusable(false);
        txtButton.setFocusable(false);
        
        // Name boxes use GridBagLayout.  Sets the border and inserts
        // invisible struts and glue to adjust the spacing of the checkboxes.
        nameBoxes.setLayout(new GridBagLayout());
        nameBoxes.setBorder(BorderFactory.createTitledBorder(
                   BorderFactory.createLineBorder(Color.GRAY),"File names"));

        GridBagConstraints constraints = new GridBagConstraints();        
        constraints.fill    = GridBagConstraints.HORIZONTAL;
        constraints.anchor  = GridBagConstraints.WEST;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.gridx = 0;
        // Rigid areas in row 0 fix minimum widths for columns 0 and 2, and the glue in column 1
        // takes all extra width; the checkboxes below are placed in column 1 so they appear
        // indented.
        nameBoxes.add(Box.createRigidArea(new Dimension(30,0)),constraints);
        constraints.gridx = 2;
        nameBoxes.add(Box.createRigidArea(new Dimension(50,0)),constraints);
        constraints.weightx = 1.0;
        constraints.gridx = 1;
        nameBoxes.add(Box.createHorizontalGlue(),constraints);
        
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.insets  = new Insets(3,3,3,3);
        
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 3;
        nameBoxes.add(separateByDOMCheckBox,constraints);
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        nameBoxes.add(positionCheckBox, constraints);
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        nameBoxes.add(domIDCheckBox, constraints);
        constraints.gridx = 1;
        constraints.gridy = 4;
        constraints.gridwidth = 2;
        nameBoxes.add(nicknameCheckBox, constraints);
        constraints.gridx = 1;
        constraints.gridy = 5;
        constraints.gridwidth = 2;
        nameBoxes.add(mbidCheckBox, constraints);
        
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.gridwidth = 3;
        nameBoxes.add(prefixField,constraints);
        
        constraints.weighty = 0.0;
        constraints.insets  = new Insets(0,3,5,3);
        
        constraints.gridx = 0;
        constraints.gridy = 7;
        constraints.gridwidth = 2;
        nameBoxes.add(baseNameField,constraints);
        constraints.gridx = 2;
        constraints.gridy = 7;
        constraints.gridwidth = 1;
        nameBoxes.add(extensionField,constraints);
        // Setting the longest possible prefix text while it is transparent sizes the label for any
        // later prefix, so the layout does not shift when the text changes.
        prefixField.setText("position-domID-nickname-MBID-");
        prefixField.setForeground(invisible);
        
        separateByDOMCheckBox.setFocusable(false);
        positionCheckBox.setFocusable(false);
        domIDCheckBox.setFocusable(false);
        nicknameCheckBox.setFocusable(false);
        mbidCheckBox.setFocusable(false);
        
        setAccessory(extraGuiPanel);
        
    }
    
    /**
     * Alpha 0 makes text drawn in this colour invisible while the component still occupies space.
     */
    private Color  invisible = new Color(0,0,0,0);
    
    private ActionListener formatButtonHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Keeps the extension label as a dot followed by the selected format, the form
            // getFormat expects.
            extensionField.setText("."+e.getActionCommand());
        }            
    };
    
    private NameButtonHandler nameButtonHandler = new NameButtonHandler();
    private class NameButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            processOptions();
        }            
        /**
         * Runs after every change to the name options, whether from a click or a setter, so the
         * enabled state and displayed prefix always match the checkboxes.
         */
        public void processOptions(){
            boolean tf = separateByDOMCheckBox.isSelected();
            positionCheckBox.setEnabled(tf);
            domIDCheckBox.setEnabled(tf);
            nicknameCheckBox.setEnabled(tf);
            mbidCheckBox.setEnabled(tf);

            // ---- Do not allow name to be empty.  If none of the three
            // options are selected, the mbid option is forced on.
            String  name = null;
            if(positionCheckBox.isSelected()){
                name = "Position";
            }
            if(domIDCheckBox.isSelected()){
                if(name == null){
                    name = "DOMID";
                } else {
                    name = name+"-DOMID";
                }
            }
            if(nicknameCheckBox.isSelected()){
                if(name == null){
                    name = "Nickname";
                } else {
                    name = name+"-Nickname";
                }
            }
            // Forcing mbid on guarantees at least one component of the prefix, so the prefix shown
            // here is never empty.
            if(!positionCheckBox.isSelected() && 
               !nicknameCheckBox.isSelected() && 
               !domIDCheckBox.isSelected()){
               mbidCheckBox.setSelected(true);
            }
            if(mbidCheckBox.isSelected()){
                if(name == null){
                    name = "mbid";
                } else {
                    name = name+"-mbid";
                }
            }
            // The trailing dash separates the prefix from the base name, e.g. "Position-DOMID-"
            // before the file name.
            if(name != null) name = name+"-";

            // ----- Indicate the name in a display panel.
            if(separateByDOMCheckBox.isSelected() && name != null){
                prefixField.setText(name);
                prefixField.setForeground(Color.BLACK);
            } else {
               prefixField.setForeground(invisible);
               prefixField.setText("no prefix");
            }
        }            
    };
}
