package com.norrerex.testsupport;

import com.norrerex.application.shared.UnitTestHelper;
import com.norrerex.idl.businessServices.OrderStatusSubscriptionService;
import com.norrerex.idl.businessServices.OrderStatusSubscriptionServiceHelper;
import com.norrerex.idl.businessServices.QuoteStatusSubscriptionService;
import com.norrerex.idl.businessServices.QuoteStatusSubscriptionServiceHelper;
import com.norrerex.idl.callbackServices.HeartBeatCallbackService;
import com.norrerex.idl.callbackServices.HeartBeatCallbackServiceHelper;
import com.norrerex.idl.events.OrderStatusEventConsumer;
import com.norrerex.idl.events.OrderStatusEventConsumerHelper;
import com.norrerex.idl.events.QuoteStatusEventConsumer;
import com.norrerex.idl.events.QuoteStatusEventConsumerHelper;
import com.norrerex.infrastructureServices.foundationFramework.FoundationFramework;
import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Starts the server as its main does, and plays a CAS process beside it: a client ORB of its own,
 * with its own callback servants, that finds the services through the trader's offers and the
 * back end's channel consumers through the channel directory.
 */
public final class CasFixture
{
    /**
     * One client ORB per JVM; later start calls return early, so only the first call's test files
     * ever take effect.
     */
    private static ORB clientOrb;
    private static POA clientPOA;

    private CasFixture()
    {
    }

    /**
     * Starts the server with OSS.properties and then the given test files (which override it).
     */
    public static synchronized void start(String... testFiles) throws Exception
    {
        if (clientOrb != null)
        {
            return;
        }
        // OSS.properties comes first so that the test files override it.
        String[] files = new String[testFiles.length + 1];
        files[0] = "OSS.properties";
        System.arraycopy(testFiles, 0, files, 1, testFiles.length);
        UnitTestHelper.initFFEnv(files, 0, "OrderStatusServer");

        Properties orbProperties = new Properties();
        // Copies the ORB settings the server environment put in the system properties, so the
        // client uses the same ORB class and host. Each must be set, because
        // Properties.setProperty rejects a null value.
        for (String key : new String[] {"org.omg.CORBA.ORBClass", "org.glassfish.gmbal.no.multipleUpperBoundsException",
                                        "com.sun.corba.ee.ORBServerHost"})
        {
            orbProperties.setProperty(key, System.getProperty(key));
        }
        // This ORB is separate from the server's, so callbacks are real remote calls between two
        // ORBs.
        clientOrb = ORB.init(new String[0], orbProperties);
        clientPOA = POAHelper.narrow(clientOrb.resolve_initial_references("RootPOA"));
        // Until its manager is activated the POA holds incoming requests, and callbacks would
        // never reach the servants.
        clientPOA.the_POAManager().activate();
    }

    public static ORB orb()
    {
        return clientOrb;
    }

    /** A callback servant of the CAS, served by the CAS's own ORB. */
    public static org.omg.CORBA.Object activate(Servant servant) throws Exception
    {
        // The RootPOA activates the servant implicitly on the first call; later calls return the
        // same reference.
        return clientPOA.servant_to_reference(servant);
    }

    /** Stops serving a callback servant, as a CAS that went away. */
    public static void deactivate(Servant servant) throws Exception
    {
        // Calls to the reference fail after this, as they would for a CAS that went away.
        clientPOA.deactivate_object(clientPOA.servant_to_id(servant));
    }

    /** Makes the call from that many CAS threads at once and waits for them all. */
    public static void atOnce(int threads, Callable<Object> call) throws Exception
    {
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        // The latch releases all threads together so the calls overlap; the pool has exactly one
        // thread per call.
        CountDownLatch start = new CountDownLatch(1);
        List<Future<Object>> calls = new ArrayList<>();
        for (int i = 0; i < threads; i++)
        {
            calls.add(pool.submit(() ->
            {
                start.await();
                return call.call();
            }));
        }
        start.countDown();
        for (Future<Object> future : calls)
        {
            // Rethrows the first failing call as an ExecutionException.
            future.get();
        }
        pool.shutdown();
    }

    private static org.omg.CORBA.Object offer(String repositoryId) throws Exception
    {
        // A repository id has the form "IDL:<name>:<version>", e.g. "IDL:a/B:1.0" gives "a/B", the
        // name the trader offers.
        String genericName = repositoryId.substring(4, repositoryId.lastIndexOf(':'));
        String ior = FoundationFramework.getInstance().getTraderService().lookup(genericName);
        return clientOrb.string_to_object(ior);
    }

    private static org.omg.CORBA.Object channel(String channelName) throws Exception
    {
        Path file = Path.of(System.getProperty("channel.directory"), channelName + ".ior");
        // trim drops the line end that the .ior file may carry.
        return clientOrb.string_to_object(Files.readString(file).trim());
    }

    public static OrderStatusSubscriptionService orderService() throws Exception
    {
        return OrderStatusSubscriptionServiceHelper.narrow(offer(OrderStatusSubscriptionServiceHelper.id()));
    }

    public static QuoteStatusSubscriptionService quoteService() throws Exception
    {
        return QuoteStatusSubscriptionServiceHelper.narrow(offer(QuoteStatusSubscriptionServiceHelper.id()));
    }

    public static HeartBeatCallbackService heartBeatService() throws Exception
    {
        return HeartBeatCallbackServiceHelper.narrow(offer(HeartBeatCallbackServiceHelper.id()));
    }

    /** The order back end's side of channel "ExternalOrderStatus". */
    public static OrderStatusEventConsumer orderChannel() throws Exception
    {
        return OrderStatusEventConsumerHelper.narrow(channel("ExternalOrderStatus"));
    }

    /** The quote back end's side of channel "ExternalQuoteStatus". */
    public static QuoteStatusEventConsumer quoteChannel() throws Exception
    {
        return QuoteStatusEventConsumerHelper.narrow(channel("ExternalQuoteStatus"));
    }

    public static SessionManagementServiceImpl sms()
    {
        // The cast needs the SMS to run in this JVM; tests use the implementation's isRegistered.
        return (SessionManagementServiceImpl) FoundationFramework.getInstance().getSessionManagementServiceV2();
    }

    /** The process name under which the server registers users at the SMS. */
    public static String feSource()
    {
        // Read at every call, so it follows a test that changes ORB.OrbName.
        return System.getProperty("ORB.OrbName");
    }
}
