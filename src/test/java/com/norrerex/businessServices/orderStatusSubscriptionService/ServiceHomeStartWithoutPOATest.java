/*
 * Initializes each of three service homes in turn, then requires the start, goSlave and
 * goMaster(false) sequence to end in an IllegalStateException whose cause is a NoSuchPOAException.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norrerex.businessServices.quoteStatusSubscriptionService.QuoteStatusSubscriptionServiceHomeImpl;
import com.norrerex.callbackServices.heartBeatCallbackService.HeartBeatCallbackServiceHomeImpl;
import com.norrerex.infrastructureServices.foundationFramework.BOHome;
import com.norrerex.infrastructureServices.orbService.NoSuchPOAException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A service home whose servant cannot be connected to the POA (here no ORB was started) fails the start,
 * rather than leaving a server up that nobody can reach.
 */
class ServiceHomeStartWithoutPOATest
{
    @Test
    void startFailsWhenTheServiceCannotBeConnected(@TempDir Path traderDirectory)
    {
        // Points trader.directory at a fresh temporary directory before any home is initialized,
        // so each run of this test gets an empty directory of its own.
        System.setProperty("trader.directory", traderDirectory.toString());
        for (BOHome home : new BOHome[] {new OrderStatusSubscriptionServiceHomeImpl(), new QuoteStatusSubscriptionServiceHomeImpl(),
                                         new HeartBeatCallbackServiceHomeImpl()})
        {
            home.initialize();
            // Any of the three calls may be the one that throws, and the test does not care which;
            // the home's simple class name is the assertion message, so a failure names the home
            // whose start went through.
            IllegalStateException failure = assertThrows(IllegalStateException.class, () ->
            {
                home.start();
                home.goSlave();
                home.goMaster(false);
            }, home.getClass().getSimpleName());
            assertInstanceOf(NoSuchPOAException.class, failure.getCause());
        }
    }
}
