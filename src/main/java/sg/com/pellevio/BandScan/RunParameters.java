/*
 * Holds the scan settings as static fields with defaults, reached through static getters and
 * setters, and reloads them from the Discovery element of an XML setup file in fillParameters.
 * fillParameters picks the file path from MainForm.AltConfigDir and MainForm.IniFile, falling back
 * when the chosen file is missing. It parses the file with external entities and external DTD
 * loading turned off. It then walks the first Discovery element's direct children and overwrites
 * each field whose element name matches. Settings absent from the file keep their current values,
 * except the band list, which is replaced on every call.
 */
package sg.com.pellevio.BandScan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RunParameters {

	/**
	 * Read once when the class is initialized, so a later change to MainForm.Ts is not seen here.
	 */
	private static Log _tslog = MainForm.Ts;
	
	/**
	 * Names of the enabled bands in file order, such as "Band1"; fillParameters replaces this
	 * list.
	 */
	private static List<String> _bands = new ArrayList<String>();

	public static List<String> Bands() { return _bands; }
	/**
	 * Stores the caller's list itself, so later adds by fillParameters go to a new list, not this
	 * one.
	 */
	public static void SetBands(List<String> bands) { RunParameters._bands = bands; }

	 /**
	  * The defaults below stay in effect until fillParameters or a setter changes them.
	  */
	 private static String _ioType = "Internal";
	 public static String getIoType() { return _ioType; }
	 public static void setIoType(String io) {_ioType = io; }

	 private static String _ipAddress = "localhost";
	 public static String getipAddress() {return _ipAddress; }
	 public static void setipAddress(String ip){_ipAddress = ip;}

	 private static int _numAverages = 50;
	 public static int getNumAverages() { return _numAverages; }
	 public static void setNumAverages(int avgs) { _numAverages = avgs; }
	 
	 private static int _measurementTimeout = 300;
	 public static void SetMeasurementTimeout(int value) { _measurementTimeout = value; }
	 public static int GetMeasurementTimeout() { return _measurementTimeout; }
	 
	 private static boolean _removeSpikey = false;
	 public static void SetRemoveSpikey(boolean choice) { _removeSpikey = choice; }
	 public static boolean RemoveSpikey() { return _removeSpikey; }

	 private static double _peakRatio = 15.0;
	 public static void SetPeakRatio(double value) { _peakRatio = value; }
	 public static double PeakRatio() { return _peakRatio; }
	 
	 private static String _altConfigDir = "";
	 public static String GetaltConfigDir() { return _altConfigDir; }
	 public static void SetaltConfigDir(String altConfigDir) { _altConfigDir = altConfigDir; }

	 private static String _bSOutputDir = "";
	 public static String GetBSOutputDir() { return _bSOutputDir; }
	 public static void SetBSOutputDir(String bSOutputDir) { _bSOutputDir = bSOutputDir; }

	 private static boolean _useThreshold = false;
	 public static void SetUseThreshold(boolean choice) { _useThreshold = choice; }
	 public static boolean UseThreshold() { return _useThreshold; }
	 
	 private static boolean _useJTACS = false;
	 public static void SetUseJTACS(boolean choice) { _useJTACS = choice; }
	 public static boolean UseJTACS() { return _useJTACS; }
	 
	 private static boolean _useMib = true;
	 public static void SetUseMib(boolean choice) { _useMib = choice; }
	 public static boolean UseMib() { return _useMib; }
	 
	 private static boolean _assumeKnownCarriers = false;
	 public static void SetAssumeKnownCarriers(boolean choice) { _assumeKnownCarriers = choice; }
	 public static boolean AssumeKnownCarriers() { return _assumeKnownCarriers; }
	 
	 private static int _freqLockTimeout = 300;
	 public static int getfreqLockTimeout() { return _freqLockTimeout; }
	 public static void setfreqLockTimeout(int freqTO) { _freqLockTimeout = freqTO; }
	 

	 public static void fillParameters(){

		// A fresh list keeps bands from an earlier call from piling up. Because it is set before
		// any early return, an unreadable file leaves no bands enabled while the other fields keep
		// their old values.
		_bands = new ArrayList<String>();
		// Example: AltConfigDir "cfg" with IniFile "a.xml" gives cfg/Mrx.ini; both empty gives
		// Mrx.ini; only IniFile set gives that file.
		Path configPath = Paths.get(MainForm.IniFile);

		if ( MainForm.AltConfigDir.equals("") && MainForm.IniFile.equals("") )
			configPath = Paths.get("Mrx.ini");
		// The alternate directory takes priority over IniFile whenever it is non-empty.
		if ( !MainForm.AltConfigDir.equals(""))
			configPath = Paths.get(MainForm.AltConfigDir + File.separator + "Mrx.ini");
		String measStr = configPath.toString();
		
		// Fall back to the ini file (or the default) when the chosen setup file is missing
		File fXmlFile = new File(measStr);
		// The fallback path is not checked again; if it is also missing, parse throws IOException
		// and the catch below logs it.
		if ( !fXmlFile.exists() ) {
			_tslog.TechLog("Setup file " + measStr + " does not exist");
			if ( MainForm.IniFile.equals("") )
				configPath = Paths.get("Mrx.ini");
			else
				configPath = Paths.get(MainForm.IniFile);
			measStr = configPath.toString();
			fXmlFile = new File(measStr);
		}
		_tslog.TechLog("Using Setup file " + measStr);
		// Reports the path actually used, including a fallback.
		MainForm.theStatus.StatusSetText( "Using Setup file " + measStr);

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder dBuilder;
	    Document doc = null;
	    
	    try {
		       // These features stop the parser from loading files or URLs that the document names
		       // through entities or a DTD.
		       dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		       dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		       dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		       dBuilder = dbFactory.newDocumentBuilder();
		       // On any parse failure the error is logged and the method returns early, so only
		       // the band list has been reset.
		       doc = dBuilder.parse(fXmlFile);
		    } catch (ParserConfigurationException | SAXException  | IOException  e) {
		       _tslog.TechLog("Error reading setup file: " + e.getMessage() );
		       return;
		    }
	    
	    NodeList aElements = doc.getElementsByTagName("Discovery");
	    // With no Discovery element nothing else is read, and the band list stays empty.
	    if	(aElements == null || aElements.getLength()==0){
	    	return;
	    }
	    // Only the first Discovery element is used, and only its direct children. Whitespace text
	    // nodes are named "#text" and match no case.
	    Node element = aElements.item(0);
	    aElements = element.getChildNodes();
	    
	    try {
	    for(int i=0, numElements = aElements.getLength(); i < numElements; i++) {
       	 	Node node = aElements.item(i);
		       switch (node.getNodeName()){
		       
		       case "AltConfigDir":
		        	_altConfigDir = node.getTextContent();
		        	break;
		       
		       case "BSOutputDir":
		        	_bSOutputDir = node.getTextContent();
		        	break;
		       
		       case "IoType":
		        	_ioType = node.getTextContent();
		        	break;
		        	
		       case "IpAddress":
		        	_ipAddress = node.getTextContent();
		        	break;
		       
		       case "NumberOfAverages":
		        	// Integer.parseInt does not trim, so " 50" throws NumberFormatException and
		        	// ends the whole loop early.
		        	_numAverages = Integer.parseInt(node.getTextContent());
		        	break;
		        
		       case "MeasurementTimeout":
		        	_measurementTimeout = Integer.parseInt(node.getTextContent());
		        	break;
		        
		       case "RemoveSpikey":
		        	// Boolean.parseBoolean gives true only for "true" in any letter case; anything
		        	// else, including padded text, gives false.
		        	_removeSpikey = Boolean.parseBoolean(node.getTextContent());
		        	break;
		        
		       case "PeakRatio":
		        	_peakRatio = Double.parseDouble(node.getTextContent());
		        	break;
		       
		       case "Band1Node":
		    	   // A band is added only when its element reads true. A repeated BandNNode
		    	   // element that is true adds the name twice.
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band1");
			       }
		        	break;
		       case "Band2Node":
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band2");
			       }
		        	break;
		       case "Band3Node":
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band3");
			       }
		        	break;
		       case "Band4Node":
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band4");
			       }
		        	break;
		       case "Band5Node":
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band5");
			       }
		        	break;
		       case "Band6Node":
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band6");
			       }
		        	break;
		       case "Band7Node":
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band7");
			       }
		        	break;
		       case "Band8Node":
		    	   if ( Boolean.parseBoolean(node.getTextContent())){
			        	_bands.add("Band8");
			       }
		        	break;
		       case "AssumeKnownCarriers":
		        	_assumeKnownCarriers = Boolean.parseBoolean(node.getTextContent());
		        	break;
		       // Matching is case-sensitive, so this element must be spelled USEMIB exactly.
		       case "USEMIB":
		    	   _useMib = Boolean.parseBoolean(node.getTextContent());
		    	   break;
		       case "FreqLockTimeout":
		    	   _freqLockTimeout = Integer.parseInt(node.getTextContent());
		    	   break;
		       case "USEJTACS":
		    	   _useJTACS = Boolean.parseBoolean(node.getTextContent());
		    	   break;
		       case "UseThreshold":
		    	   _useThreshold = Boolean.parseBoolean(node.getTextContent());
		    	   break;
		       
		     }
		}
	    } catch (NumberFormatException e) {
	       // Children before the bad number are already applied; later ones are skipped and keep
	       // their previous values.
	       _tslog.TechLog("Error reading setup file: " + e.getMessage() );
	    }
	}
}
