package com.zentaro.megracloud;

/**
 * Result of AuxiliaryAccessor.backup, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AuxiliaryBackupCompletion
{
    void onBackupCompletion(String error, String recovery);
}
