package com.dravizo.context;

import com.fenbetia.spi.wifi.MacAddress;

class SaveHistoryEntryTask extends DbWriteTask
{
	final CampaignDatabase db;
	final String key;
	final double weight;
	final long timestamp;
	final MacAddress detail;
	final String text;
	final Long expiry;

	SaveHistoryEntryTask(CampaignDatabase db, String key, double weight, long timestamp, MacAddress detail, String text, Long expiry)
	{
		super(db);
		this.db = db;
		this.key = key;
		this.weight = weight;
		this.timestamp = timestamp;
		this.detail = detail;
		this.text = text;
		this.expiry = expiry;
	}

	@Override
	protected Boolean compute()
	{
		// Values follow A's column order a to f. Timestamp fills c and expiry fills f, both
		// through epochToSql. Because c is UNIQUE, a row with the same timestamp replaces the
		// earlier one. A null detail, text or expiry binds as SQL NULL.
		this.db.database.execSQL("INSERT OR REPLACE INTO A " + " VALUES " + "   (?, ?, " + CampaignDatabase.epochToSql("?") + ", ?, ?, " + CampaignDatabase.epochToSql("?") + ")", 
				new String[] { String.valueOf(key), String.valueOf(weight), String.valueOf(timestamp), detail != null ? String.valueOf(detail) : null, text != null ? text : null, expiry != null ? String.valueOf(expiry) : null });
		return Boolean.valueOf(true);
	}
}
