package com.zentaro.megracloud;

/**
 * Result of AccountAccessor.paymentOfferCancel, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountPaymentOfferCancelCompletion
{
    void onPaymentOfferCancelCompletion(String error);
}
