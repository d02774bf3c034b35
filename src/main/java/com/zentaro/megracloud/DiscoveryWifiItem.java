package com.zentaro.megracloud;

/**
 * One Wi-Fi network seen by a device, as listed by DiscoveryAccessor.wifiScan.
 */
public class DiscoveryWifiItem
{
    private String _ssid;

    public DiscoveryWifiItem(String ssid, String bssid, int strength)
    {
        _ssid = ssid;
    }

    public String getSsid() { return _ssid; }
}
