/*
 * Holds one package entry as CtrlInfo reported it. Its values are set once in the constructor and
 * are only read through the getters, so the item can be handed to the completion without further
 * changes.
 */
package com.zentaro.megracloud;

/**
 * One package listed by UpdateAccessor.info; index selects it for UpdateAccessor.download.
 */
public class UpdateInfoItem
{
    private int _index;
    private long _packageVersion;
    private boolean _packageImportant;

    public UpdateInfoItem(int index, long packageVersion, boolean packageImportant)
    {
        _index = index;
        _packageVersion = packageVersion;
        _packageImportant = packageImportant;
    }

    public int getIndex() { return _index; }

    public long getPackageVersion() { return _packageVersion; }

    public boolean getPackageImportant() { return _packageImportant; }
}
