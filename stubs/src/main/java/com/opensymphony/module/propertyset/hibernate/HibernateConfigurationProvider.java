package com.opensymphony.module.propertyset.hibernate;

/**
 * Stand-in for propertyset's interface in the form the code calls (propertyset 1.3, the only
 * version served, differs); it must come before the propertyset jar on the classpath.
 */
public interface HibernateConfigurationProvider
{
    HibernatePropertySetDAO getPropertySetDAO();
}
