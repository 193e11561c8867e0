package com.ralnevan.android.sdk;

import android.location.Location;

/**
 * One location fix: its position, its accuracy in metres when the provider gave one, and the time
 * it was taken (milliseconds since the epoch).
 */
class LocationData implements Comparer.Similar, Describable {

    private final double latitude;
    private final double longitude;
    private final Float accuracy;
    private final Long timestamp;

    /**
     * Fixes without accuracy count as similar within this many metres.
     */
    private static final float DEFAULT_SIMILAR_DISTANCE = 100f;

    LocationData(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        this.timestamp = location.getTime();
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean hasAccuracy() {
        return accuracy != null;
    }

    public float getAccuracy() {
        return hasAccuracy() ? accuracy : 0f;
    }

    /**
     * The same fix: position, accuracy and time.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocationData)) {
            return false;
        }
        LocationData that = (LocationData) other;
        return this.latitude == that.latitude
                && this.longitude == that.longitude
                && Comparer.areEqual(this.accuracy, that.accuracy)
                && this.timestamp.equals(that.timestamp);
    }

    /**
     * The same place: the two positions lie within the larger of the two accuracies (at least
     * 100 m), whenever the fixes were taken.
     */
    @Override
    public boolean isSimilar(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocationData)) {
            return false;
        }
        LocationData that = (LocationData) other;
        float[] distance = new float[1];
        Location.distanceBetween(this.latitude, this.longitude, that.latitude, that.longitude, distance);
        float radius = Math.max(DEFAULT_SIMILAR_DISTANCE, Math.max(this.getAccuracy(), that.getAccuracy()));
        return distance[0] <= radius;
    }

    @Override
    public String describe() {
        return LocationRecord.doubleElement("latitude", latitude)
                + LocationRecord.doubleElement("longitude", longitude)
                + LocationRecord.floatElement("accuracy", accuracy)
                + LocationRecord.longElement("timestamp", timestamp);
    }
}
