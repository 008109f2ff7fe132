package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.GpsSatelliteFrame;

/**
 * Gps measurement type.
 */
public class Gps extends Measurement
{
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.Gps");
	private BoolSem _packetFound = new BoolSem();

	public BoolSem ThreeDLock = new BoolSem();
	private GpsAiding _gpsAiding;

	protected final static byte SYNC1 = (byte)0xb5;
	protected final static byte SYNC2 = (byte)'b';

	private ByteBuffer _payload; // Payload.
	private int _timeStamp; // MonoTick
	private Gps.States _state; // Decoding state.
	//-- Packet decoding vars.
	private int _calculatedCkA;
	private int _calculatedCkB;
	private byte _classId;
	private byte _id;
	private int _payloadLength;
	private int _payloadLengthSave; // Keep this until finished decoding. 
	private int _ckA;
	private int _ckB;

	//-- Data Set map (track fragments of data sets).
	private int _dataSetBits; // Bit map of received packets

	//-- received data.
	private double _lat;
	private double _lon;
	private float _altitude;
	private int _itow;
	private byte _fixType;
	private float _pdop;
	private float _tdop;
	private float _vdop;
	private float _hdop;
	private int _antennaStatus;

	private byte _satellitesVisible;
	private byte _satellitesTracked;
	private Date _time;
	private double _heading;
	public static float _velocity;
	private float _percentComplete;

	private List<FrameBase> _framesToReturn = new ArrayList<FrameBase>(5);

	// Used to route GPS packets.
	private static final byte CLASS_NAV = 0x01;
	private static final byte CLASS_RXM = 0x02;
	private static final byte CLASS_INF = 0x04;
	private static final byte CLASS_ACK = 0x05;
	private static final byte CLASS_CFG = 0x06;
	private static final byte CLASS_MON = 0x0A;
	protected static final byte CLASS_AID = 0x0B;
	private static final byte CLASS_TIM = 0x0D;
	
	private static final byte NAV_DOP = 0x04;
	private static final byte NAV_POSLLH = 0x02;
	private static final byte NAV_SOL = 0x06;
	private static final byte NAV_STATUS = 0x03;
	private static final byte NAV_SVINFO = 0x30;
	private static final byte NAV_TIMEGPS = 0x20;
	private static final byte NAV_VELNED = 0x12;
	
	private static final byte RXM_SVSI = 0x20;
	
	private static final byte MON_HW = 0x09;
	
	protected static final byte AID_ALM = 0x30;
	protected static final byte AID_ALPSRV = 0x32;
	protected static final byte AID_ALP = 0x50;
	protected static final byte AID_DATA = 0x10;
	protected static final byte AID_EPH = 0x31;
	protected static final byte AID_HUI = 0x02;
	protected static final byte AID_INI = 0x01;
	protected static final byte AID_REQ = 0x00;

	// ** UBX constant literals used.

	// Parity.
	private static final int PARITY_NONE = 0;
	// Flow control.
	private static final int FLOWCONTROL_NONE = 0;
	// Baud rates.
	private static final int LOW_BAUDRATE = 9600;
	private static final int HIGH_BAUDRATE = 115200;

	/***********************************************
	 *  Class and Id constants
	 *  Class:  UBX_MSG_CLASS_xxxx
	 *  Id:     UBX_MSG_ID_xxxx
	***********************************************/
	private static final byte ClassIds_NAV = 0x01;			// Message Class
	private static final byte ClassIds_RXM = 0x02;			// Message Class
	private static final byte ClassIds_CFG = 0x06;			// Message Class
	private static final byte ClassIds_MON = 0x0A;			// Message Class
	private static final byte ClassIds_AID = 0x0B;			// Message Class
	
	private static final byte CfgMessageIds_PRT = 0x00;		// Message Id within Class
	private static final byte CfgMessageIds_MSG = 0x01;		// Message Id within Class
	
	private static final byte NavMessageIds_POSLLH = 0x02;	// NAV-POSLLH (Position) Message Id within Class
	private static final byte NavMessageIds_DOP = 0x04;		// NAV-DOP (Dilution of Precision) Message Id within Class
	private static final byte NavMessageIds_SOL = 0x06;		// NAV-SOL (Navigation Solution Information) Message Id within Class
	private static final byte NavMessageIds_STATUS = 0x03;	// NAV-STATUS Message Id within Class
	private static final byte NavMessageIds_SVINFO = 0x30;	// NAV-SVINFO Message Id within Class
	private static final byte NavMessageIds_VELNED = 0x12;	// NAV-VELNED (Velocity) Message Id within Class
	
