/*
 * A Robolectric test of StartActivity's first-setup ViewPager: it visits each of the three pages,
 * checks the page's info text and which controls are visible, and then requires the start button
 * on the last page to open DeviceChooserOneActivity.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void pagesThroughTheFirstSetupAndTheLastPageAddsACamera() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.startPager);
        assertEquals(3, pager.getAdapter().getCount());

        int[] titles = {R.string.FirstSetup_One_Info, R.string.FirstSetup_Two_Info, R.string.FirstSetup_Three_Info};
        View page = null;
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Each page fragment is found by the tag a FragmentPagerAdapter gives it,
            // "android:switcher:" followed by the pager id and the position; the idle before this
            // lets the page attach.
            page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.startPager + ":" + i).getView();
            assertEquals(activity.getString(titles[i]), ((TextView) page.findViewById(R.id.textView)).getText().toString());
            // the swipe hint on the first pages, the button on the last
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, page.findViewById(R.id.linearLayoutSwipe).getVisibility());
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, page.findViewById(R.id.uiButtonStart).getVisibility());
        }

        // After the loop, page still points at the last page, so this click reaches its start
        // button.
        page.findViewById(R.id.uiButtonStart).performClick();
        assertEquals(DeviceChooserOneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
