/*
 * Holds one location sample (identity fields, observed cell towers and wifi access points, and up
 * to three position lookups for cell, wifi and gps) and serialises it to XML through describe.
 * getBestProvider picks one lookup by timestamp and accuracy using chooseFresherLookup, and
 * getBestLookup returns it. equals and isSimilar compare records by their first primary tower and
 * access point, the three lookups and the identity fields; LocationHistory uses both to detect
 * repeated and similar samples.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

class LocationRecord implements Comparer.Similar, Describable {

    /**
     * Always written by describe, since intElement only omits Integer.MIN_VALUE and this field is
     * never reassigned.
     */
    private int version = 3;
    private String xKey = "";
    private String deviceId = "";
    /**
     * longElement only skips Long.MIN_VALUE, so a timestamp left at 0 is still written as
     * Clientts.
     */
    private long clientTimestamp = 0L;
    private String clientStatus = "";
    private String provider = "";
    /**
     * getCellTowers returns this list itself, so towers added through it appear in describe and
     * getFirstPrimaryTower; the wifi list below works the same way.
     */
    private List<CellTower> cellTowers = new ArrayList<CellTower>();
    private LocationData cellLookup;
    private List<WifiAccessPoint> wifiNetworks = new ArrayList<WifiAccessPoint>();
    private LocationData wifiLookup;
    private LocationData gpsLookup;
    /**
     * May stay null; describe then writes no subscribedCpIds element.
     */
    private List<String> subscribedCpIds;

    public LocationRecord() {

    }

    /**
     * A lookup with accuracy outranks one without unless the other is at least 300000 ms newer,
     * and a null side yields the other argument. When neither has accuracy the newer wins, with a
     * tie going to firstLookup. When both have accuracy the smaller accuracy value wins unless the
     * other is more than 300000 ms newer; equal accuracies treat secondLookup as the more
     * accurate. Example: first has accuracy 10 at t=0 and second accuracy 80 at t=200000; 200000
     * is not above 300000, so first is returned.
     */
    private LocationData chooseFresherLookup(LocationData firstLookup, LocationData secondLookup) {
        LocationData preferableLookup = null;
        if (firstLookup != null) {
            if (secondLookup == null) {
                preferableLookup = firstLookup;
            } else {
                if (!firstLookup.hasAccuracy() && !secondLookup.hasAccuracy()) {
                    preferableLookup = (firstLookup.getTimestamp() >= secondLookup.getTimestamp())
                            ? firstLookup
                            : secondLookup;
                } else {
                    if (!firstLookup.hasAccuracy()) {
                        preferableLookup = (firstLookup.getTimestamp() - secondLookup.getTimestamp() >= 300000L)
                                ? firstLookup
                                : secondLookup;
                    } else if (!secondLookup.hasAccuracy()) {
                        preferableLookup = (secondLookup.getTimestamp() - firstLookup.getTimestamp() >= 300000L)
                                ? secondLookup
                                : firstLookup;
                    } else {
                        LocationData gpsLocation;
                        LocationData notGpsLocation;
                        if (firstLookup.getAccuracy() < secondLookup.getAccuracy()) {
                            gpsLocation = firstLookup;
                            notGpsLocation = secondLookup;
                        } else {
                            gpsLocation = secondLookup;
                            notGpsLocation = firstLookup;
                        }
                        long gpsTimestamp = gpsLocation.getTimestamp();
                        preferableLookup = (notGpsLocation.getTimestamp() - gpsTimestamp <= 300000L)
                                ? gpsLocation
                                : notGpsLocation;
                    }
                }
            }
        } else {
            preferableLookup = secondLookup;
        }

        return preferableLookup;
    }

    /**
     * Inlines the sub-entity's own XML without a wrapper; null contributes nothing.
     */
    public static String nestedXml(Describable subEntity) {
        return (subEntity == null)
                ? ""
                : subEntity.describe();
    }

    public static String xmlElement(String name, Describable subEntity) {
        return (subEntity == null)
                ? ""
                : ("<" + name + '>' + subEntity.describe() + "</" + name + '>');
    }

    /**
     * Each typed helper returns an empty string for a missing value so the element is left out:
     * null for all types, NaN for the floating types and MIN_VALUE for the integer types.
     */
    public static String booleanElement(String name, Boolean value) {
        return (value == null)
                ? ""
                : ("<" + name + '>' + value + "</" + name + '>');
    }

    public static String doubleElement(String name, Double value) {
        return (value == null || Double.isNaN(value))
                ? ""
                : ("<" + name + '>' + Double.toString(value) + "</" + name + '>');
    }

    public static String floatElement(String name, Float value) {
        return (value == null || Float.isNaN(value))
                ? ""
                : ("<" + name + '>' + Float.toString(value) + "</" + name + '>');
    }

    public static String intElement(String name, Integer value) {
        return (value == null || Integer.MIN_VALUE == value)
                ? ""
                : ("<" + name + '>' + Integer.toString(value) + "</" + name + '>');
    }

    public static String longElement(String name, Long value) {
        return (value == null || Long.MIN_VALUE == value)
                ? ""
                : ("<" + name + '>' + Long.toString(value) + "</" + name + '>');
    }

    /**
     * A null or zero-length string produces no element; describe also uses this to drop the LD or
     * subscribedCpIds wrapper when its content is empty.
     */
    public static String stringElement(String name, String value) {
        return (value == null || value.length() == 0)
                ? ""
                : ("<" + name + '>' + value + "</" + name + '>');
    }

    /**
     * One cpId element per non-empty id; a null list, an empty list or a list of only empty ids
     * yields an empty string, so describe writes no subscribedCpIds wrapper.
     */
    private static String subscribedCpIdsXml(List<String> subscribedCpIds) {
        StringBuilder allCpIdsXmlBuilder = new StringBuilder();
        if (subscribedCpIds != null) {
            for (String cpId : subscribedCpIds) {
                allCpIdsXmlBuilder.append(stringElement("cpId", cpId));
            }
        }
        return allCpIdsXmlBuilder.toString();
    }

    public int getVersion() {
        return version;
    }

    public void setClientTimestamp(long clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    public void setCellLookup(LocationData lookup) {
        this.cellLookup = lookup;
    }

    public void setXKey(String xKey) {
        this.xKey = xKey;
    }

    public void setSubscribedCpIds(List<String> subscribedCpIds) {
        this.subscribedCpIds = subscribedCpIds;
    }

    public String getXKey() {
        return this.xKey;
    }

    public void setWifiLookup(LocationData lookup) {
        this.wifiLookup = lookup;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGpsLookup(LocationData lookup) {
        this.gpsLookup = lookup;
    }

    public long getClientTimestamp() {
        return clientTimestamp;
    }


    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getClientStatus() {
        return this.clientStatus;
    }

    public void setClientStatus(String status) {
        this.clientStatus = status;
    }

    public String getProvider() {
        return provider;
    }

    public List<CellTower> getCellTowers() {
        return cellTowers;
    }

    public LocationData getCellLookup() {
        return cellLookup;
    }


    /**
     * Records are equal when first primary tower and access point, all three lookups, device id,
     * xKey and version match under Comparer.areEqual; timestamps, status, provider, the rest of
     * the tower and wifi lists and the subscribed ids are ignored.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (this != other) {
            if (!(other instanceof LocationRecord)) {
                result = false;
            } else {
                LocationRecord that = (LocationRecord) other;
                result = Comparer.areEqual(this.getFirstPrimaryTower(), that.getFirstPrimaryTower())
                        && Comparer.areEqual(this.getFirstPrimaryWifi(), that.getFirstPrimaryWifi())
                        && Comparer.areEqual(this.getCellLookup(), that.getCellLookup())
                        && Comparer.areEqual(this.getWifiLookup(), that.getWifiLookup())
                        && Comparer.areEqual(this.getGpsLookup(), that.getGpsLookup())
                        && Comparer.areEqual(this.getDeviceId(), that.getDeviceId())
                        && Comparer.areEqual(this.getXKey(), that.getXKey())
                        && Comparer.areEqual(this.getVersion(), that.getVersion())
                ;
            }
        }
        return result;
    }

    public List<WifiAccessPoint> getWifiNetworks() {
        return wifiNetworks;
    }

    public LocationData getWifiLookup() {
        return wifiLookup;
    }

    public LocationData getGpsLookup() {
        return gpsLookup;
    }

    /**
     * Elements come in a fixed order: version, xKey, DeviceId, ClientStatus, Clientts, Provider,
     * each tower's XML, towerLookup, each access point's XML, wifiLookup, gps and subscribedCpIds,
     * all wrapped in LD. Because version is always written, the LD wrapper is never dropped.
     */
    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder();

        builder.append(intElement("version", getVersion()))
                .append(stringElement("xKey", getXKey()))
                .append(stringElement("DeviceId", getDeviceId()))
                .append(stringElement("ClientStatus", getClientStatus()))
                .append(longElement("Clientts", getClientTimestamp()))
                .append(stringElement("Provider", getProvider()));

        for (CellTower cellTower : this.cellTowers) {
            builder.append(nestedXml(cellTower));
        }
        builder.append(xmlElement("towerLookup", cellLookup));

        for (WifiAccessPoint wifiNetwork : this.wifiNetworks) {
            builder.append(nestedXml(wifiNetwork));
        }
        builder.append(xmlElement("wifiLookup", wifiLookup))
                .append(xmlElement("gps", gpsLookup))
                .append(stringElement("subscribedCpIds", subscribedCpIdsXml(subscribedCpIds)));

        return stringElement("LD", builder.toString());

    }

    /**
     * Checks the same fields as equals, but towers, access points and lookups only need
     * Comparer.areSimilar, while device id, xKey and version must still be equal.
     */
    @Override
    public boolean isSimilar(Object other) {
        boolean result = true;
        if (this != other) {
            if (!(other instanceof LocationRecord)) {
                result = false;
            } else {
                LocationRecord that = (LocationRecord) other;
                result = Comparer.areSimilar(this.getFirstPrimaryTower(), that.getFirstPrimaryTower())
                        && Comparer.areSimilar(this.getFirstPrimaryWifi(), that.getFirstPrimaryWifi())
                        && Comparer.areSimilar(this.getCellLookup(), that.getCellLookup())
                        && Comparer.areSimilar(this.getWifiLookup(), that.getWifiLookup())
                        && Comparer.areSimilar(this.getGpsLookup(), that.getGpsLookup())
                        && Comparer.areEqual(this.getDeviceId(), that.getDeviceId())
                        && Comparer.areEqual(this.getXKey(), that.getXKey())
                        && Comparer.areEqual(this.getVersion(), that.getVersion());
            }
        }
        return result;
    }

    /**
     * Maps the name from getBestProvider to its lookup; an empty name yields null.
     */
    public LocationData getBestLookup() {
        String provider = this.getBestProvider();
        LocationData result = null;
        if ("gps".equals(provider)) {
            result = getGpsLookup();
        } else if ("wifi".equalsIgnoreCase(provider)) {
            result = getWifiLookup();
        } else if ("cell".equalsIgnoreCase(provider)) {
            result = getCellLookup();
        }
        return result;
    }

    public String getBestProvider() {
        final LocationData cellLoc = getCellLookup();
        final LocationData wifiLoc = getWifiLookup();
        final LocationData gpsLoc = getGpsLookup();

        // newest timestamp first; lookups of the same time keep the order cell, wifi, gps, so the
        // set drops none of them for their time alone
        final List<LocationData> lookupOrder = Arrays.asList(cellLoc, wifiLoc, gpsLoc);
        // Sorts newest first, so last() is the oldest lookup; equal timestamps fall back to
        // position in cell, wifi, gps, which puts gps last among them.
        Comparator<LocationData> freshnessComparator = new Comparator<LocationData>() {
            @Override
            public int compare(LocationData l1, LocationData l2) {
                int byTime = -l1.getTimestamp().compareTo(l2.getTimestamp());
                return byTime != 0 ? byTime : lookupOrder.indexOf(l1) - lookupOrder.indexOf(l2);
            }
        };
        TreeSet<LocationData> freshnessSet = new TreeSet<LocationData>(freshnessComparator);

        if (cellLoc != null) freshnessSet.add(cellLoc);
        if (wifiLoc != null) freshnessSet.add(wifiLoc);
        if (gpsLoc != null) freshnessSet.add(gpsLoc);
        // With no lookup set there is nothing to choose, so the empty name is returned.
        if (freshnessSet.size() < 1) {
            return "";
        }

        LocationData fresherLocation = null;
        // Takes the oldest remaining lookup and compares it through chooseFresherLookup with each
        // newer one, from the next-oldest upward; the first one preferred over it removes it and
        // the loop restarts. When none beats it, the head set runs empty and the outer test ends
        // with it as the winner. Example: cell at t=1000 without accuracy, wifi at t=2000 with
        // accuracy; 1000 minus 2000 is below 300000, so wifi is preferred, cell is removed and
        // "wifi" is returned.
        while (!freshnessSet.last().equals(fresherLocation)) {
            fresherLocation = freshnessSet.last();
            SortedSet<LocationData> elementsSubset = freshnessSet.headSet(fresherLocation);
            while (elementsSubset.size() > 0) {
                LocationData foundLocation = elementsSubset.last();
                LocationData compared = chooseFresherLookup(fresherLocation, foundLocation);
                if (compared != null && !fresherLocation.equals(compared)) {
                    freshnessSet.remove(fresherLocation);
                    break;
                } else {
                    elementsSubset = freshnessSet.headSet(foundLocation);
                }
            }
        }

        // Tested in the order cell, wifi, gps, so when equal lookups sit in several slots the
        // earliest name is returned.
        return (cellLoc != null && fresherLocation.equals(cellLoc))
                ? "cell"
                : (wifiLoc != null && fresherLocation.equals(wifiLoc))
                ? "wifi"
                : (gpsLoc != null && fresherLocation.equals(gpsLoc))
                ? "gps"
                : "";
    }

    /**
     * Returns the first tower in list order that reports isPrimary, or null when none does;
     * getFirstPrimaryWifi applies the same rule to access points.
     */
    public CellTower getFirstPrimaryTower() {
        CellTower result = null;
        for (CellTower cellTower : this.cellTowers) {
            if (cellTower.isPrimary()) {
                result = cellTower;
                break;
            }
        }
        return result;
    }

    public WifiAccessPoint getFirstPrimaryWifi() {
        WifiAccessPoint result = null;
        for (WifiAccessPoint wifi : this.wifiNetworks) {
            if (wifi.isPrimary()) {
                result = wifi;
                break;
            }
        }
        return result;
    }
}
