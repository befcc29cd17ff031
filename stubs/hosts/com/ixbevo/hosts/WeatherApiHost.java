package com.ixbevo.hosts;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather HTTP API (AQI and hourly forecast for a coordinate, the map page) and
 * for the app-update API, on a free loopback port (com.sun.net.httpserver). It answers from the
 * stations and releases it holds: a coordinate more than 0.1° from every station, or an app with
 * no release, gets 404. Point the app at it with the preferences AppConfig.WEATHER_API and
 * AppConfig.UPDATE_API = url().
 */
public class WeatherApiHost {
    /** A measuring station: where it is, its AQI and its daily mean weather (°C, %, hPa, top UV grade). */
    static final class Station {
        final String name;
        final double lon, lat, tmp, rh, p;
        final int aqi, uvg;

        Station(String name, double lon, double lat, int aqi, double tmp, double rh, double p, int uvg) {
            this.name = name; this.lon = lon; this.lat = lat; this.aqi = aqi;
            this.tmp = tmp; this.rh = rh; this.p = p; this.uvg = uvg;
        }
    }

    private final List<Station> stations = new ArrayList<>();
    private final Map<String, Integer> releases = new HashMap<>();
    private final HttpServer server;
    private final Gson gson = new Gson();
    /** How many forecasts it has answered. */
    public volatile int forecasts;

    public WeatherApiHost() throws IOException {
        stations.add(new Station("海淀", 116.30, 39.96, 68, 13.0, 45, 1012.0, 4));
        stations.add(new Station("徐汇", 121.44, 31.19, 42, 17.5, 70, 1015.0, 3));
        stations.add(new Station("天河", 113.36, 23.12, 135, 23.0, 78, 1009.0, 5));
        stations.add(new Station("碑林", 108.94, 34.26, 190, 8.0, 40, 1018.0, 0));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/weather/v1/hw/", this::weather);
        server.createContext("/apps/", this::apps);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Publishes a build of an app: the update API's answer for that app id from now on. */
    public void release(String appId, int build) {
        releases.put(appId, build);
    }

    public void stop() {
        server.stop(0);
    }

    private Station station(String lon, String lat) {
        for (Station s : stations) {
            if (Math.abs(s.lon - Double.parseDouble(lon)) <= 0.1 && Math.abs(s.lat - Double.parseDouble(lat)) <= 0.1) {
                return s;
            }
        }
        return null;
    }

    // aqi/ob/coor/<lon>/<lat>.json and fc/coor/<lon>/<lat>/t/<yyyyMMdd>/<yyyyMMdd>.json
    private void weather(HttpExchange ex) throws IOException {
        String[] part = ex.getRequestURI().getPath().substring("/api/weather/v1/hw/".length()).replace(".json", "").split("/");
        try {
            if (part.length == 5 && part[0].equals("aqi")) {
                Station s = station(part[3], part[4]);
                if (s != null) {
                    Map<String, Object> aqi = new LinkedHashMap<>();
                    aqi.put("aqi", s.aqi);
                    aqi.put("station", s.name);
                    send(ex, 200, gson.toJson(aqi));
                    return;
                }
            } else if (part.length == 7 && part[0].equals("fc")) {
                Station s = station(part[2], part[3]);
                if (s != null) {
                    send(ex, 200, gson.toJson(forecast(s, part[5], part[6])));
                    forecasts++;
                    return;
                }
            }
        } catch (NumberFormatException | ParseException e) {
            send(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            return;
        }
        send(ex, 404, "{\"error\":\"no station for " + ex.getRequestURI().getPath() + "\"}");
    }

    /** One entry per hour from start 00h to end 23h: a daily swing around the station's means. */
    private List<Map<String, Object>> forecast(Station s, String start, String end) throws ParseException {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        c.setTime(day.parse(start));
        long last = day.parse(end).getTime() + 23 * 3600000L;
        List<Map<String, Object>> hours = new ArrayList<>();
        while (c.getTimeInMillis() <= last) {
            int h = c.get(Calendar.HOUR_OF_DAY);
            double swing = Math.sin(Math.PI * (h - 9) / 12);
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("time", hour.format(c.getTime()));
            f.put("p", Math.round((s.p - 2 * swing) * 10) / 10.0);
            f.put("rh", Math.round(s.rh - 15 * swing));
            f.put("tmp", Math.round((s.tmp + 6 * swing) * 10) / 10.0);
            f.put("uvg", h > 6 && h < 18 ? (int) Math.round(s.uvg * Math.sin(Math.PI * (h - 6) / 12)) : 0);
            hours.add(f);
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        return hours;
    }

    // latest/<appId>?api_token=... (update API) and weatheron/index.html (map page)
    private void apps(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/apps/latest/") && releases.containsKey(path.substring(13))) {
            String appId = path.substring(13);
            int build = releases.get(appId);
            Map<String, Object> latest = new LinkedHashMap<>();
            latest.put("name", appId);
            latest.put("version", "" + build);
            latest.put("build", "" + build);
            latest.put("install_url", url() + "/apps/install/" + appId + "/" + build);
            send(ex, 200, gson.toJson(latest));
        } else if (path.equals("/apps/weatheron/index.html")) {
            StringBuilder page = new StringBuilder("<html><body><h1>WeatherOn Map</h1><ul>");
            for (Station s : stations) {
                page.append("<li>").append(s.name).append(" (").append(s.lon).append(", ").append(s.lat)
                        .append("): AQI ").append(s.aqi).append("</li>");
            }
            send(ex, 200, page.append("</ul></body></html>").toString());
        } else {
            send(ex, 404, "{\"error\":\"not found: " + path + "\"}");
        }
    }

    private void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
