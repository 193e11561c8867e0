package com.ralnevan.android.sdk;

/**
 * Equality and similarity apply only between SimilarItem instances and are delegated to ItemBase.
 */
class SimilarItem extends ItemBase implements Comparer.Similar, Describable
{

    private boolean similarTo(SimilarItem ca)
    {
        return super.isSimilar(ca);
    }
    private boolean equalTo(SimilarItem ca)
    {
        return super.equals(ca);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof SimilarItem))
        {
            return false;
        }
        SimilarItem participantRequests = (SimilarItem) o;
        return this.equalTo(participantRequests);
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
        if (!(similar instanceof SimilarItem))
        {
            return false;
        }
        SimilarItem participantRequests = (SimilarItem) similar;
        return this.similarTo(participantRequests);
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

}
