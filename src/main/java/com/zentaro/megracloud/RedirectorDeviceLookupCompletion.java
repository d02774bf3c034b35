package com.zentaro.megracloud;

/**
 * Result of RedirectorAccessor.deviceLookup, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface RedirectorDeviceLookupCompletion
{
    void onDeviceLookupCompletion(String error, String address, boolean tls, String accessTicket);
}
