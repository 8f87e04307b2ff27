package com.dravizo.context;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.dravizo.task.ITask;
import com.fenbetia.obfuscation.NotObfuscated;

import java.util.List;

/**
 * This class provides access to the Accelerator APIs. It is not
 * intended to be instantiated.
 *
 * <p>Call {@link Accelerator#init(Context)} once before calling any other Accelerator API
 * method; the other methods throw {@link IllegalStateException} until then.
 */
@NotObfuscated
public final class Accelerator {

    /**
     * The Accelerator module version.
     */
    public static String getVersion() {
        return Config.accelVersion;
    }

    // values outside 1..100 fall back to 100
    private static int clamp(final int count) {
        // Only 1..100 pass through unchanged. For example, 42 stays 42, while 0, -5 and 250 all
        // become 100.
        if (count < 1 || count > 100) {
            return 100;
        }
        return count;
    }

    /**
     * Checks whether an {@link Intent} broadcast by {@link AcceleratorService} indicates that
     * an error has occurred.
     */
    public static boolean hasError(final Intent intent) {
        // Only the -1 fallback for a missing code counts as no error, so a present code of 0
        // (SUCCESS) also returns true.
        return getErrorCode(intent) > -1;
    }

    /**
     * Returns the {@link CampaignVenue} carried by a campaign venue {@link Intent}, or
     * {@code null} if the intent has no extras.
     */
    @Nullable
    public static CampaignVenue getTriggeringCampaignVenue(final Intent intent) {
        // A null intent throws NullPointerException here. An intent without an extras bundle
        // yields null instead.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // An absent key also yields null. A value of any other type fails the cast with
            // ClassCastException.
            return (CampaignVenue) extras.get("com.dravizo.context.extra.TRIGGERING_CAMPAIGN_VENUE");
        }
        return null;
    }

    /**
     * Sets the user identifier.
     */
    public static void setUserId(final String userId) {
        // Every manager call is preceded by this check, so calls made before init fail with
        // IllegalStateException rather than NullPointerException.
        ensureInitialized();
        manager.setUserId(userId);
    }

    /**
     * Returns the campaign venue transition from a campaign venue {@link Intent},
     * or -1 if it is not present.
     */
    public static int getCampaignVenueTransition(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            return extras.getInt("com.dravizo.context.extra.CAMPAIGN_VENUE_TRANSITION", -1);
        }
        return -1;
    }

    /**
     * Initializes the Accelerator module with the given context.
     *
     * @throws IllegalArgumentException when the context is null.
     */
    public static synchronized void init(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Only the first call creates the manager; later calls change nothing, even with a
        // different context. The method lock makes this check-and-set atomic, so concurrent first
        // calls still build one manager. Keeping the application context stops this static field
        // from holding an Activity or Service.
        if (manager == null) {
            manager = new AcceleratorManager(context.getApplicationContext());
        }
    }

    /**
     * Starts venue monitoring for this campaign.
     *
     * @param campaignName The name of the campaign.
     */
    @RequiresPermission
    public static com.dravizo.task.ITask startMonitoringForCampaign(final String campaignName) {
        ensureInitialized();
        return manager.startMonitoringCampaign(campaignName);
    }

    /**
     * Starts venue monitoring for all campaigns.
     */
    @RequiresPermission
    public static ITask startMonitoringForAllCampaigns() {
        ensureInitialized();
        return manager.startMonitoringAll();
    }

    /**
     * Stops monitoring venues for the campaign.
     *
     * @param campaignName The name of the campaign.
     */
    public static com.dravizo.task.ITask stopMonitoringForCampaign(final String campaignName) {
        ensureInitialized();
        return manager.stopMonitoringCampaign(campaignName);
    }

    /**
     * Stops monitoring venues for all campaigns.
     */
    public static ITask stopMonitoringForAllCampaigns() {
        ensureInitialized();
        return manager.stopMonitoringAll();
    }

    /**
     * Gets the most recent consumer persona.
     */
    public static ITask getLastPersona() {
        ensureInitialized();
        return manager.getLastPersona();
    }

    /**
     * Tests whether all campaigns are being monitored.
     */
    public static ITask isMonitoringAllCampaigns() {
        ensureInitialized();
        return manager.isMonitoringAll();
    }

    /**
     * Returns the campaigns that are being monitored.
     */
    public static ITask getMonitoredCampaigns() {
        ensureInitialized();
        return manager.getMonitoredCampaigns();
    }

    /**
     * Sets or updates the API key.
     */
    public static ITask setKey(final String key) {
        ensureInitialized();
        return manager.setKey(key);
    }

    /**
     * Returns the list of campaigns.
     */
    public static ITask getCampaigns() {
        ensureInitialized();
        return manager.getCampaigns();
    }

    /**
     * Returns the current venues.
     */
    public static ITask getCurrentVenues() {
        ensureInitialized();
        return manager.getCurrentVenues();
    }

    /**
     * Given a list of venue IDs, returns information about those venues.
     *
     * @throws IllegalStateException if the accelerator is not initialized.
     */
    public static ITask getVenueInfo(final List venueIDs) {
        ensureInitialized();
        return manager.getVenueInfo(venueIDs);
    }

    /**
     * Returns venue information at the current location.
     *
     * @throws IllegalStateException if the accelerator is not initialized.
     */
    @RequiresPermission
    public static ITask getVenueInfoAtLocation() {
        ensureInitialized();
        return manager.getVenueInfoAtLocation();
    }

    /**
     * Returns nearby monitored venues. The value is limited to 1..100; other values become 100.
     *
     * @throws IllegalStateException if the accelerator is not initialized.
     */
    @RequiresPermission
    public static ITask getNearbyMonitoredVenues(final int radius) {
        ensureInitialized();
        // The radius goes through clamp, so 0 or a negative value asks for 100 rather than
        // failing.
        return manager.getNearbyMonitoredVenues(clamp(radius));
    }

    /**
     * Returns the underlying error code
     *
     * @return -1 if no error code is available. Otherwise, an integer
     * that is a member of {@link AcceleratorStatusCodes}.
     */
    public static int getErrorCode(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // -1 covers both a missing bundle and a missing code, and callers cannot tell these
            // apart.
            return extras.getInt("com.dravizo.context.extra.ERROR_CODE", -1);
        }
        return -1;
    }

    /**
     * Returns whether the user has opted in.
     */
    public static ITask isOptedIn() {
        ensureInitialized();
        return manager.getOptedIn();
    }

    /**
     * Sets whether the user has opted in.
     */
    public static void setOptedIn(final boolean optIn) {
        ensureInitialized();
        manager.setOptedIn(optIn);
    }

    /**
     * Requests a location based on the IP address.
     *
     * @throws IllegalStateException if the accelerator is not initialized.
     */
    public static ITask requestIPLocation() {
        ensureInitialized();
        return manager.requestIpLocation();
    }

    /**
     * Recalculates the persona.
     */
    @RequiresPermission
    public static ITask refreshPersona() {
        ensureInitialized();
        return manager.refreshPersona();
    }

    /**
     * Throws if {@link #init(Context)} has not been called.
     */
    private static void ensureInitialized() {
        // manager is volatile, so a manager set by init on another thread is seen here without
        // locking.
        if (manager == null) {
            throw new IllegalStateException("not initialized");
        }
    }

    /**
     * Private constructor: the class offers only static methods.
     */
    private Accelerator() {
    }

    /**
     * Set once by {@link #init(Context)}.
     */
    private static volatile AcceleratorManager manager = null;
}
