/*
 * Finds the stretches of a collected spectrum whose power rises above a threshold and turns them
 * into frequency edges. scan first gives every bin a frequency. It then walks the power array
 * once, opening a band on a bin above the threshold and closing it on the next bin at or below it,
 * and returns a marker trace of the same length. Each band becomes an Edge with average and peak
 * power, stored in the shared static InitialEdges, with a cloned copy in CurrentEdges that
 * trimEdges and ScanForGSM later replace.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanForEdges {
  /**
   * Bands from the last scan as bin index pairs; ScanForTechnologies reads them together with
   * FreqArray.
   */
  protected List<EdgesDefs> Edges = new ArrayList<EdgesDefs>();
  /**
   * Scan result as first built; ScanForGSM starts its narrowing from this list, while CurrentEdges
   * is the working set that gets replaced.
   */
  protected static List<Edge> InitialEdges;
  protected static List<Edge> CurrentEdges;
  /**
   * Bin frequencies from the last scan, read by ScanForTechnologies to turn band indices into
   * frequencies.
   */
  protected double[] FreqArray;
  private static Log _ts = MainForm.Ts;

  public List<Float> scan(CollectSpectrum collectSpectrum, double _threshold) {

    // Both static lists are rebuilt on every call, and the instance list Edges starts empty too.
    InitialEdges = new ArrayList<Edge>();
    CurrentEdges = new ArrayList<Edge>();
    Edges.clear();

    EdgesDefs bandDef;
    int n = collectSpectrum.SpectrumFrame.N;
    FreqArray = new double[n];

    // Create Freq Array
    double inc = collectSpectrum.Inc;
    double f = collectSpectrum.Freq;
    // Frequencies are built by repeated addition, e.g. Freq 930e6 with Inc 100e3 gives 930.0e6,
    // 930.1e6, 930.2e6 and so on.
    for (int i = 0; i < n; i++) {
      FreqArray[i] = f;
      f += inc;
    }

    float[] points = collectSpectrum.SpectrumFrame.SpectrumArray;
    List<Float> bandPoints = new ArrayList<Float>();

    float threshold = (float) _threshold;

    List<float[]> tempF = Arrays.asList(points); // .asList creates a List of that array

    boolean inPeak = false;
    int index = 0;
    int offset = 0;
    int spikeValue = 15; // db spike
    float newPoint;
    bandDef = new EdgesDefs();
    // offset is 0, so both limits equal the threshold.
    float upperLimit = threshold + offset;
    float lowerLimit = threshold - offset;

    // With threshold -80 and points -90, -70, -75, -85 the trace becomes -80, -65, -80, -95. The
    // band opens at index 1 with a +15 spike and closes at index 3 with a -15 spike, so IndexEnd
    // is the first bin back at or below the threshold.
    for (float point : points) {
      newPoint = point;
      int lastPointIndex = points.length - 1; // avoid the spike scenario if last point is > threshold

      if (point > upperLimit) {
        if (inPeak) {
          newPoint = lowerLimit;
          // Boundary check if fn is at last point in band
          if (index == lastPointIndex) {
            newPoint = lowerLimit - spikeValue;
            inPeak = false;
            bandDef.IndexEnd = index;
            bandDef.StopPower = newPoint + spikeValue;

            if (bandDef.StartPower >= threshold && bandDef.StopPower >= threshold) {
              Edges.add(bandDef);
            }
          }

        } else { // is not in band yet

          inPeak = true;
          newPoint = upperLimit + spikeValue;
          bandDef = new EdgesDefs();
          bandDef.IndexStart = index;
          bandDef.StartPower = newPoint - spikeValue;
        }
      } else { // point <= UpperLimit

        if (inPeak) {
          newPoint = lowerLimit - spikeValue;
          inPeak = false;
          bandDef.IndexEnd = index;
          bandDef.StopPower = newPoint + spikeValue;

          if (bandDef.StartPower >= threshold && bandDef.StopPower >= threshold) {
            Edges.add(bandDef);
          }

        } else { // is not above and not in band
          newPoint = lowerLimit;
        } // is not above and not in band
      }

      bandPoints.add(newPoint);
      index++;
    } // for

    // Convert edges to Edges

    for (EdgesDefs band : Edges) {
      // Statistics span IndexStart through IndexEnd inclusive, so the closing bin at or below the
      // threshold is part of the average; peakPower starts at -1000 as a floor.
      double startFreq = FreqArray[band.IndexStart] / 1000000;
      double endFreq = FreqArray[band.IndexEnd] / 1000000;

      double bandWidth = endFreq - startFreq;
      Edge newEdge = new Edge();
      newEdge.StartEdge = startFreq;
      newEdge.StopEdge = endFreq;
      newEdge.Width = bandWidth;
      int range = band.IndexEnd - band.IndexStart + 1;
      double totalPower = 0, peakPower = -1000;
      for (int i = band.IndexStart; i <= band.IndexEnd; i++) {
        if (points[i] > peakPower) {
          peakPower = points[i];
        }
        totalPower += points[i];
      }
      // A band always closes on a later bin than it opens, so range is at least 2 here.
      newEdge.AveragePower = totalPower / range;
      newEdge.PeakPower = peakPower;
      InitialEdges.add(newEdge);
    }
    // Clone
    CurrentEdges = cloneEdges(InitialEdges);

    return bandPoints;
  }// scan

  /**
   * An edge that fails to clone is logged and left out, so dest can be shorter than source.
   */
  private static List<Edge> cloneEdges(List<Edge> source) {
    List<Edge> dest = new ArrayList<Edge>();
    for (Edge e : source) {
      try {
        dest.add((Edge) e.clone());
      } catch (CloneNotSupportedException e1) {
        _ts.TechLog(e1.toString());
      }
    }
    return dest;
  }

  /**
   * Narrows every current edge by edgeAdust on both sides, e.g. 935.0–940.0 with 0.2 becomes
   * 935.2–939.8 with width 4.6. Edges whose width is no longer positive are dropped, and the
   * rebuilt edges copy only start, stop and width. Needs scan to have run first, since it reads
   * the static CurrentEdges.
   */
  public static void trimEdges(double edgeAdust) {
    Edge newEdge;
    List<Edge> edgeOut = new ArrayList<Edge>();
    for (Edge tmp : CurrentEdges) {
      newEdge = new Edge();
      newEdge.StartEdge = tmp.StartEdge + edgeAdust;
      newEdge.StopEdge = tmp.StopEdge - edgeAdust;
      newEdge.Width = newEdge.StopEdge - newEdge.StartEdge;
      if (newEdge.Width > 0) {
        edgeOut.add(newEdge);
      }
    }
    CurrentEdges = cloneEdges(edgeOut);
  }

  // *******************************************************************************
  // Log the given edges under a reason header
  protected static void LogEdges(String reason, List<Edge> target) {
    _ts.TechLog(reason);
    for (Edge b : target) {
      _ts.TechLog(b.ToString());
    }
    _ts.TechLog("*");
  }
}
