package com.dravizo.context;

/**
 * Wraps the task content into the transaction.
 */
abstract class TransactionTask extends DbTask {
  
  TransactionTask(TileDatabase store) {
    super(store);
  }

  protected abstract  Object execute();

  /**
   * COMMIT runs only if execute() returns. An exception skips it and propagates to the caller.
   */
  @Override
  protected  Object compute() {
	store.database.execSQL("BEGIN");
    Object result = execute();
    store.database.execSQL("COMMIT");
    return result;
  }
}
