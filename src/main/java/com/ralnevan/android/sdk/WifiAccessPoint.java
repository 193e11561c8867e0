package com.ralnevan.android.sdk;

/**
 * A wifi access point seen by the device: the one it is connected to is primary. An access point
 * is identified by its BSSID; its network by the SSID.
 */
class WifiAccessPoint implements Comparer.Similar, Describable {

    private final String bssid;
    private final String ssid;
    private final int level;
    private final boolean primary;

    WifiAccessPoint(String bssid, String ssid, int level, boolean primary) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.level = level;
        this.primary = primary;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * The same access point.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WifiAccessPoint)) {
            return false;
        }
        WifiAccessPoint that = (WifiAccessPoint) other;
        return Comparer.areEqual(this.bssid, that.bssid) && Comparer.areEqual(this.ssid, that.ssid);
    }

    /**
     * An access point of the same network.
     */
    @Override
    public boolean isSimilar(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WifiAccessPoint)) {
            return false;
        }
        return Comparer.areEqual(this.ssid, ((WifiAccessPoint) other).ssid);
    }

    @Override
    public String describe() {
        return "<wifi>"
                + LocationRecord.stringElement("bssid", bssid)
                + LocationRecord.stringElement("ssid", ssid)
                + LocationRecord.intElement("level", level)
                + LocationRecord.booleanElement("primary", primary)
                + "</wifi>";
    }
}
