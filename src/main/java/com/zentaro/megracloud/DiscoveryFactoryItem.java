package com.zentaro.megracloud;

/**
 * One factory key/value pair of a device (DiscoveryAccessor.factoryGet and factorySet).
 */
public class DiscoveryFactoryItem
{
    private String _key;
    private String _value;

    public DiscoveryFactoryItem(String key, String value)
    {
        _key = key;
        _value = value;
    }

    public String getKey() { return _key; }

    public String getValue() { return _value; }
}
