package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.brandingGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryBrandingGetCompletion
{
    void onBrandingGetCompletion(String error, String branding);
}
