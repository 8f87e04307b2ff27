package com.dravizo.context;

import java.util.concurrent.Callable;

/**
 * A unit of database work that runs as a {@link Callable}.
 */
abstract class DbTask implements Callable {
  final CampaignDatabase store;
  
  DbTask(CampaignDatabase store) {
    this.store = store;
  }

  protected abstract Object compute();

  /**
   * Declared final, so subclasses change behaviour only through compute().
   */
  @Override
  public final  Object call() {
    return compute();
  }
}
