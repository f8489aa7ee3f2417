package com.norrerex.domain.supplier.proxy;

import com.norrerex.infrastructureServices.foundationFramework.BOHome;

/**
 * Base of the homes that make the consumer proxies (BaseSupplierProxy subclasses).
 */
public class BaseConsumerProxyHomeImpl extends BOHome
{
}
