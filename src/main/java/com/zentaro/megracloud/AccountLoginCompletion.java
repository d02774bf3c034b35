package com.zentaro.megracloud;

/**
 * Result of AccountAccessor.login, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountLoginCompletion
{
    void onLoginCompletion(String error);
}
