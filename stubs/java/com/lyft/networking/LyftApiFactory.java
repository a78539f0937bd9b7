// Stand-in for the Lyft SDK's LyftApiFactory: makes the in-process LyftPublicApi.
package com.lyft.networking;

import com.lyft.networking.apis.LyftPublicApi;

public class LyftApiFactory {
    private final ApiConfig apiConfig;

    public LyftApiFactory(ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
    }

    public LyftPublicApi getLyftPublicApi() {
        return new LyftPublicApi(apiConfig);
    }
}
