/*
 * AcceleratorManager sets up the SDK and turns nearly every public call into a named Runnable
 * posted on one WakefulTaskQueue, returning a CompletableTask at once for the caller to wait on.
 * The constructor sets up config defaults and logging, starts the queue, posts
 * InitComponentsRunnable, and then queues setKey if the manifest key differs from the stored one.
 * The queued runnables share this object's fields, and initComponents assigns those fields on the
 * queue. A failed precondition sets status 1007 (no API key) or 1006 (no location permission) on
 * the task, and events go out as broadcasts limited to the host app's own package.
 */
package com.dravizo.context;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dravizo.task.ITask;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.report.Logger;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

class AcceleratorManager implements IntentScheduler {

  private final WakefulTaskQueue taskQueue;
  final Logger log;
  final ConfigStore settings;

  /**
   * These four fields, and serviceContext below, stay null until initComponents runs on the queue,
   * so anything that reads them must be posted after InitComponentsRunnable.
   */
  CampaignMonitor campaignMonitor;
  PeriodicLocationManager locationEngine;
  /**
   * Built during field initialization, before log is assigned; the mapper only keeps the reference
   * and reads owner.log inside mapLocation.
   */
  private final LocationMapper locationFilter = new FilteringLocationMapper(this);
  FenceStore serviceContext;
  PersonaRefresher personaManager;

  public AcceleratorManager(Context context) {
    ContextHolder holder = new ContextHolder(context);
    ConfigDefaults.initialize(holder);

    Logger.init(holder);
    log = Logger.getLogger(getClass());

    if (log.isInfoEnabled()) {
      log.info("Accelerator SDK version: " + BuildConfig.VERSION_NAME);
    }

    settings = ConfigStore.getInstance(holder);

    // Read before the queue starts; on a first run this call may write the key into settings
    // directly instead of going through setKey.
    String keyMeta = loadApiKeyFromManifest(context);

    taskQueue = new WakefulTaskQueue(holder, "Main", 10);
    taskQueue.start();

    // Posted before the setKey call below, because SetKeyRunnable uses campaignMonitor and
    // locationEngine, which only initComponents assigns.
    postNamed("serviceCreateAux", new InitComponentsRunnable(this, holder));

    // A non-empty value comes back only when the manifest key differs from a key that is already
    // stored.
    if (!keyMeta.isEmpty()) {
      setKey(keyMeta);
    }
  }

  /**
   * Gives a folder under the app-private "com.dravizo.context" directory; for example, purpose
   * "tiling" gives .../tiling. An existing folder is fine, so mkdir's result is ignored.
   */
  private File createStorageDir(ContextHolder holder, String purpose) {
    File storageRoot =
        new File(holder.getContext().getDir("com.dravizo.context", Context.MODE_PRIVATE), purpose);
    //noinspection ResultOfMethodCallIgnored
    storageRoot.mkdir();
    return storageRoot;
  }

  /**
   * Returns "" except when a key is already stored and the manifest holds a different one; for
   * example stored "A" with manifest "B" returns "B". An empty stored key takes the manifest key
   * at once with no reset, and an equal or missing manifest key changes nothing.
   */
  @NonNull
  private String loadApiKeyFromManifest(Context context) {
    String manifestKey = readMetaDataKey(context);

    if (manifestKey == null || manifestKey.length() <= 0) {
      log.debug("key meta not found in the manifest");
      return "";
    }

    String currentKey = settings.getKey();

    if (currentKey.isEmpty()) {
      log.debug("key initialized first time from manifest");
      settings.setKey(manifestKey);
      return "";
    }

    if (currentKey.equals(manifestKey)) {
      log.debug("using the key from the manifest");
      return "";
    }

    log.debug("key in the manifest is different");
    return manifestKey;
  }

