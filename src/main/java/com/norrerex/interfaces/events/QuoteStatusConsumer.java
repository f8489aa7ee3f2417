package com.norrerex.interfaces.events;

import com.norrerex.idl.events.QuoteStatusEventConsumerOperations;

/**
 * Consumer of the quote status events of the event channel.
 */
public interface QuoteStatusConsumer extends QuoteStatusEventConsumerOperations
{
}
