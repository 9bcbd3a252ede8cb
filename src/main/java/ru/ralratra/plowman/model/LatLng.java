/*
 * Pairs an osmdroid GeoPoint with a bearing in degrees and projects a new point a given distance
 * away on a sphere. The target direction is the stored bearing plus the bearing passed to
 * getPointWithDistanceAndBearing.
 */
package ru.ralratra.plowman.model;

import org.osmdroid.util.GeoPoint;

public class LatLng {

    private GeoPoint mPoint;
    private double mBearing;

    public LatLng(double latitude, double longitude, double bearing) {
        mPoint = new GeoPoint(latitude, longitude);
        mBearing = bearing;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public double getBearing() {
        return mBearing;
    }

    public GeoPoint getPointWithDistanceAndBearing(double distance, double bearing) {
        double phi1 = mPoint.getLatitude() / 180 * Math.PI;   // широта точки в радианах
        double lambda1 = mPoint.getLongitude() / 180 * Math.PI;  // долгота точки в радианах
        // Every 31 units of distance count as one 3600th of a degree, so 111600 units give 1
        // degree of arc.
        double delta = distance / 31.0 / 3600.0 / 180 * Math.PI;  // угловое расстояние в радианах
        double alpha12 = (mBearing + bearing) / 180 * Math.PI; // азимут в радианах
        double sinD = Math.sin(delta);
        double cosD = Math.cos(delta);
        double sinPhi2 = Math.sin(phi1) * cosD + Math.cos(phi1) * sinD * Math.cos(alpha12);
        double phi2 = Math.asin(sinPhi2) * 180 / Math.PI;
        // The longitude change is taken from this tangent ratio through atan and added to the
        // start longitude before converting back to degrees.
        double dLambda = sinD * Math.sin(alpha12) / (Math.cos(phi1) * cosD - Math.sin(phi1) * sinD * Math.cos(alpha12));
        double lambda2 = (lambda1 + Math.atan(dLambda)) * 180 / Math.PI;

        return new GeoPoint(phi2, lambda2);
    }
}
