package com.zentaro.megracloud;

/**
 * Result of AuxiliaryAccessor.peerProvision, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AuxiliaryPeerProvisionCompletion
{
    void onPeerProvisionCompletion(String error);
}
