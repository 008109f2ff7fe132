/*
 * Collects a receiver's identity strings by sending five queries and catching the replies through
 * the shared frame and error listeners. The constructor registers the listeners and calls QueryRX,
 * which waits for the date-code reply, while setFrame fills the fields from replies carrying this
 * receiver's device ID. Callers then wait on waitForFrames, which any incoming frame sets.
 */
package sg.com.pellevio.BandScan;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.Errors;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverListener;
import sg.com.pellevio.mrxapi.SetErrorEvent;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;

public class ReceiverInfo implements SetFrameEvent, SetErrorEvent {
	
	public String Version, Model, FpgaVersion, SerialNumber, Option;
	
	private MrxReceiver _receiver;
    private static Log _ts;
	protected BoolSem waitForFrames = new BoolSem();
    protected BoolSem waitForInfo = new BoolSem();

	
	public ReceiverInfo(MrxReceiver device) {
		
		_receiver = device;
		
		// These defaults remain when a reply never arrives; SerialNumber starts as a non-null "0",
		// so callers can call equals on it.
		Version = "";
		Model = "";
		Option = "";
		FpgaVersion = "0";
		SerialNumber = "0";
		
	    MrxReceiver.addSetFrameListener(this);
	    ReceiverListener.addErrorListener(this);

	    _ts = MainForm.Ts;

        waitForFrames.clear();
	    
	    QueryRX();
	    
	}

	public void QueryRX() {
		
		 _receiver.command.getFpgaRevision();
		 _receiver.command.getModel();
		 _receiver.command.getSerialNumber();
         _receiver.command.getOption();
		 _receiver.command.getDateCode();
		 // The date code is answered last; its frame sets waitForInfo once every answer is in.
		 waitForInfo.boolWait(2000);


	}


	@Override
	public void setFrame(FrameBase frame) {
		
		// Set before the device check, so a frame from any receiver releases waitForFrames.
		waitForFrames.set();
		
		// Listeners are shared, so only this receiver's replies fill its fields.
		if (!(frame instanceof CommandFrame) || frame._deviceId != _receiver.deviceId)
			return;
		
		//Get information needed from Receiver
		CommandFrame commandFrame = (CommandFrame)frame;
		
		System.out.println("Command Frame " + commandFrame.Command + " Response " + commandFrame.Response.toString());
		
		switch(commandFrame.Command)
		{
		   case Packet.GET_DATE_CODE:
			   Version = commandFrame.Response.toString();
			   waitForInfo.set();
			   break;
		   case Packet.GET_FPGA_REVISION:				   
			   // The decimal reply is stored as hex, so "255" becomes "ff".
			   FpgaVersion = Integer.toHexString(Integer.parseInt(commandFrame.Response.toString()));
			   break;
		   case Packet.GET_SERIAL_NUMBER:
			   SerialNumber = commandFrame.Response.toString();
			   break;
		   case Packet.GET_MODEL:
			   Model = commandFrame.Response.toString();
			   break;
		   case Packet.GET_OPTION:
			   Option = commandFrame.Response.toString();
			   break;
		   default:
			   break;
		}
		
		
	}


	@Override
	public void setError(int deviceId, int measId, int errorCode) {
	    System.out.println("Receiver ERROR " + Errors.getMessage(errorCode));
	    _ts.TechLog("Receiver ERROR " + Errors.getMessage(errorCode));
		MainForm.theStatus.StatusSetText("Receiver ERROR " + Errors.getMessage(errorCode));


	}
	

}
