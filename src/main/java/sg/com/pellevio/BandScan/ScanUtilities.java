package sg.com.pellevio.BandScan;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanUtilities {
	
	/**
	 * These copy MainForm's log references once, when this class is first initialised.
	 */
	protected static Log _ts = MainForm.Ts;
	protected static Log _freq = MainForm.Freq;
	protected static Log _mrxlog = MainForm.MrxLog;
    protected static Log _timingLog = MainForm.TimingLog;

	/*
	 * Read in the starting values for the band
	 */
	protected static List<Double> ReadInValues(String techfile)
	{
		List<Double> valuesList = new ArrayList<Double>();
		boolean foundFile = false;
		
		// check to see if we have an alternative tech file
		String dir = MeasurementController.AltDir; 
		// A file in the alternative directory takes precedence over the bundled resource of the
		// same name.
		File tmpFile = new File(dir + File.separator + techfile);
		if( tmpFile.exists() ) 
		{
			techfile =  tmpFile.toString(); 
			foundFile = true;
		}
		else {
		    // The name is kept unchanged here, so ReadValues receives the plain resource name.
		    // When neither source exists, the result is an empty list.
		    URL resource = Band.class.getResource(techfile);
		    if( resource != null)
		    {
		    	foundFile = true;
		    }	
		}
		if( foundFile ) {
			ReadInCSV rv = new ReadInCSV();
			_ts.TechLog(" Reading in freqs from " + techfile);
			valuesList = rv.ReadValues(techfile);
		}
		else
			_ts.TechLog("Band file " + techfile + " does not exist");	
			
		return valuesList;	
	}

	// Remove the freqs between the start and stop freqs that lie outside the current edges
	
		protected static List<Double> removeFreqs(double startBand, double stopBand, List<Double> availableFreqs) 
		{
			// This walks CurrentEdges in list order and removes the gaps between them. For
			// example, with band 700-800 and edges 710-720 and 750-760, it removes [700,710),
			// [720,750) and [760,800). An edge starting before the current point is skipped.
			double startPoint = startBand;
			double stopPoint = startPoint;
			// Remove the freqs in the gaps between the edges
			for(Edge tmp : ScanForEdges.CurrentEdges )
			{
				if(tmp.StartEdge >= startPoint )
				{
					stopPoint = tmp.StartEdge;
					availableFreqs = RemoveCfs(startPoint,stopPoint,"Edges", availableFreqs); 
					startPoint = tmp.StopEdge;
				}
			}
			stopPoint = stopBand;
			return RemoveCfs(startPoint,stopPoint,"Edges", availableFreqs);
	    }

	
	/*
	 * Remove a range of frequencies from the list
	 */
	
	protected static List<Double> RemoveCfs(Double startCf, Double stopCf, String reason, List<Double> availableFreqs)
	{
		_ts.TechLog("Removing freqs from " + startCf + " to " + stopCf + " for " + reason);
		// A new list is built, so the caller's list is left untouched.
		List<Double> tempCf = new ArrayList<Double>();
		for(double cf: availableFreqs)
		{
			// The range is half-open: startCf is removed and stopCf is kept.
			if(cf < startCf| cf >= stopCf)
				tempCf.add(cf);
		}
		availableFreqs =  tempCf;
		return availableFreqs;
	}

	/*
	 * Move selected freq to the beginning of the list
	 */
    public static List<Double> moveFreqToBeginning(double theFreq, List<Double> _theList ) {
    	List <Double> tmp = new ArrayList<Double>(_theList);
    	_ts.TechLog("Moving " + theFreq + " to the beginning. ");
		// indexOf compares boxed values exactly, so theFreq must be in the list. Otherwise idx is
		// -1 and get throws.
		int idx = tmp.indexOf(theFreq);
		double item = tmp.get(idx);
		// This removes by index, not by value.
		tmp.remove(idx);
		tmp.add(0, item);
    	return tmp;
    }

    /*
     * Move the selected frequency to the end of the list
     */
	public static List<Double> moveFreqToEnd(double theFreq, List<Double> _theList ) {
    	List <Double> tmp = new ArrayList<Double>(_theList);
    	_ts.TechLog("Moving " + theFreq + " to the end. ");
		int idx = tmp.indexOf(theFreq);
		double item = tmp.get(idx);
		tmp.remove(idx);
		tmp.add(item);
		return tmp;
	}
		
	/**
	 * Output the frequencies to the frequency log
	 * 
	 * @param desciption
	 *            - to delineate description
	 * @param freqs
	 *            - group of frequencies to use as the list
	 */
	protected static void OutputFreqs(String desciption, List<Double> freqs) {
		_freq.TechLog(desciption);
		String temp = "";
        for (Double d : freqs) 
		{
        	double f = d;
			temp += String.valueOf(f) + ",";
		}
		// The description is logged twice, alone and as the line prefix. Every value keeps a
		// trailing comma.
		_freq.TechLog(desciption + "," + temp);
		return;
	}

	/*
	 * Used to redefine the edges by removing a channel bandwidth around each given centre frequency.
	 */
	protected List<Edge>  redefineEdge(List<Edge> edgeIn, List <Double> cfList, double bandWidth)
	{
		// The input list itself is returned, not a copy.
		if (cfList.size() == 0) {
			_ts.TechLog("No values to change edges with ");
			return edgeIn;
		}
		;

		List<Edge> edgeOut = new ArrayList<Edge>(edgeIn);
		// If an edge holds the whole channel, it is split. Otherwise the edge borders are trimmed.
		// For example, edge 700-720 with cf 710 and bandWidth 5 gives 700-707.5 and 712.5-720.
		double delta = bandWidth / 2;
		for (double cf : cfList) {
			// Changes go to a copy while edgeOut is iterated, because splitEdge adds to the list
			// it is given.
			List<Edge> tmpEdge = new ArrayList<Edge>(edgeOut);
			boolean _goodBand = false;
	        _ts.TechLog("Found CF is " + cf + " Remove bandwidth " + bandWidth + " from edge");
			
			for ( Edge e : edgeOut) {
				if (e.StartEdge <= (cf - delta) && e.StopEdge >= (cf + delta)) {
					tmpEdge =  splitEdge(tmpEdge, e.StartEdge, cf, bandWidth);
					_goodBand = true;
				}
			}

			if (!_goodBand)
				tmpEdge =  redefineEdgeBorders(tmpEdge, cf, bandWidth);
			edgeOut = tmpEdge;
		}
		return edgeOut;
		
	}

	
	// Trim the edges overlapping the channel around cf and drop those lying inside it
	protected List<Edge> redefineEdgeBorders(List<Edge> tmp, double cf, double width) {
		double delta = width / 2;
        Edge newEdge = new Edge();
        
		List<Edge> newList = new ArrayList<Edge>();
		for (Edge e : tmp) {
			try {
				// Edges are cloned so the input edges are never altered.
				newEdge = (Edge) e.clone();
			} catch (CloneNotSupportedException e1) {
				_ts.TechLog(e1.toString());
			}
			if ((e.StartEdge < (cf - delta)) && (e.StopEdge > (cf - delta))) {

				// Set end freq to cf-delta
				newEdge.StartEdge = e.StartEdge;
				newEdge.StopEdge = cf - delta;
				newEdge.Width = newEdge.StopEdge - newEdge.StartEdge;
			}
			if ((e.StartEdge < (cf + delta)) && (e.StopEdge > (cf + delta))) {
				// Set start freq to cf+delta
				newEdge.StartEdge = cf + delta;
				newEdge.StopEdge = e.StopEdge;
				newEdge.Width = newEdge.StopEdge - newEdge.StartEdge;
			}
			// An edge lying strictly inside the channel is dropped.
			if ((e.StartEdge > (cf - delta)) && (e.StopEdge < (cf + delta)))
				continue;
			else
				newList.add(newEdge);
		}
		return newList;
	}

	/**
	 * cf is matched against StartEdge to pick the edge, and cf2 is the channel centre. If no
	 * StartEdge matches, item stays null and line 228 throws.
	 */
	public List<Edge> splitEdge(List<Edge> tmp, double cf, double cf2, double width)
	{
		Edge item = null;
		for(Edge e : tmp)
		{
			if( e.StartEdge == cf)
			{
				try {
					item = (Edge) e.clone();
				} catch (CloneNotSupportedException e1) {
					_ts.TechLog(e1.toString());
				}
			}	
		}
		Edge _edge1 = new Edge();
		
		Edge _edge2 = new Edge();
		
		double delta = width / 2;
		
		// Set positive and negative width ranges on the new subsets
		double newStop = cf2 - delta;
		// This places the start at cf2 + delta. For example, cf2 710 and width 5 give 707.5 and
		// 712.5.
		double newStart = newStop + width; 
		
		_edge1.StartEdge = item.StartEdge;
		_edge1.StopEdge = newStop;
		_edge1.Width = _edge1.StopEdge - _edge1.StartEdge;
		
		_edge2.StartEdge = newStart;
		_edge2.StopEdge = item.StopEdge;
		_edge2.Width = _edge2.StopEdge - _edge2.StartEdge;  

		// A piece of zero or negative width is not added, for example when the channel touches the
		// edge border.
		if (_edge1.Width > 0.0)
		    tmp.add(_edge1);
	 	if (_edge2.Width > 0.0)
		    tmp.add(_edge2);

		// Find index of element
		int idx = 0;
		int i=0;
		boolean found = false;
		// Only the first start match is taken. The original precedes the appended _edge1, which
		// shares its start, so the original is the one removed.
		for(Edge e : tmp)
		{
			double estartEdge,istartEdge;
			
			// Round these off the two decimal places to allow for matching
			estartEdge = Math.round(e.StartEdge * 100.0) / 100.0;
			istartEdge = Math.round(item.StartEdge * 100.0) / 100.0;
			
			if(estartEdge == istartEdge)
			{
				idx = i;
				found = true;
			}	
			if(found == false)
				i++;
		}
		
		// Remove the original item from the list
		tmp.remove(idx);
		// Reorganise the array
		Collections.sort(tmp);
		return tmp;
	}
	

	/**
	 * Unlike splitEdge, no gap is cut and the original edge stays in the list. Both pieces go to
	 * index 0, so _edge2 ends up before _edge1.
	 */
	public List<Edge> DivideEdge(List<Edge> tmp, double cf, double cf2,
			double width) 
	{
		Edge item = null;
		for (Edge e : tmp) {
			if (e.StartEdge == cf) {
				try {
					item = (Edge) e.clone();
				} catch (CloneNotSupportedException e1) {
					_ts.TechLog(e1.toString());
				}
			}
		}

		Edge _edge1 = new Edge();

		Edge _edge2 = new Edge();

		double delta = width / 2;

		// Set the two start/stop edges
		double newStop = cf2 - delta;
		double newStart = newStop;

		_edge1.StartEdge = item.StartEdge;
		_edge1.StopEdge = newStop;
		_edge1.Width = _edge1.StopEdge - _edge1.StartEdge;

		_edge2.StartEdge = newStart;
		_edge2.StopEdge = item.StopEdge;
		_edge2.Width = _edge2.StopEdge - _edge2.StartEdge;

		if (_edge1.Width > 0.0)
			tmp.add(0, _edge1);
		if (_edge2.Width > 0.0)
			tmp.add(0, _edge2);

		return tmp;
	}
	
	
	public List<Edge> RemoveSpikey(List<Edge> edgeIn) {
		
		List<Edge> tmpEdge = new ArrayList<Edge>();
		for (Edge e : edgeIn) {
		    // keep all wide (LTE) bands
			if (e.Width > 5.5) {
			    tmpEdge.add(e);
			    continue;
			}
		    // Remove spikes - Check the peak power first
			if (e.Width < 5.5 && (e.PeakPower - e.AveragePower) < RunParameters.PeakRatio()) {
				tmpEdge.add(e);
				continue;
			}
			_ts.TechLog("Remove GSM band " + e.StartEdge + " - "
					+ e.StopEdge);
		}
		return tmpEdge;
	}

	
	/*
	 * Convert megahertz to hertz
	 */
	protected double ConvertToHz(double cf) {
		// DECIMAL32 keeps 7 significant digits, so 1842.56789 MHz becomes 1842568000 Hz.
		BigDecimal bd = new BigDecimal(cf * 1e6,
				MathContext.DECIMAL32);
		cf = bd.doubleValue();
		return cf;
	}
	
}
