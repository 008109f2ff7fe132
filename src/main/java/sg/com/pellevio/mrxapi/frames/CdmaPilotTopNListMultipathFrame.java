/*
 * Holds a top-N list of CDMA pilots with multipath measures, under a frame type chosen by the
 * creator. getPacketData decodes raw packets of five floats per pilot and derives the difference,
 * peak Ec and both SINR values from them. toBytes and fromBytes instead use a carrier double, Io,
 * a count and nine 4-byte values per pilot. headers and toString emit nine columns per pilot in
 * that serialized order.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CdmaPilotTopNListMultipathFrame extends FrameBase {

	/**
	 * Returned by frameType, so one class serves whichever frame type the constructor is given.
	 */
	private int _frameType;
	
	public double Carrier;
	public float Io;
	public short N;
	public int[] Pn;
	public float[] PeakEcIo;
	public float[] AggrEcIo;
	public float[] Delay;
	public float[] DelaySpread;
	public float[] AggrMinusPeak;
	public float[] PeakEc;
	public float[] SINR;
	public float[] AggrSINR;

	public CdmaPilotTopNListMultipathFrame(int argDeviceId, int argChannelId, int argFrameType){
		super(argDeviceId, argChannelId);
		_frameType = argFrameType;
	}

	public void getPacketData(ByteBuffer data) {
		// raw packet carries 5 floats per pilot
		N = (short)(data.limit() / 4 / 5);
		Pn = new int[N];
		PeakEcIo = new float[N];
		AggrEcIo = new float[N];
		Delay = new float[N];
		DelaySpread = new float[N];
		AggrMinusPeak = new float[N];
		PeakEc = new float[N];
		SINR = new float[N];
		AggrSINR = new float[N];

		for(int i=0; i<N; i++){
			// The pilot index arrives as a float and is truncated toward zero.
			Pn[i] = (int)data.getFloat();
			PeakEcIo[i] = data.getFloat();
			Delay[i] = data.getFloat();
			DelaySpread[i] = data.getFloat();
			AggrEcIo[i] = data.getFloat();
			// Example: aggregate -8 dB and peak -10 dB give 2 dB.
			AggrMinusPeak[i] = AggrEcIo[i] - PeakEcIo[i];
			// Peak Ec is peak Ec/Io plus the Io field's current value.
			PeakEc[i] = PeakEcIo[i] + Io;
			// A NaN peak stops decoding; the SINR fields of that entry and every field of later
			// entries stay 0, while N still counts them.
			if (Float.isNaN(PeakEcIo[i])) break;

			// SINR derived from linear Ec/Io, capped at 15 dB
			double linEcIo = java.lang.Math.pow(10, PeakEcIo[i]/10F);
			double tmpSinr =  10 * java.lang.Math.log10(linEcIo / (1 - linEcIo));
			if (tmpSinr > 15)
				SINR[i] = 15F;
			else
				SINR[i] = (float) tmpSinr;

			// Same conversion and 15 dB cap for the aggregate Ec/Io.
			linEcIo = java.lang.Math.pow(10, AggrEcIo[i]/10F);
			double tmpAggrSinr =  10 * java.lang.Math.log10(linEcIo / (1 - linEcIo));
			if (tmpAggrSinr > 15)
				AggrSINR[i] = 15F;
			else
				AggrSINR[i] = (float) tmpAggrSinr;			
		}
	}

	@Override
	public String headers(){
		StringBuilder sb = new StringBuilder();
		sb.append("Carrier");
		sb.append(",IO");
		sb.append(",N");
		for(int i=0; i<N; i++){
			sb.append(",");
			sb.append("Pn["+i+"]");
			sb.append(",");
			sb.append("PeakEcIo["+i+"]");
			sb.append(",");
			sb.append("AggrEcIo["+i+"]");
			sb.append(",");
			sb.append("Delay["+i+"]");
			sb.append(",");
			sb.append("DelaySpread["+i+"]");
			sb.append(",");
			sb.append("AggrMinusPeak["+i+"]");
			sb.append(",");
			sb.append("PeakEc["+i+"]");
			sb.append(",");
			sb.append("SINR["+i+"]");
			sb.append(",");
			sb.append("AggrSINR["+i+"]");
		}
		
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append(String.format("%.0f", Carrier));
		sb.append(String.format(",%.1f", Io));
		sb.append(", ").append(N);
		for(int i=0; i<N; i++){
			sb.append(", ").append(Pn[i]);
			sb.append(", ").append(String.format("%.1f", PeakEcIo[i]));
			sb.append(", ").append(String.format("%.1f", AggrEcIo[i]));
			sb.append(", ").append(String.format("%.3f", Delay[i]));
			sb.append(", ").append(String.format("%.3f", DelaySpread[i]));
			sb.append(", ").append(String.format("%.1f", AggrMinusPeak[i]));
			sb.append(", ").append(String.format("%.1f", PeakEc[i]));
			sb.append(", ").append(String.format("%.1f", SINR[i]));
			sb.append(", ").append(String.format("%.1f", AggrSINR[i]));
		}
		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes() {
		// Eight bytes for Carrier, 4 for Io, 2 for the count and nine 4-byte values per pilot, so
		// N = 10 gives 374 bytes.
		ByteBuffer buffer = getBuffer(8 + 4 + 2 + 9 * (4 * N));
		buffer.putDouble(Carrier);
		buffer.putFloat(Io);
		buffer.putShort(N);
		for(int i=0; i<N; i++){
			buffer.putInt(Pn[i]);
			buffer.putFloat(PeakEcIo[i]);
			buffer.putFloat(AggrEcIo[i]);
			buffer.putFloat(Delay[i]);
			buffer.putFloat(DelaySpread[i]);
			buffer.putFloat(AggrMinusPeak[i]);
			buffer.putFloat(PeakEc[i]);
			buffer.putFloat(SINR[i]);
			buffer.putFloat(AggrSINR[i]);
		}
		
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		Carrier = data.getDouble();
		Io = data.getFloat();
		N = data.getShort();
		// Requires 36 bytes per pilot to remain before allocating the nine arrays.
		if (N < 0 || N * 9 * 4 > data.remaining())
			throw new BufferUnderflowException();
		Pn = new int[N];
		PeakEcIo = new float[N];
		AggrEcIo = new float[N];
		Delay = new float[N];
		DelaySpread = new float[N];
		AggrMinusPeak = new float[N];
		PeakEc = new float[N];
		SINR = new float[N];
		AggrSINR = new float[N];
		for(int i=0; i<N; i++){
			// Read as an int here because toBytes writes Pn as an int, unlike the raw packet's
			// float.
			Pn[i] = data.getInt();
			PeakEcIo[i] = data.getFloat();
			AggrEcIo[i] = data.getFloat();
			Delay[i] = data.getFloat();
			DelaySpread[i] = data.getFloat();
			AggrMinusPeak[i] = data.getFloat();
			PeakEc[i] = data.getFloat();
			SINR[i] = data.getFloat();
			AggrSINR[i] = data.getFloat();
		}
	}	
	
	@Override
	public int frameType() {
		return _frameType;
	}
}
