package com.lantara.android.sdk.api;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lantara.android.sdk.model.*;
import com.lantara.android.sdk.model.temp.*;

import org.junit.Test;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import stubs.api.ApiServer;

public class H8ScratchTest {
    ApiServer server;
    String token;
    int code;

    String http(String method, String path, String body, String contentType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Api-Key", "k");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType == null ? "application/json" : contentType);
            c.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String s = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").hasNext() ? new Scanner(in, "UTF-8").useDelimiter("\\A").next() : "";
        return s;
    }
    String read(HttpURLConnection c) { return ""; }

    @Test
    public void all() throws Exception {
        server = new ApiServer().start(0);
        Gson gson = new Gson();
        String s = http("POST", "auth/signup", "{\"email\":\"r@x.com\",\"password\":\"secret1\",\"firstName\":\"Rita\",\"lastName\":\"Rider\",\"phone\":\"+14155550199\"}", null);
        token = new JsonParser().parse(s).getAsJsonObject().get("token").getAsString();
        System.out.println("me " + http("GET", "users/me", null, null));
        s = http("PUT", "users/me", "{\"firstName\":\"Rina\",\"phone\":\"+442071838750\",\"email\":\"ana.driver@lantara.example\"}", null);
        System.out.println(code + " taken " + s);
        s = http("PUT", "users/me", "{\"firstName\":\"Rina\",\"phone\":\"+442071838750\"}", null);
        User u = gson.fromJson(s, User.class);
        System.out.println(code + " " + s);
        assertEquals("GB", u.getPhoneCountryCode());
        System.out.println(http("PUT", "users/me/password", "{\"oldPassword\":\"bad\",\"newPassword\":\"newpass\"}", null) + code);
        System.out.println(http("PUT", "users/me/password", "{\"oldPassword\":\"secret1\",\"newPassword\":\"newpass\"}", null) + code);
        String mp = "--BB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n\u00ff\u00d8\u00ff\r\nxyz\r\n--BB--\r\n";
        s = http("PUT", "users/me/photo", mp, "multipart/form-data; boundary=BB");
        System.out.println(code + " photo " + s);
        byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(new URI(gson.fromJson(s, User.class).getPhoto())));
        assertEquals(8, b.length);
        System.out.println("ratings " + http("GET", "drivers/driver-ana/ratings", null, null) + http("GET", "users/me/ratings", null, null));
        String t = token; token = null;
        s = http("GET", "service-levels?location=37.7749,-122.4194&trafficTime=false", null, null);
        System.out.println(code + " levels " + s);
        List<ServiceLevel> levels = gson.fromJson(s, new TypeToken<List<ServiceLevel>>(){}.getType());
        assertEquals(3, levels.size());
        System.out.println("far " + http("GET", "service-levels?location=40.7,-74.0&trafficTime=false", null, null));
        s = http("GET", "quotes?serviceLevel=level-suv&startLoc=37.7749,-122.4194&destLoc=37.6213,-122.379&passengers=3&includeTaxes=true&couponCode=TENOFF", null, null);
        System.out.println(code + " quote " + s);
        Quote q = gson.fromJson(s, Quote.class);
        assertTrue(q.isValidEstimate());
        System.out.println(http("GET", "quotes?serviceLevel=level-suv&startLoc=37.7749,-122.4194&destLoc=&passengers=0&includeTaxes=false&couponCode=NOPE", null, null) + code);
        System.out.println(http("GET", "quotes?serviceLevel=level-suv&startLoc=37.7749,-122.4194&destLoc=&passengers=0&includeTaxes=false", null, null) + code);
        s = http("GET", "drivers/nearby?location=37.7890,-122.4012", null, null);
        System.out.println("nearby " + s);
        List<DriverLocation> d = gson.fromJson(s, new TypeToken<List<DriverLocation>>(){}.getType());
        assertEquals("driver-ana", d.get(0).getId());
        System.out.println("airlines " + http("GET", "airlines", null, null));
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "maps/api/directions/json?origin=37.7749,-122.4194&destination=37.7890,-122.4012&sensor=false").openConnection();
        System.out.println("dir " + new Scanner(c.getInputStream()).useDelimiter("\\A").next());
        System.out.println("meta nologin " + http("GET", "users/me/metadata", null, null) + code);
        token = t;
        System.out.println("meta " + http("GET", "users/me/metadata", null, null) + code);
        String ride = "{\"serviceLevelId\":\"level-sedan\",\"groupId\":\"company-sf\",\"startLoc\":[37.7749,-122.4194],\"destLoc\":[37.6213,-122.379],\"endLoc\":[],\"currentLoc\":[],\"from\":\"A\",\"to\":\"B\",\"passengers\":2,\"startTime\":\"2030-01-01T10:00:00Z\",\"extras\":{\"names\":[\"Airline\"],\"values\":[\"AA\"]},\"airline\":\"AA\",\"flightNumber\":\"12\",\"ratedByDriver\":false}";
        System.out.println(http("POST", "rides", ride, null) + code);
        JsonObject card = new JsonObject(); card.addProperty("user", new JsonParser().parse(http("GET", "users/me", null, null)).getAsJsonObject().get("_id").getAsString());
        card.addProperty("expirationYear", 2020); card.addProperty("expirationMonth", 1); card.addProperty("primary", true);
        server.store.insert("cards", card);
        System.out.println(http("POST", "rides", ride, null) + code);
        card.addProperty("expirationYear", 2099);
        s = http("POST", "rides", ride, null);
        System.out.println(code + " ride " + s);
        RiderRide r = gson.fromJson(s, RiderRide.class);
        assertEquals(37.7749f, r.getStartLoc().get(0), 0.0001);
        assertEquals("scheduled", r.getStatus());
        System.out.println(http("POST", "rides", ride.replace("level-sedan", "level-acme"), null) + code);
        server.stop();
    }
}
