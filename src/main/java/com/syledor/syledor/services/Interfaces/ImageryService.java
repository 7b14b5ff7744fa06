package com.syledor.syledor.services.Interfaces;

import com.syledor.syledor.data.Point;

import java.util.List;

/**
 * Description: For classes that are imagery source implementers
 */
public interface ImageryService {
    /**
     * Each implementer builds its own imagery URL from the given points.
     */
    String getUrl(List<Point> waypoints);
}
