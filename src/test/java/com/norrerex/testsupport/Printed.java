/*
 * Construction swaps System.out for an autoflushing PrintStream over this stream; write passes
 * each byte to the stream held before the swap and buffers it for text and await, and close
 * restores that stream.
 */
package com.norrerex.testsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

/** While open, copies what the process prints to System.out (the stand-ins log there). */
public final class Printed extends OutputStream implements AutoCloseable
{
    private final PrintStream original = System.out;
    private final StringBuffer text = new StringBuffer();

    public Printed()
    {
        System.setOut(new PrintStream(this, true));
    }

    public void write(int b)
    {
        original.write(b);
        text.append((char) b);
    }

    public void close()
    {
        System.setOut(original);
    }

    public String text()
    {
        return text.toString();
    }

    public void await(String part) throws InterruptedException
    {
        // Polls at most 100 times with 100 ms sleeps, about 10 s, before the assertion reports the
        // missing part.
        for (int i = 0; i < 100 && !text().contains(part); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(text().contains(part), part);
    }
}
