package com.zentaro.ipcviewer.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ResizeHelper {

    /**
     * Sets the height to the padding plus all rows plus the dividers, so every row shows without
     * inner scrolling. The adapter must already be set.
     */
    public static void ResizeListViewHeightToChildren(ListView listView) {

        if (listView == null) throw new NullPointerException();

        // Get ListView's adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;
        // Listview width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        // Get the list items height and add the divider height value.
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // One view is reused as convertView to measure all rows.
            listItem = listAdapter.getView(i, listItem, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        // ListView height.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n-1 dividers and no rows have none. Example: 3 rows of 40 px with a 1 px
        // divider and no padding give 122 px.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
