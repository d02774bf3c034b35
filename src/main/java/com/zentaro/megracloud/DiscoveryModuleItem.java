/*
 * Keeps a module's name and enabled flag, while the index given to the constructor is not stored.
 */
package com.zentaro.megracloud;

/**
 * One discovery module, as listed by DiscoveryAccessor.moduleInfo.
 */
public class DiscoveryModuleItem
{
    private String _name;
    private boolean _enabled;

    public DiscoveryModuleItem(int index, String name, boolean enabled)
    {
        _name = name;
        _enabled = enabled;
    }

    public String getName() { return _name; }

    public boolean getEnabled() { return _enabled; }
}
