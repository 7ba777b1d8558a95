/*
 * Holds a Mercator projection and a VincentyCalculator, each created once when the context is
 * constructed.
 */
package app.geo;

import com.miberen.mapapp.MercatorProjection;

public final class MapContext {

    private final MercatorProjection helper;
    private final DistanceCalculator.VincentyCalculator store;

    public MapContext() {
        super();
        this.helper = new MercatorProjection();
        this.store = new DistanceCalculator.VincentyCalculator();
    }

}
