package com.zentaro.megracloud;

/**
 * Result of AccountAccessor.logout, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountLogoutCompletion
{
    void onLogoutCompletion(String error);
}
