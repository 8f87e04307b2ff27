package com.dravizo.context;

class Config {
  
  /** The version of the Accelerator API. */
  static final String accelVersion =
      com.fenbetia.config.Config.get("accelVersion", "");
  /** The URL of the Accelerator server. */
  static final String accelServerUrl =
      com.fenbetia.config.Config.get("accelServerUrl", "");
 
 
  /** The URL of the location server. */
  static final String locationServerUrl = com.fenbetia.config.Config.get(
      "locationServerUrl", "");
  
  /** Whether debug notifications are enabled. */
  static final boolean enableDebugNotifications = Boolean.parseBoolean(
      com.fenbetia.config.Config.get("enableDebugNotifications", ""));
 

  static final String userAgent = "Accelerator-API/" + accelVersion;
  
  // Offset between 0 and 20.
  static final int randomOffset = ContextUtils.randomJitter(0, 20);
  
}
