package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.ddnsGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryDdnsGetCompletion
{
    void onDdnsGetCompletion(String error, boolean enabled, String username, String domain);
}
