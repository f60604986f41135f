package icecube.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 *  A TableModel for <font face="helvetica">DomsTable</font> containing position, nickname, DOM ID and MBID for
 *  all active DOMs.
 */
public class DOMsTableData extends AbstractTableModel
{
    private int              nDOMs    = 0;
    private Long[]           mbidList = new Long[0];
    private DOMNames         domNames;
    private int              sortColumn = -1;

    /** create a DOMsTableData */
    public DOMsTableData() {}

    /** create a DOMsTableData */
    public DOMsTableData(DOMNames domNames) 
    {
	this.domNames = domNames;
    }

    /** Updates a JTable with the appropiate cell renderer to display tool tips */
    public void setupToolTips(JTable jTable)
    {
        TableColumnModel tcm = jTable.getColumnModel();
        tcm.getColumn(0).setCellRenderer(new DomsTableCellRenderer(this, 0));
	tcm.getColumn(1).setCellRenderer(new DomsTableCellRenderer(this, 1));
	tcm.getColumn(2).setCellRenderer(new DomsTableCellRenderer(this, 2));
	tcm.getColumn(3).setCellRenderer(new DomsTableCellRenderer(this, 3));
    }

    /**
     *  Fill the table data.
     */
    public void fill(Long[] mbidList, DOMNames domNames) 
    {
	// The array is kept, not copied, so sorting later reorders the caller's array.
	this.mbidList = mbidList;
	this.nDOMs    = mbidList.length;
	this.domNames = domNames;
	fireTableDataChanged();
    }

    /**
     *  Add a mbid to the MBIDs of those DOMs to be displayed in the table.
     */
    public void addMBID(Long newMBID)
    {
	// No fireTableDataChanged here; callers must refresh or sort() the view after adding.
	Long[] newMBIDList = new Long[mbidList.length+1];
	System.arraycopy(mbidList, 0, newMBIDList, 0, mbidList.length);
	mbidList = newMBIDList;
	mbidList[mbidList.length-1] = newMBID;
	nDOMs = mbidList.length;
    }

    /**
     * Number of DOMs in table
     */
    public int getNDOMs() { return nDOMs; };

    /** 
     * Returns the MBID list, one entry per DOM.
     */
    public Long[] getMBIDList() 
    { 
	// A copy, so callers cannot reorder rows behind the model's back.
	Long[] mbidListCopy = new Long[mbidList.length];
	System.arraycopy(mbidList, 0, mbidListCopy, 0, mbidList.length);
	return mbidListCopy;
    }

    /**
     *  Returns the MBID at row <tt>ii</tt>
     */
    public Long getMBIDAt(int ii) { return mbidList[ii]; }

    /**
     *  Returns the MBID of an arbitrary reference PMT board
     *  or <tt>null</tt> if no reference PMT board is found. 
     */
    public Long getRefMBID()
    {
	for (int ii=0; ii<mbidList.length; ii++) {
	    if (ReferenceBoards.isRefPMTBoard(mbidList[ii].longValue()))
		return mbidList[ii];
	}
	return null;
    }

    // -- AbstractTableModel methods --

    /**
     *  Returns the number of columns (here, 4) 
     */
    public int getColumnCount() { return 4; }

    /**
     *  Returns the number of rows (MBIDs).
     */
    public int getRowCount() { return nDOMs; }

    /**
     *  Returns the name of a column
     */
    public String getColumnName(int col) 
    { 
	if (col==0) return "Position";
	if (col==1) return "Nickname";
	if (col==2) return "DOM ID";
	return "MBID";
    }

    /**
     *  Returns the object in cell (row, col)
     */
    public Object getValueAt(int row, int col)
    {
	if (col==0) {
	    if (domNames==null) return "";
	    String pos = domNames.position(mbidList[row]);
	    if (pos==null) return "";
	    return pos;
	} else if (col==1) {
	    if (domNames==null) return "";
	    String nickname = domNames.nickname(mbidList[row]);
	    if (nickname==null) return "";
	    return nickname;
	} else if (col==2) {
	    if (domNames==null) return "";
	    String domID = domNames.domID(mbidList[row]);
	    if (domID==null) return "";
	    return domID;
	} else return DOMNames.longToString(mbidList[row]);
    }

    /**
     *  Returns the class of the column contents.
     */
    public Class getColumnClass(int col)
    {
	return String.class;
    }

    /**
     *  Sort the table (by changing the MBID list). <b>sortColumn</b> should be
     *  0 (position), 1 (nickname), 2 (DOM ID) or 3 (MBID).
     */
    public void sort(final int sortColumn)
    {
	// Also the first assignment that makes sort() and sort(int[]) reapply this column.
	if (sortColumn<0 || sortColumn>3) throw new Error("Invalid sort column.");
	this.sortColumn = sortColumn;


	if (sortColumn==0) {
	    Arrays.sort(mbidList, new PositionOrder());
	} else if (sortColumn==1) {
	    Arrays.sort(mbidList, new NicknameOrder());
	} else if (sortColumn==2) {
	    Arrays.sort(mbidList, new DomIDOrder());
	} else if (sortColumn==3) {
	    Arrays.sort(mbidList, new MBIDOrder());
	}
	fireTableDataChanged();
    }