	private static final byte MonMessageIds_HW = 0x09;		// HW Message Id within Class
	
	private static final byte RxmMessageIds_SVSI = 0x20;	// SVSI (Space Vehicle System Info) Message Id within Class
	private static final byte AidMessageIds_DATA = 0x10;

	/**
	 *  Constructor
	 * 
	 * @param receiver
	 * @param measNum
	 */
	public Gps(ReceiverCom receiver, int measNum)
	{
		// Base fields.
		super(receiver, measNum);
		measurementId = Packet.GPS; // GPS measurement id.

		// Signal receipt of packet (private to Gps)
		_packetFound.clear();
		ThreeDLock.clear();

		// Allocate payload.
		_payload = ByteBuffer.allocate(1024);
		_payload.order(ByteOrder.LITTLE_ENDIAN);

		// Initial decoding state is looking for Sync1.
		_state = States.SYNC1;
	}

	/**
	 * Turn off aiding.
	 */
	public void stop()
	{
		if (_gpsAiding != null)
		{
			_gpsAiding.stopAiding();
		}
	}

	/**
	 * New packet. The GPS data it holds is decoded into frames.
	 */
	@Override
	public List<FrameBase> handlePacket(Packet packet)
	{
		// Pick off the timestamp.
		_timeStamp = packet.Data.getInt();

		// Pick off the payload length
		int length = packet.Data.getInt();

		// Make frames.
		List<FrameBase> frames = decodeData(packet.Data, length);

		// Handle 1PPS timestamp & driver data.
		for (Iterator<FrameBase> i = frames.iterator(); i.hasNext();)
		{
			FrameBase frame = i.next();
			if (frame instanceof GpsFrame)
			{
				GpsFrame gpsFrame = (GpsFrame)frame;
				// Replace a negative GPS time with the current time before sending the one pps time.
				if (gpsFrame.GpsTime != null)
				{
					// A negative GPS time is replaced by the current time, so the 1PPS message
					// never carries a time before the Java epoch.
					if (gpsFrame.GpsTime.getTime() < 0)
					{
						gpsFrame.GpsTime = new Date();
					}
				}
				_receiver.sendOnePpsTime(_timeStamp, gpsFrame.GpsTime);
				// Send over ground speed to alter sensitivity.
				_receiver.sendDriverParameter(1000, (float) gpsFrame.Velocity);
			}
		}

		// Pass back the corresponding GPS frames.
		return frames;
	}

	//------------------------ Private methods ------------

