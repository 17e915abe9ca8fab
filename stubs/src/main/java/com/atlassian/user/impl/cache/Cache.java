package com.atlassian.user.impl.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (not served by any registry): a named cache kept in memory. A null value reads back
 * the same as a miss.
 */
public class Cache
{
    private final Map map = Collections.synchronizedMap(new HashMap());

    public Object get(Object key)
    {
        return map.get(key);
    }

    public void put(Object key, Object value)
    {
        map.put(key, value);
    }

    public void remove(Object key)
    {
        map.remove(key);
    }

    public void removeAll()
    {
        map.clear();
    }
}
