package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of DiscoveryAccessor.moduleInfo, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryModuleInfoCompletion
{
    void onModuleInfoCompletion(String error, ArrayList<DiscoveryModuleItem> modules);
}
