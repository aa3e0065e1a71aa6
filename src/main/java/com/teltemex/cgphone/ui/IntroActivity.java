/*
 * Builds the intro screen: three IntroFragment pages, each given its own title and text strings,
 * go into a ViewPager through FragmentPagesAdapter, which also gets the same titles as page
 * titles. Only the third page is created with true as its last argument.
 */
package com.teltemex.cgphone.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.teltemex.cgphone.R;

/**
 * Hosts the intro pages; the button on the last page finishes this activity.
 */
public class IntroActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        final ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);

        final CharSequence[] titles = {
                getString(R.string.intro_title_1),
                getString(R.string.intro_title_2),
                getString(R.string.intro_title_3)
        };
        final Fragment[] pages = {
                IntroFragment.newInstance(getString(R.string.intro_title_1), getString(R.string.intro_text_1), false),
                IntroFragment.newInstance(getString(R.string.intro_title_2), getString(R.string.intro_text_2), false),
                IntroFragment.newInstance(getString(R.string.intro_title_3), getString(R.string.intro_text_3), true)
        };
        // After recreation the adapter finds the restored pages by their tags, so these new
        // instances are not added.
        pager.setAdapter(new FragmentPagesAdapter(getFragmentManager(), pages, titles));
    }
}
