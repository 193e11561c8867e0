/*
 * Keeps a process-wide history of at most five location records, oldest at the head, shared
 * through getInstance. Each addLocation drops the oldest entry when the list is full, appends the
 * new one, then recomputes two values from the updated list: whether the newest record equals the
 * two before it, and how many additions in a row were similar to the whole history.
 */
package com.ralnevan.android.sdk;

import java.util.LinkedList;

class LocationHistory {
    protected LinkedList<LocationRecord> history = new LinkedList<LocationRecord>();

    public static LocationHistory instance = null;

    /**
     * True only when the last three records are equal under LocationRecord.equals; recomputed on
     * every addition.
     */
    private boolean isRepeating = false;

    /**
     * Counts consecutive additions whose record was similar to every earlier entry; an addition
     * that fails the test resets it to 0.
     */
    private int similarCount = 0;

    /**
     * The shared instance of LocationHistory is retrieved via a call to this method.
     *
     * @return The shared instance of LocationHistory
     */
    public static LocationHistory getInstance() {
        if (instance == null) {
            instance = new LocationHistory();
        }

        return instance;
    }

    protected LocationHistory() {
    }

    public void addLocation(LocationRecord location) {
        // With five entries the oldest is removed before the new one is added, so the size stays
        // at five.
        if (this.history.size() >= 5) {
            this.history.poll();
        }
        this.history.offer(location);
        updateRepeating();
        updateSimilarCount();
    }

    public LocationRecord getLastLocation() {
        return (this.history.isEmpty())
                ? null
                : this.history.getLast();
    }

    /**
     * With entries at indexes 0 to 4, the last one (4) is compared with index 2 and then 3,
     * stopping at the first mismatch; only two matches mark the history as repeating, and fewer
     * than three entries never do.
     */
    protected void updateRepeating() {
        final int size = this.history.size();
        if (size >= 3) {
            final LocationRecord last = getLastLocation();
            int count = 0;
            for (int i = size - 3; i < size - 1; i++) {
                final LocationRecord current = this.history.get(i);
                if (last.equals(current)) {
                    count++;
                } else {
                    break;
                }
            }

            if (count == 2) { // last three locations were equal
                this.isRepeating = true;
            } else {
                this.isRepeating = false;
            }
        } else {
            this.isRepeating = false;
        }
    }

    protected void updateSimilarCount() {

        final LocationRecord last = getLastLocation();
        // Number of earlier records; with a single record this is 0 and similarCount is left
        // unchanged.
        final int size = this.history.size() - 1;
        if (size > 0) {
            boolean isSimilar = true;
            for (int i = 0; i < size; i++) {
                final LocationRecord current = this.history.get(i);
                if (!last.isSimilar(current)) {
                    isSimilar = false;
                    break;
                }
            }
            // at least one earlier record shares the first primary tower and wifi
            boolean firstPrimaryMatches = false;
            if (isSimilar) {
                for (int i = 0; i < size; i++) {
                    final LocationRecord current = this.history.get(i);
                    if (Comparer.areEqual(last.getFirstPrimaryTower(), current.getFirstPrimaryTower()) && Comparer.areEqual(last.getFirstPrimaryWifi(), current.getFirstPrimaryWifi())) {
                        firstPrimaryMatches = true;
                        break;
                    }
                }
            }

            if (isSimilar && firstPrimaryMatches) {
                this.similarCount++;
            } else {
                this.similarCount = 0;
            }
        }
    }
}
