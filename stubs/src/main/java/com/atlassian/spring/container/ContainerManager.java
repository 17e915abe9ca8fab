package com.atlassian.spring.container;

/**
 * Stand-in for the host application's container (not served by any registry): the host hands in
 * its ContainerContext through setContainerContext, and components are then looked up by name.
 */
public class ContainerManager
{
    private static final ContainerManager instance = new ContainerManager();

    private ContainerContext containerContext;

    public static ContainerManager getInstance()
    {
        return instance;
    }

    public ContainerContext getContainerContext()
    {
        return containerContext;
    }

    public void setContainerContext(ContainerContext containerContext)
    {
        this.containerContext = containerContext;
    }

    public static boolean isContainerSetup()
    {
        return instance.containerContext != null;
    }

    public static Object getComponent(String name)
    {
        return instance.containerContext.getComponent(name);
    }
}
