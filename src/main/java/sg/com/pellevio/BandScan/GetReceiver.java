/*
 * Finds serial ports that answer as receivers, opens up to two of them, reads each one's identity,
 * puts the receiver whose serial number matches BandScan.MasterRX first and sets the output mode
 * of a pair. FindReceiver polls MrxReceiver.findReceiverPorts once a second until a port appears,
 * then builds a MapReceiver, whose constructor opens the ports and fills Rmap with one
 * ReceiverMapping per opened receiver. FindReceiver then queries each mapped receiver through
 * ReceiverInfo and copies the answers into its mapping. Callers read the result through MapRX,
 * whose Rmap holds zero, one or two entries.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.common.Utils;
import sg.com.pellevio.mrxapi.MrxReceiver;

public class GetReceiver {
	
	/**
	 * Set by FindReceiver and null until it has run.
	 */
	public MapReceiver MapRX;
	
	public GetReceiver() {
		
	}

	
	
	public void FindReceiver() {
		
		
		
	 
 		// Counts empty polls; a non-zero count adds an extra settling wait before the ports are
 		// opened.
 		int receiverFailures = 0;
 		// NO_RECEIVER_FOUND is fired only on the first empty poll, while a NO_LED progress event
 		// goes out on every one.
 		boolean noReceiver = false;
 		List<String> foundPort;
 		
 		// Has no limit, so the call blocks for as long as no receiver port is listed.
 		while (true) {
 			
 			foundPort = MrxReceiver.findReceiverPorts();
 			
 			if (foundPort.size() > 0)
 				break;
 			else {
 				
 				if (noReceiver == false) {
 					StatusEvents.fireScanEvent(StatusEvents.NO_RECEIVER_FOUND, "No receiver found at startup.");
 					noReceiver = true;
 					
 				}
 				
 				receiverFailures++;
 		        StatusEvents.fireScanEvent(StatusEvents.NO_LED, "No receiver found: " + receiverFailures);
				Utils.pause(1.0);

 			}
 		}
 		
 		StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Found port so move on");
 		StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Continuing to start.");
 		
 		// When the receiver appeared only after some failed polls, wait nine more seconds before
 		// opening it.
 		if (receiverFailures > 0) {
			Utils.pause(9.0);

		}
 		
		MapRX = new MapReceiver(foundPort);
		if (MapRX.Rmap.isEmpty()) return;		// no port held a receiver

		
		//Upgrade firmware
        MrxReceiver Receiver = MapRX.Rmap.get(0).Receiver;
        // disableUpgrade is fixed at true, so the _abort flag on each receiver's _updateFirmware
        // is set before that receiver is queried.
        boolean disableUpgrade = true;
		if (disableUpgrade) {
            Receiver._updateFirmware._abort = true;
        }
        // ReceiverInfo sends its queries in its constructor; boolWait then blocks until its
        // listener has seen a frame, after which waitForInfo is cleared.
        ReceiverInfo rxInfo = new ReceiverInfo(MapRX.Rmap.get(0).Receiver);
        rxInfo.waitForFrames.boolWait();
        rxInfo.waitForInfo.clear();
	    // If the replies did not arrive within QueryRX's wait, these keep ReceiverInfo's defaults,
	    // such as SerialNumber "0".
	    MapRX.Rmap.get(0).Model = rxInfo.Model;
	    MapRX.Rmap.get(0).Option = rxInfo.Option;
	    MapRX.Rmap.get(0).SerialNumber = rxInfo.SerialNumber;
	    MapRX.Rmap.get(0).Version = rxInfo.Version;
	    MapRX.Rmap.get(0).FpgaVersion = rxInfo.FpgaVersion;
         
        if (MapRX.Rmap.size() > 1) {
            if (disableUpgrade) {
                MapRX.Rmap.get(1).Receiver._updateFirmware._abort = true;
            }

	        rxInfo = new ReceiverInfo(MapRX.Rmap.get(1).Receiver);
	        rxInfo.waitForFrames.boolWait();
	        rxInfo.waitForInfo.clear();
		    MapRX.Rmap.get(1).Model = rxInfo.Model;
		    MapRX.Rmap.get(1).Option = rxInfo.Option;
		    MapRX.Rmap.get(1).SerialNumber = rxInfo.SerialNumber;
		    MapRX.Rmap.get(1).Version = rxInfo.Version;
		    MapRX.Rmap.get(1).FpgaVersion = rxInfo.FpgaVersion;

        }
              
        // Moves the master to the front: with [A, B] and B matching MasterRX, add(0, B) gives [B,
        // A, B] and remove(2) drops the old B, leaving [B, A].
        if (MapRX.Rmap.size() > 1) {
		  if (MapRX.Rmap.get(1).SerialNumber.equals(BandScan.MasterRX)) {
			  MapRX.Rmap.add(0, MapRX.Rmap.get(1));
			  MapRX.Rmap.remove(2);
		  }
	   }
		
  	   // Only the front entry is marked; when neither serial number matches MasterRX, Master stays
  	   // null for both entries.
  	   if (MapRX.Rmap.get(0).SerialNumber.equals(BandScan.MasterRX)) {
			  MapRX.Rmap.get(0).Master = true;
			  StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Receiver " + MapRX.Rmap.get(0).SerialNumber + " is Master " + " on " + MapRX.Rmap.get(0).ComPort);
	   }
		

  	   // The settings are applied only to a pair: the front receiver gets internalOutput (2) and
  	   // the other gets external (3), while a lone receiver keeps its current setting.
  	   int internalOutput = 2;
  	   int external = 3;
	   if (MapRX.Rmap.size() > 1) {
		  MapRX.Rmap.get(0).Receiver.setProperty(637, internalOutput);
		  MapRX.Rmap.get(1).Receiver.setProperty(637, external);
	   }

		
	}
	
	/**
	 * Opens receivers on the listed ports and records each one that opens. Ports 0 and 1 are tried
	 * first, and a third listed port is tried for whichever of the two failed.
	 */
	public class MapReceiver {
		/**
		 * Holds at most two entries, receiver0's first and then receiver1's, each present only if
		 * that receiver opened.
		 */
		public List<ReceiverMapping> Rmap;
	
		public class ReceiverMapping {
			public  String  ComPort;
			protected String SerialNumber;
			protected String Model;
			protected String Option;
			protected String Version;
			protected String FpgaVersion;
			public MrxReceiver Receiver;
			protected Boolean  Master;
			protected List<Integer>  MeasID;
			protected List<Integer>  AvailableIDs;
		}
		
		/**
		 * Ports that opened, in the order they succeeded.
		 */
		protected List<String> RxPorts = new ArrayList<String>();

		@SuppressWarnings("unused")
		protected MapReceiver(List<String> foundPorts) {
				
			MrxReceiver receiver0 = null;
			MrxReceiver receiver1 = null;
					
			Rmap = new ArrayList<ReceiverMapping>();
			
			// Each flag stays true until its receiver opens; a receiver counts as open only when
			// it is non-null and its opened flag is true.
			boolean noReceiver0 = true;
			boolean noReceiver1 = true;

			try {
				// foundPorts is not empty here, because FindReceiver builds this only after a poll
				// that returned at least one port.
				receiver0 = new MrxReceiver(foundPorts.get(0));
			}
			catch (Exception e) {
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver0 " +  e);

			}
			if (receiver0 == null || receiver0.opened == false) {
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver0 on port " + foundPorts.get(0));

			}
			else {
				noReceiver0 = false;
				RxPorts.add(foundPorts.get(0));
			}
	
			System.out.println("Found ports " + foundPorts.size()) ;
			
			if (foundPorts.size() > 1) {
				try {
					System.out.println("Try Receiver 1");
					receiver1 = new MrxReceiver(foundPorts.get(1));
				}
				catch (Exception e) {
					StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver1 " + e);
					System.out.println("Can not connect to receiver1 " + e);
				}
				if (receiver1 == null || receiver1.opened == false) {
				    StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver1 on port " + foundPorts.get(1));
				    System.out.println("Can not connect to receiver1 on port " + foundPorts.get(1));
			    }
			    else {
			    	System.out.println("Added Receiver 1");
			    	noReceiver1 = false;
				    RxPorts.add(foundPorts.get(1));
			    }
			}

			// When both of the first ports failed, port 2 is tried for receiver0 first and then
			// tried again for receiver1.
			if (foundPorts.size() > 2) {
				if (noReceiver0) {
			   	    try {
					   receiver0 = new MrxReceiver(foundPorts.get(2));
			         } 
				     catch (Exception e) {
					     StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver " + e);
			        }
				    if (receiver0 == null || receiver0.opened == false) {
				    	StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver ");
			        }
			        else {
				        noReceiver0 = false;
				        RxPorts.add(foundPorts.get(2));
			        }
			    }
				if (noReceiver1) {
					try {
						receiver1 = new MrxReceiver(foundPorts.get(2));
				    }
				    catch (Exception e) {
				    	StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver " + e);

				    }
				    if (receiver1 == null || receiver1.opened == false) {
				    	StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver ");

				    }
				    else {
				    	noReceiver1 = false;		    	
				    	RxPorts.add(foundPorts.get(2));
				    }
				}
			}
				
			// Ten-second pause after opening and before the mappings are built.
			Utils.pause(10.0);
							
			// Rmap is left empty, which FindReceiver checks before it queries anything.
			if (noReceiver0 && noReceiver1) {
				StatusEvents.fireScanEvent(StatusEvents.NO_RECEIVER_FOUND, "Can not connect to receiver");
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Can not connect to receiver on any port ");
				return;
			}
				

			if (receiver0 != null && noReceiver0 == false) {
				ReceiverMapping tmp = new ReceiverMapping();
				
				tmp.ComPort = foundPorts.get(0);
				tmp.Receiver = receiver0;			
				
				tmp.MeasID = new ArrayList<Integer>();
				tmp.AvailableIDs = new ArrayList<Integer>();
			
			   //Set up Available IDs for this receiver
				for (int count = 31; count >= 0; count--) {
					tmp.AvailableIDs.add(count);
				}
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Receiver 0 " + tmp.ComPort);
				Rmap.add(tmp);

			}
				
			if (receiver1 != null && noReceiver1 == false) {
					
				ReceiverMapping tmp1 = new ReceiverMapping();
					
				tmp1.ComPort = foundPorts.get(1);			
				tmp1.Receiver = receiver1;			
				tmp1.MeasID = new ArrayList<Integer>();
				tmp1.AvailableIDs = new ArrayList<Integer>();
			
			   //Set up Available IDs for this receiver
				for (int count = 0; count < 32; count++) {
					tmp1.AvailableIDs.add(count);
				}
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Receiver 1 " + tmp1.ComPort);
				Rmap.add(tmp1);
			}

			Utils.pause(1.0);
				
			

		}



	} 
	
}
