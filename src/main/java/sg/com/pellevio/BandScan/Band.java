/*
 * Holds a band's center, span and noise floor, loaded from a three-value CSV file that is looked
 * up first in the alternate config directory and then as a class resource.
 */
package sg.com.pellevio.BandScan;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Band {
	protected double Center;
	protected double Span;
	protected double NoiseFloor;
	private static Log  _ts = MainForm.Ts;
	
	
	/**
	 * This is a void method, not a constructor, so it runs only when called explicitly; a new Band
	 * already starts with all three fields at 0.0.
	 */
	public void band (){
		Center = 0.0;
		Span = 0.0;
		NoiseFloor = 0.0;
	}
	
	protected void readInValues(String BandName) {
		List<Double> valuesList = new ArrayList<Double>();
		boolean foundFile = false;
		
		// The file in AltConfigDir takes precedence; otherwise the bare name is looked up as a class
		// resource.
		String dir = MainForm.AltConfigDir;
		File tmpFile = new File(dir + File.separator + BandName);
		if (tmpFile.exists()) {
			// On this branch the full path is handed to ReadValues; on the resource branch the
			// bare name is handed over.
			BandName = tmpFile.toString();
			foundFile = true;
		} else {
			URL u = Band.class.getResource(BandName);
			if (u != null) foundFile = true; 
		}
		if (foundFile) {
				
			ReadInCSV rvs = new ReadInCSV();
			valuesList = rvs.ReadValues(BandName);
			
			// The values are taken by position, so the file must yield at least three; with fewer,
			// get throws IndexOutOfBoundsException.
			Center = valuesList.get(0);
			Span = valuesList.get(1);
			NoiseFloor = valuesList.get(2);
		}
		else _ts.TechLog("Band file " + BandName + " does not exist");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		
		sb.append(Center);
		sb.append("," + Span);
		sb.append("," + NoiseFloor);
		
		return sb.toString();
	}
	
}
