package com.dravizo.context;

import java.util.Map;

class SetMeasurementsTask extends BoolTransactionTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;
	final Map measurements;

	SetMeasurementsTask(CampaignDatabase db, FenceKey fence, String source, Map measurements)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
		this.measurements = measurements;
	}

	@Override
	protected Boolean execute()
	{
		// New measurements are merged over the stored ones, so keys not passed keep their old
		// values. An untriggered fence returns false and nothing is written.
		Map oldMeasurements = db.loadMeasurements(fence, source);
		if (oldMeasurements == null)
		{
            db.logger.error("tried to set measurements for the fence that isn't triggered: " + fence +
                    " for source: " + source);
			return Boolean.valueOf(false);
		}
		oldMeasurements.putAll(measurements);
		ParamSerializer serializer = new TreeMapSerializer();
		return Boolean.valueOf(db.updateMeasurements(fence, source, serializer.serialize(oldMeasurements)));
	}
}
