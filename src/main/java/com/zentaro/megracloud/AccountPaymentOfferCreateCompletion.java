package com.zentaro.megracloud;

/**
 * Result of AccountAccessor.paymentOfferCreate, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountPaymentOfferCreateCompletion
{
    void onPaymentOfferCreateCompletion(String error, int offerId);
}
