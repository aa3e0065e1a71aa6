/*
 * Shows one intro page whose title and instruction text come from the arguments set in
 * newInstance. Only the page flagged as last shows the button, and tapping it finishes the hosting
 * activity.
 */
package com.teltemex.cgphone.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltemex.cgphone.R;

public final class IntroFragment extends Fragment {

    /**
     * The three values go into the arguments bundle rather than fields, so onCreateView can read
     * them back after the system recreates the fragment.
     */
    public static IntroFragment newInstance(final String title, final String instructions, boolean last_fragment) {
        IntroFragment introFragment = new IntroFragment();
        Bundle bundle = new Bundle();
        bundle.putString("INTRO_TITLE_KEY", title);
        bundle.putString("INTRO_MESSAGE_KEY", instructions);
        bundle.putBoolean("INTRO_LAST_FRAGMENT_KEY", last_fragment);
        introFragment.setArguments(bundle);
        return introFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_intro, container, false);
        final TextView tt = (TextView) v.findViewById(R.id.intro_title);
        final TextView tv = (TextView) v.findViewById(R.id.intro_body);
        final Button button = (Button) v.findViewById(R.id.btn_next);

        // The button closes the whole activity rather than moving to another page.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // just finish thid activity
                getActivity().finish();
            }

        });
        final Bundle b = getArguments();
        // Missing keys fall back to empty text and, for the flag, to false, which hides the
        // button.
        String title = b.getString("INTRO_TITLE_KEY", "");
        String instructions = b.getString("INTRO_MESSAGE_KEY", "");
        tt.setText(title);
        tv.setText(instructions);
        boolean last_fragment = b.getBoolean("INTRO_LAST_FRAGMENT_KEY", false);
        // only the last fragment shows the button that closes the intro
        button.setVisibility((last_fragment == true ? View.VISIBLE : View.INVISIBLE));
        return v;
    }

}
