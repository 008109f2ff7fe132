/*
 * Opens connections to up to two receivers from a list of candidate ports and publishes them in
 * the static Rmap list that the loggers read. Ports 0 and 1 are tried for slots 0 and 1, and a
 * third port, when listed, is tried for whichever slot failed, slot 0 first. Each connected
 * receiver gets a ReceiverMapping with its port, serial number, an empty active-id list and 32
 * allowed measurement ids. Rmap is replaced on every construction, while RxPorts is static and
 * only appended to.
 */
package sg.com.pellevio.MRXScan;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.common.Utils;
import sg.com.pellevio.mrxapi.MrxReceiver;

public class MapReceiver {
	private static Logger logger = Logger.getLogger("sg.com.pellevio.MapReceiver");
	/**
	 * Entries follow connection order: if only slot 1 connects, its mapping sits at index 0, so
	 * get(0) and get(1) give positions, not slots.
	 */
	public static List<ReceiverMapping>  Rmap;
	protected static List<String> RxPorts = new ArrayList<>();
	
	/**
	 * foundPorts must hold at least one entry, since get(0) is read unconditionally. A port counts
	 * as connected only when construction does not throw and opened is true.
	 */
	public MapReceiver(List<String>foundPorts) {
		
		MrxReceiver rx0;
		MrxReceiver rx1;
		boolean notConnected0;
		boolean notConnected1;

		rx0 = null;
		rx1 = null;
		// The port each slot's receiver is open on; a slot that takes the third port records it.
		String port0 = foundPorts.get(0);
		String port1 = foundPorts.size() > 1 ? foundPorts.get(1) : null;
		Rmap = new ArrayList<>();
		notConnected0 = true;
		notConnected1 = true;

		try{
			rx0 = new MrxReceiver(foundPorts.get(0));
		} catch (Exception ex){
			logger.info("Can not connect to receiver0 " + ex);
		}
		
		if (rx0 == null || !rx0.opened) {
			logger.info("Can not connect to receiver0 on port " + foundPorts.get(0));
		} else {
			notConnected0 = false;
			RxPorts.add(foundPorts.get(0));
		}
		
		System.out.println("Found ports " + foundPorts.size());
		if (foundPorts.size() > 1) {

			try{
			System.out.println("Try Receiver 1");
				rx1 = new MrxReceiver(foundPorts.get(1));
			} catch (Exception ex){
				logger.info("Can not connect to receiver1 " + ex);
				System.out.println("Can not connect to receiver1 " + ex);
			}

			if (rx1 == null || !rx1.opened) {
				logger.info("Can not connect to receiver1 on port " + foundPorts.get(1));
				System.out.println("Can not connect to receiver1 on port " + foundPorts.get(1));
			} else {
				System.out.println("Added Receiver 1");
				notConnected1 = false;
				RxPorts.add(foundPorts.get(1));
			}
		}	

		// If both of the first two ports failed, slot 0 takes the third port first and slot 1 then
		// also tries that same port.
		if (foundPorts.size() > 2) {
			
			if (notConnected0)
			{
				try{
					rx0 = new MrxReceiver(foundPorts.get(2));
				} catch (Exception ex){
					logger.info("Can not connect to receiver " + ex);
				}
				
				if (rx0 == null || !rx0.opened) {
					logger.info("Can not connect to receiver ");
				} else {
					notConnected0 = false;
					port0 = foundPorts.get(2);
					RxPorts.add(foundPorts.get(2));
				}
			}
			if (notConnected1)
			{
				try{
					rx1 = new MrxReceiver(foundPorts.get(2));
				} catch (Exception ex){
					logger.info("Can not connect to receiver " + ex);
				}

				if (rx1 == null || !rx1.opened) {
					logger.info("Can not connect to receiver ");
				} else {
					notConnected1 = false;
					port1 = foundPorts.get(2);
					RxPorts.add(foundPorts.get(2));
				}
			}
		}	
		
		Utils.pause(10);
		
		// With no receiver, Rmap stays an empty list and the NO_RECEIVER_FOUND event is the only
		// signal to callers.
		if(notConnected0  && notConnected1)
		{
			StatusEvents.fireScanEvent(StatusEvents.NO_RECEIVER_FOUND, "Can not connect to receiver");
			logger.info("Can not connect to receiver on any port ");
			return;
		}
		
		if (rx0 != null && !notConnected0 ) {
			
			
			ReceiverMapping map0 = new ReceiverMapping();
			map0.ComPort = port0;
			map0.Receiver = rx0;
			map0.SerialNumber = rx0.command.getSerialNumber();
			map0.MeasID = new ArrayList<Integer>();
			map0.AvailableIDs = new ArrayList<Integer>();
			// Both receivers get ids 0 to 31, but slot 0 lists them descending and slot 1
			// ascending, so the first entry is 31 for slot 0 and 0 for slot 1.
			for (int count = 31; count >= 0; count--) map0.AvailableIDs.add(count);
			logger.info("Receiver 0" +map0.ComPort);
			Rmap.add(map0);
			
		}
		if (rx1 != null && !notConnected1)
		{
			ReceiverMapping map1 = new ReceiverMapping();
			map1.ComPort = port1;
			map1.Receiver = rx1;
			map1.SerialNumber = rx1.command.getSerialNumber();
			map1.MeasID = new ArrayList<Integer>();
			map1.AvailableIDs = new ArrayList<Integer>();
			for (int count =0; count < 32; count++) map1.AvailableIDs.add(count);
			logger.info("Receiver 1" +map1.ComPort);
			Rmap.add(map1);
		}
		Utils.pause(1);

	}

	/**
	 * An inner, non-static class, so instances need an enclosing MapReceiver, as the constructor
	 * provides. Model and Option are filled in later by DataLoggerSingle.
	 */
	public class ReceiverMapping {
		public String 				ComPort;
		public MrxReceiver  		Receiver;
		public Boolean	 			Master;
		public String  				Model;
		public String  				Option;
		public String  				SerialNumber;
		public List<Integer>  		MeasID;		 	// list of active meas on a receiver
		public List<Integer>  		AvailableIDs; 	// list of what measID are allowable on the receiver
		
	}
}
