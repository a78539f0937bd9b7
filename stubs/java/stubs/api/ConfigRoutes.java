// Part of the stand-in for the app's API server: the app config.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ConfigRoutes {
    public static void register(ApiServer server) {
        // GET config/android: a list with one AppConfig; newAppAvailable when the caller's version is older than the latest.
        server.route("GET", "config/android", call -> {
            JsonObject config = call.store.config.deepCopy();
            String version = call.header("X-App-Version");
            config.addProperty("newAppAvailable", version != null && !version.isEmpty()
                    && ApiServer.compareVersions(version, config.get("latestAppVersion").getAsString()) < 0);
            JsonArray list = new JsonArray();
            list.add(config);
            return list;
        });
    }
}
