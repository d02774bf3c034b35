/*
 * Callback that is handed the SeekBarDay of a clicked day.
 */
package com.zentaro.ipcviewer.common.delegates;

import com.zentaro.ipcviewer.common.timeline.SeekBarDay;

public interface OnClickDayViewListener {
    void onClick(SeekBarDay day);
}
