package com.zentaro.megracloud;

/**
 * Result of UpdateAccessor.download, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface UpdateDownloadCompletion
{
    void onDownloadCompletion(String error, byte[] data);
}
