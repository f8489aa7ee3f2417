package com.norrerex.testsupport;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The calls that a callback servant received, one line each ("method arguments..."), in arrival order.
 */
public class Calls
{
    /**
     * Unbounded: servant threads add and the test thread polls.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public void add(String call)
    {
        received.add(call);
    }

    /** Waits (bounded) for the next call and returns it. */
    public String next() throws InterruptedException
    {
        // The 10 s bound makes a missing callback fail the test instead of hanging it.
        String call = received.poll(10, TimeUnit.SECONDS);
        if (call == null)
        {
            fail("no callback arrived");
        }
        return call;
    }

    /** Asserts that no call arrives within a short while. */
    public void none() throws InterruptedException
    {
        // Absence is shown only for this 1.5 s window; a later call would go unnoticed.
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
    }
}