	// Pull apart the data from the packet into frames
	private List<FrameBase> decodeData(ByteBuffer data, int length)
	{
		byte dataByte;

		logger.finest("Decode start.  State: " + _state);
		// Reads until the message bytes are used up. The 8 skips the two ints read in
		// handlePacket, so packet.Data must start at position 0. The decode state lives in fields,
		// so a UBX message split across two packets picks up where it stopped.
		while (data.hasRemaining() && ((data.position() - 8) < length)) // 8 accounts for the timestamp & length.
		{
			dataByte = data.get();

			switch (_state)
			{
			case SYNC1: {
				if (dataByte == SYNC1)
				{
					_state = States.SYNC2;
					logger.finest("Got Sync1.");
				}
			}
			break;

			case SYNC2: {
				_state = ((dataByte == SYNC2) ? States.CLASS : States.SYNC1);
				if (_state == States.CLASS)
				{
					logger.finest("Got Sync2.");
					// Both sums restart at every new sync pair, so a broken message leaves nothing
					// behind.
					_calculatedCkB = _calculatedCkA = 0;
				}
			}
			break;

			case CLASS:
				_classId = dataByte;
				logger.finest(String.format("Got ClassId: 0x%02X ", _classId));
				_state = States.ID;
				// Fletcher checksum over class, id, both length bytes and the payload: ckA adds
				// each byte, then ckB adds the new ckA. Example: class 0x01 gives A=1, B=1; then
				// id 0x02 gives A=3, B=4. Bytes are signed, but only the low 8 bits are compared
				// at CK_B, so the result is the same.
				_calculatedCkB += (_calculatedCkA += dataByte);
				break;

			case ID:
				_id = dataByte;
				logger.finest(String.format("Got Id: 0x%02X ", _id));
				_state = States.LENGTH1;
				_calculatedCkB += (_calculatedCkA += dataByte);
				break;

			case LENGTH1:
				_payloadLength = (dataByte & 0xFF);
				_payload.clear();
				_state = States.LENGTH2;
				_calculatedCkB += (_calculatedCkA += dataByte);
				break;

			case LENGTH2:
				// Length is little endian. Example: 0x1C then 0x00 gives 28.
				_payloadLength = (_payloadLength | ((dataByte & 0xFF) << 8));
				_payloadLengthSave = _payloadLength;
				logger.finest("Got payload length: " + _payloadLength);
				// Ok or go back to state 0?
				if (_payloadLength < _payload.capacity())
				{
					_state = States.BODY;
					_calculatedCkB += (_calculatedCkA += dataByte);
				}
				else
				{
					_state = States.SYNC1;
					logger.severe("Payload too big, reset to look for Sync1.");
				}
				break;

			case BODY:
				// When the counted-down length reaches 0, the next byte is CK_A. A zero-length
				// message goes straight to CK_A.
				if (_payloadLength > 0)
				{
					_payload.put(dataByte);
					_calculatedCkB += (_calculatedCkA += dataByte);
					_payloadLength--;
				}
				else
				{
					_ckA = (dataByte & 0xFF);
					_state = States.CK_B;
				}
				break;

			case CK_B:
				_ckB = (dataByte & 0xFF);
				_calculatedCkA = _calculatedCkA & 0xFF;
				_calculatedCkB = _calculatedCkB & 0xFF;
				if ((_ckA == _calculatedCkA) && (_ckB == _calculatedCkB))
				{
					// Flip sets the limit to the payload length. The handlers read at absolute
					// offsets from 0.
					_payload.flip();

					// Process data.
					processPacket();
				}
				else
				{
					logger.severe(String.format("Invalid check sums: A: %02X, %02X B: %02X, %02X", _ckA,
							_calculatedCkA, _ckB, _calculatedCkB));
				}

				// Reset to look for sentence.
				_state = States.SYNC1;
				break;
			} // Switch.			
		}

		// Form up the frames to return and create a new one for the next series.
		List<FrameBase> frames = _framesToReturn;
		// The caller owns the returned list. A fresh list keeps frames from this call out of the
		// next one.
		_framesToReturn = new ArrayList<FrameBase>(5);
		return frames;
	}
	
	// Handle a complete packet.
	private void processPacket()
	{
		// Set for every message with a valid checksum, whatever its class. initGps uses it to
		// detect the receiver at a baud rate.
		_packetFound.set();
		switch (_classId)
		{
		case CLASS_NAV:
			switch (_id)
			{
			case NAV_POSLLH:
				processNavPosllh();
				break;

			case NAV_STATUS:
				processNavStatus();
				break;

			case NAV_DOP:
				processNavDop();
				break;

			case NAV_SOL:
				processNavSol();
				break;

			case NAV_TIMEGPS:
				processNavTimegps();
				break;

			case NAV_SVINFO:
				processNavSvinfo();
				break;

			case NAV_VELNED:
				processNavVelned();
				break;
			}
			break;

		case CLASS_RXM:
			switch (_id)
			{
				case RXM_SVSI:
					processRxmSvsi();
					break;
				default:
					break;
			}
			break;

		case CLASS_MON:
			switch (_id)
			{
			case MON_HW:
				processMonHw();
				break;
			default:
				break;
			}
			break;

		case CLASS_AID: // Process aiding messages.
			switch (_id)
			{
			case AID_ALM:
				if (_gpsAiding != null)
				{
					// _payloadLength has been counted down to 0 in BODY, so the saved length is
					// passed instead.
					_gpsAiding.Rcvr.takePacket(PacketAidAlm.takePacket(_payload, _payloadLengthSave), true);
				}
				break;

			case AID_EPH:
				if (_gpsAiding != null)
				{
					_gpsAiding.Rcvr.takePacket(PacketAidEph.takePacket(_payload, _payloadLengthSave), true);
				}
				break;

			case AID_HUI:
				if (_gpsAiding != null)
				{
					_gpsAiding.Rcvr.takePacket(PacketAidHui.takePacket(_payload), true);
				}
				break;

			case AID_INI:
				if (_gpsAiding != null)
				{
					// The time stamp is set before the packet is handed over.
					_gpsAiding.Rcvr.TimeStamp = new Date();
					_gpsAiding.Rcvr.takePacket(PacketAidIni.takePacket(_payload), true);
				}
				break;

			default:
				break;
			}

			break;
		}

		// Runs after every valid message, so ThreeDLock follows the latest fix type from either
		// NAV-STATUS or NAV-SOL.
		if (_fixType == (byte)3) {
			ThreeDLock.set();
		} else {
			ThreeDLock.clear();
		}

		logger.finest("processPacket: Processed packet: " + _classId + "," + _id);
		logger.info("Gps Info Fix: " + _fixType + ", Vis: " + _satellitesVisible + ", Tracked: " + _satellitesTracked);
	}

