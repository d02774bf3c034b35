package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.firmwareUserInterfaceGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryFirmwareUserInterfaceGetCompletion
{
    void onFirmwareUserInterfaceGetCompletion(String error, long version);
}
