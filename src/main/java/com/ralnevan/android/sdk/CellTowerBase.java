package com.ralnevan.android.sdk;

/**
 * A cell tower seen by the device: the serving cell is primary. A tower is identified by its
 * country and network codes, location area and cell id.
 */
class CellTowerBase {

    private int mcc = Integer.MIN_VALUE;
    private int mnc = Integer.MIN_VALUE;
    private int lac = Integer.MIN_VALUE;
    private int cellId = Integer.MIN_VALUE;
    private boolean primary;

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * The same tower.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CellTowerBase)) {
            return false;
        }
        CellTowerBase that = (CellTowerBase) other;
        return sameArea(that) && this.cellId == that.cellId;
    }

    /**
     * A tower of the same location area of the same network.
     */
    public boolean isSimilar(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CellTowerBase)) {
            return false;
        }
        return sameArea((CellTowerBase) other);
    }

    private boolean sameArea(CellTowerBase that) {
        return this.mcc == that.mcc && this.mnc == that.mnc && this.lac == that.lac;
    }

    public String describe() {
        return "<cellTower>"
                + LocationRecord.intElement("mcc", mcc)
                + LocationRecord.intElement("mnc", mnc)
                + LocationRecord.intElement("lac", lac)
                + LocationRecord.intElement("cellId", cellId)
                + LocationRecord.booleanElement("primary", primary)
                + "</cellTower>";
    }

    @Override
    public String toString() {
        return "cell " + mcc + "/" + mnc + "/" + lac + "/" + cellId + (primary ? " (primary)" : "");
    }
}
