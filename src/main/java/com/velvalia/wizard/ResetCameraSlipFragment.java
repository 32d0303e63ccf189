/*
 * Walks the user through a four-page camera reset guide, moving one page forward or back for each
 * horizontal swipe. onCreateView picks one of three sets of four layout ids from
 * FragmentActivityWizard.wizardMode, inflates the first page and puts the swipe listener on that
 * page's root. Later pages are swapped in by showLayout as the only child of that root, so the
 * listener stays in place. currentSlipLayout records the page on screen and drives the switches in
 * showNextSlip and showPreviousSlip. The last page's next button dispatches action code 4 to the
 * host wizard activity.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

import java.util.Objects;

public class ResetCameraSlipFragment extends Fragment {

    /**
     * Container given to onCreateView; showLayout uses it only as the layout-params parent when
     * inflating later pages and never attaches to it.
     */
    private ViewGroup parentGroup;
    /**
     * Fragment root, set by showLayout before each page swap; startResetAnimation searches it, so
     * it stays null until the first swap.
     */
    private ViewGroup wizardContainer;
    private int titleResId = R.string.setting_wizard_title_setup_camera;
    WizardActionListener wizardListener = null;

    /**
     * The drawable is replaced only when the newly shown page has a resetAnimImg view.
     */
    private AnimationDrawable resetAnimation = null;

    /**
     * Default page set; useOutdoorPtLayouts or useIndoorLayouts overwrite all four ids before the
     * first inflation.
     */
    private int firstSlipLayout = R.layout.wizard_outdoor_cam_reset_slip1;
    private int secondSlipLayout = R.layout.wizard_outdoor_cam_reset_slip2;
    private int thirdSlipLayout = R.layout.wizard_outdoor_cam_reset_slip3;
    private int fourthSlipLayout = R.layout.wizard_outdoor_cam_reset_slip4;

    /**
     * Copies the default first id at construction and keeps it when onCreateView switches sets. A
     * forward swipe then hits the default slip1 case, which still moves to the chosen set's
     * secondSlipLayout. For example, in mode 37 the indoor slip1 is shown, the outdoor slip1 case
     * runs, and currentSlipLayout becomes the indoor slip2.
     */
    private int currentSlipLayout = firstSlipLayout;

    /**
     * A MOVE sets STATE_SWIPING and UP resets to STATE_IDLE, so a tap with no movement never
     * changes the page.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SWIPING = 1;
    private int swipeState = STATE_IDLE;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Right title-button handler on every page; returns the wizard to its entry screen and throws
     * NullPointerException if the fragment has no activity.
     */
    private View.OnClickListener nextClickListener =  view -> ((FragmentActivityWizard) Objects.requireNonNull(getActivity())).showWizardEntry();

    /**
     * Set only on the fourth page's next button; sends a bundle with action code 4 to the host.
     */
    private View.OnClickListener actionClickListener = view -> {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 4);
        wizardListener.dispatch(bundle);
    };

    // Horizontal swipes of more than 100 px move between the reset slips
    private View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {
        // Touch-down position, kept across events so that ACTION_UP can measure the horizontal
        // travel.
        PointF startPoint = new PointF();

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch(e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startPoint.set(e.getX(), e.getY());
                    break;
                case MotionEvent.ACTION_MOVE: {
                    swipeState = STATE_SWIPING;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (swipeState == STATE_SWIPING) {
                        // Positive when the finger moved left. Down at x=400 and up at x=250 gives
                        // 150, which is over 100, so the next page is shown. Up at x=480 gives
                        // -80, so nothing changes.
                        float distance = startPoint.x - e.getX();
                        try {
                            if (Math.abs(distance) > 100) {
                                if (distance < 0)
                                    showPreviousSlip();
                                else
                                    showNextSlip();
                            }
                        } catch (Exception ex) {
                            // A failure while swapping pages is printed, and the touch is still
                            // consumed.
                            ex.printStackTrace();
                        }
                    }

                    // Reset on every UP, whether or not the page changed, so the next gesture
                    // starts idle.
                    swipeState = STATE_IDLE;
                }
                break;
            }

            // Returning true claims the whole gesture, so MOVE and UP events keep arriving after
            // DOWN.
            return true;
        }

    };

    /**
     * Maps the page on screen to the next page in the active set. The slip4 ids have no case, so a
     * forward swipe on the last page does nothing. The assignment inside each showLayout call
     * updates currentSlipLayout before inflation.
     */
    private void showNextSlip() {
        View view;
        Button nextButton;
        switch (currentSlipLayout) {
            case R.layout.wizard_outdoor_cam_reset_slip1:
                view = showLayout(currentSlipLayout = secondSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_outdoor_cam_reset_slip2:
                view = showLayout(currentSlipLayout = thirdSlipLayout, titleResId, null, nextClickListener);
                // showLayout has already set wizardContainer, which startResetAnimation searches
                // for the image.
                startResetAnimation();
                break;
            case R.layout.wizard_outdoor_cam_reset_slip3:
                view = showLayout(currentSlipLayout = fourthSlipLayout, titleResId, null, nextClickListener);
                // view is the fragment root returned by showLayout, so the lookup covers the newly
                // added page; if the button is missing, it is skipped.
                nextButton = (Button) view.findViewById(R.id.wizardOdCamResetSlipBtnNext);
                startResetAnimation();
                if (nextButton != null) {
                    nextButton.setOnClickListener(actionClickListener);
                }
                break;
            // Reached only after going back to this set's first page, because currentSlipLayout
            // starts with the default first id.
            case R.layout.wizard_outdoor_pt_cam_reset_slip1:
                view = showLayout(currentSlipLayout = secondSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip2:
                view = showLayout(currentSlipLayout = thirdSlipLayout, titleResId, null, nextClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip3:
                view = showLayout(currentSlipLayout = fourthSlipLayout, titleResId, null, nextClickListener);
                nextButton = (Button) view.findViewById(R.id.wizardOdCamResetSlipBtnNext);
                startResetAnimation();
                if (nextButton != null) {
                    nextButton.setOnClickListener(actionClickListener);
                }
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip1:
                view = showLayout(currentSlipLayout = secondSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip2:
                view = showLayout(currentSlipLayout = thirdSlipLayout, titleResId, null, nextClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip3:
                view = showLayout(currentSlipLayout = fourthSlipLayout, titleResId, null, nextClickListener);
                nextButton = (Button) view.findViewById(R.id.wizardOdCamResetSlipBtnNext);
                startResetAnimation();
                if (nextButton != null) {
                    nextButton.setOnClickListener(actionClickListener);
                }
                break;
        }
    }

    /**
     * Mirrors showNextSlip. The slip1 ids have no case, so a back swipe on the first page does
     * nothing. Here only the return to page two restarts the animation.
     */
    private void showPreviousSlip() {
        switch (currentSlipLayout) {
            case R.layout.wizard_outdoor_cam_reset_slip2:
                showLayout(currentSlipLayout = firstSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_outdoor_cam_reset_slip3:
                showLayout(currentSlipLayout = secondSlipLayout, titleResId, null, nextClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_outdoor_cam_reset_slip4:
                showLayout(currentSlipLayout = thirdSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip2:
                showLayout(currentSlipLayout = firstSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip3:
                showLayout(currentSlipLayout = secondSlipLayout, titleResId, null, nextClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_outdoor_pt_cam_reset_slip4:
                showLayout(currentSlipLayout = thirdSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip2:
                showLayout(currentSlipLayout = firstSlipLayout, titleResId, null, nextClickListener);
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip3:
                showLayout(currentSlipLayout = secondSlipLayout, titleResId, null, nextClickListener);
                startResetAnimation();
                break;
            case R.layout.wizard_indoor_pt_cam_reset_slip4:
                showLayout(currentSlipLayout = thirdSlipLayout, titleResId, null, nextClickListener);
                break;
        }
    }

    /**
     * Called from onCreateView before the first inflation, so the first page and all later swaps
     * come from the same set.
     */
    private void useIndoorLayouts() {
        firstSlipLayout = R.layout.wizard_indoor_pt_cam_reset_slip1;
        secondSlipLayout = R.layout.wizard_indoor_pt_cam_reset_slip2;
        thirdSlipLayout = R.layout.wizard_indoor_pt_cam_reset_slip3;
        fourthSlipLayout = R.layout.wizard_indoor_pt_cam_reset_slip4;
    }

    private void useOutdoorPtLayouts() {
        firstSlipLayout = R.layout.wizard_outdoor_pt_cam_reset_slip1;
        secondSlipLayout = R.layout.wizard_outdoor_pt_cam_reset_slip2;
        thirdSlipLayout = R.layout.wizard_outdoor_pt_cam_reset_slip3;
        fourthSlipLayout = R.layout.wizard_outdoor_pt_cam_reset_slip4;
    }

    /**
     * The cast expects resetAnimImg to hold an AnimationDrawable. If the page has no such image,
     * the last drawable found is started again.
     */
    private void startResetAnimation() {
        ImageView img = (ImageView) wizardContainer.findViewById(R.id.resetAnimImg);
        if (img != null)
            resetAnimation = (AnimationDrawable) img.getDrawable();
        if (resetAnimation != null)
            resetAnimation.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.parentGroup = container;
        // Mode 36 selects the outdoor pt set and mode 37 the indoor set; any other value keeps the
        // default outdoor set.
        if (FragmentActivityWizard.wizardMode == 36) {
            useOutdoorPtLayouts();
        } else if (FragmentActivityWizard.wizardMode == 37) {
            useIndoorLayouts();
        }

        // This page's root becomes the fragment root, and its children are replaced on each swap,
        // so the layout's root must be a ViewGroup.
        View view = inflater.inflate(firstSlipLayout, container, false);
        attachView(view, titleResId, null, nextClickListener);
        // Set on the root, which survives page swaps, so one listener handles every page.
        view.setOnTouchListener(swipeTouchListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves wizardListener null.
        this.wizardListener = context instanceof Activity ? (FragmentActivityWizard) context : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.wizardListener = (FragmentActivityWizard) activity;
    }

    /**
     * Replaces the page inside the fragment root and wires its title buttons. It returns the root,
     * not the inflated page, so a caller's lookups search the whole container.
     */
    private ViewGroup showLayout(int containerResId, int titleResId, View.OnClickListener leftButtonListener, View.OnClickListener rightButtonListener) {
        // attachToRoot is false because the view is added to the fragment root below, not to
        // parentGroup.
        View view = Objects.requireNonNull(getActivity())
                .getLayoutInflater()
                .inflate(containerResId, parentGroup, false);

        wizardContainer = (ViewGroup) getView();
        // Clears the previous page so that only one page is ever shown.
        wizardContainer.removeAllViews();
        wizardContainer.addView(view);

        attachView(view, titleResId, leftButtonListener, rightButtonListener);
        return wizardContainer;
    }

    /**
     * Passes the title and both button handlers, including a null left handler, to the host
     * activity's setTitleButtons.
     */
    private void attachView(View view, int titleResId, View.OnClickListener leftButtonListener, View.OnClickListener rightButtonListener) {
        ((FragmentActivityWizard) Objects.requireNonNull(getActivity())).setTitleButtons(view, titleResId, leftButtonListener, rightButtonListener);
    }
}
