/*
 * Contract for a collector that runs a measurement on a given receiver.
 */
package sg.com.pellevio.BandScan;

import sg.com.pellevio.mrxapi.MrxReceiver;

public interface CollectMeasurementData 
{
	public void StartMeasurement(MrxReceiver device);
	
	public void GetFrequencies();

}