  /**
   * Order matters: locationEngine is passed into FenceStore, and FenceStore is passed into
   * CampaignMonitor and PersonaRefresher, so each must exist before the next. resumeMonitoring
   * runs last because it reads campaignMonitor and serviceContext.
   */
  void initComponents(ContextHolder holder) {
    CampaignDatabase campaignDb =
        CampaignDatabaseHolder.acquire(holder.getContext());
    JsonMessageCodec messageCodec = new JsonMessageCodec();
    UserIdManager userIdManager = new UserIdManager(settings, holder);

    locationEngine =
        new PeriodicLocationManager(this, holder, messageCodec, settings,
            createStorageDir(holder, "tiling"), locationFilter, userIdManager);
    serviceContext =
        new FenceStore(this, campaignDb, locationEngine, holder, messageCodec, settings
            , userIdManager);
    campaignMonitor = new CampaignMonitor(serviceContext);
    personaManager = new PersonaRefresher(serviceContext);

    resumeMonitoring();
  }

  /**
   * Shared gate for the runnables: on false it has already set status 1007 on the task, so the
   * caller only needs to return.
   */
  boolean requireApiKey(CompletableTask task) {
    if (hasApiKey()) {
      return true;
    }

    task.setStatus(1007);
    return false;
  }

  /**
   * Gives null when the manifest has no meta-data bundle or the package lookup fails;
   * Bundle.getString also gives null when the entry is absent.
   */
  private String readMetaDataKey(Context context) {
    PackageManager pm = context.getPackageManager();
    try {
      ApplicationInfo manifest =
          pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = manifest.metaData;
      if (metaData == null) {
        log.debug("no meta-data in the manifest");
        return null;
      }

      return metaData.getString("com.dravizo.context.API_KEY");
    } catch (PackageManager.NameNotFoundException e) {
      log.error("couldn't find meta-data", e);
    }
    return null;
  }

  /**
   * Same pattern as requireApiKey, but sets status 1006 when neither location permission is
   * granted.
   */
  boolean requireLocationPermission(CompletableTask task) {
    if (checkLocationPermission()) {
      return true;
    }

    task.setStatus(1006);
    return false;
  }

