/*
 * Shows the first guide page and forwards its events to the host as WizardActionListener Bundles.
 * On each resume it reads the host activity's scan results and, when the list is empty, dispatches
 * action 17; the next button dispatches action 12. onCreateView must run before onActivityCreated,
 * because the latter uses the button it found.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

import java.util.Objects;

/**
 * the first guide page of the wizard
 */
public class FirstGuideWizardFragment extends Fragment {

    Button nextButton;
    WizardActionListener navigator = null;

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the empty-scan dispatch repeats each time the page returns to
        // the foreground.
        FragmentActivityWizard activity = (FragmentActivityWizard) Objects.requireNonNull(getActivity());
        if (activity.getScanResults().size() == 0) {
            Bundle todo = new Bundle();
            todo.putInt("action", 17);

            WizardActionListener pavigator = navigator;
            pavigator.dispatch(todo);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_sc_first_guide_on_alc_style, container, false);

        nextButton = rootView.findViewById(R.id.btnNext);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hand the next button tap to the host activity
        nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Bundle todo = new Bundle();
                todo.putInt("action", 12);
                WizardActionListener pavigator = navigator;
                pavigator.dispatch(todo);
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws for any host other than FragmentActivityWizard.
        navigator = (FragmentActivityWizard) activity;
    }
}
