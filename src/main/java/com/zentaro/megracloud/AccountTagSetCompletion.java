package com.zentaro.megracloud;

/**
 * Result of AccountAccessor.tagSet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountTagSetCompletion
{
    void onTagSetCompletion(String error);
}
