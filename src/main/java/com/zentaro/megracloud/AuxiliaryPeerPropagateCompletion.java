package com.zentaro.megracloud;

/**
 * Result of AuxiliaryAccessor.peerPropagate, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AuxiliaryPeerPropagateCompletion
{
    void onPeerPropagateCompletion(String error, String propagation);
}
