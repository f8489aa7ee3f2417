/*
 * Starts the server once through the shared fixture and checks what it publishes: the trader offer
 * files, their route name, and the host in each published IOR. The offers are read from the
 * directory in the trader.directory system property and the channel consumer IORs from
 * channel.directory. The second test then calls each service over the ORB and checks the SMS
 * registration that a subscription makes and its unsubscribe removes. iiopHost parses a
 * stringified IOR by hand, following the CDR layout, to pull out the host of its IIOP profile.
 */
package com.norrerex.businessServices.orderStatusSubscriptionService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrerex.idl.clientCallbackServices.HeartBeatConsumer;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumerHelper;
import com.norrerex.idl.clientCallbackServices.HeartBeatConsumerPOATie;
import com.norrerex.idl.consumers.OrderStatusConsumer;
import com.norrerex.idl.consumers.OrderStatusConsumerHelper;
import com.norrerex.idl.consumers.OrderStatusConsumerPOATie;
import com.norrerex.idl.consumers.QuoteStatusConsumer;
import com.norrerex.idl.consumers.QuoteStatusConsumerHelper;
import com.norrerex.idl.consumers.QuoteStatusConsumerPOATie;
import com.norrerex.testsupport.CasFixture;
import com.norrerex.testsupport.RecordingOrderConsumer;
import com.norrerex.testsupport.RecordingQuoteConsumer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server starts as main starts it, offers its three services to the trader and its two channel
 * consumers to the back end, on loopback only, and a CAS reaches each service from those offers.
 */
class OrderStatusSubscriptionServerStartTest
{
    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start();
    }

    @Test
    void offersServicesAndChannelConsumersOnLocalhostOnly() throws Exception
    {
        List<Path> offers;
        // Each file in the trader directory is one offer; sorting makes the order fixed so the
        // names can be compared as a list.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("trader.directory"))))
        {
            offers = files.sorted().toList();
        }
        // Exactly three offers, one per service, each file named after the service's IDL
        // interface.
        assertEquals(List.of("com.norrerex.idl.businessServices.OrderStatusSubscriptionService",
                             "com.norrerex.idl.businessServices.QuoteStatusSubscriptionService",
                             "com.norrerex.idl.callbackServices.HeartBeatCallbackService"),
                     offers.stream().map(path -> path.getFileName().toString()).toList());
        for (Path offer : offers)
        {
            Properties properties = new Properties();
            try (var in = Files.newInputStream(offer))
            {
                // Each offer is a properties file with at least a routename and an ior entry.
                properties.load(in);
            }
            assertEquals("OSS", properties.getProperty("routename"));
            // The host in the IIOP profile must be localhost, so the service is offered on
            // loopback only.
            assertEquals("localhost", iiopHost(properties.getProperty("ior")));
        }
        for (String channel : new String[] {"ExternalOrderStatus", "ExternalQuoteStatus"})
        {
            // Each channel consumer's IOR is written to <channel>.ior in the channel directory.
            Path ior = Path.of(System.getProperty("channel.directory"), channel + ".ior");
            // trim drops surrounding whitespace, such as a trailing newline, before the hex is
            // parsed.
            assertEquals("localhost", iiopHost(Files.readString(ior).trim()));
        }
    }

    @Test
    void casReachesEachServiceFromTheOffers() throws Exception
    {
        OrderStatusConsumer orderCallback = OrderStatusConsumerHelper.narrow(
            CasFixture.activate(new OrderStatusConsumerPOATie(new RecordingOrderConsumer())));
        // Subscribing registers the user with the SMS under type 0 for orders; the matching
        // unsubscribe removes the registration.
        CasFixture.orderService().subscribeOrderStatus("START1", orderCallback, "CAS1");
        assertTrue(CasFixture.sms().isRegistered("START1", (short) 0, CasFixture.feSource()));
        CasFixture.orderService().unsubscribeOrderStatus("START1", orderCallback, "CAS1");
        assertFalse(CasFixture.sms().isRegistered("START1", (short) 0, CasFixture.feSource()));

        QuoteStatusConsumer quoteCallback = QuoteStatusConsumerHelper.narrow(
            CasFixture.activate(new QuoteStatusConsumerPOATie(new RecordingQuoteConsumer())));
        // Quote subscriptions register under type 1, so the same user is checked with a different
        // type than for orders.
        CasFixture.quoteService().subscribeQuoteStatus("START1", quoteCallback, "CAS1");
        assertTrue(CasFixture.sms().isRegistered("START1", (short) 1, CasFixture.feSource()));
        CasFixture.quoteService().unsubscribeQuoteStatus("START1", quoteCallback, "CAS1");
        assertFalse(CasFixture.sms().isRegistered("START1", (short) 1, CasFixture.feSource()));

        // The heartbeat callback does nothing; the test only needs register and deregister to
        // complete without an exception.
        HeartBeatConsumer heartBeatCallback = HeartBeatConsumerHelper.narrow(
            CasFixture.activate(new HeartBeatConsumerPOATie((heartBeat, requestId) -> { })));
        CasFixture.heartBeatService().registerHeartBeatCallback("START1", heartBeatCallback, "CAS1");
        CasFixture.heartBeatService().deregisterHeartBeatCallback("START1", heartBeatCallback, "CAS1", (short) 0, "done");
    }

    /** The host of the IIOP profile of a stringified IOR (CDR: type id, then the tagged profiles). */
    private static String iiopHost(String ior)
    {
        // Drop the "IOR:" prefix and hex-decode the rest into the CDR octets.
        ByteBuffer cdr = ByteBuffer.wrap(HexFormat.of().parseHex(ior.substring("IOR:".length())));
        // The first octet is the byte order flag; 0 is big-endian, which is ByteBuffer's default,
        // so getInt reads the values correctly.
        assertEquals(0, cdr.get(), "big-endian IOR");
        // After the flag come three padding octets, so the type id length starts at offset 4.
        cdr.position(4);
        int typeIdLength = cdr.getInt();
        cdr.position(cdr.position() + typeIdLength);      // type id
        // Round up to the next multiple of 4, as CDR aligns each long; e.g. position 13 becomes
        // (13 + 3) & ~3 = 16.
        cdr.position((cdr.position() + 3) & ~3);
        // The number of tagged profiles that follow.
        int profiles = cdr.getInt();
        for (int i = 0; i < profiles; i++)
        {
            int tag = cdr.getInt();
            // Each profile is a tag followed by the length of its encapsulated body.
            int length = cdr.getInt();
            if (tag == 0)                                   // TAG_INTERNET_IOP
            {
                // The profile body is its own encapsulation, with its own byte order flag at its
                // start.
                ByteBuffer profile = cdr.slice(cdr.position(), length);
                assertEquals(0, profile.get(), "big-endian profile");
                profile.position(4);                        // byte order, version, padding
                // A CDR string length counts its terminating null, so one is subtracted to read
                // only the host characters.
                byte[] host = new byte[profile.getInt() - 1];
                profile.get(host);
                return new String(host, StandardCharsets.ISO_8859_1);
            }
            // Not an IIOP profile: skip its body by its length.
            cdr.position(cdr.position() + length);
        }
        throw new AssertionError("no IIOP profile in " + ior);
    }
}