	// [NAV-POSLLH/0x01-02] Position.
	private void processNavPosllh()
	{
		int lon = _payload.getInt(4);  // Longitude in units of 1E-7 degree i.e. 41759981 is 4.1759981 degrees E
		_lon = lon / 1e7;
		int lat = _payload.getInt(8);
		_lat = (lat / 1e07);
		// Millimetres to metres. Example: 123456 gives 123.456.
		_altitude = (_payload.getInt(16) / 1000f); // Where Height above Ellipsoid in mm.
		checkDataSet(0x01);
	}

	// [NAV-STATUS/0x01-03] Fix status.
	private void processNavStatus()
	{
		byte fix = _payload.get(4);
		// Any fix value other than 2 or 3 is stored as 1.
		_fixType = (byte)(fix == 2 ? 2 : (fix == 3 ? 3 : 1));
		checkDataSet(0x02);
	}

	// [NAV-DOP/0x01-04]
	//	A number of DOP (Dilution Of Precision) values:
	//	  GDOP = Geometric DOP (3D position and Time).
	//	  PDOP = Positional DOP (3D pos.).
	//	  TDOP = Time DOP.
	//	  VDOP = Vertical DOP.
	//	  HDOP = Horizontal DOP (2D position).
	//	  NDOP = Northing DOP (2D horizontal, left/right of track).
	//	  EDOP = Easting DOP (2D horizontal fwd/back of track)
	//	The value is a scaling by 100
	private void processNavDop()
	{

		_pdop = (_payload.getShort(6) / 100f);
		_tdop = (_payload.getShort(8) / 100f);
		_vdop = (_payload.getShort(10) / 100f);
		_hdop = (_payload.getShort(12) / 100f);
	}

	// [NAV-SOL/0x01-06] Info on fix.
	private void processNavSol()
	{

		byte fix = _payload.get(10);
		_fixType = (byte)(fix == 2 ? 2 : (fix == 3 ? 3 : 1));
		// Offset 47 is the count of satellites used.
		_satellitesTracked = _payload.get(47); // Satellites used.

		// Pick off the week number.
		int week = (int)_payload.getShort(8);

		// Pick off the time of week, in ms plus a fractional part in ns.
		int itow = _payload.getInt(0);
		int ftow = _payload.getInt(4);
		// Example: itow 345600000 ms and ftow 500000 ns give 345600.0005 s.
		double tow = (itow/1e3) + (ftow/1e9);

		// Compute the UTC time.
		_time = getUtc(week, tow);
		checkDataSet(0x02);
	}

	//	[NAV-TIMEGPS/0x01-20] GPS Time Solution.
	private void processNavTimegps()
	{
		checkDataSet(0x04);
	}

	// [NAV-VELNED/0x01-12] Velocity.
	private void processNavVelned()
	{
		_velocity = (float)((_payload.getInt(20)) / 100.0); 
		_heading = ((_payload.getInt(24)) / 1e5);
		checkDataSet(0x08);
	}

