/*
 * Holds one price row; the constructor keeps every argument except ctime and atime.
 */
package com.zentaro.megracloud;

/**
 * One price of a product in one currency, as listed by AccountAccessor.paymentPriceGet.
 */
public class AccountPaymentPriceItem
{
    private String _itemIdentifier;
    private String _currencySymbol;
    /**
     * A count read together with the unit code in _lengthUnit, and _lengthUnit is not interpreted
     * here.
     */
    private int _lengthQuantity;
    private int _lengthUnit;
    /**
     * A count paired with _renewalUnit, like the length pair, and passed through unchanged.
     */
    private int _renewalQuantity;
    private int _renewalUnit;
    private int _price;

    public AccountPaymentPriceItem(String itemIdentifier, String currencySymbol, int lengthQuantity, int lengthUnit, int renewalQuantity, int renewalUnit, int price, long ctime, long atime)
    {
        _itemIdentifier = itemIdentifier;
        _currencySymbol = currencySymbol;
        _lengthQuantity = lengthQuantity;
        _lengthUnit = lengthUnit;
        _renewalQuantity = renewalQuantity;
        _renewalUnit = renewalUnit;
        _price = price;
    }

    public String getItemIdentifier() { return _itemIdentifier; }

    public String getCurrencySymbol() { return _currencySymbol; }

    public int getLengthQuantity() { return _lengthQuantity; }

    public int getLengthUnit() { return _lengthUnit; }

    public int getRenewalQuantity() { return _renewalQuantity; }

    public int getRenewalUnit() { return _renewalUnit; }
}
