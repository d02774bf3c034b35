package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.ipV4Get, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryIpV4GetCompletion
{
    void onIpV4GetCompletion(String error, int port, boolean dhcp, String ip, String mask, String gateway, String dns);
}
