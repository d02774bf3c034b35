package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of AccountAccessor.paymentItemGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountPaymentItemGetCompletion
{
    void onPaymentItemGetCompletion(String error, ArrayList<AccountPaymentItemItem> items);
}
