package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of DiscoveryAccessor.factoryGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryFactoryGetCompletion
{
    void onFactoryGetCompletion(String error, ArrayList<DiscoveryFactoryItem> settings);
}
