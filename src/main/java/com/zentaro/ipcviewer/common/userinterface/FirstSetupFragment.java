/*
 * Shows one page of the first-setup walkthrough, chosen by the int "count" in the fragment
 * arguments. Pages 1 and 2 show an image, two texts and a swipe hint. Any other count shows the
 * final page, which hides the hint and shows a start button that opens DeviceChooserOneActivity.
 * The fields hold the views found after inflation so the switch can fill them.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.R;

public class FirstSetupFragment extends Fragment {

    ImageView imageView;
    TextView textView;
    TextView textViewText;
    TextView textViewSwipe;
    LinearLayout linearLayoutSwipe;
    Button uiButtonStart;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_first_setup_layout, viewGroup, false);

        imageView = (ImageView) view.findViewById(R.id.imgView);

        textView = (TextView) view.findViewById(R.id.textView);
        textViewText = (TextView) view.findViewById(R.id.textViewText);
        textViewSwipe = (TextView) view.findViewById(R.id.textViewSwipe);
        linearLayoutSwipe = (LinearLayout) view.findViewById(R.id.linearLayoutSwipe);

        uiButtonStart = (Button) view.findViewById(R.id.uiButtonStart);
        uiButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goAdd();
            }
        });

        // getArguments() is null if none were set, so the creator must supply a bundle; a bundle
        // without "count" reads 0 and gets the final page.
        Bundle args = this.getArguments();
        int count = args.getInt("count");

        switch(count) {
            case 1:
                imageView.setImageResource(R.drawable.firstsetup_label);
                textView.setText(getString(R.string.FirstSetup_One_Info));
                textViewText.setText(getString(R.string.FirstSetup_One_Text));
                uiButtonStart.setVisibility(View.GONE);
                linearLayoutSwipe.setVisibility(View.VISIBLE);
                break;

            case 2:
                imageView.setImageResource(R.drawable.firstsetup_wifi);
                textView.setText(getString(R.string.FirstSetup_Two_Info));
                textViewText.setText(getString(R.string.FirstSetup_Two_Text));
                uiButtonStart.setVisibility(View.GONE);
                linearLayoutSwipe.setVisibility(View.VISIBLE);
                break;

            // Covers 3 and every other value, including 0 and negatives, so an unexpected count
            // still shows the start button.
            default:
                imageView.setImageResource(R.drawable.firstsetup_ok);
                textView.setText(getString(R.string.FirstSetup_Three_Info));
                textViewText.setText(getString(R.string.FirstSetup_Three_Text));
                uiButtonStart.setVisibility(View.VISIBLE);
                linearLayoutSwipe.setVisibility(View.GONE);
                break;
        }

        return view;
    }

    private void goAdd() {
        // Opens the device chooser on top of the walkthrough; this fragment and its activity are
        // not finished.
        Intent i = new Intent(getActivity(), DeviceChooserOneActivity.class);
        startActivity(i);
    }
}
