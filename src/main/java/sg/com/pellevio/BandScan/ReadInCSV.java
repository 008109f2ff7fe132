/*
 * Reads comma-separated lists of numbers or strings from band files, either from disk or from the
 * classpath. ReadValues also treats a line starting with "Technologies" as a list of technologies,
 * sets the MeasurementController scan flags from it and stores it in ScanTechs. Disk files are not
 * read directly: each is copied to its own path with ".txt" appended, the copy is read and then
 * deleted. Messages go to the MainForm.Ts log.
 */
package sg.com.pellevio.BandScan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class ReadInCSV  {
	
	/**
	 * Taken from MainForm.Ts when the class initializes, so it holds whatever MainForm.Ts is at
	 * that moment.
	 */
	private static Log _ts = MainForm.Ts;
    protected static String ScanTechs;
    
	protected List<Double>  ReadValues(String file_name) {
		List<Double> valuesList = new ArrayList<Double>();
		
    	BufferedReader br = null;
		String line = "";
		String cvsSplitBy = ",";
		String[] values = new String[1024];
		Path tmpFile = null;
		// With propertyFile set, duplicate values are kept; resource reads drop them.
		boolean propertyFile = false;
		

		boolean inJar = false;
		
		// A name containing "txt" or a path separator is read from disk and any other name as a
		// resource, so "b1.csv" comes from the classpath while a name with a path separator comes
		// from disk.
		if (file_name.contains("txt") || file_name.contains(File.separator)) {

			propertyFile = true;

			Path fileName = Paths.get(file_name);
			tmpFile =  Paths.get(fileName + ".txt");
			
			CopyOption[] options = new CopyOption[]{
				      StandardCopyOption.REPLACE_EXISTING,
				      StandardCopyOption.COPY_ATTRIBUTES
				    }; 
			
			try {
				 Files.copy(fileName,tmpFile, options);
				 
			} catch (IOException e1) {
				 _ts.TechLog("Exception copying file: " + e1.getMessage());

			}

	        _ts.TechLog("****Reading in values from " + fileName);

			try {
				br = new BufferedReader(new FileReader(tmpFile.toString()));
			} catch (FileNotFoundException e) {
				 _ts.TechLog("Exception copying file: " + e.toString());
				 // If the copy is missing, the method returns an empty list; a failed copy was
				 // only logged above.
				 return valuesList;		// nothing to read
			}
				
		}
		else {
	        _ts.TechLog("****Reading in values from " + file_name);

		    InputStream is  = ReadInCSV.class.getResourceAsStream(file_name);
		    InputStreamReader isr = new InputStreamReader(is);
		    br = new BufferedReader(isr);
		    inJar = true;
	   
		}
				
		try {
			while ((line = br.readLine()) != null) {
				
				//* indicates not to add to value list but information will go to log or is extra information
				if (line.startsWith("Technologies")) {
					this.ScanTechs = line;
		            _ts.TechLog("Tech line is " + ScanTechs);
		            MainForm.theStatus.StatusSetText("Tech line is " + ScanTechs);
		            
			        // Each flag comes from a plain substring test on the whole line, so a
			        // technology named anywhere in it turns its flag on.
			        if (ScanTechs.contains("UMTS")) {
			        	MeasurementController.ScanUMTS = true;
			        }
			        else {
			        	MeasurementController.ScanUMTS = false;
			            _ts.TechLog("Not Scanning for UMTS in this band ");
			        }

			        if (ScanTechs.contains("CDMA")) {
			        	MeasurementController.ScanCDMA = true;
			        }
			        else {
			        	MeasurementController.ScanCDMA = false;
			            _ts.TechLog("Not Scanning for CDMA in this band ");
			        }

			        if (ScanTechs.contains("EVDO")) {
			        	MeasurementController.ScanEVDO = true;
			        }
			        else {
			        	MeasurementController.ScanEVDO = false;
			            _ts.TechLog("Not Scanning for EVDO in this band ");
			        }

			        if (ScanTechs.contains("FDDLTE")) {
			        	MeasurementController.ScanFDDLTE = true;
			        }
			        else {
			        	MeasurementController.ScanFDDLTE = false;
			            _ts.TechLog("Not Scanning for FDDLTE in this band ");
			        }

			        if (ScanTechs.contains("TDDLTE")) {
				        	MeasurementController.ScanTDDLTE = true;
			        }
			        else {
			        	MeasurementController.ScanTDDLTE = false;
			            _ts.TechLog("Not Scanning for TDDLTE in this band ");
			        }

			        if (ScanTechs.contains("GSM")) {
			        	MeasurementController.ScanGSM = true;
			        }
			        else {
			        	MeasurementController.ScanGSM = false;
			            _ts.TechLog("Not Scanning for GSM in this band ");
			        }

				}
				else {
					// Lines starting with "***" are skipped, and so are blank fields from doubled
					// commas or a single space.
					if (!line.startsWith("***")) {

					    // use comma as separator
						values = line.split(cvsSplitBy);
		
						for (int i=0; i <  values.length; i++) {
							
							if (values[i].equals(" ") || values[i].equals("")) {
								//do not need anything
							}
							else {
								//Only values unique to the list are added (indexOf returns -1 if it is not in list
		
								int idx = valuesList.indexOf(Double.parseDouble(values[i]));		
		
								// Example: the line "1,2,,2" gives [1.0, 2.0] from a resource but
								// [1.0, 2.0, 2.0] from a disk file.
								if (idx == -1 || propertyFile) {
									valuesList.add(Double.parseDouble(values[i]));
								}
								
							}
						}
					}
				}
			}
		} 
		catch (NumberFormatException | IOException e)  {
            // A field that is not a number ends reading, and the values parsed before it are kept.
            _ts.TechLog("Exception reading csv file: " + e.getMessage());
		} 
		finally {
			if (br != null) {
				try {
					br.close();
				}
			    catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		

		// Only the temporary copy is deleted and never the source file.
		if (inJar == false) {
			try {
				Files.delete(tmpFile);
			}
			catch (IOException e) {
	            _ts.TechLog("Exception deleteing file: " + e.getMessage());
			}
		}

		return(valuesList);
	
	} 
	
	
	/**
	 * Follows the same copy, read and delete steps as ReadValues but always reads from disk. Every
	 * non-blank field is kept as text, duplicates included, and Technologies lines get no special
	 * handling.
	 */
	protected static List<String>  ReadStrings(String file_name) {
		List<String> valuesList = new ArrayList<String>();
		
		Path fileName = Paths.get(file_name);
		Path tmpFile =  Paths.get(fileName + ".txt");
		
		CopyOption[] options = new CopyOption[]{
			      StandardCopyOption.REPLACE_EXISTING,
			      StandardCopyOption.COPY_ATTRIBUTES
			    }; 
		
		try {
			 Files.copy(fileName,tmpFile, options);
			 
		} catch (IOException e1) {
			 _ts.TechLog("Exception copying file: " + e1.getMessage());

		}

        _ts.TechLog("****Reading in values from " + fileName);

  
		
		BufferedReader br = null;
		String line = "";
		String cvsSplitBy = ",";
		String[] values = new String[1024];

		try {
			br = new BufferedReader(new FileReader(tmpFile.toString()));
			while ((line = br.readLine()) != null) {
				if (!line.startsWith("***")) {

					// use comma as separator
					values = line.split(cvsSplitBy);

					for (int i=0; i <  values.length; i++) {
						
						if (values[i].equals(" ") || values[i].equals("")) {
							//do not need anything
						}
						else {
							valuesList.add(values[i]);
							
						}
					}
				}
			}

		}
		catch (FileNotFoundException e) {
			// Read failures are printed, and the list gathered so far is returned.
			e.printStackTrace();
		}
		
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		File file = new File(tmpFile.toString());
		file.delete();

		
		return(valuesList);
	
	}
}
