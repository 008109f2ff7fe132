/*
 * Runs one spectrum measurement and keeps its latest frame. StartMeasurement registers this object
 * as a frame listener, configures and starts the measurement, then blocks on two BoolSem flags
 * that setFrame raises. The first flag is raised by any spectrum frame, the second by the third
 * frame or by application shutdown. After that it stops and deletes the measurement and records
 * the minimum and maximum of the last frame. The first GPS frame seen also fills the shared Lat
 * and Lon strings.
 */
package sg.com.pellevio.BandScan;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.SpectrumFrame;
import sg.com.pellevio.mrxapi.measurements.Measurement;
import sg.com.pellevio.mrxapi.measurements.Spectrum;

public class CollectSpectrum implements CollectMeasurementData, SetFrameEvent {

	private MrxReceiver _receiver;
	private Measurement _meas;
	public double Cf;
	public double Span;
	public SpectrumFrame SpectrumFrame;
	public double Inc;
	public double Freq;
	public boolean Complete;
	public BoolSem _StopSpectrum = new BoolSem();
	private int _updateCount;
	protected float MinSpectrum = 0;
	protected float MaxSpectrum = 0;
	private static Log _ts = MainForm.Ts;
	protected static String Lat = "";
	protected static String Lon = "";
	private boolean _foundLATLON = false;
	public BoolSem WaitForStartMeas = new BoolSem();
	/**
	 * The count of 500 ms waits allowed before the measurement is added and started again.
	 */
	public int MaxWait = 120;
	private int _currentWait;
	
	
	public CollectSpectrum () {
		Complete = false;
		_StopSpectrum.clear();
		_updateCount = 0; 
	}

	
	@Override
	public void StartMeasurement(MrxReceiver device) {
		
		MrxReceiver.addSetFrameListener(this);
		
		// Start the spectrum measurement and wait for the spectrum frames
		int group = 2;

		// Dialog values are multiplied by 1e6, so an entry of 2140 becomes 2.14e9. Otherwise Cf
		// and Span keep whatever the caller set before this call.
		if (BandPropPop.Changed) {
			Cf = BandPropPop.CenterFreq * 1e6;
			Span = BandPropPop.Span * 1e6;
		}

		// Spectrum measurement: center frequency, span, averages, amplifier mode
		_receiver = device;
		_meas = _receiver.addMeasurement(MeasurementTypes.SPECTRUM);
		_meas.setProperty(Spectrum.CENTER_FREQUENCY, Cf);
		_meas.setProperty(Spectrum.SPAN, Span);
		_meas.setProperty(Measurement.NUMBER_AVERAGES, RunParameters.getNumAverages());
		_meas.setProperty(Measurement.AVERAGING_TYPE, Measurement.GROUP_AVERAGING);
		_receiver.startMeasurements(); 
		WaitForStartMeas.clear();
		_currentWait = 0;
		while (!WaitForStartMeas.boolWait(500)) {
			// The post-increment compares the old count, so the restart happens on the 122nd
			// timeout, about 61 seconds with MaxWait 120. The count then starts again from zero.
			if (_currentWait++ > MaxWait) {
				_meas = _receiver.addMeasurement(MeasurementTypes.SPECTRUM);
				_meas.setProperty(Spectrum.CENTER_FREQUENCY, Cf);
				_meas.setProperty(Spectrum.SPAN, Span);
				_meas.setProperty(Measurement.NUMBER_AVERAGES, RunParameters.getNumAverages());
				_meas.setProperty(Measurement.AVERAGING_TYPE, Measurement.GROUP_AVERAGING);
				_receiver.startMeasurements();
				_ts.TechLog("Max wait for measurement to start. Trying again");
				_currentWait = 0;
			}
			System.out.println("Current wait " + _currentWait);
			System.out.println("Waiting for Spectrum Frame");
		}
		_ts.TechLog("Start Collect Spectrum");

		// Polls once a second until setFrame raises _StopSpectrum.
		while (!_StopSpectrum.boolWait(1000)) {
			System.out.println("Running Spectrum ");
		}


		_receiver.stopMeasurements();
		_receiver.deleteMeasurement(_meas);
		
		// At least one spectrum frame has arrived by now, because that is what ended the start
		// wait, so SpectrumFrame holds the last one received.
		MinSpectrum = arrayMin(SpectrumFrame.SpectrumArray);
		MaxSpectrum = arrayMax(SpectrumFrame.SpectrumArray);
		_ts.TechLog("End-of-data received.");	
	}

	@Override
	public void setFrame(FrameBase frame) {
		
		if ((frame instanceof GpsFrame) && !_foundLATLON) {
			GpsFrame gps = (GpsFrame) frame;
			// Rounds to two decimals: 1.34567 becomes 134.567, which rounds to 135, giving 1.35.
			// Lat and Lon are static and shared, but the found flag belongs to this instance.
			Lat = String.valueOf(Math.round(gps.Lat * 100.0) / 100.0);
			Lon = String.valueOf(Math.round(gps.Lon * 100.0) / 100.0);
			_foundLATLON = true;
		}

		if (!(frame instanceof SpectrumFrame)) 
			return;
		WaitForStartMeas.set();
		_updateCount++;
		SpectrumFrame = (SpectrumFrame) frame;

		// Inc is the frequency step per bin, for example a 20e6 span over 1000 points gives 20000.
		// Freq starts at the frame's Start, so callers can walk the bins.
		Inc = SpectrumFrame.Span / SpectrumFrame.N;
		Freq = SpectrumFrame.Start;
		System.out.println("Update: " + _updateCount + ", " + SpectrumFrame.toString());

		// The counter is zeroed only in the constructor, so the third spectrum frame over this
		// instance's life ends the collection.
		if ((_updateCount > 2) || (!MainForm.AppRunning)) {
			_StopSpectrum.set();
		}
	}

	private float arrayMin(float[] arr) {
		// A null array gives 0; an empty array would throw on arr[0].
		if (arr == null) return 0;
		float min = arr[0];
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] < min) min = arr[i];
		}
		return min;
	}

	private float arrayMax(float[] arr) {
		// Same rules as arrayMin: 0 for null, an exception for an empty array.
		if (arr == null) return 0;
		float max = arr[0];
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > max) max = arr[i];
		}
		return max;
	}
	
	@Override
	public void GetFrequencies() {}

}