  /**
   * Either coarse or fine location is enough to count as granted.
   */
  private static boolean hasLocationPermission(Context context) {
    return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Accepts 1 to 255 characters drawn only from letters (case-insensitive), digits and the listed
   * symbols; "user.name@x" passes, while "a b" fails because a space is not in the class.
   */
  private boolean isValidUserId(String userId) {
    if (userId == null || userId.length() <= 0 || userId.length() > 255) {
      return false;
    }

    Pattern cIdPattern =
        Pattern.compile("^[A-Z0-9.!#$%&*+/=?^_`{|}~'@-]*$", Pattern.CASE_INSENSITIVE);

    return cIdPattern.matcher(userId).matches();
  }

  private boolean hasApiKey() {
    return !settings.getKey().isEmpty();
  }

  /**
   * Each gate returns early. A permission denial sends the 1006 broadcast only when a key is set
   * and campaigns were being monitored.
   */
  private void resumeMonitoring() {
    if (!hasApiKey()) {
      log.debug("API key is not set, not resuming monitoring");
      return;
    }

    if (!campaignMonitor.hasCampaignsToMonitor()) {
      log.debug("campaign monitoring wasn't active, not resuming");
      return;
    }

    if (!checkLocationPermission()) {
      log.debug("location permission is denied, can't resume monitoring");
      sendPermissionError();
      return;
    }

    campaignMonitor.resumeIfNeeded();
  }

  private boolean checkLocationPermission() {
    // Goes through serviceContext, so it throws if called before initComponents has run.
    return hasLocationPermission(serviceContext.holder.getContext());
  }

  private void sendPermissionError() {
    Intent intent = new Intent().putExtra("com.dravizo.context.extra.ERROR_CODE",
        1006);
    handleIntent(intent);
  }

  ITask startMonitoringAll() {
    CompletableTask task = new CompletableTask();
    postNamed("startMonitoringForAllCampaigns", new StartAllMonitoringRunnable(this, task));
    return task;
  }

  ITask getNearbyMonitoredVenues(int maxResults) {
    CompletableTask task = new CompletableTask();
    postNamed("getNearbyMonitoredVenues"
        , new GetNearbyMonitoredVenuesRunnable(this, task, maxResults));
    return task;
  }

  /**
   * The key is checked on the caller's thread, so an empty key throws here and nothing is queued.
   */
  ITask setKey(String key) {
    ContextUtils.requireNotEmpty(key, "API key");
    CompletableTask task = new CompletableTask();
    postNamed("setKey", new SetKeyRunnable(this, key, task));
    return task;
  }

  ITask getVenueInfo(List venues) {
    CompletableTask task = new CompletableTask();
    postNamed("getVenueInfo", new GetVenueInfoRunnable(this, task, venues));
    return task;
  }

  @Override
  public void cancel(Runnable runnable) {
    taskQueue.cancel(runnable);
  }

  @Override
  public void postNamed(String intentName, Runnable runnable) {
    taskQueue.post(intentName, runnable);
  }

  @Override
  public void postDelayed(String intentName, Runnable runnable, long millis) {
    taskQueue.postDelayed(intentName, runnable, millis);
  }


  /**
   * Runs synchronously on the caller's thread rather than on the queue.
   */
  void setOptedIn(boolean optIn
  ) {
    settings.setOptedIn(optIn);
  }

  /**
   * The fixed action and the own-package target mean only the host app receives these events; the
   * method returns true in every case.
   */
  @Override
  public boolean handleIntent(Intent intent) {
    Context context = serviceContext.holder.getContext();
    intent.setAction("com.dravizo.context.ACCELERATOR_EVENT");
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
    return true;
  }

  ITask stopMonitoringAll() {
    CompletableTask task = new CompletableTask();
    postNamed("stopMonitoringForAllCampaigns", new StopAllMonitoringRunnable(this, task));
    return task;
  }

  ITask startMonitoringCampaign(String campaign) {
    // The campaign name is checked on the caller's thread, so an empty name throws before anything
    // is queued; the stop variant below does the same.
    ContextUtils.requireNotEmpty(campaign, "campaignName");
    CompletableTask task = new CompletableTask();
    postNamed("startMonitoringForCampaign", new StartCampaignRunnable(this, task,
        campaign));
    return task;
  }

  ITask isMonitoringAll() {
    CompletableTask task = new CompletableTask();
    postNamed("isMonitoringAllCampaigns", new IsMonitoringAllRunnable(this, task));
    return task;
  }

  ITask stopMonitoringCampaign(String campaign) {
    ContextUtils.requireNotEmpty(campaign, "campaignName");
    CompletableTask task = new CompletableTask();
    postNamed("stopMonitoringForCampaign", new StopCampaignRunnable(this,campaign, task));
    return task;
  }

  ITask getMonitoredCampaigns() {
    CompletableTask task = new CompletableTask();
    postNamed("getMonitoredCampaigns", new GetMonitoredCampaignsRunnable(this,task));
    return task;
  }

  /**
   * Unlike most calls here it is not queued: an invalid ID throws IllegalArgumentException on the
   * caller's thread, and a valid one is written to settings at once.
   */
  void setUserId(String id) {
    if (!isValidUserId(id)) {
      throw new IllegalArgumentException("User ID '" + id + "' is not valid");
    }

    settings.setClientId(id);
  }

  ITask refreshPersona() {
    CompletableTask task = new CompletableTask();
    postNamed("refreshPersona", new RefreshPersonaRunnable(this, task));
    return task;
  }

  ITask requestIpLocation() {
    CompletableTask task = new CompletableTask();
    postNamed("requestIPLocation", new RequestIpLocationRunnable(this, task));
    return task;
  }

  ITask getOptedIn() {
    CompletableTask task = new CompletableTask();
    postNamed("getOptedIn", new GetOptedInRunnable(this, task));
    return task;
  }

  ITask getLastPersona() {
    CompletableTask task = new CompletableTask();
    postNamed("getLastPersona", new GetLastPersonaRunnable(this,task));
    return task;
  }

  ITask getCurrentVenues() {
    CompletableTask task = new CompletableTask();
    postNamed("getCurrentVenues", new GetCurrentVenuesRunnable(this,task));
    return task;
  }

  ITask getVenueInfoAtLocation() {
    CompletableTask task = new CompletableTask();
    postNamed("getVenueInfoAtLocation", new GetVenueInfoAtLocationRunnable(this,task));
    return task;
  }

  ITask getCampaigns() {
    CompletableTask task = new CompletableTask();
    postNamed("getCampaigns", new GetCampaignsRunnable(this,task));
    return task;
  }
}
