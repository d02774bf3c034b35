package com.zentaro.megracloud;

import java.util.ArrayList;

/**
 * Result of UpdateAccessor.info, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface UpdateInfoCompletion
{
    void onInfoCompletion(String error, ArrayList<UpdateInfoItem> info);
}
