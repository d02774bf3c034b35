package com.zentaro.megracloud;

/**
 * Result of PushAccessor.tokenDelete, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface PushTokenDeleteCompletion
{
    void onTokenDeleteCompletion(String error);
}
