// Stand-in for the product configuration server: the group keys of a product class
// come from System property productClass.<classKey> = comma list of ints.
package com.norrerex.stubs;

import com.norrerex.exceptions.DataValidationException;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.interfaces.internalBusinessServices.ProductConfigurationService;
import com.norrerex.interfaces.internalBusinessServices.ProductConfigurationServiceHome;
import com.norrerex.util.ExceptionBuilder;

import java.util.Arrays;

public class ProductConfigurationServiceHomeImpl extends BOHome implements ProductConfigurationServiceHome
{
    private final ProductConfigurationService productConfigurationService = new ProductConfigurationServiceImpl();

    public ProductConfigurationService find()
    {
        return productConfigurationService;
    }

    private static class ProductConfigurationServiceImpl implements ProductConfigurationService
    {
        public int[] getGroupKeysForProductClass(int classKey) throws DataValidationException
        {
            String groups = System.getProperty("productClass." + classKey);
            if (groups == null)
            {
                throw ExceptionBuilder.dataValidationException("Unknown product class key " + classKey, 0);
            }
            return Arrays.stream(groups.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
        }
    }
}
