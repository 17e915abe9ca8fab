package com.atlassian.core.util;

/**
 * Stand-in (not served by any registry): a pair of two values, usable as a map key.
 */
public class PairType
{
    private final Object first;
    private final Object second;

    public PairType(Object first, Object second)
    {
        this.first = first;
        this.second = second;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof PairType))
            return false;
        PairType other = (PairType) o;
        return (first == null ? other.first == null : first.equals(other.first))
            && (second == null ? other.second == null : second.equals(other.second));
    }

    public int hashCode()
    {
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    public String toString()
    {
        return first + "/" + second;
    }
}
