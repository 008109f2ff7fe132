/*
 * Holds identity strings for one receiver, filled asynchronously. The constructor registers this
 * object as a global frame and error listener and then sends four queries, and setFrame stores
 * each reply as it arrives. Until a reply comes, the fields keep their defaults: empty for Version
 * and Model, "0" for FpgaVersion and SerialNumber.
 */
package sg.com.pellevio.MRXScan;

import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverListener;
import sg.com.pellevio.mrxapi.SetErrorEvent;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;

public class ReceiverInfo implements SetFrameEvent, SetErrorEvent {
	
	public String Version;
	public String Model;
	public String FpgaVersion;
	public String SerialNumber;
	private MrxReceiver _receiver;
	
	public ReceiverInfo(MrxReceiver rec) {
		
		_receiver = rec;
		Version = "";
		Model = "";
		FpgaVersion = "0";
		SerialNumber ="0";
		// Listeners are registered statically, so setFrame keeps only this receiver's frames.
		MrxReceiver.addSetFrameListener(this);
		ReceiverListener.addErrorListener(this);
		// The queries go out only after registration, so no reply can arrive before the listener
		// is in place.
		QueryRX();
		
	}
	
	/**
	 * Can be called again to refresh; each reply overwrites its field.
	 */
	public void QueryRX() {
		_receiver.command.getFpgaRevision(); 
		_receiver.command.getDateCode();
		_receiver.command.getModel();
		_receiver.command.getSerialNumber();
		
	}

	@Override
	public void setFrame(FrameBase f) {
		if(!(f instanceof CommandFrame) || f._deviceId != _receiver.deviceId)
			return;
		
		CommandFrame cf=(CommandFrame) f;
		System.out.println("Command Frame " + cf.Command + " Response "+cf.Response.toString());
		// Date-code replies are stored in Version; any command not listed is ignored.
		switch (cf.Command){
			case Packet.GET_SERIAL_NUMBER:
				SerialNumber = cf.Response.toString();
				break;
			case Packet.GET_DATE_CODE:
				Version = cf.Response.toString();
				break;
			case Packet.GET_MODEL:
				Model = cf.Response.toString();
				break;
			case Packet.GET_FPGA_REVISION:
				FpgaVersion = cf.Response.toString();
				break;
		}
	}

	@Override
	public void setError(int deviceId, int measId, int errorCode) {
		
	}
}
