/*
 * Supplies the pages of a support ViewPager from a fixed array of framework fragments. Within one
 * pager update, instantiateItem and destroyItem record their add, attach or detach in one shared
 * transaction, and finishUpdate commits it and runs it at once. setPrimaryItem follows the current
 * page and moves menu visibility to it. getCount uses the pages array, so titles needs at least as
 * many entries.
 */
package com.teltemex.cgphone.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of framework fragments in a support ViewPager. Pages leaving the pager are detached, not
 * removed, and only the current page shows its options menu.
 */
final class FragmentPagesAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final Fragment[] pages;
    private final CharSequence[] titles;
    /**
     * Opened by the first instantiateItem or destroyItem of an update and set back to null by
     * finishUpdate.
     */
    private FragmentTransaction transaction;
    /**
     * The page whose menu is visible; null until the first setPrimaryItem.
     */
    private Fragment primaryPage;

    FragmentPagesAdapter(final FragmentManager fragmentManager, final Fragment[] pages,
                         final CharSequence[] titles) {
        this.fragmentManager = fragmentManager;
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return this.pages.length;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return this.titles[position];
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        if (this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
        }
        // A page the fragment manager already holds (detached, or restored after the activity was
        // recreated) is found by its tag and attached again.
        final String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment page = this.fragmentManager.findFragmentByTag(tag);
        if (page != null) {
            this.transaction.attach(page);
        } else {
            // Only a page the manager does not hold yet is taken from the array, so each array
            // fragment is added under its tag at most once.
            page = this.pages[position];
            this.transaction.add(container.getId(), page, tag);
        }
        // Every entering page starts with its menu hidden; only setPrimaryItem turns a menu on.
        if (page != this.primaryPage) {
            page.setMenuVisibility(false);
        }
        return page;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        if (this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
        }
        // Detaching keeps the fragment in the manager and drops only its view, so instantiateItem
        // later finds it by tag and attaches it again.
        this.transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        final Fragment page = (Fragment) object;
        if (page != this.primaryPage) {
            if (this.primaryPage != null) {
                this.primaryPage.setMenuVisibility(false);
            }
            page.setMenuVisibility(true);
            this.primaryPage = page;
        }
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        if (this.transaction != null) {
            // Unlike commit, commitAllowingStateLoss does not throw when the activity has already
            // saved its state.
            this.transaction.commitAllowingStateLoss();
            this.transaction = null;
            // Running the transaction now creates the added fragments' views before the pager
            // matches them in isViewFromObject.
            this.fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // A page's object is its fragment, so it matches the view the pager holds when that is the
        // fragment's root view.
        return ((Fragment) object).getView() == view;
    }
}
