/*
 * Parses a ranked list of LTE cells with per-antenna signal measurements from a raw packet, sorts
 * it, and serializes it to binary and CSV. The raw path runs through the four-argument constructor
 * into getPacketData, which infers the antenna count from the payload size. setTotalPwr must then
 * be called with the bandwidth to fill TotRsPower, which the raw packet lacks. toBytes and
 * fromBytes share their own layout with a 16-byte header, and headers and toString emit CSV
 * columns per cell and antenna.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LteTopNListFrame extends FrameBase {

	/**
	 * Returned by frameType; supplied by the caller rather than fixed for the class.
	 */
	public int FrameType;

	public static class Data implements Comparable<Data> {
		public static class Ant {
			public float Rsrp;
			public float Rsrq;
			public float RsCinr;
			public float MaxDelay;
			public float RmsDelay;
			public float TotRsPower;
		};
		public float Delay;
		public int CellIdSector;
		public float PschRssi;
		public int CellId;
		public float SschRssi;
		public Ant[] AntData;

		@Override
		public int compareTo(Data o) {
			Data xLte = this;
			Data yLte = o;
			boolean xCellValid = (xLte.CellId != -1);
			boolean yCellValid = (yLte.CellId != -1);
			boolean xSectorValid = (xLte.CellId != -1);
			boolean ySectorValid = (xLte.CellId != -1);
			if (xCellValid != yCellValid)
			{
				return  xCellValid ? -1 : 1;
			}
			else if (xSectorValid != ySectorValid)
			{
				return  xSectorValid ? -1 : 1;
			}
			else if (xLte.AntData[0].Rsrp != yLte.AntData[0].Rsrp)
			{
				return (xLte.AntData[0].Rsrp > yLte.AntData[0].Rsrp) ? -1 : 1;
			}
			else if (xLte.AntData[1].Rsrp != yLte.AntData[1].Rsrp)
			{
				return (xLte.AntData[1].Rsrp > yLte.AntData[1].Rsrp) ? -1 : 1;
			}
			else if (xLte.SschRssi != yLte.SschRssi)
			{
				return (xLte.SschRssi > yLte.SschRssi) ? -1 : 1;
			}
			else
			{
				return 0;
			}
		}
	};

	public double Channel;
	public float ChannelPower;
	public short N;
	public short NumAnt;
	public List<LteTopNListFrame.Data> DataList;

	public LteTopNListFrame(int uniqueDeviceId, int measurementId, int frameType, ByteBuffer bytes) {
		super(uniqueDeviceId, measurementId);
		FrameType = frameType;
		getPacketData(bytes);
	}
	public LteTopNListFrame(int uniqueDeviceId, int measurementId, int frameType) {
		super(uniqueDeviceId, measurementId);
		FrameType = frameType;
	}

	@Override
	public int frameType( ) {
		return FrameType;
	}

	private void getPacketData(ByteBuffer buf) {
		// An item is 12 words plus 5 per antenna: two for the Channel double, six single words,
		// five floats per antenna and four trailing words, so 32 words with 4 antennas and 22 with
		// 2. Example: 640 bytes is 160 words, divisible by 32, giving 4 antennas and 5 items; 440
		// bytes is 110 words, giving 2 antennas and 5 items.
		int bufSizeWords = buf.remaining()/4;
		NumAnt = (short)(bufSizeWords % 32 == 0 ? 4 : 2);		//2 antennas if 22 words per item, else 4 antennas
		N =  (short)(bufSizeWords/(NumAnt == 4 ? 32 : 22)); 	//32 single precision words per item with 4 antennas
		DataList = new ArrayList<LteTopNListFrame.Data>(N);
		for (int i = 0; i < N; i++) {
			LteTopNListFrame.Data data =  new LteTopNListFrame.Data();
			DataList.add(data);
			// Overwritten on every item, so the frame keeps the Channel and ChannelPower of the
			// last item read.
			Channel = buf.getDouble();
			ChannelPower = buf.getFloat();
			data.Delay = buf.getFloat();
			data.CellIdSector = buf.getInt();
			data.PschRssi = buf.getFloat(); 
			data.CellId = buf.getInt(); 
			data.SschRssi = buf.getFloat();
			data.AntData = new LteTopNListFrame.Data.Ant[NumAnt];
			for(int j=0; j < NumAnt; j++) {
				LteTopNListFrame.Data.Ant ant =  new LteTopNListFrame.Data.Ant();
				data.AntData[j] = ant;
				ant.Rsrp = buf.getFloat();
				ant.Rsrq = buf.getFloat(); 
				ant.RsCinr = buf.getFloat(); 
				// The raw packet has no TotRsPower, so it stays 0 until setTotalPwr runs.
				ant.RmsDelay = buf.getFloat(); 
				ant.MaxDelay = buf.getFloat(); 
			}
			// trailing per-item words that are not kept
        	buf.getInt();
        	buf.getFloat();
        	buf.getInt(); 
        	buf.getFloat();
		}
		// Sorted only after all items are read, so DataList follows compareTo order, not packet
		// order.
		Collections.sort(DataList);
	}
	/**
	 * Adds an offset that depends on bw in Hz to each antenna's Rsrp. Example: bw 10e6 passes the
	 * 10.01e6 test, so Rsrp -90 gives -70; bw 20e6 adds 23.01; bw of 20.01e6 or more gives -999.
	 * An Rsrp at or below -999 is copied unchanged.
	 */
	public void setTotalPwr(double bw) {
		for (int i = 0; i < N; i++) {
			LteTopNListFrame.Data lteData = DataList.get(i);
			for(int j=0; j < NumAnt; j++) {
				LteTopNListFrame.Data.Ant antData = lteData.AntData[j];
				if (antData.Rsrp > -999) {
					if (bw < 1.41e6)					//1.4M
						antData.TotRsPower = antData.Rsrp + (float)10.79;
					else if (bw < 3.01e6)
						antData.TotRsPower = antData.Rsrp + (float)14.77;
					else if (bw < 5.01e6)
						antData.TotRsPower = antData.Rsrp + (float)16.99;
					else if (bw < 10.01e6)
						antData.TotRsPower = antData.Rsrp + 20;
					else if (bw < 15.01e6)
						antData.TotRsPower = antData.Rsrp + (float)21.76;
					else if (bw < 20.01e6)
						antData.TotRsPower = antData.Rsrp + (float)23.01;
					else 
						antData.TotRsPower = -999;
				}
				else {
					antData.TotRsPower = antData.Rsrp;

				}
				lteData.AntData[j] = antData;
			}
		}

	}

	@Override
	public ByteBuffer toBytes( ) {
		// The 16-byte header holds the Channel double, the ChannelPower float, then N and NumAnt
		// as shorts; each antenna adds six floats, 24 bytes.
		ByteBuffer buf = getBuffer(16 + N*(24 + NumAnt*24));
		buf.putDouble(Channel);
		buf.putFloat(ChannelPower);
		buf.putShort(N);
		buf.putShort(NumAnt);
		for (int i = 0; i < N; i++) {
			LteTopNListFrame.Data data = DataList.get(i);
			buf.putFloat(data.Delay);
			buf.putInt(data.CellIdSector);
			buf.putFloat(data.PschRssi);
			buf.putInt(data.CellId);
			buf.putFloat(data.SschRssi);
			for (int j = 0; j < NumAnt; j++) {
				LteTopNListFrame.Data.Ant ant = data.AntData[j];
				buf.putFloat(ant.Rsrp);
				buf.putFloat(ant.Rsrq);
				buf.putFloat(ant.RsCinr);
				// TotRsPower goes between RsCinr and RmsDelay, the same position fromBytes reads
				// it from, so it survives a round trip.
				buf.putFloat(ant.TotRsPower);
				buf.putFloat(ant.RmsDelay);
				buf.putFloat(ant.MaxDelay);
			}
		}
		buf.flip();
		return buf;
	}

	@Override
	public void fromBytes(ByteBuffer bytes) {
		Channel = bytes.getDouble();
		ChannelPower = bytes.getFloat();
		N = bytes.getShort();
		NumAnt = bytes.getShort();
		// Reads the toBytes layout rather than the raw packet, so NumAnt comes from the header and
		// the list keeps its stored order without re-sorting.
		DataList = new ArrayList<LteTopNListFrame.Data>(N);
		for (int i = 0; i < N; i++) {
			LteTopNListFrame.Data data =  new LteTopNListFrame.Data();
			DataList.add(data);
			data.Delay = bytes.getFloat();
			data.CellIdSector = bytes.getInt();
			data.PschRssi = bytes.getFloat();
			data.CellId = bytes.getInt(); 
			data.SschRssi = bytes.getFloat();
			data.AntData = new LteTopNListFrame.Data.Ant[NumAnt];
			for(int j=0; j < NumAnt; j++) {
				LteTopNListFrame.Data.Ant ant =  new LteTopNListFrame.Data.Ant();
				data.AntData[j] = ant;
				ant.Rsrp = bytes.getFloat();
				ant.Rsrq = bytes.getFloat(); 
				ant.RsCinr = bytes.getFloat(); 
				ant.TotRsPower = bytes.getFloat(); 
				ant.RmsDelay = bytes.getFloat(); 
				ant.MaxDelay = bytes.getFloat(); 
			}
		}

	}

	@Override
	public  String headers() {
		// Labels cover max(N, 5) items; each item's labels are passed a suffix such as [2], and
		// antenna labels one such as [2][1].
		int numId = Math.max(N,5);
		CsvString csv = new CsvString( (2 + numId * (2 +8 +1 + NumAnt*6) ) * 15);
		csv.append("Carrier").append("Power").append("N").append("NumAnt");
		for (int i = 0; i < numId; i++) {
			String iStr = "[" + Integer.toString(i) + "]";
			csv.append("Delay", iStr).append("Sector", iStr).append("PschRssi", iStr).append("CellId", iStr).append("SschRssi", iStr);
			for(int j=0; j < NumAnt; j++) {
				String ijStr = iStr + "[" + Integer.toString(j) + "]";
				csv.append("Rsrp", ijStr).append("Rsrq", ijStr).append("RsCinr", ijStr).append("TotRsPower", ijStr)
				.append("RmsDelay", ijStr).append("MaxDelay", ijStr);
			}			
		}
		return csv.toString();
	}

	@Override
	public  String toString() {
		CsvString csv =  new CsvString( (3 + N * (2 + 8 + 1 + NumAnt*6) ) * 15);
		csv.separator(", ");
		csv.formatFloat("#.0");
		// Channel gets its own "#" pattern, while the other floats use the #.0 pattern set just
		// above.
		csv.append(Channel,"#").append(ChannelPower).append(N).append(NumAnt);
		for (int i = 0; i < N; i++) {
			Data data = DataList.get(i);
			csv.append(data.Delay).append(data.CellIdSector).append(data.PschRssi).append(data.CellId).append(data.SschRssi);
			for(int j=0; j < NumAnt; j++) {
				LteTopNListFrame.Data.Ant ant = data.AntData[j];
				csv.append(ant.Rsrp).append(ant.Rsrq).append(ant.RsCinr).append(ant.TotRsPower)
				.append(ant.RmsDelay*1e6f, "0.####").append(ant.MaxDelay*1e6f, "0.####");
			}
		}
		return csv.toString();
	}

	
}
