package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of AccountAccessor.tagGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface AccountTagGetCompletion
{
    void onTagGetCompletion(String error, ArrayList<AccountTagItem> tags);
}
