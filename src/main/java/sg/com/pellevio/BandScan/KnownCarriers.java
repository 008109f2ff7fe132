/*
 * Loads a comma-separated list of previously seen carriers and turns the ones inside a scan range
 * into pre-found results for the UMTS, CDMA/EVDO and LTE scanners. The constructor finds the file
 * and calls ReadValues, which fills KnownCarriers with band label and frequency pairs.
 * CheckForTech(start, stop) then stores the band edges, flags each technology that has an in-band
 * carrier and, when RunParameters.AssumeKnownCarriers() is true, queues the carrier frequencies in
 * the Found* lists. UpdateCarriers copies those lists into the scanner classes and
 * ScanForTechnologies.TechList, using the band edges from the last CheckForTech call. All state is
 * static, and nothing in this class clears the Known* or Found* lists, so they keep growing across
 * CheckForTech calls.
 */
package sg.com.pellevio.BandScan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class KnownCarriers {
	/**
	 * Carriers parsed from the file. Each frequency is kept as read, and CheckForTech divides it
	 * by 1,000,000 before comparing it with the band edges. ReadValues replaces the whole list
	 * instead of appending to it.
	 */
	protected static List<MeasurementController.StructCarriers> KnownCarriers = new ArrayList<MeasurementController.StructCarriers>();
	private static Log _ts = MainForm.Ts;
	protected static String KnownCarriersFile = "known_carriers.log";
	/**
	 * Set to false here only when no carriers file is found in either location; this class never
	 * reads it.
	 */
	protected static boolean UseKnownCarriers=true;
	/**
	 * The three Known* flags are set when an in-band carrier of that kind is seen and are cleared
	 * again at once when known carriers are assumed. They therefore stay true only for carriers
	 * that still need a rescan.
	 */
	protected static boolean KnownUMTS=false;
	protected static boolean KnownCDMAEVDO=false;
	protected static boolean KnownLTE=false;
	/**
	 * In-band frequencies in MHz, one entry per matching carrier, with no duplicate check.
	 */
	protected static List<Double> KnownUMTSFreqs = new ArrayList<Double>();
	protected static List<Double> KnownCDMAEVDOFreqs = new ArrayList<Double>();
	protected static List<Double> KnownLTEFreqs = new ArrayList<Double>();
	/**
	 * Frequencies in MHz that are to be treated as already found without rescanning, each added
	 * once; they are filled only when known carriers are assumed.
	 */
	protected static List<Double> FoundCfs = new ArrayList<Double>();
	protected static List<Double> FoundCDMACfs = new ArrayList<Double>();
	protected static List<Double> FoundEVDOCfs = new ArrayList<Double>();
	/**
	 * LTE centre frequencies in MHz, one list per nominal bandwidth, for FDD carriers; the *TDD*
	 * lists below hold every other duplex type.
	 */
	protected static List<Double> Found1MhzPCI = new ArrayList<Double>();
	protected static List<Double> Found3MhzPCI = new ArrayList<Double>();
	protected static List<Double> Found5MhzPCI = new ArrayList<Double>();
	protected static List<Double> Found10MhzPCI = new ArrayList<Double>();
	protected static List<Double> Found15MhzPCI = new ArrayList<Double>();
	protected static List<Double> Found20MhzPCI = new ArrayList<Double>();
	protected static List<Double> Found1MhzTDDPCI = new ArrayList<Double>();
	protected static List<Double> Found3MhzTDDPCI = new ArrayList<Double>();
	protected static List<Double> Found5MhzTDDPCI = new ArrayList<Double>();
	protected static List<Double> Found10MhzTDDPCI = new ArrayList<Double>();
	protected static List<Double> Found15MhzTDDPCI = new ArrayList<Double>();
	protected static List<Double> Found20MhzTDDPCI = new ArrayList<Double>();
	protected static List<ScanForLTE.StructLTE> LteInfoList = new ArrayList<ScanForLTE.StructLTE>();
	
	/**
	 * Band edges in MHz, set by CheckForTech and read by inBand, including in UpdateCarriers; both
	 * edges are excluded from the band.
	 */
	private static double _startBand;
	private static double _stopBand;
	
	/**
	 * Looks for the file first in MainForm.AltConfigDir and then in the working directory. If
	 * neither exists, known carriers are switched off; otherwise the first file found is read.
	 */
	public KnownCarriers() {
		File altFile = null;       
		File theFile;
		if (!MainForm.AltConfigDir.equals("")) {
			//The altFile is the original 'known carriers' file
			theFile = new File(MainForm.AltConfigDir + File.separator + KnownCarriersFile);
			// altFile is non-null only when an alternate directory is configured, and the copy
			// step below depends on that.
			altFile = new File(theFile.toString());
		} else {
			theFile = new File(KnownCarriersFile);
		}
		
		// Falls back to the working-directory file when the alternate directory has no carriers
		// file.
		if (!theFile.exists()) {
			theFile = new File(KnownCarriersFile);
		}
		if (!theFile.exists()) {
			UseKnownCarriers=false;
			_ts.TechLog("Known Carriers file not found");
		} else {
			// Reading happens before the copy below, so when the alternate file exists the data
			// comes straight from it.
			ReadValues(theFile.toString());
		}
		//Copy altFile (original 'known carriers') to the current folder
    if (!MainForm.AltConfigDir.equals("") && altFile.exists()){
    	// Reached only when the alternate file exists, so theFile still points at it. The
    	// working-directory file is overwritten with it and keeps its attributes; if the copy
    	// fails, the error is only logged.
    	File original = new File(KnownCarriersFile);
      CopyOption[] options = new CopyOption[] {StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES};
      Path theFilePath = Paths.get(theFile.getAbsolutePath());
      Path originalPath = Paths.get(original.getAbsolutePath());
      try {
				Files.copy(theFilePath, originalPath, options);
				_ts.TechLog("Known carriers reset");
			} catch (IOException e) {
				_ts.TechLog("Exception copying file: " + e.getMessage());
			}
      
    }
	}
	
	/**
	 * Parses file_name into KnownCarriers. The file is first copied to the same path with ".txt"
	 * appended, that copy is read, and it is deleted afterwards.
	 */
	protected static void ReadValues(String file_name) {
		
		// A new list is created so that rereading a file replaces the earlier carriers instead of
		// duplicating them.
		KnownCarriers = new ArrayList<MeasurementController.StructCarriers>();
		Path fileName = Paths.get(file_name);
		// The temporary name appends ".txt" to the whole path, so "known_carriers.log" is read
		// through "known_carriers.log.txt".
		Path tmpFile = Paths.get(fileName + ".txt");
    CopyOption[] options = new CopyOption[] {StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES};
    try {
			Files.copy(fileName, tmpFile, options);
		} catch (IOException e1) {
			_ts.TechLog("Exception copying file: " + e1.getMessage());
		}
		_ts.TechLog("****Reading in Carrier values from " + file_name);
  	BufferedReader br = null;
		String line="";
		String cvsSplitBy=",";
		String[] values = new String[1024];
		// A frequency that does not parse or is missing ends reading at that line, and carriers
		// from earlier lines stay in the list.
		try {
			br = new BufferedReader(new FileReader(tmpFile.toString()));
			// Each line is handled on its own, so a line can hold one or more carriers.
			while ((line = br.readLine()) != null) {
				values = line.split(cvsSplitBy);
				
				// Fields are consumed in pairs: a band field, then, through ++i, the frequency
				// field right after it. Fields that are exactly " " or empty are skipped before
				// the pairing, so a stray empty field between pairs does not shift them.
				for (int i=0;i<values.length;i++) {
					if (!values[i].equals(" ") && !values[i].equals("")) {
						MeasurementController.StructCarriers tmp = new MeasurementController.StructCarriers();
						String bandValue = values[i].trim();
						// The band field is trimmed and then loses its final character, so the
						// label in the file must be followed by exactly one extra character, such
						// as a separator.
						tmp.band = bandValue.substring(0, bandValue.length()-1);
						// Double.parseDouble tolerates surrounding spaces, so this field needs no
						// trim. A line with an odd number of non-blank fields throws
						// ArrayIndexOutOfBoundsException here, which is caught below.
						tmp.frequency = Double.parseDouble( values[++i] );
						KnownCarriers.add(tmp);
					}
				}
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException | IOException e) {
			_ts.TechLog("Exception reading csv file: " + e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    // The temporary copy is removed even when parsing stopped early, and the result of delete is
    // not checked.
    File file = new File(tmpFile.toString());
		file.delete();
	}
	
	/**
	 * Saves the band edges for inBand and UpdateCarriers, then classifies each carrier whose
	 * frequency in MHz lies strictly inside them. Band labels are matched case-sensitively:
	 * "umts", "Cdma", "Evdo", or labels whose first '-' part is "Lte".
	 */
	protected void CheckForTech(double startBand, double stopBand) {
		_startBand = startBand;
		_stopBand = stopBand;
		for (MeasurementController.StructCarriers c: KnownCarriers) {
			// Frequencies are divided by 1,000,000 to get MHz; for example, 1950000000 becomes
			// 1950.0 and is compared with band edges given in MHz.
			if (inBand(c.frequency/(double)1000000)==true) {
				if (c.band.equals("umts")) {
					KnownUMTS=true;
					KnownUMTSFreqs.add(c.frequency/(double)1000000);
					// When carriers are assumed, the frequency goes into FoundCfs once and the
					// flag set just above is cleared again, so the carrier counts as found instead
					// of waiting for a rescan.
					if (RunParameters.AssumeKnownCarriers()==true) {
						_ts.TechLog("Assume UMTS frequency, so do not rescan " + 
								c.frequency/(double)1000000);
						MainForm.theStatus.StatusSetText("Assume Umts frequency, so do not rescan " + 
								c.frequency/(double)1000000); 
						if (FoundCfs.contains(c.frequency/(double)1000000)==false) 
							FoundCfs.add(c.frequency/(double)1000000);
						KnownUMTS=false;
					}
				}
				// CDMA and EVDO share one flag and one known list, but their assumed frequencies
				// go to separate found lists according to the exact label.
				if (c.band.equals("Cdma") || c.band.equals("Evdo")) {
					KnownCDMAEVDO=true;
					KnownCDMAEVDOFreqs.add(c.frequency/(double)1000000);
					if (RunParameters.AssumeKnownCarriers()==true) {
						_ts.TechLog("Assume CDMA/EVDO frequency, so do not rescan " + 
								c.frequency/(double)1000000);
						MainForm.theStatus.StatusSetText("Assume CDMAEVDO frequency, so do not rescan " + 
								c.frequency/(double)1000000); 
						if (FoundCDMACfs.contains(c.frequency/(double)1000000)==false && c.band.equals("Cdma")==true) 
							FoundCDMACfs.add(c.frequency/(double)1000000);
						if (FoundEVDOCfs.contains(c.frequency/(double)1000000)==false && c.band.equals("Evdo")==true) 
							FoundEVDOCfs.add(c.frequency/(double)1000000);
						KnownCDMAEVDO=false;
					}
				}
				// The LTE parse runs for every in-band carrier. A label such as "umts" has no '-',
				// so its first part is the whole label and it does not match "Lte".
				String splitBy = "-";
				ScanForLTE.StructLTE tmpLte = new ScanForLTE.StructLTE();
				// An LTE label needs at least three '-' parts: part 1 is the bandwidth in MHz,
				// part 2 the duplex type, and part 4, when present, the antenna number. Part 3 is
				// not read. For example, "Lte-10-FDD-x-2" gives bandwidth 10.0, type FDD and
				// antenna "2"; with fewer than three parts an exception leaves this method.
				String subName1 = c.band.split(splitBy)[0];
				if (subName1.equals("Lte")) {
					tmpLte.BandWidth= Double.parseDouble(c.band.split(splitBy)[1]);
					tmpLte.Type=c.band.split(splitBy)[2];
					String[] check = c.band.split(splitBy);
					if (check.length > 4) {
						tmpLte.AntennaNum=c.band.split(splitBy)[4];
					} else {
						tmpLte.AntennaNum="";
					}
					tmpLte.Frequency=c.frequency/(double)1000000;
					KnownLTE=true;
					KnownLTEFreqs.add(c.frequency/(double)1000000);
					if (RunParameters.AssumeKnownCarriers()==true) {
						KnownLTE=false;
						_ts.TechLog("Assume LTE frequency, so do not rescan ");
						MainForm.theStatus.StatusSetText("Assume LTE frequency, so do not rescan " + 
								tmpLte.Frequency); 
						// contains relies on StructLTE equality, and tmpLte is a new object for
						// each carrier.
						if (LteInfoList.contains(tmpLte)==false) 
							LteInfoList.add(tmpLte);
						// The switch works on the text form of the parsed bandwidth, so "10" and
						// "10.0" in the file both give "10.0". A bandwidth outside 1.4, 3, 5, 10,
						// 15 and 20 matches no case, and that carrier ends up only in LteInfoList.
						switch (Double.toString(tmpLte.BandWidth)) {
						case "1.4" :
							// Only the exact type "FDD" goes to the FDD list; any other type,
							// including different casing, goes to the TDD list.
							if (tmpLte.Type.equals("FDD")) {
								if (Found1MhzPCI.contains(tmpLte.Frequency)==false) Found1MhzPCI.add(tmpLte.Frequency);
							} else {
								if (Found1MhzTDDPCI.contains(tmpLte.Frequency)==false) Found1MhzTDDPCI.add(tmpLte.Frequency);
							}
							break;
						case "3.0" :
							if (tmpLte.Type.equals("FDD")) {
								if (Found3MhzPCI.contains(tmpLte.Frequency)==false) Found3MhzPCI.add(tmpLte.Frequency); 
							} else {
								if (Found3MhzTDDPCI.contains(tmpLte.Frequency)==false) Found3MhzTDDPCI.add(tmpLte.Frequency); 
							}
							break;
						case "5.0" :
							if (tmpLte.Type.equals("FDD")) {
								if (Found5MhzPCI.contains(tmpLte.Frequency)==false) Found5MhzPCI.add(tmpLte.Frequency); 
							} else {
								if (Found5MhzTDDPCI.contains(tmpLte.Frequency)==false) Found5MhzTDDPCI.add(tmpLte.Frequency); 
							}
							break;
						case "10.0" :
							if (tmpLte.Type.equals("FDD")) {
								if (Found10MhzPCI.contains(tmpLte.Frequency)==false) Found10MhzPCI.add(tmpLte.Frequency); 
							} else {
								if (Found10MhzTDDPCI.contains(tmpLte.Frequency)==false) Found10MhzTDDPCI.add(tmpLte.Frequency); 
							}
							break;
						case "15.0" :
							if (tmpLte.Type.equals("FDD")) {
								if (Found15MhzPCI.contains(tmpLte.Frequency)==false) Found15MhzPCI.add(tmpLte.Frequency); 
							} else {
								if (Found15MhzTDDPCI.contains(tmpLte.Frequency)==false) Found15MhzTDDPCI.add(tmpLte.Frequency); 
							}
							break;
						case "20.0" :
							if (tmpLte.Type.equals("FDD")) {
								if (Found20MhzPCI.contains(tmpLte.Frequency)==false) Found20MhzPCI.add(tmpLte.Frequency); 
							} else {
								if (Found20MhzTDDPCI.contains(tmpLte.Frequency)==false) Found20MhzTDDPCI.add(tmpLte.Frequency); 
							}
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Must run after CheckForTech, because inBand uses the edges it stored; before any call both
	 * edges are 0.0, so nothing counts as in band. For each found list, it copies new frequencies
	 * into the matching scanner list and adds a TechDef spanning centre ± width/2 to TechList if
	 * it is not already there.
	 */
	protected static void UpdateCarriers() {
		double lteBandWidth=0;
		double lteOffset=0;
		for (double f: FoundCfs) {
			// The frequency is copied only when it is in band and not yet present in the scanner's
			// own list.
			if (ScanForUMTS.FoundCfs.contains(f)==false && inBand(f)==true) ScanForUMTS.FoundCfs.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.UMTS;
			newTech.CenterFrequency=f;
			newTech.BandWidth=ScanForUMTS.UMTScfoffset;
			// Start and End are half the width either side of the centre. UMTS uses
			// ScanForUMTS.UMTScfoffset as the width, and CDMA and EVDO below both use
			// ScanForCDMA.CDMAPCScfoffset.
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: FoundCDMACfs) {
			if (ScanForCDMA.FoundCDMACfs.contains(f)==false && inBand(f)==true) ScanForCDMA.FoundCDMACfs.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.CDMA;
			newTech.CenterFrequency=f;
			newTech.BandWidth=ScanForCDMA.CDMAPCScfoffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: FoundEVDOCfs) {
			if (ScanForCDMA.FoundEVDOCfs.contains(f)==false && inBand(f)==true) ScanForCDMA.FoundEVDOCfs.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.EVDO;
			newTech.CenterFrequency=f;
			newTech.BandWidth=ScanForCDMA.CDMAPCScfoffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found1MhzPCI) {
			if (ScanForLTE.Found1MhzPCI.contains(f)==false && inBand(f)==true) ScanForLTE.Found1MhzPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE1_4;
			newTech.CenterFrequency=f;
			// The 1.4 MHz LTE entries use a fixed width of 1.08 MHz, so a carrier at 2140.0 spans
			// 2139.46 to 2140.54.
			double bandWidth=1.08;
			newTech.BandWidth=bandWidth;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found3MhzPCI) {
			if (ScanForLTE.Found3MhzPCI.contains(f)==false && inBand(f)==true) ScanForLTE.Found3MhzPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE3;
			newTech.CenterFrequency=f;
			lteBandWidth = 3.0;
			// Wider LTE carriers use 90% of the nominal bandwidth; 3.0 gives 2.7, so a carrier at
			// 2140.0 spans 2138.65 to 2141.35.
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found5MhzPCI) {
			if (ScanForLTE.Found5MhzPCI.contains(f)==false && inBand(f)==true) ScanForLTE.Found5MhzPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE5;
			newTech.CenterFrequency=f;
			lteBandWidth = 5.0;
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found10MhzPCI) {
			if (ScanForLTE.Found10MhzPCI.contains(f)==false && inBand(f)==true) ScanForLTE.Found10MhzPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE10;
			newTech.CenterFrequency=f;
			lteBandWidth = 10.0;
			// For 10 MHz the width is 9.0, so a centre of 2140.0 gives Start 2135.5 and End
			// 2144.5.
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found15MhzPCI) {
			if (ScanForLTE.Found15MhzPCI.contains(f)==false && inBand(f)==true) ScanForLTE.Found15MhzPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE15;
			newTech.CenterFrequency=f;
			lteBandWidth = 15.0;
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found20MhzPCI) {
			if (ScanForLTE.Found20MhzPCI.contains(f)==false && inBand(f)==true) ScanForLTE.Found20MhzPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE20;
			newTech.CenterFrequency=f;
			lteBandWidth = 20.0;
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found1MhzTDDPCI) {
			// The TDD loops copy into the ScanForLTE lists without the band check used by the FDD
			// loops; only the TechList addition is limited to the band.
			if (ScanForLTE.Found1MhzTDDPCI.contains(f)==false) ScanForLTE.Found1MhzTDDPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE1_4TDD;
			newTech.CenterFrequency=f;
			double bandWidth=1.08;
			newTech.BandWidth=bandWidth;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found3MhzTDDPCI) {
			if (ScanForLTE.Found3MhzTDDPCI.contains(f)==false) ScanForLTE.Found3MhzTDDPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE3TDD;
			newTech.CenterFrequency=f;
			lteBandWidth = 3.0;
			// TDD widths follow the same rule as FDD: 1.08 MHz for 1.4 and 90% of nominal for the
			// others, 2.7 here.
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found5MhzTDDPCI) {
			if (ScanForLTE.Found5MhzTDDPCI.contains(f)==false) ScanForLTE.Found5MhzTDDPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE5TDD;
			newTech.CenterFrequency=f;
			lteBandWidth = 5.0;
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found10MhzTDDPCI) {
			if (ScanForLTE.Found10MhzTDDPCI.contains(f)==false) ScanForLTE.Found10MhzTDDPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE10TDD;
			newTech.CenterFrequency=f;
			lteBandWidth = 10.0;
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found15MhzTDDPCI) {
			if (ScanForLTE.Found15MhzTDDPCI.contains(f)==false) ScanForLTE.Found15MhzTDDPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE15TDD;
			newTech.CenterFrequency=f;
			lteBandWidth = 15.0;
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
		for (double f: Found20MhzTDDPCI) {
			if (ScanForLTE.Found20MhzTDDPCI.contains(f)==false) ScanForLTE.Found20MhzTDDPCI.add(f);
			TechDef newTech = new TechDef();
			newTech.TechType=TechDef.TechTypes.LTE20TDD;
			newTech.CenterFrequency=f;
			lteBandWidth = 20.0;
			// For 20 MHz TDD the width is 18.0, so a centre of 2600.0 spans 2591.0 to 2609.0.
			lteOffset = lteBandWidth-lteBandWidth*.10;
			newTech.BandWidth=lteOffset;
			newTech.Start=newTech.CenterFrequency - newTech.BandWidth/2;
			newTech.End=newTech.CenterFrequency + newTech.BandWidth/2;
			if (ScanForTechnologies.TechList.contains(newTech)==false && inBand(f)==true) ScanForTechnologies.TechList.add(newTech);
		}
	}
	/**
	 * Both edges are excluded. With edges 2110 and 2170, 2110.0 is out and 2110.1 is in; when both
	 * edges are 0.0, every frequency is out.
	 */
	private static boolean inBand(double freq) {
		boolean result=false;
		if (freq>_startBand && freq<_stopBand) result=true;
		return(result);
	}
}
