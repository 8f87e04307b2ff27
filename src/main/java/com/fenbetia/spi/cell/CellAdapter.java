package com.fenbetia.spi.cell;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.util.Notifier;

import java.util.List;

/**
 * Base class for cell adapters
 *
 */
public abstract class CellAdapter extends Notifier {
  /**
   * A cell adapter that does nothing
   */
  public static final CellAdapter NULL_ADAPTER = new CellAdapter() {
    // Creating from the null adapter always yields this same no-op object.
    @Override
    protected CellAdapter createInstance(ContextSource ignored) {
      return this;
    }
    
    @Override
    public void start() {
    }
    
    @Override
    public void updateNeighbors(List cells) {
    }
    
    @Override
    public boolean requestUpdate(boolean notify) {
      // Never requests anything, so callers always see false.
      return false;
    }
    
    @Override
    public void stop() {
    }
    
    @Override
    public String getName() {
      return "NULL_CELL_ADAPTER";
    }
  };
  
  private static CellAdapter instance = null;

  /**
   * Creates the appropriate cell adapter for this platform.
   *
   * @param p the {@link ContextSource} to use for this cell adapter
   *
   * @return a CellAdapter
   */
  public static CellAdapter create(ContextSource p) {
    // With no instance set, the platform factory chooses the adapter; otherwise the instance
    // builds it.
    return (instance == null) ?
           CellAdapterFactory.create(p) : instance.createInstance(p);
  }

  /**
   * Returns the adapter to use for the given source; it may be the receiver itself.
   */
  protected abstract CellAdapter createInstance(ContextSource p);
  
  /**
   * Starts requesting access to data.
   */
  public abstract void start();                             
  
  /**
   * Stops requesting access to data.
   */
  public abstract void stop();                              
  
  /**
   * Requests that a cell update be broadcast as soon as feasible.
   *
   * @param private_api whether the next update should be broadcast
   *
   * @return {@code true} if an update was requested, {@code false} otherwise
   */
  public abstract boolean requestUpdate(boolean private_api);
  
  public abstract String getName();

  /**
   * This is a hook to allow updates to the list of neighboring cells.
   *
   * @param cells a list of neighboring cells
   */
  public abstract void updateNeighbors(List cells);
}
