package sg.com.pellevio.BandScan;

public class EdgesDefs {

	// Holds the data for the frequency edges
	protected int IndexStart;
	/**
	 * Plain data holder; all fields default to zero.
	 */
	protected int IndexEnd;
	protected double StartPower;
	protected double StopPower;
}
