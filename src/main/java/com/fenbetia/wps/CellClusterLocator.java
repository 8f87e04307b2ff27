/*
 * Estimates a device position from cell readings by matching each reading to a stored observation
 * of the same cell and averaging the observation positions. locate runs the steps in order:
 * pairMeasurements joins readings to hits, strongestCell picks the highest-dBm pair, filterCells
 * drops weak cells lying far from it, centroid averages what remains and estimateHpe sizes the
 * error radius from distances between observations. The result is a Pair of return code and fix.
 * The update and power-saving hooks do nothing.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellProvider;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.CellSignalClamper;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.cache.HitCollection;
import com.fenbetia.wps.cache.Observation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("rawtypes")
public class CellClusterLocator extends LocationStrategy {
  
  private final static Logger log;
  
  /**
   * Orders ClusterCell entries by ascending distance; the subtraction cannot overflow because the
   * distances are non-negative ints.
   */
  private static final Comparator distanceComparator = new Comparator() {
    
    @Override public int compare(Object o1, Object o2) {
      ClusterCell a1 = (ClusterCell) o1;
      ClusterCell a2 = (ClusterCell) o2;
      return a1.distance - a2.distance;
    }
  };
  
  private static final Comparator signalAgeComparator = new Comparator() {
    
    @Override public int compare(Object o1, Object o2) {
      ScannedCell b1 = (ScannedCell) o1;
      ScannedCell b2 = (ScannedCell) o2;
      return Timed.byTimestamp.compare(b1.first, b2.first);
    }
  };
  
  /**
   * Orders pairs by the reading's dBm, so Collections.max returns the loudest cell; e.g. -60 ranks
   * above -85.
   */
  private static final Comparator strengthComparator = new Comparator() {
    
    @Override public int compare(Object o1, Object o2) {
      ScannedCell b1 = (ScannedCell) o1;
      ScannedCell b2 = (ScannedCell) o2;
      if (((CellReading) b1.first).getSignalDbm() >
          ((CellReading) b2.first).getSignalDbm()) return 1;
      if (((CellReading) b1.first).getSignalDbm() <
          ((CellReading) b2.first).getSignalDbm()) return -1;
      return 0;
    }
  };
  
  static {
    log = Logger.getLogger(CellClusterLocator.class);
  }
  
  /**
   * Returns the horizontal position error from how far the other observations lie from the
   * strongest one; cells is every paired cell, clusterCells the subset kept by filterCells, and
   * both must be non-empty.
   */
  private int estimateHpe(ScannedCell strongest,
                          Collection cells,
                          Collection clusterCells) {
    assert !cells.isEmpty();
    assert !clusterCells.isEmpty();
    
    // A strongest cell that is not an LTE (TAC) cell and has a non-zero observation index is treated as a
    // neighbour, and the fixed adjacent-cell HPE applies.
    if (!(((Observation ) strongest.second).getCell() instanceof LteCellIdentity) &&
        ((Observation ) strongest.second).getIndex() != 0) {
      // neighbor cell(s) only
      int hpe = WpsConfig.getAdjacentCellHpe();
      log.debug("location is based on adjacent cell(s), using HPE " + hpe);
      return hpe;
    }
    
    // serving (primary) cell
    int defaultHpe = WpsConfig.getDefaultCellHpe();
    if (cells.size() == 1) {
      // single known cell
      log.debug("one known cell only, using default " + defaultHpe);
      return defaultHpe;
    }
    
    // These three values describe the cluster: the largest distance from the strongest
    // observation, how many cluster cells lie beyond the far threshold, and whether every cluster
    // cell lies within the colocation threshold (the strongest itself, at distance 0, never counts
    // as separated).
    int maxDist = 0;
    int nFar = 0;
    boolean allClose = true;
    for (Iterator i = clusterCells.iterator(); i.hasNext();) {
      ScannedCell pair = (ScannedCell) i.next();
      int dist = (int) TileUtils.greatCircleDistance(
          ((Observation ) strongest.second).getLatitude(),
          ((Observation ) strongest.second).getLongitude(),
          ((Observation ) pair.second).getLatitude(),
          ((Observation ) pair.second).getLongitude());
      if (dist > maxDist) maxDist = dist;
      if (dist > WpsConfig.getCellColocationThreshold()) {
        if (dist > WpsConfig.getCellDistanceThreshold()) nFar++;
        allClose = false;
      }
    }
    
    
    // ciList takes every paired cell beyond the colocation threshold, not only cluster cells; dist
    // ends as the smallest such distance.
    List ciList = new ArrayList(cells.size());
    int dist = Integer.MAX_VALUE;
    for (Iterator i = cells.iterator(); i.hasNext();) {
      ScannedCell pair = (ScannedCell) i.next();
      int d = (int) TileUtils.greatCircleDistance(
          ((Observation ) strongest.second).getLatitude(),
          ((Observation ) strongest.second).getLongitude(),
          ((Observation ) pair.second).getLatitude(),
          ((Observation ) pair.second).getLongitude());
      if (d > WpsConfig.getCellColocationThreshold()) {
        if (d < dist) dist = d;
        ClusterCell cc = new ClusterCell(this);
        cc.latitude = ((Observation ) pair.second).getLatitude();
        cc.longitude = ((Observation ) pair.second).getLongitude();
        cc.distance = d;
        ciList.add(cc);
      }
    }
    
    // Half the nearest separated distance; e.g. nearest at 1800 gives 900. With ciList empty, dist
    // is still Integer.MAX_VALUE, so the empty case returns before the value is used.
    int cellRadiusMin = dist / 2;
    if (ciList.isEmpty()) {
      log.debug("ciList empty, using default " + defaultHpe);
      return defaultHpe;
    }
    
    Collections.sort(ciList, distanceComparator);
    
    int cellRadiusMax = 0;
    // drop cells lying within the colocation threshold of one of the
    // two nearest cells, while more than three cells remain
    int index = 0;
    // The outer loop advances index to at most 2 and stops before the last entry; the inner loop
    // removes only while more than three entries remain, so pruning never takes the list below
    // three.
    while (index < 2 && index < ciList.size() - 1) {
      ClusterCell a = (ClusterCell) ciList.get(index);
      index++;
      int index2 = index;
      while (index2 < ciList.size() && ciList.size() > 3) {
        ClusterCell a2 = (ClusterCell) ciList.get(index2);
        double separation = TileUtils.greatCircleDistance(
            a.latitude, a.longitude, a2.latitude, a2.longitude);
        if (separation < WpsConfig.getCellColocationThreshold()) {
          ciList.remove(index2);
        } else index2++;
      }
    }
    // index ends at 0, 1 or 2 for one, two or three-plus entries, so this is half the distance of
    // the first, second or third nearest remaining cell; e.g. sorted distances 1000, 1200, 3000
    // with none pruned give index 2 and cellRadiusMax 1500.
    cellRadiusMax = ((ClusterCell) ciList.get(index)).distance / 2;    
    if (log.isDebugEnabled()) log.debug("maxDist = " + maxDist + ", cellRadiusMin = " + cellRadiusMin +
        ", cellRadiusMax = " + cellRadiusMax);
    
    double hpe;
    if (allClose) {
      // E.g. cellRadiusMin 500 and cellRadiusMax 1500 give 375 + 2250 = 2625 before clamping.
      hpe = 0.75 * cellRadiusMin + 1.5 * cellRadiusMax;
      log.debug("all cluster cells colocated");
    } else if (nFar > 0) {
      hpe = 1.5 * cellRadiusMax + 0.4 * maxDist;
      log.debug(nFar + " far cells");
    } else hpe = 1.5 * cellRadiusMax + 0.2 * maxDist;
              
    log.debug("cell HPE = " + hpe);
    // The double is truncated to int, then clamped into the configured minimum and maximum.
    return MathUtil.clamp((int) hpe,
                          WpsConfig.getMinCellHpe(),
                          WpsConfig.getMaxCellHpe());
  }
    
    
  private ScannedCell strongestCell(Collection cells) {
    // select the strongest signal
    assert !cells.isEmpty();
    return (ScannedCell) Collections.max(cells, strengthComparator);
  }
  
    
  /**
   * Keeps every cell at or above the signal threshold; a weaker cell is dropped only if its
   * observation also lies beyond the distance threshold. A one-element input comes back as the
   * same collection.
   */
  private Collection filterCells(ScannedCell strongest, Collection cells) {       
    assert !cells.isEmpty();
    if (cells.size() == 1) {
      log.debug("only one known cell, skipping clustering");
      return cells;
    }
    
    Collection clusterCells = new ArrayList();
    // The threshold is -65 dBm for a strong primary and otherwise 15 dB below it: -80 gives -95,
    // -50 gives -65. Either way the strongest cell passes, so the result is never empty.
    double signalThreshold =
        ((CellReading) strongest.first).getSignalDbm() >= -65.0 ? 
            -65.0 :
              ((CellReading) strongest.first).getSignalDbm() - 15.0;
    for (Iterator i = cells.iterator(); i.hasNext();) {
      ScannedCell s = (ScannedCell) i.next();
      if (((CellReading) s.first).getSignalDbm() < signalThreshold) {
        double dist = TileUtils.greatCircleDistance(
            ((Observation) strongest.second).getLatitude(),
            ((Observation) strongest.second).getLongitude(),
            ((Observation) s.second).getLatitude(),
            ((Observation) s.second).getLongitude());
        if (dist > WpsConfig.getCellDistanceThreshold()) {
          if (log.isDebugEnabled())
            log.debug("filtering cell " + s.second + ": " +
            ((CellReading) s.first).getSignalDbm() + "dBm, " + dist + "m");
          continue;
        }
      }
      clusterCells.add(s);
    }
    return clusterCells;
  }
  
  /**
   * For each hit, pairs it with the first reading whose cell equals the hit's cell and removes
   * that reading from cells so it cannot pair again. Hits without a reading and readings without a
   * hit are left out, and the result follows hit order.
   */
  private Collection pairMeasurements(Collection cells, Collection hits) {
    Collection res = new ArrayList(hits.size());
    
    for (Iterator i = hits.iterator(); i.hasNext();) {
      Observation hit = (Observation) i.next();
      Iterator j = cells.iterator();
      while (j.hasNext()) {
        CellReading cell = (CellReading) j.next();
        if (hit.getCell().equals(cell.getCell())) {
          res.add(new ScannedCell(this, cell, hit));
          j.remove();
          break;
        }
      }
    }
    return res;
  }
  
  /**
   * Plain arithmetic mean of the observation latitudes and longitudes, with the cell count
   * recorded on the fix.
   */
  private LocationFix centroid(Collection cells) {
    assert !cells.isEmpty();
    double latSum = 0.0, lonSum = 0.0;
    for (Iterator i = cells.iterator(); i.hasNext();) {
      ScannedCell p = (ScannedCell) i.next();
      latSum += ((Observation) p.second).getLatitude();
      lonSum += ((Observation) p.second).getLongitude();
    }
    LocationFix f = new LocationFix();
    f.setLatitude(latSum / cells.size());
    f.setLongitude(lonSum / cells.size());
    f.setNCell(cells.size());
    return f;
  }
  
  
  @Override public Pair locate(List scans,
                               HitCollection hitHolder,
                               Collection cells,
                               Collection hits,
                               LocationFix lastFix,
                               List deviceMeasurements,
                               boolean powerSaving,
                               Timestamp now) {
    assert CollectionUtils.isUnique(cells, CellProvider.COMPARATOR);
    assert CollectionUtils.isUnique(hits, CellProvider.COMPARATOR);
    
    // No scanned cells gives the no-signal code; readings with no known observations give the
    // cannot-be-determined code.
    if (cells.isEmpty()) {
      return Pair.of(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
    }
    
    if (hits.isEmpty()) {
      return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
                     null);
    }
    
    // pair each scanned cell with its known observation
    Collection pairedCells = pairMeasurements(CellSignalClamper.clamp(cells), hits);
    
    ScannedCell primaryCell = strongestCell(pairedCells);
    // drop weak cells lying far from the strongest one
    Collection clusterCells = filterCells(primaryCell, pairedCells);
    LocationFix f = centroid(clusterCells);
    
    f.setProvider("dravizo_cell");
    // estimateHpe gets both sets because ciList draws on all pairs while its spread values use
    // only the cluster.
    f.setHPE(estimateHpe(primaryCell, pairedCells, clusterCells));
    
    // the fix takes the timestamp of the first paired reading in timestamp order
    ScannedCell oldestMeasurement =
        (ScannedCell) Collections.min(pairedCells, signalAgeComparator);
    f.setTimestamp(((CellReading) oldestMeasurement.first).getTimestamp());        
    
    // Reporting happens only when diagnostics are enabled and does not change the returned fix.
    if (Diagnostics.isEnabled()) {
      Diagnostics.report(
          ReportJson.fixRequestReport(
              f,
              "dravizo_internal"));
    }
    
    return Pair.of(WPSReturnCode.WPS_OK, f);
  }

  @Override public void update(LocationFix fix) {
    // NOP
  }

  @Override public void setPowerSaving(boolean powerSaving) { }
}
