/*
 * Checked exception that GeofenceManager.create declares it may throw.
 */
package com.fenbetia.spi.geofence;

@SuppressWarnings("serial")
public class GeofenceException extends Exception
{}
