package com.dravizo.context;

/**
 * Wraps the task content into the transaction.
 */
abstract class TransactionTask extends DbTask {
  
  TransactionTask(CampaignDatabase store) {
    super(store);
  }

  protected abstract  Object execute();

  /**
   * COMMIT runs only if execute() returns. An exception rolls the transaction back and propagates
   * to the caller.
   */
  @Override
  protected  Object compute() {
	store.database.execSQL("BEGIN");
    try {
      Object result = execute();
      store.database.execSQL("COMMIT");
      return result;
    } catch (Throwable e) {
      store.database.execSQL("ROLLBACK");
      throw e;
    }
  }
}
