package com.zentaro.megracloud;

/**
 * One product the account service sells, as listed by AccountAccessor.paymentItemGet.
 */
public class AccountPaymentItemItem
{
    private String _itemIdentifier;

    public AccountPaymentItemItem(String itemIdentifier, String name, int months)
    {
        _itemIdentifier = itemIdentifier;
    }

    public String getItemIdentifier() { return _itemIdentifier; }
}
