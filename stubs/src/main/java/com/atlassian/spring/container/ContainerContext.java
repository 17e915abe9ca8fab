package com.atlassian.spring.container;

/**
 * Stand-in for the host container's context (not served by any registry): the host implements it
 * and answers components by key.
 */
public interface ContainerContext
{
    Object getComponent(Object key);
}
