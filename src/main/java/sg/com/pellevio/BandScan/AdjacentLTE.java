/*
 * Finds unoccupied spectrum that LTE could use. It shrinks the band's edge list by the channels
 * already found for UMTS, CDMA, EVDO and LTE (FDD and TDD), then splits any gap wider than 9 into
 * pieces. State is shared through static lists on ScanForEdges: InitialEdges is the input,
 * CurrentEdges holds the narrowed result, and InitialEdges is then replaced by the divided list.
 * Before this runs, the Found lists on the other scanners must already be filled.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;

public class AdjacentLTE extends ScanUtilities {

	// Find the spectrum that can be occupied by LTE
	public int MoreSpectrum() {
		int numberfound = 0;
		// Have we already found carriers?
		if (RunParameters.AssumeKnownCarriers()) KnownCarriers.UpdateCarriers();

		// Update the edges for the carriers found
		_ts.TechLog(" Current LTE Edges");
		ScanForEdges.LogEdges("Current LTE Edges",ScanForEdges.InitialEdges);
		// Only this first pass reads InitialEdges; each later pass takes the previous result from
		// CurrentEdges. The number passed with each list is the channel width used for that group,
		// for example 1.4 for the 1.4 MHz LTE cells.
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.InitialEdges, ScanForUMTS.FoundCfs, ScanForUMTS.UMTScfoffset);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundCDMACfs, ScanForCDMA.CDMAPCScfoffset);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundEVDOCfs, ScanForCDMA.CDMAPCScfoffset);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found1MhzPCI, 1.4);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found3MhzPCI, 3.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found5MhzPCI, 5.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found10MhzPCI, 10.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found15MhzPCI, 15.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found20MhzPCI, 20.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found1MhzTDDPCI, 1.4);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found3MhzTDDPCI, 3.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found5MhzTDDPCI, 5.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found10MhzTDDPCI, 10.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found15MhzTDDPCI, 15.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found20MhzTDDPCI, 20.0);

		// copy the main Edges to the working one
		ScanForEdges.InitialEdges = new ArrayList<Edge>(ScanForEdges.CurrentEdges);

		// The copy above made InitialEdges a separate list, so reassigning it inside the loop
		// leaves the iteration over CurrentEdges undisturbed.
		for(Edge e : ScanForEdges.CurrentEdges) {
			// The test is strict: a gap of width 9.0 is left whole, while one of 9.5 is divided.
			if (e.Width > 9) {
				// we have wide unallocated spectrum. Now divide it up
				ScanForEdges.InitialEdges = DivideEdge(ScanForEdges.InitialEdges, e.StartEdge, e.StopEdge, e.Width);
				numberfound++;
			}
		}
		if (numberfound >0) {
			ScanForEdges.LogEdges("adjacent LTE Edges",ScanForEdges.InitialEdges);
		}
		else _ts.TechLog("No adjacent LTE Spectrum");

		// Counts wide gaps, not the pieces DivideEdge produced from them.
		return numberfound;
	}

}
