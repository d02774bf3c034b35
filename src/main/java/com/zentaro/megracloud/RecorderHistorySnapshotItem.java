package com.zentaro.megracloud;

/**
 * Snapshot of one event in a device's cloud recording history.
 */
public class RecorderHistorySnapshotItem
{
    private String _imageUrl;

    public RecorderHistorySnapshotItem(String imageUrl)
    {
        _imageUrl = imageUrl;
    }

    public String getImageUrl() { return _imageUrl; }
}
