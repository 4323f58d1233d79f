/*
 * RoboSpice service whose cache manager holds a single persister, which stores string results in
 * files under the application.
 */
package com.beldario.cityguides1055.network;

import android.app.Application;

import com.octo.android.robospice.SpiceService;

/**
 * Spice service allowing 3 concurrent requests and caching results through an in-file string
 * persister.
 */
public class JsonSpiceService extends SpiceService {

    public JsonSpiceService() {
    }

    @Override
    public int getThreadCount() {
        return 3;
    }

    @Override
    public com.octo.android.robospice.persistence.CacheManager createCacheManager(Application application) throws com.octo.android.robospice.persistence.exception.CacheCreationException {
        // Only a string persister is registered, so results cached through this service must be
        // Strings.
        com.octo.android.robospice.persistence.CacheManager cacheManager = new com.octo.android.robospice.persistence.CacheManager();
        com.octo.android.robospice.persistence.string.InFileStringObjectPersister stringPersister = new com.octo.android.robospice.persistence.string.InFileStringObjectPersister(application);
        cacheManager.addPersister(stringPersister);
        return cacheManager;
    }
}
