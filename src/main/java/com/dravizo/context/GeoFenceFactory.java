package com.dravizo.context;

import com.google.common.geometry.S2LatLng;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.CircularGeoFence;
import com.fenbetia.wps.SpannedGeoFence;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.geofence.GeoFenceHelper;

/**
 * Builds a geo-fence from a venue.
 * 
 */
final class GeoFenceFactory
{
	private static final Logger log = Logger.getLogger(GeoFenceFactory.class);

	private GeoFenceFactory()
	{
	}

	private static WPSGeoFence.Type toBoundary(boolean enters)
	{
		// enters true watches the inside boundary; false watches the outside boundary.
		return enters ? WPSGeoFence.Type.WPS_GEOFENCE_INSIDE : WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE;
	}

	/**
	 * Creates a geofence that mirrors the given fence.
	 * 
	 * @param enters
	 *            if true, check for entry, otherwise check for exit
	 * @return the geofence set up to detect the given boundary on the given
	 *         venue, or null if it can't be built
	 */
	static WPSGeoFence create(FenceKey fenceKey, FenceInfo fenceInfo,
			FilterConfig config, boolean enters, long timeout,
			String fenceId, String charset, Integer defaultGeometry,
			double altitude, double spanMeters, double sampleDistance,
			double sampleInterval, double defaultRadius, double defaultMatchDistance)
	{
		// Type 2 is the near event, as its log message says. Any other type gives null.
		switch (config.eventType)
		{
			case 1:
			{
				// A geometry override wins over an estimate or polygon. It is a circle of that
				// radius at the center of the polygon bounds, with altitude 0.0 instead of the
				// given altitude.
				if (defaultGeometry != null)
				{
					// a circle of the given radius around the fence center
					final Pair boundingCircle = ContextUtils
							.boundsFromWkt(fenceInfo.wkt);
					// Null when no bounds can be derived from the wkt.
					if (boundingCircle == null)
					{
						return null;
					}

					return new SpannedGeoFence(
							((S2LatLng) boundingCircle.first).latDegrees(),
							((S2LatLng) boundingCircle.first).lngDegrees(),
							defaultGeometry.intValue(),
							toBoundary(enters),
							timeout,
							sampleDistance,
							sampleInterval,
							0.0,
                            fenceId(fenceId, charset, fenceKey));
				}
				
				// The accuracy is cut to an int, so 152.9 becomes 152.
				if (fenceInfo instanceof PositionEstimate)
				{
					// use the estimated coordinates and radius
					final PositionEstimate location = (PositionEstimate) fenceInfo;
					return new SpannedGeoFence(location.latitude,
							location.longitude, (int) location.accuracy,
							toBoundary(enters), timeout, sampleDistance, sampleInterval, altitude,
                            fenceId(fenceId, charset, fenceKey));
				}
				
				if (fenceInfo.wkt != null)
				{
					// build off the fence polygon
					return new CircularGeoFence(fenceInfo.wkt,
							toBoundary(enters), timeout, defaultRadius, defaultMatchDistance,
							sampleDistance, sampleInterval, altitude, spanMeters,
                            fenceId(fenceId, charset, fenceKey));
				}
				
				log.error("venue %s has null wkt and is not a circular venue", fenceInfo);
				return null;
			}

			case 2:
			{
				// Near events ignore the geometry override and always use the bounds center.
				if (defaultGeometry != null)
				{
					if (log.isDebugEnabled())
					{
						log.debug("ignoring geometry override (%dm) for near event of the fence: %s", defaultGeometry, fenceKey);
					}
				}
				
				// use the fence polygon bounds
				final Pair boundingCircle = ContextUtils
						.boundsFromWkt(fenceInfo.wkt);
				if (boundingCircle == null)
				{
					return null;
				}

				// use the configured radius if set
				Integer nearRadius = config.maxCount;

				// Uses the config's maxCount if set, otherwise 100.
				return new SpannedGeoFence(
						((S2LatLng) boundingCircle.first).latDegrees(),
						((S2LatLng) boundingCircle.first).lngDegrees(),
						(nearRadius != null) ? nearRadius.intValue()
								: 100,
						toBoundary(enters),
						timeout,
						sampleDistance,
						sampleInterval,
						altitude,
                        fenceId(fenceId, charset, fenceKey)
                        );
			}

			default:
			{
				log.error("unknown fence type: " + config.eventType);
				return null;
			}
		}
	}

	static String fenceId(String fenceId, String charset, FenceKey fenceKey)
	{
		// The key combines the given id, the numeric fence id, the campaign and the event, encoded
		// with the given charset.
		return GeoFenceHelper.buildKey(fenceId, Long.toString(fenceKey.fenceId),
		        fenceKey.campaign, Integer.toString(fenceKey.event), charset);
	}
}
