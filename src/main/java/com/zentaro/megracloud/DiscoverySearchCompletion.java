package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of DiscoveryAccessor.search, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoverySearchCompletion
{
    void onSearchCompletion(String error, ArrayList<DiscoveryDeviceItem> devices);
}
