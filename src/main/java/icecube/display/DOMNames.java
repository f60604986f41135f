package icecube.display;

import icecube.daq.db.domprodtest.BasicDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class handles the mapping of mainboard IDs onto DOM names, DOM nicknames, etc. All mappings are
 * stored in HashMaps and are serializable.
 */
public class DOMNames implements Serializable
{
    private HashMap  mbidToDomIDMap      = new HashMap();
    private HashMap  mbidToPositionMap   = new HashMap();
    private HashMap  domIDToNicknameMap  = new HashMap();
    private HashMap  stringToDomIDMap    = new HashMap();
    private HashMap  stringToPositionMap = new HashMap();
    private HashMap  stringToMBIDMap     = new HashMap();
    private HashMap  nameToExplanationMap = new HashMap();

    // zeroString[n] holds n zeros, used to left-pad hex mbids
    static String[] zeroString = new String[12];
    static {
	zeroString[0] = "";
	for (int ii=1; ii<zeroString.length; ii++)
	    zeroString[ii] = ("0" + zeroString[ii-1]);
    }

    /**
     *  Read DOM names from file (tab-delimited or '|' delimited).
     */
    public DOMNames(String path) throws IOException
    {
	this(new File(path));
    }

    /**
     *  Read DOM names from file (tab-delimited or '|' delimited).
     */
    public DOMNames(File file) throws IOException
    {
	this(new BufferedReader(new FileReader(file)));
    }

    /**
     *  Read DOM names from input stream (tab-delimited or '|' delimited).
     */
    public DOMNames(InputStream is) throws IOException
    {
	this(new BufferedReader(new InputStreamReader(is)));
    }

    /**
     *  Read DOM names from a buffered reader (tab-delimited or '|' delimited).
     *
     *  An example input file is given below. The mbid, domID, nickname
     *  and position columns are required, explanation is optional.
     *  It's also ok to include items that we don't list here.
     *
     *  <pre>
     *    mbid          |  domID          |  nickname |  position     |  explanation
     *       ...        |      55904 53281|   AAAA    | 30-43        | 
     *       ...        |  99004 62889854 |   BBBB    | 31,22        | SOMETHING
     *       ...        |         "       |   CCCC    |      -       | 
     *       ...        |      45939 62889854 |   DDDD   |  13-16 S.B.| Testing
     *  </pre>
     *
     *  Possible names for columns:
     *
     *  <ul>
     *    <li> mbid, mbid, MBID, MBid
     *    <li> domID, domid, thedomid
     *    <li> nickname, name, thename
     *    <li> position, location, dor
     *    <li> explanation, Explanation
     *  </ul>
     */
    public DOMNames(BufferedReader pathReader) throws IOException
    {
	String inputRow = pathReader.readLine();
	if (inputRow==null) {
	    pathReader.close();
	    throw new IOException("DOM names data file is empty");
	}
                                              
	// Split on tab or '|' each, keeping trailing empty fields, so "a||b" yields an empty middle
	// column and every data row must split to exactly this many columns.
	String[] headers = inputRow.split("[\\t|]", -1);
	int      nCols   = headers.length;           
	int      thereMBID        = -1;
	int      thereNickname    = -1;
	int      thereDomID       = -1;
	int      therePosition    = -1;
	int      thereExplanation = -1;
	// Only exact primary names match here, case-insensitively; if a name repeats, the last column
	// with it wins.
	for (int ii=0; ii<nCols; ii++) {
	    if (headers[ii].trim().equalsIgnoreCase("mbid")) {
		thereMBID = ii;
	    } 
	    if (headers[ii].trim().equalsIgnoreCase("nickname")) {
		thereNickname = ii;
	    }
	    if (headers[ii].trim().equalsIgnoreCase("domID")) {
		thereDomID = ii;
	    }
	    if (headers[ii].trim().equalsIgnoreCase("position")) {
		therePosition = ii;
	    }
	    if (headers[ii].trim().equalsIgnoreCase("explanation")) {
		thereExplanation = ii;
	    }
	}
	// Alias lookups run only when the primary name was absent, so "nickname" beats "name", which
	// beats "thename".
	if (thereNickname<0) {
	    for (int ii=0; ii<headers.length; ii++) {
		if (headers[ii].trim().equalsIgnoreCase("name")) {
		    thereNickname = ii;
		}
	    }
	}
	if (thereNickname<0) {
	    for (int ii=0; ii<headers.length; ii++) {
		if (headers[ii].trim().equalsIgnoreCase("thename")) {
		    thereNickname = ii;
		}
	    }
	}
	if (thereDomID<0) {
	    for (int ii=0; ii<headers.length; ii++) {
		if (headers[ii].trim().equalsIgnoreCase("thedomid")) {
		    thereDomID = ii;
		}
	    }
	}
	if (therePosition<0) {
	    for (int ii=0; ii<headers.length; ii++) {
		if (headers[ii].trim().equalsIgnoreCase("location")) {
		    therePosition = ii;
		}
	    }
	}
	if (therePosition<0) {
	    for (int ii=0; ii<headers.length; ii++) {
		if (headers[ii].trim().equalsIgnoreCase("dor")) {
		    therePosition = ii;
		}
	    }
	}

	// Explanation is the only optional column; a file without it still loads, with no
	// explanations.
	if (thereMBID<0 || thereNickname<0 || thereDomID<0 || therePosition<0) {
	    pathReader.close();
	    throw new IOException("Header line is missing required item(s).\n"+
				  inputRow);
	}
	while ((inputRow=pathReader.readLine())!=null) {
	    String[] columns = inputRow.split("[\\t|]", -1);
	    // A row whose last field is empty still matches, since trailing empty fields are kept.
	    if (columns.length!=nCols) {
		pathReader.close();
		throw new IOException("Inconsistent column count in line:\n" +
				      inputRow);
	    }
	    String explCol = null;
	    // Missing explanation column passes null, which add() treats the same as a blank entry.
	    if (thereExplanation!=-1) explCol = columns[thereExplanation];

	    add(columns[thereMBID],
		columns[thereDomID],
		columns[thereNickname],
		columns[therePosition],
		explCol
		);
	}
	pathReader.close();
    }


