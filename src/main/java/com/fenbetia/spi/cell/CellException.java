package com.fenbetia.spi.cell;

/**
 * Represents an error condition in a {@link CellAdapter}.
 * 
 */
public class CellException extends RuntimeException {
  /**
   * Unchecked, so adapter failures propagate without throws clauses.
   */
  public CellException(String s) {
    super(s);
  }

  public CellException(String s, Throwable cause) {
    super(s, cause);
  }
}
