package com.beldario.cityguides1055.network;

import android.app.Application;

import com.octo.android.robospice.e_2;

/**
 * Spice service allowing 3 concurrent requests and caching results through a JSON object
 * persister.
 */
public class JsonSpiceService extends e_2 {

    public JsonSpiceService() {
    }

    @Override
    public int a() {
        return 3;
    }

    @Override
    public com.octo.android.robospice.c.a_2 a(Application application) throws com.octo.android.robospice.c.a.a_2 {
        com.octo.android.robospice.c.a_2 cacheManager = new com.octo.android.robospice.c.a_2();
        com.octo.android.robospice.c.f.a_2 jsonObjectPersisterFactory = new com.octo.android.robospice.c.f.a_2(application);
        cacheManager.a(jsonObjectPersisterFactory);
        return cacheManager;
    }
}
