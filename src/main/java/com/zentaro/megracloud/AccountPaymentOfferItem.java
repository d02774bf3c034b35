/*
 * Keeps only an offer's id and status; the constructor accepts every listed offer field but drops
 * the rest.
 */
package com.zentaro.megracloud;

/**
 * One payment offer of the account, as listed by AccountAccessor.paymentOfferGet.
 */
public class AccountPaymentOfferItem
{
    private int _id;
    private int _status;

    public AccountPaymentOfferItem(int id, String itemIdentifier, String currencySymbol, int lengthQuantity, int lengthUnit, int renewalQuantity, int renewalUnit, int price, String tokenCharge, String tokenPayment, int status, long ctime)
    {
        _id = id;
        _status = status;
    }

    public int getId() { return _id; }

    public int getStatus() { return _status; }
}
