package bucket.core.persistence;

import java.util.List;

/**
 * A queue of stored entities, handed out in batches.
 */
public interface EntityObjectQueue
{
    /**
     * Returns the next batch of objects, or an empty list when none remain.
     */
    List getNextObjects();

    void clearCaches();

    void close();
}
