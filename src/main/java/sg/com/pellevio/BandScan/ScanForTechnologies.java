/*
 * Builds and updates a static list of technology entries covering the scanned spectrum, ordered by
 * frequency. UpdateTechList seeds it from a finished ScanForEdges with UNKNOWN entries for each
 * band and the gap before it. Scanners such as ScanForGSM later call AddNewTech to replace entries
 * with identified carriers.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;
import java.util.List;

public class ScanForTechnologies {
  protected static List<TechDef> TechList;
  protected static Log _ts = MainForm.Ts;

  public ScanForTechnologies() {
    super();
    // Every new instance discards the list built before it.
    TechList = new ArrayList<TechDef>();
  }

  public void UpdateTechList(ScanForEdges edges) {
    TechDef tech;
    double start, lastEnd;
    double end;

    // Gaps are measured from the first bin frequency; with no bins, a single zero-width entry at 0
    // is added instead.
    lastEnd = edges.FreqArray.length > 0 ? edges.FreqArray[0] : 0;

    if (edges.FreqArray.length == 0) {
      tech = new TechDef();
      tech.TechType = TechDef.TechTypes.UNKNOWN;
      tech.Start = lastEnd / 1000000;
      tech.End = lastEnd / 1000000;
      tech.BandWidth = tech.End - tech.Start;
      TechList.add(tech);
    }

    for (EdgesDefs b : edges.Edges) {
      start = edges.FreqArray[b.IndexStart];
      end = edges.FreqArray[b.IndexEnd];

      // Bins from 930e6 with bands 935–940e6 and 945–950e6 give 930–935, 935–940, 940–945 and
      // 945–950 after dividing by 1,000,000.
      if (start > lastEnd) {

        tech = new TechDef();
        tech.TechType = TechDef.TechTypes.UNKNOWN;
        tech.Start = lastEnd / 1000000;
        tech.End = start / 1000000;
        tech.BandWidth = tech.End - tech.Start;
        TechList.add(tech);
      }

      // As current edges are all unknown, no need to merge
      tech = new TechDef();
      tech.TechType = TechDef.TechTypes.UNKNOWN;
      tech.Start = start / 1000000;
      tech.End = end / 1000000;
      tech.BandWidth = tech.End - tech.Start;
      TechList.add(tech);
      lastEnd = end;
    }
  }

  /**
   * First removes every entry whose range strictly contains a new cf, then inserts each new entry
   * after all entries with a lower Start, e.g. start 937.375 goes after entries starting at 930
   * and 935.
   */
  protected static void AddNewTech(List<TechDef> newList) {
    List<TechDef> tmpList;
    tmpList = new ArrayList<TechDef>();
    for (TechDef newTech : newList) {

      for (TechDef t : TechList) {
        // A cf equal to an entry's Start or End keeps that entry.
        if (newTech.CenterFrequency > t.Start & newTech.CenterFrequency < t.End) {

          // new tech lies inside this entry, so the entry is dropped
        } else { // newTech does not bridge
          tmpList.add(t);
        } // if newtech does not bridge

      }
      TechList = cloneTechs(tmpList);
      tmpList = new ArrayList<TechDef>();
    }

    // add the new technology
    tmpList = new ArrayList<TechDef>();
    tmpList = cloneTechs(TechList);
    int j;
    for (TechDef newTech : newList) {
      j = 0;
      for (TechDef t : TechList) {
        if (newTech.Start > t.Start) {
          j++;
        } // if
      }
      // j is counted over TechList, which is refreshed after each insert, so later new entries are
      // placed relative to earlier ones.
      tmpList.add(j, newTech);
      TechList = cloneTechs(tmpList);
    }
  }// add new tech

  // *******************************************************************************
  // Support functions
  private static List<TechDef> cloneTechs(List<TechDef> source) {
    // Entries that fail to clone are logged and left out.
    List<TechDef> dest = new ArrayList<TechDef>();
    for (TechDef t : source) {
      try {
        dest.add((TechDef) t.clone());
      } catch (CloneNotSupportedException e1) {
        _ts.TechLog(e1.toString());
      }
    }
    return dest;
  }// clone techs
}// class