	//	[NAV-SVINFO/0x01-30] Satellite info.
	private void processNavSvinfo()
	{
		GpsSatelliteFrame gpsSatelliteFrame = new GpsSatelliteFrame(_receiver._deviceId, measurementId);
		// Channel count is unsigned; limit it to the channel blocks present in the payload.
		int count = (_payload.limit() > 4) ? (_payload.get(4) & 0xFF) : 0;
		// Satellite blocks are 12 bytes after an 8-byte header, so the count is capped to the
		// blocks present. Example: limit 68 allows (68-8)/12 = 5. The payload stays under 1024
		// bytes, so the cap is at most 84 and the byte cast stays positive.
		int maxCount = Math.max(0, (_payload.limit() - 8) / 12);
		if (count > maxCount)
		{
			count = maxCount;
		}
		_satellitesVisible = (byte)count;
		gpsSatelliteFrame.N = _satellitesVisible;
		gpsSatelliteFrame.Svid = new byte[_satellitesVisible];
		gpsSatelliteFrame.Cno = new byte[_satellitesVisible];
		gpsSatelliteFrame.Quality = new byte[_satellitesVisible];
		
		// Go through each sat and pull the data out.
		for (int i = 0; i < _satellitesVisible; i++)
		{
			// Within block i, which starts at 8 + 12*i, this reads bytes 1, 3 and 4.
			gpsSatelliteFrame.Svid[i] = _payload.get(9 + (12 * i));
			gpsSatelliteFrame.Cno[i] = _payload.get(12 + (12 * i));
			gpsSatelliteFrame.Quality[i] = _payload.get(11 + (12 * i));
		}
		_framesToReturn.add(gpsSatelliteFrame);
		checkDataSet(0x04);
	}

	//	[MON-HW/0x09] HW Status.
	private void processMonHw()
	{
		_antennaStatus = _payload.get(20);
		// Maps the raw antenna state to 0 for ok, 1 for open, 2 for short and -1 for anything
		// else.
		switch (_antennaStatus)
		{
		case 2:
			_antennaStatus = 0;
			break; // antenna ok
		case 3:
			_antennaStatus = 2;
			break; // antenna short
		case 4:
			_antennaStatus = 1;
			break; // antenna open
		default:
			_antennaStatus = -1;
			break; // Unknown, must not have updated.
		}
	}

	// Calculate the UTC date from the GPS epoch time (weeks & epoch seconds).
	private static Date getUtc(int week, double tow)
	{
		// GPS Epoch starts at 0h Jan. 6, 1980; UTC runs 16 leap seconds behind GPS time, so the
		// value here is the epoch less 16 seconds.
		long msecPerDay = 1000L * 60L * 60L * 24L;
		long msecPerWeek = msecPerDay * 7L;
		// Week and tow are added as whole milliseconds, with tow truncated. Example: week 1 with
		// tow 0.5 adds 604800000 + 500 ms to this base.
		long msecEpoc = 315964784000L;

		// Simple calculation to find UTC (in msecs from epoc).
		long msecGps = msecEpoc + msecPerWeek * week + (long)(tow * 1e3);

		// Return a UTC Date
		Date utc = new Date(msecGps);

		return utc;
	}

	// Check that we have received all the important packets and send to
	//   the common layer.
	private void checkDataSet(int mask)
	{
		// Is this a new dataSet?
		int dataSetBitsAll = (0x01 + 0x02 + 0x04 + 0x08);
		// The first four payload bytes are used as the epoch key. A new value drops the bits
		// collected for the old epoch.
		int itow = _payload.getInt(0);
		if (_itow != itow)
		{
			// Start a new dataSet.
			_dataSetBits = 0;
			_itow = itow;
		}

		// Add to ones received so far with this itow.
		_dataSetBits |= mask;

		// If all received then send and reset.
		if (_dataSetBits == dataSetBitsAll)
		{
			sendGpsFrame();

			// Mark as sent so this itow doesn't send again.
			_dataSetBits += 1;
		}
	}

	//	[RXM-SVSI/0x02-20] SV status Info.
	private void processRxmSvsi()
	{
		// This also writes _satellitesVisible, so whichever of RXM-SVSI or NAV-SVINFO came last
		// fills the next frame.
		_satellitesVisible = _payload.get(6);
	}

	// Ship up all the data to the remote.
	private void sendGpsFrame()
	{
		GpsFrame gpsFrame = new GpsFrame(_receiver._deviceId, measurementId);

		gpsFrame.Altitude = _altitude;
		gpsFrame.GpsTime = _time;
		gpsFrame.Heading = _heading;
		gpsFrame.Lat = _lat;
		gpsFrame.Lon = _lon;
		gpsFrame.SatellitesTracked = _satellitesTracked;
		gpsFrame.SatellitesVisible = _satellitesVisible;
		gpsFrame.Type = _fixType;
		gpsFrame.Velocity = _velocity;  
		gpsFrame.PercentComplete = _percentComplete;  

		// Add to a list for later sending.
		_framesToReturn.add(gpsFrame);
	}

