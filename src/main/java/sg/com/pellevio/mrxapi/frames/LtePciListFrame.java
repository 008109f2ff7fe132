/*
 * Holds a list of LTE cell measurements, one record per cell. getPacketData fills it from a raw
 * device packet of 40-byte records and then derives a total reference-signal power for both Rsrp
 * values from the bandwidth. toBytes writes a 2-byte count followed by 48-byte records that also
 * carry those two derived values, and fromBytes reads that layout back. headers and toString build
 * matching CSV lines whose width depends on N, so both need a populated list.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LtePciListFrame extends FrameBase {
	
    /**
     * One cell's measurements; each field ending in 1 holds a second value of the same quantity
     * and travels beside the first in every format.
     */
    public final class LteDataClass implements Comparable<LteDataClass>{
        public double Channel;
        public float Delay;
        public int CellId;
        public float Rsrp, Rsrp1;
        public float Rsrq, Rsrq1;
        public float RsCinr, RsCinr1;
        public float TotRsPower, TotRsPower1;
        
		@Override
		public int compareTo(LteDataClass o) {
			LteDataClass xLte = this;
    		LteDataClass yLte = o;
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
            else if (xLte.Rsrp != yLte.Rsrp)
            {
                return (xLte.Rsrp > yLte.Rsrp) ? -1 : 1;
            }
            else if (xLte.Rsrp1 != yLte.Rsrp1)
            {
                return (xLte.Rsrp1 > yLte.Rsrp1) ? -1 : 1;
            }
            else
            {
                return 0;
            }
		}
    };
    /**
     * Filled by getPacketData or fromBytes; after either call its length equals N.
     */
    public LteDataClass[] LteDataList;
    public short N;
    
	public LtePciListFrame(int uniqueDeviceId, int measurementId) {
		super(uniqueDeviceId, measurementId);
	}

	public void getPacketData(double bw, ByteBuffer data) {
        
		// Each raw record is 40 bytes: an 8-byte Channel double, a 4-byte CellId and seven floats.
		// The count is the buffer capacity divided by 40, so a 400-byte buffer yields 10 records.
		N =  (short)(data.capacity()/40);
		LteDataList = new LteDataClass[N];
        for (int i = 0 ; i < N ; i++) {
           	LteDataClass LteData = new LteDataClass();      
        	// TotRsPower and TotRsPower1 are not in the raw record; the second loop derives them
        	// after all records are read.
        	LteData.Channel = data.getDouble();
        	LteData.CellId = data.getInt();
        	LteData.Delay = data.getFloat();
        	LteData.Rsrp = data.getFloat(); 
        	LteData.Rsrp1 = data.getFloat();  	
        	LteData.Rsrq = data.getFloat(); 
        	LteData.Rsrq1 = data.getFloat(); 	
        	LteData.RsCinr = data.getFloat(); 
        	LteData.RsCinr1 = data.getFloat();
        	LteDataList[i] = LteData;
        }       
        

           // TotRsPower is Rsrp plus an offset that depends on bw in Hz, with each threshold just
           // above a standard LTE bandwidth. Example: bw 5e6 fails the 3.01e6 test and passes
           // 5.01e6, so Rsrp -100 gives -100 + 16.99 = -83.01. A bw of 20.01e6 or more gives -999,
           // and an Rsrp at or below -999 is copied unchanged.
           for (int i = 0 ; i < N ; i++) {

               if (LteDataList[i].Rsrp > -999){
                if (bw < 1.41e6 )					//1.4M
     		       LteDataList[i].TotRsPower = LteDataList[i].Rsrp + (float)10.79;
                else if (bw < 3.01e6)
     		        LteDataList[i].TotRsPower = LteDataList[i].Rsrp + (float)14.77;
                else if (bw < 5.01e6)
     	    		LteDataList[i].TotRsPower = LteDataList[i].Rsrp + (float)16.99;
                else if (bw < 10.01e6)
           		    LteDataList[i].TotRsPower = LteDataList[i].Rsrp + 20;
                else if (bw < 15.01e6)
    		        LteDataList[i].TotRsPower = LteDataList[i].Rsrp + (float)21.76;
                else if (bw < 20.01e6)
	                LteDataList[i].TotRsPower = LteDataList[i].Rsrp + (float)23.01;
               else 
                   LteDataList[i].TotRsPower = -999;
               }
               else
                   LteDataList[i].TotRsPower = LteDataList[i].Rsrp;

               // Same thresholds and offsets applied to Rsrp1 to produce TotRsPower1.
               if (LteDataList[i].Rsrp1 > -999){
                if (bw < 1.41e6 )					//1.4M
     		       LteDataList[i].TotRsPower1 = LteDataList[i].Rsrp1 + (float)10.79;
                else if (bw < 3.01e6)
     		        LteDataList[i].TotRsPower1 = LteDataList[i].Rsrp1 + (float)14.77;
                else if (bw < 5.01e6)
     	    		LteDataList[i].TotRsPower1 = LteDataList[i].Rsrp1 + (float)16.99;
                else if (bw < 10.01e6)
           		    LteDataList[i].TotRsPower1 = LteDataList[i].Rsrp1 + 20;
                else if (bw < 15.01e6)
    		        LteDataList[i].TotRsPower1 = LteDataList[i].Rsrp1 + (float)21.76;
                else if (bw < 20.01e6)
	                LteDataList[i].TotRsPower1 = LteDataList[i].Rsrp1 + (float)23.01;
               else 
                   LteDataList[i].TotRsPower1 = -999;
               }
               else
                   LteDataList[i].TotRsPower1 = LteDataList[i].Rsrp1;
           }

		
	}
	
	@Override
    public String headers() {

		// The header is N followed by ten columns per record, in the same order as toString. Its
		// width follows the current N, so it only lines up with rows that have the same N.
		StringBuilder sb = new StringBuilder(200);
		sb.append("N");
        for (int i = 0; i < N; i++) {
            sb.append(", ").append("Delay");
            sb.append(", ").append("Cell Id");
            sb.append(", ").append("Rsrp");
            sb.append(", ").append("Rsrq");
            sb.append(", ").append("RsCinr");
            sb.append(", ").append("Rs Power");
            sb.append(", ").append("Rsrp1");
            sb.append(", ").append("Rsrq1");
            sb.append(", ").append("RsCinr1");
            sb.append(", ").append("Rs Power1");
        }
		return  sb.toString();
	}

	@Override
	public  String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append((int)N);
		for (int i = 0; i < N; i++) {
			LteDataClass LteData = LteDataList[i];
            // Channel is not printed; each record gives Delay to three decimals, CellId as an
            // integer and the eight power values to one decimal.
            sb.append(", ").append(String.format("%.3f", LteData.Delay));
            sb.append(", ").append((int)LteData.CellId);
            sb.append(", ").append(String.format("%.1f", LteData.Rsrp));
            sb.append(", ").append(String.format("%.1f", LteData.Rsrq));
            sb.append(", ").append(String.format("%.1f", LteData.RsCinr));
            sb.append(", ").append(String.format("%.1f", LteData.TotRsPower));
            sb.append(", ").append(String.format("%.1f", LteData.Rsrp1));
            sb.append(", ").append(String.format("%.1f", LteData.Rsrq1));
            sb.append(", ").append(String.format("%.1f", LteData.RsCinr1));
            sb.append(", ").append(String.format("%.1f", LteData.TotRsPower1));
		}
		return  sb.toString();
	}

	@Override
	public ByteBuffer toBytes() {
		// 2 bytes for the count plus 48 per record: 8 for Channel, 4 for CellId and nine floats
		// including both derived powers, so N 10 needs 482 bytes.
		ByteBuffer buf = getBuffer(2 + N*48);

		buf.putShort(N);
		for (int i = 0; i < N; i++) {
			LteDataClass LteData = LteDataList[i];
        	buf.putDouble(LteData.Channel);
        	buf.putInt(LteData.CellId);
        	buf.putFloat(LteData.Delay);  
        	buf.putFloat(LteData.Rsrp);
        	buf.putFloat(LteData.Rsrp1);
        	buf.putFloat(LteData.Rsrq);
        	buf.putFloat(LteData.Rsrq1);
        	buf.putFloat(LteData.RsCinr);
        	buf.putFloat(LteData.RsCinr1);
        	buf.putFloat(LteData.TotRsPower);
        	buf.putFloat(LteData.TotRsPower1);
		}
		// Flip so the caller reads from position 0 up to the last byte written.
		buf.flip();
		return buf;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
        // Reads the toBytes layout rather than the raw packet: the count comes from the leading
        // short, and each record ends with the two TotRsPower floats.
        N = data.getShort();
		LteDataList = new LteDataClass[N];
        for (int i = 0 ; i < N ; i++) {
           	LteDataClass LteData = new LteDataClass();      
        	LteData.Channel = data.getDouble();
        	LteData.CellId = data.getInt();
        	LteData.Delay = data.getFloat();
        	LteData.Rsrp = data.getFloat(); 
        	LteData.Rsrp1 = data.getFloat();  	
        	LteData.Rsrq = data.getFloat(); 
        	LteData.Rsrq1 = data.getFloat(); 	
        	LteData.RsCinr = data.getFloat(); 
        	LteData.RsCinr1 = data.getFloat();
        	LteData.TotRsPower = data.getFloat();
        	LteData.TotRsPower1 = data.getFloat();
        	LteDataList[i] = LteData;
        }       
	}

	@Override
	public int frameType() {
		return FRAME_LTE_USER_PCI;
	}

}
