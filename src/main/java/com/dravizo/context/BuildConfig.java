package com.dravizo.context;

/**
 * Build constants of the Accelerator SDK (what Android's build would generate).
 */
final class BuildConfig {
  static final String VERSION_NAME = Config.accelVersion;

  private BuildConfig() {
  }
}
