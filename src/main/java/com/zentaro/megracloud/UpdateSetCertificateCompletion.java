package com.zentaro.megracloud;

/**
 * Result of UpdateAccessor.setCertificate, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface UpdateSetCertificateCompletion
{
    void onSetCertificateCompletion(String error);
}