    /**
     *  Sort the table and keep table selection intact
     */
    public int[] sort(int sortColumn, int[] selTableRows)
    {
	ArrayList selMBIDs = new ArrayList();
	for (int ii=0; ii<selTableRows.length; ii++) {
	    // Selection is tracked by MBID, since row indices change with the sort.
	    selMBIDs.add(mbidList[selTableRows[ii]]);
	}

	sort(sortColumn);

	int n = 0;
	int[]  newSelTableRows = new int[selTableRows.length];
	for (int ii=0; ii<mbidList.length; ii++) {
	    // New row indices come out in ascending order regardless of the old selection order.
	    if (selMBIDs.contains(mbidList[ii])) {
		newSelTableRows[n++] = ii;
	    }
	}
	// Duplicate MBIDs in the list would make the count exceed the selection and fail here.
	if (n!=selTableRows.length) throw new Error("Lost track of selection.");
	return newSelTableRows;
    }

    /**
     *  Sort the table with the most recent sort column. If there
     *  was no previous sort, then no sort is done.
     */
    public void sort()
    {
	if (sortColumn!=-1) {
	    sort(sortColumn);
	} else {
	    fireTableDataChanged();
	}
    }

    /**
     *  Sort the table with the most recent sort column and update
     *  table selection correspondingly. If the table has not yet been
     *  sorted, then no sort is done and the selection returned is
     *  the given selection.
     */
    public int[] sort(int[] selTableRows)
    {
	if (sortColumn==-1) {
	    fireTableDataChanged();
	    return selTableRows;
	}
	return sort(sortColumn, selTableRows);
    }


    /****************************************************************************/

    private class PositionOrder implements Comparator
    {
	public int compare(Object o1, Object o2) 
	{
	    if (domNames==null) return 0;
	    String pos1 = domNames.position((Long) o1);
	    // Missing values are replaced by "zzzzzzzz", pushing DOMs without data to the end for
	    // typical uppercase values.
	    if (pos1==null) pos1 = "zzzzzzzz";
	    String pos2 = domNames.position((Long) o2);
	    if (pos2==null) pos2 = "zzzzzzzz";
	    return pos1.compareTo(pos2);
	}
    }

    private class NicknameOrder implements Comparator
    {
	public int compare(Object o1, Object o2) 
	{
	    if (domNames==null) return 0;
	    String nick1 = domNames.nickname((Long) o1);
	    if (nick1==null) nick1 = "zzzzzzzz";
	    String nick2 = domNames.nickname((Long) o2);
	    if (nick2==null) nick2 = "zzzzzzzz";
	    // Nicknames compare case-insensitively, while position and domID compare case-sensitively.
	    return nick1.compareToIgnoreCase(nick2);
	}
    }
 
    private class DomIDOrder implements Comparator
    {
	public int compare(Object o1, Object o2) 
	{
	    if (domNames==null) return 0;
	    String domID1 = domNames.domID((Long) o1);
	    if (domID1==null) domID1 = "zzzzzzzz";
	    String domID2 = domNames.domID((Long) o2);
	    if (domID2==null) domID2 = "zzzzzzzz";
	    return domID1.compareTo(domID2);
	}
    }
 
    private class MBIDOrder implements Comparator
    {
	public int compare(Object o1, Object o2) 
	{
	    // Numeric order, which matches the order of the zero-padded 12-digit hex strings shown.
	    return (((Long) o1)).compareTo((Long) o2);
	}
    }
 

    /****************************************************************************/

    /**
     * Tool tip cell renderer based on a personalized default table cell renderer
     */
    private static class DomsTableCellRenderer extends DefaultTableCellRenderer
    {
        private int column; 

	private final DOMsTableData model;

	public DomsTableCellRenderer(DOMsTableData model, int column) 
	{
	    super();
	    this.model = model;
	    this.column = column;
	}

	public void setValue(Object value)
	{
	    // Empty cells get no tool tip; the one of a previous cell is cleared first.
	    setToolTipText(null);
	    if ( (column == 0 || column == 2 || column == 3) && (value instanceof String) && !(((String)value).equals("")) )
		setToolTipText((String)value);
	    if ( column == 1 && (value instanceof String) && !(((String)value).equals("")) ){
		// The cell shows the nickname, which is the key for explanation lookup; a null domNames
		// here would throw.
		String explanation = model.domNames.explanation((String)value);
		if ( explanation == null )
		    setToolTipText((String)value);
		else
		    setToolTipText( ((String)value) + ": " + explanation );
	    }

	    super.setValue(value);
	}
    }
}
