package com.dravizo.context;

import com.fenbetia.spi.ContextHolder;

/**
 * The shared components built once by AcceleratorManager.initComponents and handed to the
 * monitor, the tiling and fence managers and the filters.
 */
class FenceStore {
  final IntentScheduler scheduler;
  final CampaignDatabase database;
  final PeriodicLocationManager locationEngine;
  final ContextHolder holder;
  final JsonMessageCodec codec;
  final ConfigStore settings;
  final UserIdManager userIdManager;

  FenceStore(IntentScheduler scheduler, CampaignDatabase database,
      PeriodicLocationManager locationEngine, ContextHolder holder, JsonMessageCodec codec,
      ConfigStore settings, UserIdManager userIdManager) {
    this.scheduler = scheduler;
    this.database = database;
    this.locationEngine = locationEngine;
    this.holder = holder;
    this.codec = codec;
    this.settings = settings;
    this.userIdManager = userIdManager;
  }
}
