/*
 * Finds the attached receivers, sets the firmware-update abort flag on the first one and on a
 * second if there is one, then reports each receiver's identity as status events and disposes of
 * it. Constructing the object only fires a "Running Reboot." event; all the work happens in Start.
 * Every message except the failure one is sent with NOLED.
 */
package sg.com.pellevio.MrxMain;

import sg.com.pellevio.BandScan.GetReceiver;
import sg.com.pellevio.BandScan.ReceiverInfo;
import sg.com.pellevio.common.StatusEvents;

public class RebootRX {
	private GetReceiver _gr;
	private ReceiverInfo _receiverInfo0;
	private ReceiverInfo _receiverInfo1;

	public RebootRX() {
		StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Running Reboot.");
	}

	public void Start() {
		_gr = new GetReceiver();
		_gr.FindReceiver();
		// Only receiver 0 is checked for being opened. An empty map or a closed first receiver
		// ends the run with a single NORECEIVER event, and no flags are set.
		if (_gr.MapRX.Rmap.isEmpty() || !_gr.MapRX.Rmap.get(0).Receiver.opened) {
			StatusEvents.fireScanEvent(PowerMonitor.NORECEIVER, "Can not connect to receiver");
			return;
		}

		// Both abort flags are set before any ReceiverInfo is built, so neither receiver is read
		// while its flag is still clear.
		_gr.MapRX.Rmap.get(0).Receiver._updateFirmware._abort = true;
		if (_gr.MapRX.Rmap.size() > 1) {
			_gr.MapRX.Rmap.get(1).Receiver._updateFirmware._abort = true;
		}
		// The fields read from ReceiverInfo are sent as separate events, each tagged with a short
		// key ("#MD", "#OP", "#SN", "#FPGA", "#VR", "#COM").
		_receiverInfo0 = new ReceiverInfo(_gr.MapRX.Rmap.get(0).Receiver);
		StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #MD "+_receiverInfo0.Model);
		StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #OP "+_receiverInfo0.Option);
		StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #SN "+_receiverInfo0.SerialNumber);
		StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #FPGA "+_receiverInfo0.FpgaVersion);
		StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #VR "+_receiverInfo0.Version);
		StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #COM "+_gr.MapRX.Rmap.get(0).ComPort);
	    // Receiver 0 is disposed of only after all of its fields have been reported. Receiver 1
	    // then goes through the same steps.
	    _gr.MapRX.Rmap.get(0).Receiver.Dispose();
	    if (_gr.MapRX.Rmap.size() > 1) {
	    	_receiverInfo1 = new ReceiverInfo(_gr.MapRX.Rmap.get(1).Receiver);
	    	StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #MD "+_receiverInfo1.Model);
			StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #OP "+_receiverInfo1.Option);
			StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #SN "+_receiverInfo1.SerialNumber);
			StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #FPGA "+_receiverInfo1.FpgaVersion);
			StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #VR "+_receiverInfo1.Version);
			StatusEvents.fireScanEvent(PowerMonitor.NOLED, "Reboot #COM "+_gr.MapRX.Rmap.get(1).ComPort);
			_gr.MapRX.Rmap.get(1).Receiver.Dispose();
	    }       
	}
}
