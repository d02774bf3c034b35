package com.zentaro.megracloud;

/**
 * One order (a payment made for an offer), as listed by AccountAccessor.paymentOrderGet.
 */
public class AccountPaymentOrderItem
{
    public AccountPaymentOrderItem(int offerId, int created, int sequence)
    {
    }
}