    /**
     *  Reads DOM names from the DOMTUNE table in the FAT database. If
     *  the address of the server is set and accessible, the info is
     *  probably correct. If not, you're likely to get an exception.
     */ 
    public DOMNames() throws IOException
    {
	try {
	    BasicDB db = new BasicDB("fat");
	    Connection con  = db.getConnection();
	    Statement  doms = null;
	    try {
		doms = con.createStatement();
		doms.execute("use fat");
		// Column order must match the add() parameter order: mbid, domID, nickname, position,
		// explanation.
		ResultSet domRows = doms.executeQuery("select mbid,thedomid,thename,location,explanation from domtune");
		while (domRows.next()) {
		    add(domRows.getString(1),
			domRows.getString(2),
			domRows.getString(3),
			domRows.getString(4),
			domRows.getString(5)
			);
		}
		// Close failures are swallowed so they never hide rows already added or the original SQL
		// error.
		try { domRows.close(); } catch (SQLException ignored) {}
	    } finally {
		if (doms!=null) try { doms.close(); } catch (SQLException ignored) {}
		try { con.close();  } catch (SQLException ignored) {}
	    }
	} catch (SQLException e) {
	    // SQL errors are rethrown as IOException so callers handle file and database sources
	    // alike.
	    throw new IOException(e.getMessage());
	}
    }

