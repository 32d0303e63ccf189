/*
 * Wizard page that pages through three tip views in a ViewPager with a dot indicator, and shows
 * the OK button only on the last page. onCreateView builds the pages and the pager.
 * onActivityCreated then wires the back and OK buttons, which send the host wizard actions 34 and
 * 3 through the navigator set on attach. The tipViews list is shared by reference with the pager
 * adapter, and the page listener reads its size to find the last page.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.atomslabs.camsees.gcm.R;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.List;

public class SetupBatteryTipsFragment extends Fragment {
    private WizardActionListener navigator = null;

    // controls
    private Button okButton;
    private ImageView backButton;

    private List<View> tipViews = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips, container, false);
        backButton = (ImageView) v.findViewById(R.id.actionBarBtnBack);
        ((TextView) v.findViewById(R.id.actionBarTitle)).setText(R.string.sc_title_setup);

        okButton = (Button) v.findViewById(R.id.btnOK);
        // Hidden here because only TipsPageChangeListener makes it visible, and the pager opens on
        // page 0, not the last page.
        okButton.setVisibility(View.INVISIBLE);

        LayoutInflater layout = getLayoutInflater();
        // Without clearing, a recreated view would append three more pages to the same list the
        // adapter reads.
        tipViews.clear();
        tipViews.add(layout.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips_view0, null));
        tipViews.add(layout.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips_view1, null));
        tipViews.add(layout.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips_view2, null));

        // view pager starts at the first page
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPagerBatCamKit);
        SpringDotsIndicator dotsIndicator = (SpringDotsIndicator) v.findViewById(R.id.spring_dots_indicator);
        viewPager.setAdapter(new TipsPagerAdapter(tipViews));
        viewPager.setCurrentItem(0);
        // Drops any earlier listener so exactly one TipsPageChangeListener toggles the OK button.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TipsPageChangeListener());
        dotsIndicator.setViewPager(viewPager);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both buttons were found in onCreateView, so this wiring depends on that method having
        // already run.
        backButton.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("action", 34);
            navigator.dispatch(args);
        });

        okButton.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("action", 3);
            navigator.dispatch(args);
        });
    }

    @Override
    public void onAttach(Context context) {
        // The navigator is set before super.onAttach, so it is available to anything the
        // superclass triggers during attach.
        if (context instanceof Activity) {
            navigator = (FragmentActivityWizard) context;
        }

        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            navigator = (FragmentActivityWizard) activity;
        }

        super.onAttach(activity);
    }

    public class TipsPagerAdapter extends PagerAdapter {

        List<View> views;

        TipsPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt page at child index 0 and returns the View itself as the page key,
            // which is why isViewFromObject compares by identity.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view only from the container; it stays in the list, so the pager can add
            // it again later.
            container.removeView(views.get(position));
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state of its own across save and restore.
            return null;
        }
    }

    public class TipsPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // With three tips the last index is 2: selecting page 2 shows OK, and going back to
            // pages 0 or 1 hides it again.
            okButton.setVisibility(position == tipViews.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
