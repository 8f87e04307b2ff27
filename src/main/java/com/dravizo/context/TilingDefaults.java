package com.dravizo.context;

/**
 * Fixed tiling constants.
 */
final class TilingDefaults {
  /** Margin added to the history time threshold, in percent of it. */
  static final int historyMarginPercent = 10;

  private TilingDefaults() {
  }
}
