package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of DiscoveryAccessor.wifiScan, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryWifiScanCompletion
{
    void onWifiScanCompletion(String error, ArrayList<DiscoveryWifiItem> networks);
}
