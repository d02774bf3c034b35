package com.zentaro.megracloud;

/**
 * One device found by DiscoveryAccessor.search; index addresses it in the other requests.
 */
public class DiscoveryDeviceItem
{
    private int _index;
    private String _name;

    public DiscoveryDeviceItem(int index, String name, int status, int mask)
    {
        _index = index;
        _name = name;
    }

    public int getIndex() { return _index; }

    public String getName() { return _name; }
}
