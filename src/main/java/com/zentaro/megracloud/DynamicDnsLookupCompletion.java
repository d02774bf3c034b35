package com.zentaro.megracloud;

/**
 * Result of DynamicDnsAccessor.lookup, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DynamicDnsLookupCompletion
{
    void onLookupCompletion(String error, String address);
}
