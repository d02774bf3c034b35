package com.zentaro.megracloud;

/**
 * Access to the cloud recording history of the devices. The app only creates it so far.
 */
public class RecorderAccessor
{
    final private boolean _production;

    public RecorderAccessor(final boolean production)
    {
        _production = production;
    }
}
