package com.ralnevan.android.sdk;

/**
 * Equality and similarity apply only between CellTower instances and are delegated to CellTowerBase.
 */
class CellTower extends CellTowerBase implements Comparer.Similar, Describable
{

    private boolean similarTo(CellTower tower)
    {
        return super.isSimilar(tower);
    }
    private boolean equalTo(CellTower tower)
    {
        return super.equals(tower);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CellTower))
        {
            return false;
        }
        CellTower tower = (CellTower) o;
        return this.equalTo(tower);
    }

    @Override
    public String describe()
    {
        return super.describe();
    }

    @Override
    public boolean isSimilar(Object similar)
    {
        if (this == similar)
        {
            return true;
        }
        if (!(similar instanceof CellTower))
        {
            return false;
        }
        CellTower tower = (CellTower) similar;
        return this.similarTo(tower);
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

}
