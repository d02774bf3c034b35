package com.zentaro.megracloud;

/**
 * Result of AuxiliaryAccessor.peerSecured, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AuxiliaryPeerSecuredCompletion
{
    void onPeerSecuredCompletion(String error, boolean secured);
}
