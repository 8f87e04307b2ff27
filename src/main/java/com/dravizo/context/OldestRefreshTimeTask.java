package com.dravizo.context;

import android.database.Cursor;

import com.fenbetia.util.CollectionUtils;

import java.util.List;

/** Find tile with the oldest refresh time */
class OldestRefreshTimeTask extends DbTask {
	  final int zoneCount;
	  final List tileIds;  
	
	  OldestRefreshTimeTask(CampaignDatabase store, int zoneCount, List tileIds) {
	    super(store);
	    this.zoneCount = zoneCount;
	    this.tileIds = tileIds;
	  }
	  
	  /**
	   * Runs without BEGIN/COMMIT, because it extends DbTask directly.
	   */
	  protected Long queryOldestRefreshTime() {
	    // Example for zoneCount 2: "SELECT ? AS tileID, 0 AS refreshTime UNION ALL SELECT ? AS
	    // tileID, 0 AS refreshTime".
	    String bundledZonesTable = CollectionUtils.repeatJoin(
	        "SELECT ? AS tileID, 0 AS refreshTime", zoneCount, " UNION ALL ");
	    // The percent sign is doubled so String.format leaves '%s' for SQLite. The left join keeps
	    // ids missing from Tiles, using the default refreshTime 0.
	    String query = String.format(
	        "SELECT strftime('%%s', ifnull(t.refreshTime, defaults.refreshTime)) AS time " +
	        " FROM (%s) AS defaults " +
	        " LEFT JOIN Tiles t " +
	        "   ON t.tileID = defaults.tileID ORDER BY time LIMIT 1", bundledZonesTable);
	    // tileIds.size() must equal zoneCount, one bound value per SELECT.
	    Cursor cursor = store.database.rawQuery(query, (String[]) tileIds.toArray(new String[tileIds.size()]));
	    try {
		    cursor.moveToNext();
		    return cursor.getLong(0);
	    } finally {
	    	cursor.close();
	    }
	  }

	  @Override
	  protected  Object compute() {
		  return queryOldestRefreshTime();
	  }
	}
