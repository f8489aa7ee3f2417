package com.norrerex.interfaces.internalBusinessServices;

/**
 * Home of the product configuration service.
 */
public interface ProductConfigurationServiceHome
{
    /**
     * Lookup only: this home has no create method.
     */
    ProductConfigurationService find();
}
