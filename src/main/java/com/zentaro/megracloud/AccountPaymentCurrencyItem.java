package com.zentaro.megracloud;

/**
 * One currency of the account service, as listed by AccountAccessor.paymentCurrencyGet.
 */
public class AccountPaymentCurrencyItem
{
    private String _symbol;

    public AccountPaymentCurrencyItem(String symbol, String name)
    {
        _symbol = symbol;
    }

    public String getSymbol() { return _symbol; }
}
