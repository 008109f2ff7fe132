/*
 * Runs a background thread that keeps GPS aiding data (initialization, health, almanac and
 * ephemeris packets) for a receiver. At start it queries the receiver into Rcvr, loads aid.bin and
 * assist.bin from the code's directory, merges assist into the disk set and the disk set into
 * Rcvr, and sends Rcvr to the receiver if that changed anything. It then waits for a 3D fix and
 * polls the receiver in collection rounds, and every 15 minutes once almanacs are complete,
 * rewriting aid.bin when new data arrived. Every merge goes through Data.merge, whose timestamps
 * decide whether incoming packets may replace held ones or only fill gaps.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class GpsAiding extends Thread {

	
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.GpsAiding");
	
	private final Gps _gps;
	private boolean _threadRun = true;
	
	private final Data _disk = new Data();
    /**
     * Receiver-side data set; getData clears and refills it, and requestData watches its
     * LastPacket, which Data.takePacket refreshes, to tell when packets have stopped arriving.
     */
    protected Data Rcvr = new Data();
	private final Data _assist = new Data();


	
	public GpsAiding(Gps gps)
	{
		logger.info("GpsAid: Start.");
		
		_gps = gps;
		// The thread starts from the constructor, so run begins as soon as the object exists and
		// _gps must already be usable.
		start();
	}
	

	@SuppressWarnings("incomplete-switch")
	@Override
	public void run()
	{
		Thread.currentThread().setName("ubloxAiding");
		logger.info("ubloxAiding: Start Thread.");
		
		logger.info("ubloxAiding: Request initial receiver data.");
		// requestData returns false only when _threadRun is already cleared, so the thread ends
		// before touching any file.
		if (!requestData())
			return;

		logger.info("Read aiding file.");
		Path aidPath = getPath().resolve("aid.bin");
		_disk.readFile(aidPath.toString());
		logger.info("Read assist file.");
		Path assistPath = getPath().resolve("assist.bin");
		_assist.readFile(assistPath.toString());
		logger.info("Merge assist into aiding file.");
        // Assist packets enter the disk set first, so the single merge into Rcvr below carries
        // both sources.
        _disk.merge(_assist);
        
		logger.info("Merge aiding data into Receivers data.");
        // Rcvr's stamp was set at query time, so disk packets replace receiver packets only if the
        // file stamp is later; otherwise they only fill entries the receiver lacks or holds as
        // invalid.
        if (Rcvr.merge(_disk) > 0)
        {
    		logger.info("ubloxAiding: Send data to receiver.");
            Rcvr.send(_gps);
        }		
		
		int SecondCounter = 0;
		// States advance WAIT3_D, WAITAFTER3_D, COLLECT, PERIODIC and never go back; a getData
		// failure clears _threadRun and ends the loop.
		ThreadState state = ThreadState.WAIT3_D;
		
		while (_threadRun)
		{
			switch (state)
			{
			//////////////////////////// Wait 5 seconds for 3D Fix //////////////////////
			case WAIT3_D:
				// Stays in this state, retrying every 5 seconds, until a 3D fix is signalled.
				if (_gps.ThreeDLock.boolWait(5000L))
				{
					state = ThreadState.WAITAFTER3_D;
					logger.info("ubloxAiding: Got 3D, waiting for 30 3D seconds.");
				}
				break;
			////////////////////////// Wait and accumulate 5 3D seconds /////////////////
			case WAITAFTER3_D:
				// Wait 1 second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}   	
				
				// Check for 3D fix.
				if (_gps.ThreeDLock.boolWait(5000L))
					{
					SecondCounter += 1;
					// The counter passes 5 on the sixth successful fix check, so the first
					// collection runs after about six seconds of fix; a check that times out adds
					// nothing.
					if (SecondCounter > 5)
					{
						state = ThreadState.COLLECT;
						logger.info("ubloxAiding: Got 5 3D seconds.");
						try
						{
							getData();
						}
						catch(Exception ee)
						{
							logger.severe("Failed to getData: " + ee.getMessage());
							_threadRun = false;
						}

						SecondCounter = 0;
					}
				}
				break;
			////////////////// Wait and collect ephemeris, alamnacs, etc.
			case COLLECT:
				// Wait 1 second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				
				// Verify we are still getting 3D fix
				if (_gps.ThreeDLock.boolWait(5000L))
				{
					SecondCounter += 1;
					// Sixteen fix checks make one collection round of roughly 16 seconds; rounds
					// repeat until the almanac share reaches 0.999.
					if (SecondCounter > 15)
					{
						// percentComplete is read before this round's getData, so the switch to
						// PERIODIC happens one round after the threshold is reached.
						if (_gps.percentComplete() >= 0.999)
							state = ThreadState.PERIODIC;

						logger.info("ubloxAiding: Got 15 3D seconds.");

						try
						{
							getData();
						}
						catch(Exception ee)
						{
							logger.severe("Failed to getData: " + ee.getMessage());
							_threadRun = false;
						}

						SecondCounter = 0;
					}
				}


				break;
			/////////////////////// Do an update every 15 minutes ///////////////////////	
			case PERIODIC:
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
				}
				
				SecondCounter += 5;
				// Each pass adds the 5-second sleep, so 180 passes reach 900 seconds; no fix check
				// is made in this state.
				if (SecondCounter >= (15*60))
				{
					logger.info("ubloxAiding: Waited 15 minutes, get data.");
					try
					{
						getData();
					}
					catch(Exception ee)
					{
						logger.severe("Failed to getData: " + ee.getMessage());
						_threadRun = false;
					}
					SecondCounter = 0;
				}
			}
		}
	}
	
	
	
	/**
	 * Returns the directory holding the running jar or class folder, where aid.bin and assist.bin
	 * are kept, or null if the location is not a valid URI.
	 */
	private Path getPath()
	{
		
		String path;
		try {
			path = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}

		String OS = System.getProperty("os.name");
		// On Windows the URI path looks like /C:/dir/app.jar, and the leading slash must go before
		// Paths.get can parse it.
		if (OS.contains("Win"))
			path = path.substring(1);

		Path filePath = Paths.get(path);
		filePath = filePath.getParent();
		return filePath;
	}



	/**
	 * Clearing the flag ends the loop after its current sleep or wait and makes requestData give
	 * up; join waits at most 6 seconds for that.
	 */
	public void stopAiding()
	{
		_threadRun = false;
		try {
			join(6000);
		} catch (InterruptedException e) {
		}
	}
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//	Query receiver for Aiding data, store in Rcvr.  
	//	Update percentage of almanacs received.
	//	Merge the collected data into the disk data and write the aiding file if anything changed.
	/////////////////////////////////////////////////////////////////////////////////////////
	private void getData()
	{
		logger.info("getData: Getting data.");
		// Clearing drops every packet group but not TimeStamp, which requestData resets, so the
		// merge below sees only what this query returned.
		Rcvr.clear();
		if (!requestData())
		{
			logger.severe("getData: requestData exited with no data.");
			return;
		}
		
		int goodAlms = 0;
		// An almanac counts as good when its Week is nonzero, the same validity test
		// Alm.takePacket uses.
		for (PacketAidAlm pkt : Rcvr.AlmData.Pkts.values())
		{
			if (pkt.Week != 0)
				goodAlms += 1;
		}
		
		// Without a health packet all 32 satellites are assumed healthy.
		int healthySats = 32;
		if (Rcvr.HuiData.Pkt != null)
		{
			int health = Rcvr.HuiData.Pkt.Health;
			healthySats = 0;
			// Counts the set bits of the 32-bit health word; for example 0x0000000F gives 4
			// healthy satellites.
			for (int ii=0;ii<32;ii++)
			{
				if ((health&1) != 0)
					healthySats += 1;
				
				health = (health >> 1);
			}
		}
			
		// Example: 28 good almanacs over 30 healthy satellites gives 0.933; 31 over 30 gives
		// 1.033, clamped to 1.0 below.
		_gps.setPercentComplete((float)goodAlms/(float)healthySats);
		if (_gps.percentComplete() > 1.0)
			_gps.setPercentComplete(1.0f);
			
		logger.info("getData: merge recever data to disk file.");
		// aid.bin is rewritten only when at least one packet was added or replaced; the disk set
		// adopts Rcvr's stamp when that is later, so TimeStamp is set for writeFile.
		if (_disk.merge(Rcvr) > 0)
		{
			logger.info("getData: writing data to file.");
			_disk.writeFile(getPath().resolve("aid.bin").toString());
		}		
	}
	


	
	private boolean requestData() {
		if (!_threadRun)
			return false;
		// Resetting LastPacket before the query makes the wait below last 2 seconds even if no
		// packet arrives.
		Rcvr.LastPacket = new Date();
		_gps.queryAidingData();
		
		long lastPacketTime = Rcvr.LastPacket.getTime();
		long now = (new Date()).getTime();
		// Exits once 2 seconds pass without LastPacket advancing; with packets at 0.3 s and 0.9 s
		// it returns about 2.9 s after the query, rounded up to the 250 ms poll.
		while ((_threadRun) && ((now - lastPacketTime) < 2000L))
		{
			try {
				Thread.sleep(250);
				now = (new Date()).getTime();
				lastPacketTime = Rcvr.LastPacket.getTime();
			} catch (InterruptedException e) {
			}
		}
		// Marks when the receiver data was gathered; Data.merge compares it with the disk set's
		// stamp.
		Rcvr.TimeStamp = new Date();
		return _threadRun;
	}	
	
	

	protected enum PacketSource
	{
		NONE,
		FILE,
		RECEIVER,
		ASSIST
	}
	
	
	/**
	 * Holds at most one packet, whose Flags bits 0x01, 0x02 and 0x04 mark which of the Health, Utc
	 * and Klob field groups are valid.
	 */
	protected class Hui
	{
		protected PacketAidHui Pkt;
		
		protected int takePacket(PacketAidHui packet, boolean newer)
		{
			if (packet == null)
				return 0;
			
			// Packets lacking either of the two low flag bits are refused, even into an empty
			// slot.
			if ((packet.Flags & 0x03)  != 0x03)
				return 0;

			
			if (Pkt != null)
			{
				// If are the same, return
				if (packet == Pkt)
					return 0;
				
				// Each group is copied when the incoming packet has it and either newer is set or
				// the held packet lacks it; the non-short-circuit | just combines two booleans.
				if ( ((packet.Flags & 0x01) != 0) && (newer | ((Pkt.Flags & 0x01) == 0)) )
				{
					Pkt.Health = packet.Health;
					Pkt.Flags |= 0x01;					
				}
				if ( ((packet.Flags & 0x02) != 0) && (newer | ((Pkt.Flags & 0x02) == 0)) )
				{
					Pkt.UtcA0 = packet.UtcA0;
					Pkt.UtcA1 = packet.UtcA1;
					Pkt.UtcDn = packet.UtcDn;
					Pkt.UtcLs = packet.UtcLs;
					Pkt.UtcLsf = packet.UtcLsf;
					Pkt.UtcSpare = packet.UtcSpare;
					Pkt.UtcTow = packet.UtcTow;
					Pkt.UtcWnf = packet.UtcWnf;
					Pkt.UtcWnt = packet.UtcWnt;
					Pkt.Flags |= 0x02;					
				}
				if ( ((packet.Flags & 0x04) != 0) && (newer | ((Pkt.Flags & 0x04) == 0)) )
				{
					Pkt.KlobA0 = packet.KlobA0;
					Pkt.KlobA1 = packet.KlobA1;
					Pkt.KlobA2 = packet.KlobA2;
					Pkt.KlobA3 = packet.KlobA3;
					Pkt.KlobB0 = packet.KlobB0;
					Pkt.KlobB1 = packet.KlobB1;
					Pkt.KlobB2 = packet.KlobB2;
					Pkt.KlobB3 = packet.KlobB3;
					Pkt.Flags |= 0x04;					
				}
				Pkt.Flags = packet.Flags;
				
				logger.info("Hui.takePacket: Improved: HUI");
			}
			else
			{
				// Hui is empty
				logger.info("Hui.takePacket: Added: HUI");
				Pkt = packet;				
			}
			// Any distinct packet that passed the flag test counts as one change here, even when
			// no group was copied.
			return 1;
		}
		
		protected void write(BufferedOutputStream file) throws IOException
		{
			if (Pkt != null)
			{
				ByteBuffer pktData = Pkt.byteCommand();
				file.write(pktData.array(), 0, pktData.limit());
			}
		}

		protected int merge(PacketAidHui other, boolean newer)
		{
			return takePacket(other, newer);
		}

		protected void send(Gps gpsUBlox) {
			if (Pkt != null)
				Pkt.send(gpsUBlox);
		}

		protected void clear() {
			Pkt = null;
		}
	}


	protected class Ini
	{
		protected PacketAidIni Pkt;

		protected void clear() {
			Pkt = null;
		}

		protected int takePacket(PacketAidIni packet, boolean newer)
		{
			if (packet == null)
				return 0;
			if ((packet.Flags&0x03) != 0x03)
				return 0;
			// When not newer, an existing packet is kept whatever the incoming one holds;
			// otherwise the whole packet is replaced.
			if ((!newer) && (Pkt != null))
				return 0;
			
			logger.info(Pkt == null ? "Ini.takePaket: Added INI" : "Ini.takePaket: Improved INI");
			Pkt = packet;
			
			return 1;
		}

		protected void write(BufferedOutputStream file)
		{
			if (Pkt == null)
				return;
			
			ByteBuffer pktData = Pkt.byteCommand();
			try {
				file.write(pktData.array(), 0, pktData.limit());
			} catch (IOException e) {
				logger.severe("Error writing aiding file: " + e.getMessage());
			}
		}

		protected int merge(PacketAidIni other, boolean newer)
		{
			return takePacket(other, newer);
		}
		
		
		/**
		 * Advances the stored week and time of week by the time elapsed since timeStamp, so the
		 * receiver gets the present time rather than the time the data was stored.
		 */
		protected void send(Gps ubloxGps, Date timeStamp)
		{
			if (Pkt == null)
				return;
			
			Date timeNow = new Date();
			long offset = timeNow.getTime() - timeStamp.getTime();
			// Example: Wn 2000, Tow 604799500 ms, TowNs 0 and 1000 ms elapsed total 2001 weeks
			// plus 0.5 s, so Wn becomes 2001, Tow 500 and TowNs 0.
			double gpsTime = Pkt.Wn.shortValue() * 604800.0;
			gpsTime += Pkt.Tow/1000.0;
			gpsTime += Pkt.TowNs/1000000000.0;
			gpsTime += offset/1000.0;
			
			// Splits the total seconds back into whole weeks, whole milliseconds and leftover
			// nanoseconds, each step subtracting what the previous field took.
			Pkt.Wn = (short) (gpsTime / 604800.0);
			gpsTime -= (Pkt.Wn.shortValue() * 604800.0);
			Pkt.Tow = (int) (gpsTime * 1000.0);
			gpsTime -= (Pkt.Tow / 1000.0);
			Pkt.TowNs = (int) (gpsTime * 1000000000.0);
			
			Pkt.send(ubloxGps);
		}
	}	
	

	protected class Eph
	{
		/**
		 * Keyed by Svid, so each satellite holds at most one ephemeris.
		 */
		private final Map<Integer, PacketAidEph> _pkts = new HashMap<Integer, PacketAidEph>(32);
		
		
		protected int takePacket(PacketAidEph packet, boolean newer)
		{
			if (packet == null)
				return 0;

			Integer svid = packet.Svid;
			PacketAidEph have = null;
			
			if (_pkts.containsKey(svid))
				have = _pkts.get(svid);
			
			if (have != null)
			{
				// An incoming packet with How 0 never replaces a held one, with newer false a held
				// packet with nonzero How is kept, and an equal packet counts as no change.
				if (packet.How == 0)
					return 0;
				
				if ((!newer) && (have.How != 0))
					return 0;
				
				if (have.equals(packet))
					return 0;

				_pkts.put(svid, packet);
				logger.info("Eph.takePacket: Improved Eph: " + svid);
			}
			else
			{
				// A satellite seen for the first time is stored even with How 0, as a placeholder
				// a later valid packet can replace.
				_pkts.put(svid, packet);
				logger.info("Eph.takePacket: Added Eph: " + svid);
			}
			return 1;
		}
		
		
		protected void write(BufferedOutputStream file) throws IOException
		{
			for (PacketAidEph pkt : _pkts.values())
			{
				ByteBuffer pktData = pkt.byteCommand();
				file.write(pktData.array(), 0, pktData.limit());
			}
		}
		
		
		/**
		 * Returns how many of the other set's packets were added or replaced.
		 */
		protected int merge(Eph other, boolean newer)
		{
			int ret = 0;
			for (PacketAidEph pkt : other._pkts.values())
			{
				ret += takePacket(pkt, newer);
			}
			return ret;
		}


		protected void send(Gps gpsUBlox) {
			for (PacketAidEph pkt : _pkts.values())
			{
				pkt.send(gpsUBlox);
			}			
		}


		protected void clear() {
			_pkts.clear();
		}
	}
	

	protected class Alm
	{
		/**
		 * Follows the same rules as Eph, with Week taking the place of How as the validity test.
		 */
		protected Map<Integer, PacketAidAlm> Pkts = new HashMap<Integer, PacketAidAlm>(32);
		
		
		protected int takePacket(PacketAidAlm packet, boolean newer)
		{
			if (packet == null)
				return 0;

			Integer svid = packet.Svid;
			PacketAidAlm have = null;
			
			if (Pkts.containsKey(svid))
				have = Pkts.get(svid);
			
			if (have != null)
			{
				if (packet.Week == 0)
					return 0;
				
				if ((!newer) && (have.Week != 0))
					return 0;
				
				if (have.equals(packet))
					return 0;

				Pkts.put(svid, packet);
				logger.info("Alm.takePacket: Improved Alm: " + svid);
			}
			else
			{
				Pkts.put(svid, packet);
				logger.info("Alm.takePacket: Added Alm: " + svid);
			}
			return 1;
		}
		
		
		protected void write(BufferedOutputStream file) throws IOException
		{
			for (PacketAidAlm pkt : Pkts.values())
			{
				ByteBuffer pktData = pkt.byteCommand();
				file.write(pktData.array(), 0, pktData.limit());
			}
		}
		
		
		protected int merge(Alm other, boolean newer)
		{
			int ret = 0;
			for (PacketAidAlm pkt : other.Pkts.values())
			{
				ret += takePacket(pkt, newer);
			}
			return ret;
		}


		protected void send(Gps gpsUBlox) {
			for (PacketAidAlm pkt : Pkts.values())
			{
				pkt.send(gpsUBlox);
			}			
		}


		protected void clear() {
			Pkts.clear();
		}
	}
	
	
	
	
	private enum ThreadState
	{
		WAIT3_D,
		WAITAFTER3_D,
		COLLECT,
		PERIODIC;
	}	
	
	
	/**
	 * One complete aiding set; LastPacket is refreshed on every packet taken, and TimeStamp tells
	 * when the contents were current.
	 */
	protected class Data {
		protected Ini IniData;
		protected Hui HuiData;
		protected Alm AlmData;
		protected Eph EphData;
		protected Date LastPacket = new Date();
		protected Date TimeStamp;
		
		/**
		 * Signature bytes of the current file format; readFile ignores files not starting with
		 * them.
		 */
		private static final byte firstByte = 0x4B;
		private static final byte secondByte = (byte)0x9E;
		
		
		protected Data()
		{
			IniData = new Ini();
			HuiData = new Hui();
			AlmData = new Alm();
			EphData = new Eph();
		}
		
		
		/**
		 * Routes a packet to its group by type and returns 1 if it changed that group, else 0,
		 * including for any other packet type.
		 */
		protected int takePacket(GpsPacket packet, boolean newer)
		{
			LastPacket = new Date();
			if (packet instanceof PacketAidIni)
				return IniData.takePacket((PacketAidIni)packet, newer);
			if (packet instanceof PacketAidHui)
				return HuiData.takePacket((PacketAidHui)packet, newer);
			if (packet instanceof PacketAidAlm)
				return AlmData.takePacket((PacketAidAlm)packet, newer);
			if (packet instanceof PacketAidEph)
				return EphData.takePacket((PacketAidEph)packet, newer);
			return 0;
		}
		
		
		protected int merge(Data other)
		{
			int ret = 0;
			
			// Both stamps null or only this one set gives false, only the other set gives true,
			// and both set gives true only when the other is strictly later.
			boolean newer = true;
			
			if ((TimeStamp == null) && (other.TimeStamp == null))
				newer = false;
			
			if ((TimeStamp != null) && (other.TimeStamp == null))
				newer = false;
			
			else if ((TimeStamp != null) && (other.TimeStamp != null))
			{
				newer = other.TimeStamp.after(TimeStamp); 
			}
						
			ret += IniData.merge(other.IniData.Pkt, newer);
			ret += HuiData.merge(other.HuiData.Pkt, newer);
			ret += AlmData.merge(other.AlmData, newer);
			ret += EphData.merge(other.EphData, newer);
			// A set without a stamp gets one from the first stamped set merged into it.
			if (newer)
				TimeStamp = other.TimeStamp;
			return ret;
		}
		
		
		protected void readFile(String path)
		{
			logger.info("Opening: " + path + " for read.");

			File f = new File(path);
			if (f.exists())
			{
				boolean fileOpen = false;

				BufferedInputStream file = null;
				// Retries every second, with no limit, while the file exists but cannot be opened.
				while (!fileOpen)
				{
					try {
						file = new BufferedInputStream(new FileInputStream(path));
						fileOpen = true;
					} catch (Exception e) {
						logger.info("Can not open: " + path + " for read.");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
					}
				}

				// A single read of at most 10240 bytes; the buffer limit below keeps parsing to
				// the bytes actually read.
				byte[] inData = new byte[10240];
				try {
					int numRead = file.read(inData, 0, 10240);
					file.close();
					
					if ((inData[0] != firstByte)  || (inData[1] != secondByte))
					{
						logger.warning("Old aiding file found, will not be used.");
						return;
					}
					
					ByteBuffer buffer = ByteBuffer.wrap(inData);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.limit(numRead);
					processNewFile(buffer);
					
				} catch (IOException e) {
					logger.severe("Reading aiding file failed: " + e.getMessage());
				}
			}
		}		

		
		/*
		 * 	Process the new binary file format.
		 */
		private void processNewFile(ByteBuffer inData)
		{			
			// Header as writeFile produces it: two signature bytes, a revision byte, then at
			// offset 3 a length byte counting the header bytes that follow.
			inData.position(3);
			int length = inData.get();

			// Seconds and nanoseconds since 1970, little-endian; for example 1 and 500000000 give
			// 1500 ms.
			double secondsSince1970 = inData.getInt();
			secondsSince1970 += inData.getInt() / 1000000000.0;
			long millisecondsSince1970 = (long) (secondsSince1970 * 1000.0);

			TimeStamp = new Date(millisecondsSince1970);
			
			// Any header bytes beyond the 8 time bytes are skipped, so a longer declared header
			// still leaves the position at the first record.
			inData.position(inData.position() + length - 8);
			
			while (inData.hasRemaining())
			{

				GpsPacket pkt = null;

				// Skip the header bytes in front of the message id
				inData.get();
				inData.get();
				inData.get();
				// The fourth byte of each record is its message id, followed by a 2-byte payload
				// length.
				byte msgID = inData.get();
				
				int pktLength = inData.getShort();

				switch (msgID)
				{
					case AidMessageIds.INI:		// AID-INI
						// Only payloads of the expected size are parsed; each parser starts at the
						// payload.
						if (pktLength == 48)
							pkt = PacketAidIni.takePacket(inData);
						break;
						
					case AidMessageIds.HUI:		// AID-HUI
						if (pktLength == 72)
							pkt = PacketAidHui.takePacket(inData);
						break;
						
					case AidMessageIds.ALM:	// AID-ALM
						if (pktLength >= 8)
							pkt = PacketAidAlm.takePacket(inData, pktLength);
						break;

					case AidMessageIds.EPH:	// AID-EPH
						pkt = PacketAidEph.takePacket(inData, pktLength);
						break;
				}

				// The checksum is consumed but not checked; records are taken with newer true, so
				// a later valid record for the same satellite replaces an earlier one.
				inData.getShort();		// Checksum
				if (pkt != null)
				{
					takePacket(pkt, true);
				}
			}			
		}

		
		/**
		 * Writes the header, then Ini, Hui, Alm and Eph packets as their byteCommand bytes;
		 * TimeStamp must be non-null here.
		 */
		protected void writeFile(String path)
		{
			logger.info("Opening: " + path + " for write.");

			boolean fileOpen = false;

			BufferedOutputStream stream = null;

			// Like readFile, keeps retrying every second until the file opens.
			while (!fileOpen)
			{
				try {
					stream = new BufferedOutputStream(new FileOutputStream(path));
					fileOpen = true;
				} catch (Exception e) {
					logger.info("Assist file busy.  Waiting.");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						logger.info("Sleep interrupted: " + e1.getMessage());
					}
				}
			}
			logger.info("Aiding file open for write.");
			
			
			byte[] headerIndicator = {0x4B, (byte)0x9E};
			byte[] revision = {0x01};
			// Length 8 counts the seconds and nanoseconds fields that follow, matching the skip in
			// processNewFile.
			byte[] length = {0x08};
			
			
			try {
				stream.write(headerIndicator, 0, 2);
				stream.write(revision, 0, 1);
				stream.write(length, 0, 1);
				

				long millisecondsSince1970 = TimeStamp.getTime();
				
				int seconds = (int)(millisecondsSince1970 / 1000L);
				// Example: 1500 ms gives seconds 1 and nanoseconds (1500 - 1000) * 1000000 =
				// 500000000.
				int nanoSeconds = (int) ((millisecondsSince1970 - seconds * 1000L) * 1000000L);
				
				ByteBuffer buffer = ByteBuffer.allocate(8);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				
				buffer.putInt(seconds);
				buffer.putInt(nanoSeconds);
				stream.write(buffer.array(), 0, buffer.limit());
				
				IniData.write(stream);
				HuiData.write(stream);
				AlmData.write(stream);
				EphData.write(stream);
			} catch (IOException e) {
				logger.severe("Error writing Aiding file: " + e.getMessage());
			}
			
			try {
				stream.close();
			} catch (IOException e) { }
			

		}

		
		protected void send(Gps gpsUBlox) {
			// Ini goes first and needs TimeStamp to shift its time forward, so TimeStamp must be
			// set whenever an Ini packet is held.
			IniData.send(gpsUBlox, TimeStamp);			
			EphData.send(gpsUBlox);
			HuiData.send(gpsUBlox);
			AlmData.send(gpsUBlox);			
		}


		/**
		 * Leaves TimeStamp and LastPacket unchanged.
		 */
		protected void clear() {
			IniData.clear();
			EphData.clear();
			HuiData.clear();
			AlmData.clear();
		}
		
	}

}
