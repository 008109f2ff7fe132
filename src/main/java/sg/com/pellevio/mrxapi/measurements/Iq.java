/*
 * Runs an IQ capture measurement and turns its result packets into header, sample-data and end
 * frames. On creation it registers itself as a frame listener and asks the receiver for model,
 * option, serial number and date code; the replies, and any GPS fixes, arrive through setFrame and
 * are cached in fields. sendCommand records the capture start time on a single sweep, and
 * handlePacket copies the cached values into the header frame. The header must come before data
 * packets, since it resets the sample counter and stores the total used for progress.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.IqData;
import sg.com.pellevio.mrxapi.frames.IqEnd;
import sg.com.pellevio.mrxapi.frames.IqHeader;
import sg.com.pellevio.mrxapi.frames.StringResponse;

public class Iq extends Measurement implements SetFrameEvent
{
	private double _latitude;
	private double _longitude;
	private String _serialNumber;
	private String _model;
	private String _option;
	private String _dateCode;
	/**
	 * Set only when a single sweep goes through sendCommand; it stays null otherwise and is copied
	 * into the header as is.
	 */
	private Date _startOfCapture;
	/**
	 * _numberOfSamples comes from the latest header, and _sampleCount is the running total of
	 * samples seen since that header.
	 */
	private long  _numberOfSamples;
	private int _sampleCount;
	
	/**
	 * Property key under which a capture comment string is looked up; a non-String value stored
	 * there makes the cast throw.
	 */
	private static final int COMMENT_KEY = 31402;   
	
	public Iq(ReceiverCom receiver,int measNum)
	{
		super( receiver,measNum);
		super.createMeasurement(MeasurementTypes.IQ);
		
		// Registered before the four requests are sent, so setFrame can receive their replies.
		MrxReceiver.addSetFrameListener(this);

		// Get info for Iq Header first (model, option, serial number, date code)
		_receiver.sendCommand(Packet.GET_MODEL);
		_receiver.sendCommand(Packet.GET_OPTION);
		_receiver.sendCommand(Packet.GET_SERIAL_NUMBER);
		_receiver.sendCommand(Packet.GET_DATE_CODE);
	}
	
	@Override 
	public void sendCommand(int command)
	{
		// Override the single sweep command
		if(command == SINGLE_SWEEP)
		{
		    _receiver.singleSweep(measurementId);
			_startOfCapture = new Date();
		}
		else
		{
			// Pass all the others on
			super.sendCommand(command);
		}
	}
	
	
	public List<FrameBase> handlePacket(Packet packet)
	{
		int resultType = packet.Arg & 0x0f;		
		int measId = packet.Arg >> 4;
		
		List<FrameBase> ret = new ArrayList<FrameBase>(1);
		
		// Only result type 15 is decoded; any other type, or a common type other than 0 to 2,
		// returns an empty list without calling the base class.
		if (resultType == 15)
		{
			int commonType =  packet.Data.getInt();
			switch (commonType) 
			{
			case 0:
				{				
					_sampleCount = 0;
					IqHeader f = new IqHeader(_receiver._deviceId,measId);
					f.getPacketData(packet.Data);
					
					// Add values we captured 
					f.Latitude = _latitude;
					f.Longitude = _longitude;
					f.Model = _model + " " + _option;
					f.SerialNumber = _serialNumber;
					// The date code reply is parsed as a decimal integer, so non-numeric text
					// throws NumberFormatException; with no reply yet the header gets 0.
					if ( _dateCode != null)
						f.DateCode = Integer.parseInt(_dateCode);
					else
						f.DateCode = 0;
					f.Revision = 0;
					f.TimeOfCapture = _startOfCapture;
					f.DataFormat = 1;
					f.OverflowCount = 0;
					
					_numberOfSamples = f.NumberOfSamples;
					
					
					String comment = (String) _measurementProperties.get(Iq.COMMENT_KEY);
					if ( comment  == null)
						f.Comments = "";
					else
						f.Comments = comment;

					ret.add(f);
					return ret;
				}

			case 1:
				{		
					IqData f = new IqData(_receiver._deviceId,measId);

					// Update IQ capture progress
					_sampleCount += (packet.Data.remaining() / 4) - 1;
				    f.Progress = (float) _sampleCount / (float) _numberOfSamples;
					
					f.getPacketData(packet.Data);

					ret.add(f);
					return ret;
				}

			case 2:
				{		
				    IqEnd e = new IqEnd(_receiver._deviceId,measId);
					ret.add(e);
					return ret;
				}
			}
		}
	
		return ret;
	}

	public void setFrame(FrameBase frame)
	{
		if(frame instanceof GpsFrame)
		{
			GpsFrame f = (GpsFrame)frame;
			// The latest fix wins; the next header uses whatever position was last received.
			_latitude = f.Lat;
			_longitude = f.Lon;
		}

		if(frame instanceof CommandFrame)
		{
			CommandFrame cf = (CommandFrame)frame;
			
			switch(cf.Command)
			{
			case Packet.GET_SERIAL_NUMBER:
				{
					// Replies to these four commands must be StringResponse, or this cast
					// throws ClassCastException.
					StringResponse sr = (StringResponse)cf.Response;
					_serialNumber = sr.toString();
					break;
				}
			case Packet.GET_MODEL:
				{
					StringResponse sr = (StringResponse)cf.Response;
					_model = sr.toString();		
					break;
				}
			case Packet.GET_OPTION:
				{
					StringResponse sr = (StringResponse)cf.Response;
					_option = sr.toString();
					break;
				}
			case Packet.GET_DATE_CODE:
				{
					StringResponse sr = (StringResponse)cf.Response;
					_dateCode = sr.toString();
					break;
				}
			}
		}
	}
}
