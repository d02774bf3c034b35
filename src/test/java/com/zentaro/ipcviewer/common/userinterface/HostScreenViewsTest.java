/*
 * Places a motion-section grid, a CircleAnimationView and a WizardProgressBar in one laid-out
 * screen. It checks the section cell size and colours from MotionSectionAdapter, the circle's
 * alpha and drawn geometry at set animation times, and the rectangles the progress bar paints.
 * Drawing goes through the draw helper, whose ShadowCanvas records each draw call for inspection.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.miscellaneous.WizardProgressBar;
import com.zentaro.ipcviewer.common.userinterface.adapters.MotionSectionAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostScreenViewsTest {

    private static ShadowCanvas draw(View view) {
        // The bitmap takes the view's laid-out size, so this needs the looper idled and layout
        // done first.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void motionSectionsCircleAndProgressBarDrawInAScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(activity);
        grid.setNumColumns(8);
        CircleAnimationView circle = new CircleAnimationView(activity);
        WizardProgressBar bar = new WizardProgressBar(activity);
        root.addView(grid, new LinearLayout.LayoutParams(320, 240));
        root.addView(circle, new LinearLayout.LayoutParams(100, 100));
        root.addView(bar, new LinearLayout.LayoutParams(200, 20));
        // Six rows by eight columns, matching the grid's column count; only row 1, column 5 is
        // set.
        boolean[][] sections = new boolean[6][8];
        sections[1][5] = true;
        MotionSectionAdapter adapter = new MotionSectionAdapter(activity, sections);
        // 320 / 8 columns and 240 / 6 rows both give cells of 40 pixels.
        adapter.setMotionSectionsSize(320, 240);
        grid.setAdapter(adapter);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // section 13 is row 1, column 5: bright, the others dark, each 40 x 40
        View cell = adapter.getView(13, null, grid);
        assertEquals(40, cell.findViewById(R.id.motionSectionsContainer).getLayoutParams().width);
        assertEquals(activity.getColor(R.color.common_legend_field_bright),
                ((ColorDrawable) cell.findViewById(R.id.motionSectionView).getBackground()).getColor());
        assertEquals(activity.getColor(R.color.common_legend_field_dark),
                ((ColorDrawable) adapter.getView(12, null, grid).findViewById(R.id.motionSectionView).getBackground()).getColor());

        // the circle fades in while it grows from the centre, and out while it grows on
        circle.startAnimation(1000);
        // The animator is private, so it is read by reflection to set play times directly rather
        // than waiting.
        ObjectAnimator animator = ReflectionHelpers.getField(circle, "radiusAnimator");
        animator.setCurrentPlayTime(50);
        assertTrue(circle.getAlpha() < 0.5f);
        animator.setCurrentPlayTime(500);
        assertTrue(circle.getAlpha() < 0.5f);
        // Drawn at the 500 ms point: the centre is 50, half the 100 pixel width, and the radius is
        // 46.875.
        ShadowCanvas.CirclePaintHistoryEvent drawn = draw(circle).getDrawnCircle(0);
        assertEquals(50, drawn.centerX, 0);
        assertEquals(0.9375f * 50, drawn.radius, 0.01);
        assertEquals(activity.getColor(R.color.branding_color_navigation), drawn.paint.getColor());
        // Stops the circle's animation before the bar is tested.
        circle.stopAnimation();

        // 3 of 10 fill 60 of 200 pixels
        bar.setMax(10);
        bar.setProgressValue(3);
        ShadowCanvas progress = draw(bar);
        // The filled part ends at 3 / 10 × 200 = 60, which is where the black unfilled part
        // begins.
        assertEquals(60, progress.getDrawnRect(0).right, 0);
        assertEquals(Color.YELLOW, progress.getDrawnRect(0).paint.getColor());
        assertEquals(60, progress.getDrawnRect(1).left, 0);
        assertEquals(Color.BLACK, progress.getDrawnRect(1).paint.getColor());
    }
}