    /**
     *  Register a new mbid. In order to enter a name other than
     *  the mbid itself, you have to give a non-null string as domid
     *  or name/nickname.<p>
     *
     *  @param mbid       the MBID string in 12 hex digit format.
     *  @param domid      the usual "01224x789ab" type nominal DOM ID (may be null)
     *  @param name       the DOM nickname/name (may be null)
     *  @param position   the DOM position in 31-44 format (may be null)
     *  @param explanation an explanation of the nickname/name (may be null)
     */
    public void add(String mbid, 
		    String domid, 
		    String name,
		    String position, 
		    String explanation)
    {
	Long mbidLong = null;

	// Rows with a missing, "-X"-suffixed or non-hex mbid are dropped silently rather than failing
	// the whole load.
	if (mbid==null) return;
	mbid = mbid.trim().toUpperCase();
	if (mbid.endsWith("-X")) return;
	try {
	    // Parsed as hex, so "00AB" and "AB" give the same key in the Long-keyed maps but different
	    // keys in the String-keyed ones.
	    mbidLong = new Long(Long.parseLong(mbid, 16));
	} catch (NumberFormatException ignored) {}
	if (mbidLong==null) return;

	if (domid!=null) {
	    domid = domid.trim().toUpperCase();
	    // Blank fields become null so no empty-string key is ever stored.
	    if (domid.equals("")) domid = null;
	}
	if (name!=null) {
	    name = name.trim();
	    if (name.equals("")) name = null;
	}
	if (position!=null) {
	    position = position.trim().toUpperCase();
	    // "-" marks an unknown position, as in the header example.
	    if (position.equals("") || position.equals("-")) position = null;
	}
	if (explanation!=null) {
	    explanation = explanation.trim();
	    // Compared after trimming but before uppercasing, so only the exact text "NULL" is
	    // dropped, as a database might render it.
	    if (explanation.equals("") || explanation.equals("NULL")) explanation = null;
	}

	// Later rows overwrite earlier ones for the same key; there is no duplicate detection.
	if (domid!=null) {
	    mbidToDomIDMap.put(mbidLong, domid);
	    stringToDomIDMap.put(mbid, domid);
	    if (name!=null) 
		domIDToNicknameMap.put(domid, name);
	    stringToMBIDMap.put(domid, mbidLong);
	    if (position!=null)
		stringToPositionMap.put(domid, position);
	}
	if (name!=null) {
	    // Names, domIDs and positions share stringToMBIDMap, so a nickname equal to another DOM's
	    // domID or position overwrites that entry.
	    stringToMBIDMap.put(name.toUpperCase(), mbidLong);
	    if (domid!=null)
		stringToDomIDMap.put(name.toUpperCase(), domid);
	    if (position!=null)    
		stringToPositionMap.put(name.toUpperCase(), position);
	    if (explanation!=null)    
		nameToExplanationMap.put(name.toUpperCase(), explanation);
	}
	// Keyed uppercased, so lookups must uppercase their argument, as the accessors do.
	if (position!=null) {
	    mbidToPositionMap.put(mbidLong, position);
	    stringToPositionMap.put(mbid, position);
	    stringToMBIDMap.put(position, mbidLong);
	    if (name!=null)
		domIDToNicknameMap.put(position, name);
	    if (domid!=null)
		stringToDomIDMap.put(position, domid);
	}
    }

    /**
     *  Returns a DOMNames object filled with data from a group of
     *  standard locations:<p>
     *
     *  <ol>
     *    <li>a file in the respository named "nicknames.txt"</li>
     *    <li>a file on the classpath named "nicknames.txt"</li>
     *    <li>the FAT database.</li>
     *    <li>a file in the current directory in the local system named
     *        "nicknames.txt"</li>
     *  </ol><p>
     *
     *  Data from the FAT database will override any data obtained from
     *  any earlier sources.<p>
     *
     *  If a fatal error occurs, a message is printed in a dialog box.
     *  A DOMNames object containing whatever data was obtained at that
     *  point is returned.
     *
     *  @param topFrame frame for dialog box (or <b>null</b>).
     */
    public static DOMNames readFromStandardLocations(JFrame topFrame)
    {
	DOMNames domNames = null;
	try {
	    // Resolved relative to this class's package, unlike the absolute "/nicknames.txt" below.
	    InputStream reStream = (DOMNames.class).getResourceAsStream("nicknames.txt");
	    if (reStream!=null) {
		domNames = new DOMNames(reStream);
	    }
	    reStream = (DOMNames.class).getResourceAsStream("/nicknames.txt");
	    if (reStream!=null) {
		DOMNames temp = new DOMNames(reStream);
		// Each later source is merged with addAll, so its entries override earlier ones for the
		// same keys.
		if (domNames==null) domNames = temp;
		else                domNames.addAll(temp);
	    }
	    try {
		// Database failures are ignored here so a missing server does not abort loading of the
		// local file.
		DOMNames temp = new DOMNames();
		if (domNames==null) domNames = temp;
		else                domNames.addAll(temp);
	    } catch (IOException ignored) {}
	    
	    File nickFile = new File("nicknames.txt");
	    if (nickFile.exists()) {
		DOMNames temp = new DOMNames(nickFile);
		if (domNames==null) domNames = temp;
		else                domNames.addAll(temp);
	    }
	} catch (Exception e) {
	    if (topFrame!=null) {
		new ShowMessageDialog(topFrame,
				      "Error while reading nicknames.txt file.\n"+e.getMessage()+"\nWill proceed anyway.",
				      "Warning",
				      JOptionPane.WARNING_MESSAGE);
	    } else {
		System.err.println("Error while reading nicknames.txt file, will proceed anyway.\n"+
				   e.getMessage());
	    }
	}
	// Null when no source yielded any data.
	return domNames;
    }

