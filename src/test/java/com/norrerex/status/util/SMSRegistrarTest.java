package com.norrerex.status.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrerex.exceptions.DataValidationException;
import com.norrerex.infrastructureServices.sessionManagementService.SessionManagementServiceImpl;
import com.norrerex.testsupport.CasFixture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SMSRegistrar in a started server: it registers each user once per callback type at the SMS.
 */
class SMSRegistrarTest
{
    @BeforeAll
    static void start() throws Exception
    {
        CasFixture.start();
    }

    @Test
    void registersAndDeregistersEachUserOncePerTypeAndDumpsThemByType() throws Exception
    {
        // The registrar and the SMS belong to the same in-process server, so each registration can
        // be checked directly.
        SMSRegistrar registrar = SMSRegistrar.find();
        SessionManagementServiceImpl sms = CasFixture.sms();
        String fe = CasFixture.feSource();
        registrar.registerUserCallbackType("S5B", (short) 0, "CAS1");
        registrar.registerUserCallbackType("S5B", (short) 0, "CAS2");      // registered already: CAS1 stays
        registrar.registerUserCallbackType("S5B", (short) 1, "CAS1");
        registrar.registerUserCallbackType("S5A", (short) 1, "CAS2");
        assertTrue(sms.isRegistered("S5B", (short) 0, fe));
        assertTrue(sms.isRegistered("S5B", (short) 1, fe));
        assertTrue(sms.isRegistered("S5A", (short) 1, fe));
        // Only the end is compared, because the dump starts with a header. Each user is listed
        // once per type as user@first CAS, ordered by user rather than by registration: S5A comes
        // before S5B.
        assertTrue(registrar.dump().endsWith(" {\n  orderSubscribers - S5B@CAS1\n  quoteSubscribers - S5A@CAS2 S5B@CAS1\n}"),
                   registrar.dump());

        // It is deregistered through CAS2 although it was registered through CAS1, so removal is
        // keyed by user and type, not by CAS.
        registrar.deregisterUserCallbackType("S5B", (short) 0, "CAS2", (short) 0, "unsubscribed");
        assertFalse(sms.isRegistered("S5B", (short) 0, fe));
        assertTrue(sms.isRegistered("S5B", (short) 1, fe));
        // the SMS refuses an unknown registration, so a second deregistration must not reach it
        registrar.deregisterUserCallbackType("S5B", (short) 0, "CAS1", (short) 0, "again");
        registrar.deregisterUserCallbackType("S5B", (short) 1, "CAS1", (short) 0, "unsubscribed");
        registrar.deregisterUserCallbackType("S5A", (short) 1, "CAS2", (short) 0, "unsubscribed");
        assertTrue(registrar.dump().endsWith(" {\n  orderSubscribers - (empty)\n  quoteSubscribers - (empty)\n}"), registrar.dump());
    }

    @Test
    void anotherCallbackTypeIsADataValidationException()
    {
        SMSRegistrar registrar = SMSRegistrar.find();
        // Only types 0 and 1 are known; type 2 is rejected both ways.
        assertThrows(DataValidationException.class, () -> registrar.registerUserCallbackType("S5C", (short) 2, "CAS1"));
        assertThrows(DataValidationException.class,
                     () -> registrar.deregisterUserCallbackType("S5C", (short) 2, "CAS1", (short) 0, "done"));
        // The rejected calls never reached the SMS.
        assertFalse(CasFixture.sms().isRegistered("S5C", (short) 2, CasFixture.feSource()));
    }
}
