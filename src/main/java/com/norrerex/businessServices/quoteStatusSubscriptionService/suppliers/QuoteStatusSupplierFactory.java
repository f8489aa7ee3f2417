/*
 * Keeps one lazily created QuoteStatusSupplier for the whole process. create is synchronized so
 * concurrent first calls build only one instance, and find just delegates to create.
 */
package com.norrerex.businessServices.quoteStatusSubscriptionService.suppliers;

public class QuoteStatusSupplierFactory
{

    private static QuoteStatusSupplier quoteStatusSupplier = null;

    public static synchronized QuoteStatusSupplier create()
    {
        if (quoteStatusSupplier == null)
        {
            quoteStatusSupplier = new QuoteStatusSupplier();
        }
        return quoteStatusSupplier;
    }

    public static QuoteStatusSupplier find()
    {
        return QuoteStatusSupplierFactory.create();
    }
}
