package com.zentaro.megracloud;

/**
 * One tag of the signed-in account, as listed by AccountAccessor.tagGet.
 */
public class AccountTagItem
{
    private String _group;
    private String _name;
    private String _value;

    public AccountTagItem(String group, String name, String value)
    {
        _group = group;
        _name = name;
        _value = value;
    }

    public String getGroup() { return _group; }

    public String getName() { return _name; }

    public String getValue() { return _value; }
}
