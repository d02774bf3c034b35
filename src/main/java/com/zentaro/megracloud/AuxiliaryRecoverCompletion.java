package com.zentaro.megracloud;

/**
 * Result of AuxiliaryAccessor.recover, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AuxiliaryRecoverCompletion
{
    void onRecoverCompletion(String error);
}
