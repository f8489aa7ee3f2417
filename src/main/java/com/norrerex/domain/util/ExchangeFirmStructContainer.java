package com.norrerex.domain.util;

import java.util.Objects;

import com.norrerex.idl.cmiUser.ExchangeFirmStruct;

/** Value wrapper of an ExchangeFirmStruct, equal by exchange and firm number (usable as a map key). */
public class ExchangeFirmStructContainer
{
    private final String exchange;
    private final String firmNumber;

    public ExchangeFirmStructContainer(ExchangeFirmStruct exchangeFirm)
    {
        this.exchange = exchangeFirm.exchange;
        this.firmNumber = exchangeFirm.firmNumber;
    }

    public String getExchange()
    {
        return exchange;
    }

    public String getFirmNumber()
    {
        return firmNumber;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof ExchangeFirmStructContainer))
        {
            return false;
        }
        ExchangeFirmStructContainer that = (ExchangeFirmStructContainer) other;
        return Objects.equals(exchange, that.exchange) && Objects.equals(firmNumber, that.firmNumber);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(exchange, firmNumber);
    }

    /** The firm's text as the services log it: the exchange followed by the firm number. */
    @Override
    public String toString()
    {
        return exchange + firmNumber;
    }
}
