/*
 * Listens for receiver frames and computes, per complex sample, a condition number in dB across
 * devices (rows) and antenna ports (columns) of the strongest cell. Channel-estimate frames fill a
 * device, cell and port map for one timestamp, and top-N frames set the strongest cell. When a
 * frame with a new timestamp arrives, the finished set is evaluated by SVD and then cleared. The
 * result is averaged pairwise and published to all listeners as an LteCnFrame.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import sg.com.pellevio.common.ComplexFloat32;
import sg.com.pellevio.common.ComplexFloat32Matrix;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.LTEChanEstFrame;
import sg.com.pellevio.mrxapi.frames.LteCnFrame;
import sg.com.pellevio.mrxapi.frames.LteTopNListFrame;

public class CNNumber implements SetFrameEvent
{
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.measurements.Measurement");

	private float currentTimeStamp = 0;
	/**
	 * Stays -1 until a top-N frame arrives and is set to -2 at each new timestamp, so a
	 * calculation needs a top-N frame received during the previous timestamp.
	 */
	private int strongestPci = -1;
	private int chanEstLen = 0;
	/**
	 * Only the channel-estimate path acquires this permit, so the top-N path sets strongestPci
	 * without it.
	 */
	private Semaphore _dataProtection = new Semaphore(1);

	/**
	 * Channel estimates for the current timestamp, keyed by device id, then cell id, then port;
	 * each value is interleaved real and imaginary floats.
	 */
	private HashMap<Integer, HashMap<Integer, HashMap<Integer, float[]>>> deviceData = new HashMap<Integer, HashMap<Integer, HashMap<Integer, float[]>>>(8);
	
	public CNNumber()
	{
		logger.info("Create CNNumber");
		// Registration starts frame delivery immediately; dispose must be called to stop it.
		MrxReceiver.addSetFrameListener(this);
	}
	
	public void dispose()
	{
		logger.info("Dispose of CNNumber");
		MrxReceiver.deleteSetFrameListener(this);
	}

	static float Cn()
	{
		final float value = 1.0f;
		return value;
	}

	@Override
	public void setFrame(FrameBase frame)
	{
		if (frame.frameType() == FrameBase.FRAME_LTE_CHAN_EST)
		{
			try {
				_dataProtection.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LTEChanEstFrame chanEstFrame = (LTEChanEstFrame)frame;
			// The finished set is evaluated before being cleared, so calculateCn sees the previous
			// timestamp's data; the first frame with a nonzero timestamp triggers it on an empty
			// map, which returns at once.
			if ((Math.abs(chanEstFrame.Timestamp - currentTimeStamp)) > 1e-4) {
				calculateCn();
				currentTimeStamp = chanEstFrame.Timestamp;
				strongestPci = -2;
				logger.info("Clearing deviceData HashMap.");
				deviceData.clear();
			}
			{
				HashMap<Integer, HashMap<Integer, float[]>> cellData = deviceData.get(chanEstFrame._deviceId);
				if (cellData == null) {
					cellData = new HashMap<Integer, HashMap<Integer, float[]>>(40);
				}
				
				HashMap<Integer, float[]> portData = cellData.get(chanEstFrame.CellId);
				if (portData == null) {
					portData = new HashMap<Integer, float[]>(8);
				}
				
				chanEstLen = chanEstFrame.ChanEst.length;
				// A repeated device, cell and port replaces the earlier estimate, and chanEstLen
				// follows the most recent frame.
				portData.put(chanEstFrame.Port, chanEstFrame.ChanEst.clone());
				cellData.put(chanEstFrame.CellId, portData);
				deviceData.put(chanEstFrame._deviceId, cellData);
			}
			_dataProtection.release();
		}
		else if (frame.frameType() == FrameBase.FRAME_LTE_TOPN_CHANNELS2)
		{
			LteTopNListFrame topnFrame = (LteTopNListFrame)frame;
			if (topnFrame.DataList.size() == 0) return;
			
			// The first list entry is taken as the strongest cell.
			strongestPci = topnFrame.DataList.get(0).CellId;
			logger.info(String.format("Set strongest PCI to: %d ", strongestPci));
		}
	}

	private void calculateCn()
	{
		// No frame is produced without a strongest cell or with fewer than two devices.
		if (strongestPci < 0) return;
		if (deviceData.size() < 2) return;

		logger.info("Enter calculateCn");

		// One value per complex sample, e.g. chanEstLen 8 gives 4 samples.
		float[] retCn = new float[chanEstLen / 2];

		ComplexFloat32Matrix m = new ComplexFloat32Matrix(4, 4);
		int cnIndex = 0;
		// each pair of floats in the channel estimate is one complex sample
		for (int x = 0; x < chanEstLen; x += 2)
		{
			// Ports are read from 0 upward, stopping at the first missing one; nn ends as the last
			// port index read, and the later increment turns it into a column count.
			int mm = 0;
			int nn = 0;
			Iterator<Integer> deviceId = deviceData.keySet().iterator();
			while (deviceId.hasNext())
			{
				int devId = deviceId.next();
				HashMap<Integer, HashMap<Integer, float[]>> devData = deviceData.get(devId);
				// A device lacking data ends the device scan for this sample, leaving only the
				// rows filled so far.
				if (devData == null) break;
				
				HashMap<Integer, float[]> cellData = devData.get(strongestPci);
				if (cellData == null) break;

				// Fewer than two ports on the strongest cell aborts the whole calculation with no
				// frame.
				if (cellData.size() < 2) {
					logger.info("Exit calculateCn - less then 2 antennaes , Device: " + devId + " Cell: " + strongestPci);
					return;
				}

				for (int y = 0; y < 4; ++y)
				{
					float[] port = cellData.get(y);
					if (port == null) break;
	
					nn = y;
	
					m.matrix[mm][nn] = new ComplexFloat32(port[x], port[x + 1]);
				}

				++mm;
			}
			++nn;
			
			// Example: two devices each with ports 0 and 1 give a 2x2 matrix and pass this check.
			if ((mm < 2) || (nn < 2)) {
				logger.info("Exit calculateCn - m or n less then 2");
				return;
			}
			
			float[] s = new float[4];
			ComplexFloat32[][] u = new ComplexFloat32Matrix(4, 4).matrix;
			ComplexFloat32[][] v = new ComplexFloat32Matrix(4, 4).matrix;
			
			ComplexFloat32Matrix.svd(m.matrix, mm, nn, 0, mm, nn, s, u, v);
			
			// Only the first nn values of s are used.
			float minS = minOfArray(s, nn);
			float maxS = maxOfArray(s, nn);
			
			// A near-zero smallest value is stored as 50 dB; otherwise, e.g., values 10 and 1 give
			// 20*log10(10) = 20 dB.
			if (minS <= 1e-5)
			{
				retCn[cnIndex++] = 50.0f;
			}
			else
			{
				float cn = (float)(20.0 * Math.log10(maxS / minS));
				retCn[cnIndex++] = cn;
			}
		}
		
		// With 4 samples, retCn[0] is the mean of values 0 and 1 and retCn[1] the mean of values 2
		// and 3; an odd last value is dropped.
		for (int x = 0; x < retCn.length / 2; ++x)
		{
			retCn[x] = (retCn[x * 2] + retCn[x * 2 + 1]) / 2.0f;
		}
		
		LteCnFrame frame = new LteCnFrame(-1, -1);

		frame.Cn = Arrays.copyOf(retCn, retCn.length / 2);
		MrxReceiver.fireSetFrameEvent(frame);
		logger.info("Exit calculateCn");
	}
	
	private float maxOfArray(float[] array, int length)
	{
		// Float.MIN_VALUE is the smallest positive float, so if all values are zero or negative,
		// or length is 0, this value is returned.
		float max = Float.MIN_VALUE;
		for (int i = 0; i < length; ++i)
		{
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	private float minOfArray(float[] array, int length)
	{
		// Returns Float.MAX_VALUE when length is 0.
		float min = Float.MAX_VALUE;
		for (int i = 0; i < length; ++i)
		{
			if (array[i] < min) min = array[i];
		}
		return min;
	}
}