	//	----------------------  Accessors.	
	public int timeStamp()
	{
		return _timeStamp;
	}

	public int antennaStatus()
	{
		return _antennaStatus;
	}

	public int fix()
	{
		return _fixType;
	}

	public float pdop()
	{
		return _pdop;
	}

	public float hdop()
	{
		return _hdop;
	}

	public float vdop()
	{
		return _vdop;
	}

	public float tdop()
	{
		return _tdop;
	}

	public double latitude()
	{
		return _lat;
	}

	public double longitude()
	{
		return _lon;
	}

	public int satellites()
	{
		return _satellitesTracked;
	}
	
	public float percentComplete()
	{
		return _percentComplete;
	}
	
	protected void setPercentComplete(float p)
	{
		_percentComplete = p;
	}


	//******************************************************************
	// 
	//  Find the ublox at low or high baud rate and configure it.
	//********************************************************************************
	public boolean initGps()
	{
		logger.info("initGps: Begin.");

		//--------------------------------------------------------------------
		// Stop the receiver's GPS port before reconfiguring it.
		//--------------------------------------------------------------------
		_receiver.gpsStop();

		//--------------------------------------------------------------------
		// Set the board to 9600 baud rate.
		//--------------------------------------------------------------------
		logger.fine("initGps: Set receiver for low rate.");
		_receiver.setGpsParity(PARITY_NONE);
		_receiver.setGpsFlowControl(FLOWCONTROL_NONE);
		_receiver.setGpsBaudRate(LOW_BAUDRATE);
		_receiver.gpsStart();

		//-----------------------------------------
		// Configure Ublox for low 9600 baud rate.
		//-----------------------------------------
		logger.fine("initGps: Configure ublox for low baudrate.");
		_receiver.sendGpsCommand(PacketCfgPrt((byte)1, 0x8c0, LOW_BAUDRATE, (short)1, (short)1));			// Create the packet to set the 9600 baud.
		try {
			// Gives the module time to apply the port change before it is asked for data.
			Thread.sleep(1000);
		}
		catch (InterruptedException e1) {
			logger.fine("initGps: " + e1.getMessage());
		}

		logger.fine("initGps: Ask for NAV_POSLLG every on second.");
		ByteBuffer pktCfgMsg = PacketCfgMsg(ClassIds_NAV, NavMessageIds_POSLLH, (byte)1);		// Try and find gps @ Low baud rate.
		_receiver.sendGpsCommand(pktCfgMsg);															//   (might be at low rate already)
		// Any valid message within 2 s means the module answers at the low rate.
		boolean packetFound = _packetFound.boolWait(2000);

		if (packetFound) 																			// Found packet @ low rate. 
		{
			logger.fine("initGps: Found uBlox at low rate.");
			logger.fine("initGps: Set GPS for High rate.");
			_receiver.sendGpsCommand(PacketCfgPrt((byte)1, 0x8c0, HIGH_BAUDRATE, (short)1, (short)1));	// Create the packet to set the high baud.
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				logger.warning("initGps: " + e.getMessage());
			}

			//----------------------------------
			// Put receiver into High data rate.
			//----------------------------------
			logger.fine("initUblox: Set receiver for High rate.");
			_receiver.gpsStop();
			// Cleared before the switch, so only a message decoded at the high rate counts.
			_packetFound.clear();
			_receiver.setGpsBaudRate(HIGH_BAUDRATE);
			_receiver.gpsStart();
			logger.fine("initGps: Wait for good packet.");
			packetFound = _packetFound.boolWait(10000);

			logger.fine(packetFound ? "initGps(): Found ublox at High Rate." : "initGps(): uBlox NOT found at High Rate.");
		}
		else                    // Not at low rate. Maybe at high?
		{
			logger.info("initGps: uBlox NOT found at low rate.");
			logger.fine("initGps: Set receiver for High rate.");
			_receiver.gpsStop();
			_receiver.setGpsBaudRate(HIGH_BAUDRATE);
			_receiver.gpsStart();
			_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_NAV, NavMessageIds_POSLLH, (byte)1));
			packetFound = _packetFound.boolWait(5000);

			if (packetFound == false)
			{
				logger.info("initGps: uBlox NOT found at High rate.");
				logger.severe("Ublox gps not found.");
				return false;
			}
			logger.fine("initUblox: Found uBlox at low rate.");
		}

		// Ublox at High rate...
		_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_NAV, NavMessageIds_STATUS, (byte)1));	// NAV-STATUS
		_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_NAV, NavMessageIds_DOP, (byte)1));	// NAV-DOP
		_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_NAV, NavMessageIds_SOL, (byte)1));	// NAV-SOL
		_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_NAV, NavMessageIds_VELNED, (byte)1));	// NAV-VELNED
		_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_NAV, NavMessageIds_SVINFO, (byte)1));	// NAV-SVINFO
		_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_MON, MonMessageIds_HW, (byte)1));// HW Data
		_receiver.sendGpsCommand(PacketCfgMsg(ClassIds_RXM, RxmMessageIds_SVSI, (byte)1));	// RXM-SVSI

		// Start up aiding.
		_gpsAiding = new GpsAiding(this);

		logger.info("InitGps: Ublox configured.");
		return true;
	}  // InitGps()

	//****************************************************************************
	/// Generates a Ublox Packet to tell the ublox the parameters for the given ublox port.
	/// @param portId [in] Which port are we configuring the data for.
	/// @param mode [in] The mode of the port (8 bit, parity, etc).
	/// @param baudrate [in] The new baud rate that we want to use.
	/// @param inProtoMask [in] Is data coming into the ublox going to be in UBLOX or NMEA format?
	/// @param outProtoMask [in] Is the data coming out of the ublox going to be in UBLOX or NMEA format?
	/// @return The packet to send to the UBLOX, to configure the port.
	//****************************************************************************
	private static ByteBuffer PacketCfgPrt(byte portId, int mode, int baudrate, short inProtoMask, short outProtoMask)
	{
		// 6 header bytes, a 20-byte (0x14) payload and 2 checksum bytes.
		ByteBuffer buffer = ByteBuffer.allocate(28);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(SYNC1);  // 00
		buffer.put(SYNC2);   // 01
		buffer.put(ClassIds_CFG);  // 02
		buffer.put(CfgMessageIds_PRT);  // 03
		buffer.put((byte)0x14);  // 04
		buffer.put((byte)0x00);  // 05

		buffer.put(portId);  // 06 - PortId
		buffer.put((byte)0x00);  // 07
		buffer.put((byte)0x00);  // 08 - txReady Pin config
		buffer.put((byte)0x00);  // 09

		buffer.putInt(mode);  // 0A - Data bits, parity, stop bits for the port.
		buffer.putInt(baudrate);
		buffer.putShort(inProtoMask);
		buffer.putShort(outProtoMask);

		buffer.put((byte)0x00);  // 16
		buffer.put((byte)0x00);  // 17
		buffer.put((byte)0x00);  // 18
		buffer.put((byte)0x00);  // 19
		calcCheckSum(buffer);

		buffer.flip();  // Prepare for a get operation.

		return buffer;
	}

	//****************************************************************************
	/// Generates a Ublox Packet to tell the uBlox how often it wants to see some data type.
	/// @param classId [in] Which Class Id are we enabling messages for.
	/// @param messageId [in] Which type of message (within Class Id) did we want to enable.
	/// @param rate [in] The message rate.
	/// @return The packet to send to the uBlox, to configure the message rate.
	//****************************************************************************
	private static ByteBuffer PacketCfgMsg(byte classId, byte messageId, byte rate)
	{
		// 6 header bytes, a 3-byte payload and 2 checksum bytes make 11. The 12th byte is trimmed
		// by the limit below.
		ByteBuffer buffer = ByteBuffer.allocate(12);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(SYNC1);  // Sync
		buffer.put(SYNC2);   // Sync

		buffer.put(CLASS_CFG);  // Set Msg Rate.
		buffer.put(CfgMessageIds_MSG);

		buffer.put((byte)0x03);  // Number of octets left
		buffer.put((byte)0x00);

		buffer.put(classId);     // What messages are we enabling.
		buffer.put(messageId);
		buffer.put(rate);

		calcCheckSum(buffer);
		buffer.put((byte)(0x00));

		buffer.flip();				// Prepare for a get operation.
		buffer.limit(buffer.capacity() - 1);
		return buffer;
	}

	//****************************************************************************
	/// Generates a Ublox Packet to tell the ublox to send all the aiding data it has.
	/// @return The packet to send to the UBLOX.
	//****************************************************************************
	private static ByteBuffer PacketPollAidingData()
	{
		// A zero-length payload: only the 6 header bytes and the 2 checksum bytes.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(SYNC1);		// Sync character 1.
		buffer.put(SYNC2);	 // Sync character 2.
		buffer.put(CLASS_AID);  	// Class.
		buffer.put(AID_DATA); 	// Type of message within class.
		buffer.put((byte)0x00);  // 04 - Length of data to follow.
		buffer.put((byte)0x00);  // 05

		calcCheckSum(buffer);

		buffer.flip();					// Prepare for a get operation.

		return buffer;
	}

	// Send a command to ask the ublox to send all the aiding data it has.
	protected void queryAidingData()
	{
		// Download all aiding data from the Ublox.
		ByteBuffer cfgPkt = PacketPollAidingData();
		sendGpsCommand(cfgPkt);
	}

	//****************************************************************************
	/// Appends the 2 checksum octets of this UBX packet.
	/// @param data [in] A packet, starting with the 2 sync characters, followed by the class & id,
	/// 	             the 2 octet length value and any data. The checksum is calculated from the
	/// 	             class octet up to the current position and written at the current position.
	//****************************************************************************
	protected static void calcCheckSum(ByteBuffer data)
	{
		// Loop through all the bytes.
		int ckA = 0;
		int ckB = 0;
		for (int i = 2; i < data.position(); i++)
		{
			ckA += data.get(i);
			ckB += ckA;
		}

		// Add the byte.
		data.put((byte)(ckA & 0xFF));
		data.put((byte)(ckB & 0xFF));
	}

	//****************************************************************************
	/// Swaps some bytes in the given buffer to little endian, assuming them to be big endian when delivered.
	/// @param data [in, out] The buffer to swap the bytes in.
	//****************************************************************************
	protected static void littleEndianIt(ByteBuffer data)
	{
		// Reads 4-byte words big endian from position to limit and writes them back from index 0
		// in the buffer's own order. They are swapped only when that order is little endian. The
		// write position never passes the read position, so no unread word is overwritten.
		ByteBuffer data2 = data.duplicate();
		data2.order(ByteOrder.BIG_ENDIAN);
		data.clear();
		while ((data2.limit() - data2.position()) >= 4)
		{
			data.putInt(data2.getInt());
		}

		// Put the last word in using the byte that were leftover.
		if (data2.limit() > data2.position())
		{
			int leftOver = data2.limit() - data2.position();
			// The trailing 1 to 3 bytes are copied out first, because writing them reversed in
			// place would overwrite bytes not yet read. Example: A B C becomes C B A.
			ByteBuffer saveBuf = ByteBuffer.allocate(leftOver);
			for (int i = 0; i < leftOver; i++)
				saveBuf.put(data2.get());
			saveBuf.flip();
			for (int i = 0; i < leftOver; i++)
				data.put(saveBuf.get(leftOver - i - 1));
		}

		// Prepare for a get operation from the beginning of the buffer
		data.flip();
	}

	protected void sendGpsCommand(ByteBuffer command)
	{
		_receiver.sendGpsCommand(command);
	}

	/// The states that the receiver can be in while decoding the GPS data stream.
	protected enum States
	{
		SYNC1, // Looking for sync 1 (0xb5)
		SYNC2, // looking for sync 2 (0x62)
		CLASS, // Looking for class ID.
		ID, // Looking for ID (of type of message within the class).
		LENGTH1, // The 2 length octets, little endian.
		LENGTH2,
		BODY, // Getting the actual data.
		CK_B // Checksum B. - NOTE- ublox data is little endian format.
	}

	/**
	 * Returns null for text that is not an int. Null text also gives null, since it raises
	 * NumberFormatException.
	 */
	public static Integer tryParseInt(String text) {
		try {
			return new Integer(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Short tryParseShort(String text) {
		try {
			return new Short(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Null text throws NullPointerException here rather than returning null. Non-numeric text
	 * returns null.
	 */
	public static Float tryParseFloat(String text) {
		try {
			return new Float(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double tryParseDouble(String text) {
		try {
			return new Double(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
