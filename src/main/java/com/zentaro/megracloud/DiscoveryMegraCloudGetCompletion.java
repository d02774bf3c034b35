package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.megraCloudGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryMegraCloudGetCompletion
{
    void onMegraCloudGetCompletion(String error, boolean enabled, String adminUsername, String endpointUsername, String className, String license, String probeUrl, String probeMarker);
}
