/*
 * Supplies the ApiService by asking the ServerManager singleton each time provideApi is called.
 */
package com.ixmevo.eyesup.injection.module;

import com.ixmevo.eyesup.network.ApiService;
import com.ixmevo.eyesup.network.ServerManager;

public final class ApiModule {
    public final ApiService provideApi() {
        return ServerManager.instance.getApiService();
    }
}
