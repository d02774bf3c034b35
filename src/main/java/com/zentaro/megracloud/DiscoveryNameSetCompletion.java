package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.nameSet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryNameSetCompletion
{
    void onNameSetCompletion(String error);
}
