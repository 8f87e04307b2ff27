/*
 * Lazily opens one shared CampaignDatabase and hands it out through acquire, which counts callers
 * under the class lock. The database file is campaigns.sqlite in the app-private db directory, and
 * the private tmp directory is passed along with it.
 */
package com.dravizo.context;

import android.content.Context;

import com.fenbetia.spi.report.Logger;

import java.io.File;

final class CampaignDatabaseHolder {

    private static final Logger log = Logger.getLogger(CampaignDatabaseHolder.class);
    private static int refCount;
    private static CampaignDatabase database;

    private CampaignDatabaseHolder() {
    }

    static synchronized CampaignDatabase acquire(Context context) {
        refCount++;

        log.debug("acquired (refCount is " + refCount + ")");

        return openDatabase(context);
    }

    /**
     * Only reached under acquire's class lock, so concurrent first calls create a single database;
     * later calls ignore context and return the cached instance.
     */
    private static CampaignDatabase openDatabase(Context context) {
        if (database == null) {
            File dataDir = context.getDir("db", Context.MODE_PRIVATE);
            File databasePath = new File(dataDir, "campaigns.sqlite");
            File tmpDir = context.getDir("tmp", Context.MODE_PRIVATE);

            database = new CampaignDatabase(databasePath, tmpDir);

            log.debug("opened");
        }
        return database;
    }
}
