package com.norrerex.application.shared;

import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.foundationFramework.HomeFactory;
import com.norrerex.infrastructureServices.foundationFramework.utilities.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Starts the framework in this process: configuration, ORB and homes.
 */
public class UnitTestHelper
{
    private static boolean started;

    private UnitTestHelper()
    {
    }

    /**
     * Loads the property files into the system properties, starts the ORB and its RootPOA, then creates
     * the homes of {@code homes=} (classes from {@code home.<name>=}) and runs their lifecycle in that order.
     * Only the first call in a process does anything.
     *
     * @param files property files, from the working directory or else the classpath
     * @param port ORB listen port; 0 = any free one
     * @param orbName the process name ({@code ORB.OrbName}) unless the files set one
     */
    public static synchronized void initFFEnv(String[] files, int port, String orbName) throws Exception
    {
        if (started)
        {
            return;
        }
        started = true;
        for (String file : files)
        {
            loadProperties(file);
        }
        if (System.getProperty("ORB.OrbName") == null)
        {
            System.setProperty("ORB.OrbName", orbName);
        }
        startOrb(port);
        startHomes();
    }

    private static void loadProperties(String file) throws IOException
    {
        Path path = Path.of(file);
        try (InputStream in = Files.isRegularFile(path)
                ? Files.newInputStream(path)
                : UnitTestHelper.class.getClassLoader().getResourceAsStream(file))
        {
            if (in == null)
            {
                throw new FileNotFoundException(file);
            }
            Properties properties = new Properties();
            properties.load(in);
            properties.stringPropertyNames().forEach(key -> System.setProperty(key, properties.getProperty(key)));
        }
        Log.information("Loaded " + file);
    }

    /**
     * Starts the GlassFish ORB; the activated POA manager serves requests, so no orb.run() is needed.
     */
    private static void startOrb(int port) throws Exception
    {
        Properties orbProperties = new Properties();
        orbProperties.putAll(System.getProperties());
        orbProperties.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        if (port > 0)
        {
            orbProperties.setProperty("com.sun.corba.ee.ORBServerPort", String.valueOf(port));
        }
        ORB orb = ORB.init(new String[0], orbProperties);
        POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        rootPOA.the_POAManager().activate();
        FoundationFramework.getInstance().setOrb(orb, rootPOA);
    }

    private static void startHomes() throws ReflectiveOperationException
    {
        List<BOHome> homes = new ArrayList<>();
        for (String name : System.getProperty("homes", "").split(","))
        {
            name = name.trim();
            if (name.isEmpty())
            {
                continue;
            }
            String className = System.getProperty("home." + name);
            if (className == null)
            {
                throw new IllegalArgumentException("No property home." + name);
            }
            BOHome home = (BOHome) Class.forName(className).getDeclaredConstructor().newInstance();
            home.setName(name);
            HomeFactory.getInstance().registerHome(name, home);
            homes.add(home);
        }
        for (BOHome home : homes)
        {
            Log.information("Starting home " + home.getName());
            home.initialize();
            home.start();
            home.goSlave();
            home.goMaster(false);
        }
    }
}
