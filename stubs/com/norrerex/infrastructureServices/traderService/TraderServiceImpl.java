// Stand-in for the CORBA trader service: offers are kept as properties files
// (IOR plus offer properties) in the directory named by System property trader.directory.
package com.norrerex.infrastructureServices.traderService;

import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class TraderServiceImpl implements TraderService
{
    public static final String DIRECTORY_PROPERTY = "trader.directory";
    public static final String IOR = "ior";

    private final Path directory;

    public TraderServiceImpl()
    {
        String name = System.getProperty(DIRECTORY_PROPERTY);
        if (name == null)
        {
            throw new IllegalStateException("System property " + DIRECTORY_PROPERTY + " is not set");
        }
        try
        {
            directory = Files.createDirectories(Paths.get(name));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot create trader directory " + name, e);
        }
    }

    public synchronized void export(String serviceName, org.omg.CORBA.Object reference, Properties properties)
    {
        Properties offer = new Properties();
        for (String key : properties.stringPropertyNames())
        {
            offer.setProperty(key, properties.getProperty(key));
        }
        offer.setProperty(IOR, FoundationFramework.getInstance().getOrb().object_to_string(reference));

        try (OutputStream out = Files.newOutputStream(offerFile(serviceName)))
        {
            offer.store(out, serviceName);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot export " + serviceName, e);
        }
        Log.information(this, "export " + serviceName + " properties:" + properties);
    }

    /**
     * Removes the offer of the service if its property matches the constraint "key==value".
     */
    public synchronized void withdraw(String serviceName, String constraint)
    {
        int split = constraint.indexOf("==");
        if (split < 0)
        {
            throw new IllegalArgumentException("Constraint is not key==value: " + constraint);
        }
        String key = constraint.substring(0, split).trim();
        String value = constraint.substring(split + 2).trim();

        Properties offer = readOffer(serviceName);
        boolean matches = offer != null && value.equals(offer.getProperty(key));
        if (matches)
        {
            try
            {
                Files.delete(offerFile(serviceName));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Cannot withdraw " + serviceName, e);
            }
        }
        Log.information(this, "withdraw " + serviceName + " where " + constraint +
            (matches ? ": offer removed" : ": no matching offer"));
    }

    /**
     * @return the IOR offered under the service name, or null
     */
    public synchronized String lookup(String serviceName)
    {
        Properties offer = readOffer(serviceName);
        return offer == null ? null : offer.getProperty(IOR);
    }

    private Properties readOffer(String serviceName)
    {
        Path file = offerFile(serviceName);
        if (!Files.exists(file))
        {
            return null;
        }
        Properties offer = new Properties();
        try (InputStream in = Files.newInputStream(file))
        {
            offer.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot read offer " + file, e);
        }
        return offer;
    }

    private Path offerFile(String serviceName)
    {
        return directory.resolve(serviceName.replace('/', '.').replace(':', '.'));
    }
}
