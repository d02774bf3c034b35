package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of AccountAccessor.paymentOfferGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountPaymentOfferGetCompletion
{
    void onPaymentOfferGetCompletion(String error, ArrayList<AccountPaymentOfferItem> offers);
}
