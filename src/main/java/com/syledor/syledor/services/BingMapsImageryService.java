/*
 * Builds a Bing Maps REST URL that asks for a road map image of a driving route through the given
 * waypoints.
 */
package com.syledor.syledor.services;

import com.syledor.syledor.data.Point;
import com.syledor.syledor.services.Interfaces.ImageryService;

import java.util.List;

/**
 * Builds Bing Maps static imagery URLs for a driving route.
 */

public class BingMapsImageryService implements ImageryService {
    private String bingMapsKey;

    public BingMapsImageryService(String bingMaps) {
        bingMapsKey = bingMaps;
    }

    @Override
    public String getUrl(List<Point> waypoints) {
        String Url = "https://dev.virtualearth.net/REST/v1/";

        String mapLayer = "Imagery";
        String imagerySet = "Road";
        Url += mapLayer + "/" + "Map" + "/" + imagerySet + "/";
        String routePath = "Routes/Driving";
        Url += routePath + "?";
        // Image size 640 by 190 pixels.
        String mapSize = "ms=640,190";
        Url += mapSize;

        String dpi = "&dpi=Large";
        Url += dpi;

        // Waypoints are numbered from 0 in list order, each as latitude then longitude rounded to
        // four decimals, for example 45.123456 becomes 45.1235. An empty list adds no waypoint
        // parameters.
        for (int i = 0; i < waypoints.size(); i++) {
            Url += String.format("&wp.%d=", i);
            Url += String.format("%.4f,%.4f", waypoints.get(i).getLat(), waypoints.get(i).getLon());
        }

        Url += "&key=" + bingMapsKey;
        Url += "&clientApi=AndroidToolkit";

        return Url;

    }
}