    /**
     *  Find nickname via DOM ID, position or existing nickname.
     */
    public String nickname(String name)
    {
	// Argument must be non-null; a domID or position key hits this map directly.
	String nick = (String) domIDToNicknameMap.get(name.toUpperCase());
	if (nick!=null) return nick;

	String domid = (String) stringToDomIDMap.get(name.toUpperCase());
	// A nickname argument maps back to its domID and then to the nickname; unknown names give
	// null.
	return (String) domIDToNicknameMap.get(domid);
    }

    /**
     *  Find nickname via MBID
     */
    public String nickname(Long mbid)
    {
	String domid = (String) mbidToDomIDMap.get(mbid);
	if (domid==null) return null;
	return (String) domIDToNicknameMap.get(domid);
    }

    /**
     *  Returns explanation for nickname
     */
    public String explanation(String name)
    {
	return (String) nameToExplanationMap.get(name.toUpperCase());
    }

    /**
     *  Returns mbid for given nickname, domid, or position
     */
    public Long mbid(String name)
    {
	return (Long) stringToMBIDMap.get(name.toUpperCase());
    }

    /**
     *  Returns nominal DOM ID for given nickname, domid or position
     */
    public String domID(String name)
    {
	return (String) stringToDomIDMap.get(name.toUpperCase());
    }

    /**
     *  Returns nominal DOM ID for the given MBID.
     */
    public String domID(Long mbid)
    {
	return (String) mbidToDomIDMap.get(mbid);
    }

    /**
     *  Returns position for given nickname or domid
     */
    public String position(String name)
    {
	return (String) stringToPositionMap.get(name.toUpperCase());
    }

    /**
     *  Returns position for given mbid
     */
    public String position(Long mbid)
    {
	return (String) mbidToPositionMap.get(mbid);
    }

    /**
     *  Absorb the contents of a different DOMNames object.
     */
    public void addAll(DOMNames otherDOMNames)
    {
	mbidToDomIDMap.putAll(otherDOMNames.mbidToDomIDMap);
	mbidToPositionMap.putAll(otherDOMNames.mbidToPositionMap);
	domIDToNicknameMap.putAll(otherDOMNames.domIDToNicknameMap);
	stringToDomIDMap.putAll(otherDOMNames.stringToDomIDMap);
	stringToPositionMap.putAll(otherDOMNames.stringToPositionMap);
	stringToMBIDMap.putAll(otherDOMNames.stringToMBIDMap);
	nameToExplanationMap.putAll(otherDOMNames.nameToExplanationMap);
    }

    /** 
     * Convert a hexadecimal string to a long. Throw a runtime
     * exception if the string is invalid. This is only for 12 digit strings,
     * i.e. mbids
     */
    public static Long stringToLong(String st)
    {
	// Any hex length that fits a signed long is accepted, not only 12 digits.
	try {
	    return new Long(Long.parseLong(st, 16));
	} catch (NumberFormatException e) {
	    throw new RuntimeException("invalid hexadecimal string: "+st);
	}
    }

    /**
     *  Convert a long mbid into a 12 digit hexadecimal string.
     */
    public static String longToString(Long mbid)
    {
	String st = Long.toHexString(mbid.longValue());
	// Values above 0xFFFFFFFFFFFF are rejected; negative longs give 16 digits and fail here too.
	if (st.length()>12)
	    throw new RuntimeException("invalid mbid value, more than 12 hex digits: "+st);
	// Left-pads to 12 digits, e.g. 0xABC gives "000000000ABC" via zeroString[9].
	return (zeroString[12-st.length()]+st);
    }
}
