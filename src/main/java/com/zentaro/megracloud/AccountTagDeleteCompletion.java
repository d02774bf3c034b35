package com.zentaro.megracloud;

/**
 * Result of AccountAccessor.tagDelete, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountTagDeleteCompletion
{
    void onTagDeleteCompletion(String error);
}
