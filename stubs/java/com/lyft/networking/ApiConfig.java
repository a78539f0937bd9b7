// Stand-in for the Lyft SDK's ApiConfig: the client id and token a LyftPublicApi is made with.
package com.lyft.networking;

public class ApiConfig {
    private final String clientId, clientToken;

    private ApiConfig(String clientId, String clientToken) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    public String getClientId() { return clientId; }

    public String getClientToken() { return clientToken; }

    public static class Builder {
        private String clientId, clientToken;

        public Builder setClientId(String clientId) { this.clientId = clientId; return this; }

        public Builder setClientToken(String clientToken) { this.clientToken = clientToken; return this; }

        public ApiConfig build() { return new ApiConfig(clientId, clientToken); }
    }
}
