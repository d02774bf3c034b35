package com.zentaro.megracloud;

/**
 * Result of AuxiliaryAccessor.streamProcess, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AuxiliaryStreamProcessCompletion
{
    void onStreamProcessCompletion(String error, long inLength, long outLength);
}
