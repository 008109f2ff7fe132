/*
 * Records one frequency gap with its start, stop, width and power. Edges sort by StartEdge alone
 * and are equal when both start and stop match.
 */
package sg.com.pellevio.BandScan;

public class Edge implements Cloneable, Comparable<Edge>
{
	protected double StartEdge =0.0;
	protected double StopEdge = 0.0;
	protected double Width = 0.0;
	protected double AveragePower = 0.0;
	protected double PeakPower = 0.0;
	
	@Override
	protected Object clone () throws CloneNotSupportedException {
        // Every field is a primitive double, so the field copy made by Object.clone gives a fully
        // independent Edge.
        return super.clone();
    }

	/**
	 * Named with a capital T, so it does not override Object.toString; string concatenation of an
	 * Edge will not use it. It prints start, stop, width, average and peak.
	 */
	public String ToString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(StartEdge);
		sb.append("," + StopEdge);
		sb.append("," + Width);
		sb.append("," + AveragePower);
		sb.append("," + PeakPower);
		return sb.toString();
	}
	
	@Override
	public boolean equals(final Object obj) {
		// obj must be an Edge object
		if ((StartEdge == ((Edge) obj).StartEdge) && (StopEdge == ((Edge) obj).StopEdge))
			return true;
		else
			return false;
	}
	
	@Override
	public  int compareTo(final Edge o) {
		// Two edges with the same start but different stops compare as 0 here, yet equals reports
		// them as unequal.
		return Double.compare(StartEdge, o.StartEdge);
	}
}
