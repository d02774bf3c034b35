package com.zentaro.ipcviewer.common.userinterface;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.zentaro.ipcviewer.common.R;

/**
 * Start screen for a logged-out user: pages through the first-setup pages 1, 2 and 3. The button
 * of the last page opens the device chooser.
 */
public class StartActivity extends BaseActivity {

    private static final int PAGE_COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_start, contentFrameLayout);

        ViewPager pager = (ViewPager) findViewById(R.id.startPager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FirstSetupFragment counts its pages from 1.
                Bundle args = new Bundle();
                args.putInt("count", position + 1);

                FirstSetupFragment page = new FirstSetupFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
    }
}
