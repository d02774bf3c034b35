package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.firmwareSystemGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryFirmwareSystemGetCompletion
{
    void onFirmwareSystemGetCompletion(String error, long version);
}
