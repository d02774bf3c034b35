package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.ipV4Set, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryIpv4SetCompletion
{
    void onIpV4SetCompletion(String error);
}
