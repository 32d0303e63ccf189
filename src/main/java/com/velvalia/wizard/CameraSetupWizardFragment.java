/*
 * Drives a multi-page camera setup wizard inside one fragment by swapping child layouts in a
 * single container view. onCreateView picks one of three layout sets from the activity's wizard
 * mode. Then showStep inflates each page into wizardContainer and asks the host
 * FragmentActivityWizard to wire its title buttons. The shared currentLayout field records the
 * page on screen, and every click, swipe and timer callback switches on it to choose the next
 * page. Pages run from the begin page to the configure page, then through numbered slips via
 * next/previous buttons or horizontal swipes, to a finish page, and on to the demo page, the begin
 * page or a dispatch to the host.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

import android.os.CountDownTimer;

import java.util.Objects;

/**
 *
 * A fragment to display camera setup wizard UI.
 * 
 * Used for outdoor, outdoor pan-tilt and indoor pan-tilt cameras.
 * 
 *
 */
public class CameraSetupWizardFragment extends Fragment {
    
    /**
     * Container handed to onCreateView; kept only as the parent that supplies layout params when
     * later pages are inflated.
     */
    private ViewGroup parentContainer;
    /**
     * The fragment's own root view, fetched lazily in showStep; each page replaces all its
     * children, so listeners set on the container itself survive page changes.
     */
    private ViewGroup wizardContainer;
    /**
     * Looked up again on each page that starts or rewinds auto-advance, because the bar belongs to
     * the page layout being replaced.
     */
    private ProgressBar autoSwipeProgress;
    /**
     * Timer of the page on screen; cancelAutoSwipe stops it before any manual move so the old page
     * cannot advance later on its own.
     */
    private CountDownTimer autoSwipeTimer;
    private boolean autoSwipeEnabled = false;
    
    private Button nextButton;
    
    /**
     * Host activity stored in onAttach; button handlers pass it Bundles carrying an integer under
     * "action".
     */
    WizardActionListener navigator = null;
    /**
     * Layout ids default to the outdoor camera set, and useIndoorLayouts or useOutdoorPtLayouts
     * overwrite some of them in onCreateView before anything is inflated. Slip1 is never
     * overwritten, so every camera type starts its slips on the outdoor slip1 page.
     */
    private int beginLayout = R.layout.wizard_outdoor_cam_begin;
    private int configLayout = R.layout.wizard_outdoor_cam_config;
    private int configureSlip1Layout = R.layout.wizard_outdoor_cam_configure_slip1;
    private int configureSlip2Layout = R.layout.wizard_outdoor_cam_configure_slip2;
    private int configureSlip3Layout = R.layout.wizard_outdoor_cam_configure_slip3;
    private int configureSlip4Layout = R.layout.wizard_outdoor_cam_configure_slip4;
    private int configureFinishLayout = R.layout.wizard_outdoor_cam_configure_finish;
    private int demoLayout = R.layout.wizard_outdoor_cam_demo;
    private int setupTitle = R.string.setting_wizard_title_setup_camera;
    private int configTitle = R.string.setting_wizard_title_config;;
    private int demoTitle = R.string.setting_wizard_title_demo;
    private int wizardType;
    /**
     * Resource id of the page shown, written by showStep before inflating; the listeners' switch
     * statements read it, so it has to match the page actually displayed.
     */
    private int currentLayout = beginLayout;
    /**
     * Set to 1 by any ACTION_MOVE and reset on ACTION_UP, so a tap without movement never counts
     * as a swipe.
     */
    private int swipeState = 0;
    /**
     * Set when the user picks the demo on the begin page; it switches titles to demoTitle and
     * reroutes the finish page's next button, and showBeginStep clears it.
     */
    private boolean demoMode = false;

    
    /**
     * Handler for the title bar's primary button: from either config page it returns to the begin
     * page, and from any slip page it returns to the configure page; on other pages it does
     * nothing.
     */
    private OnClickListener primaryClickListener = view -> {
        switch (currentLayout) {
            case R.layout.wizard_outdoor_cam_config:
            case R.layout.wizard_indoor_pt_cam_config:
                showBeginStep();
                break;
            case R.layout.wizard_outdoor_cam_configure_slip1:
            case R.layout.wizard_outdoor_cam_configure_slip2:
            case R.layout.wizard_outdoor_cam_configure_slip3:
            case R.layout.wizard_outdoor_cam_configure_slip4:
            case R.layout.wizard_outdoor_pt_cam_configure_slip3:
            case R.layout.wizard_outdoor_pt_cam_configure_slip4:
            case R.layout.wizard_indoor_pt_cam_configure_slip2:
      
            case R.layout.wizard_indoor_pt_cam_configure_slip3:
            case R.layout.wizard_indoor_pt_cam_configure_slip4:
                showConfigurePage();
                break;
        }
    };
    
    /**
     * Returns to the host's wizard entry; requireNonNull throws if the fragment is no longer
     * attached to an activity.
     */
    private OnClickListener exitClickListener = view -> {
        FragmentActivityWizard activity = (FragmentActivityWizard) getActivity();
        Objects.requireNonNull(activity).showWizardEntry();
        
    };
    
    /**
     * Installed on wizardContainer by showConfigStep; because the container is reused, it stays
     * active on every later page, where goNext and goPrevious ignore layouts they do not list.
     */
    private OnTouchListener swipeTouchListener = new OnTouchListener() {
        PointF startPoint = new PointF();
        
        @Override
        public boolean onTouch(View v, MotionEvent e) {
                // Masking drops the pointer index bits so multi-touch variants map to the plain
                // action codes.
                int action = e.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                       
                                startPoint.set(e.getX(), e.getY());
                                break;
                        }
                        case MotionEvent.ACTION_UP: {
                                
                                if(swipeState == 1)
                                {
                                    // Positive when the finger moved left. Example: down at x=300
                                    // and up at x=150 gives 150, above the 100-pixel threshold, so
                                    // goNext runs; up at x=380 gives -80 and nothing happens.
                                    float mDeltaX = startPoint.x - e.getX();
                                    try {
                                                if (Math.abs(mDeltaX) > 100) {
                                                        if (mDeltaX < 0) {
                                                        // User Swipes Right          
                                                        goPrevious();
                                                        } else {
                                                        // User Swipes Left       
                                                    goNext();
                                                    }
                                                }
                                        } catch (Exception eInstance) {
                                               
                                                eInstance.printStackTrace();
                                        }
                                }
                                // Cleared on every release so the next gesture must move again
                                // before it can count.
                                swipeState = 0;
                            break;
                        }
                 
                        case MotionEvent.ACTION_MOVE:
                                    swipeState = 1;
                        }
                // Returning true consumes the down event, which is what lets the view receive the
                // later move and up events.
                return true;
        }
    };
    
    
    
    /**
     * Dispatches every page button by view id; each page wires only the buttons it contains, so a
     * case runs only while its page is shown.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View view) {
            
            switch (view.getId()) {
                case com.atomslabs.camsees.gcm.R.id.wizardBtnWatchDemo:
                    // Demo mode reuses the configure and slip pages, changing only the title and
                    // where the finish page leads.
                    demoMode = true;
                    showConfigurePage();
                    break;
                case com.atomslabs.camsees.gcm.R.id.wizardBtnConfighre:
                    showConfigurePage();
                    
                    break;
                case R.id.wizardBtnConnectExitingCamera:
                    
                    Bundle bundle = new Bundle();
                    bundle.putInt("action", 2);
                    
                    WizardActionListener pavigator = navigator;
                    pavigator.dispatch(bundle);
                    break;
                case com.atomslabs.camsees.gcm.R.id.wizardOdCamConnBtnNext:
                    showConfigStep();
                    break;
                case com.atomslabs.camsees.gcm.R.id.wizardOdCamConnFinishBtnNext:
                    // In demo mode the finish page leads on to the demo or begin page; otherwise
                    // the action 4 Bundle goes to the host.
                    if (demoMode) {
                        // indoor pan-tilt camera has no demo page
                        if (wizardType == 37) {
                            showBeginStep();
                        } else {
                            showDemoStep();
                        }
                    } else {
                        Bundle exitNavigateData = new Bundle();
                        exitNavigateData.putInt("action", 4);
                        
                        WizardActionListener ptNavigator = navigator;
                        ptNavigator.dispatch(exitNavigateData);
                    }
                    break;
                case com.atomslabs.camsees.gcm.R.id.wizardOdCamDemoBtnNext:
                    showBeginStep();
                    break;
                case com.atomslabs.camsees.gcm.R.id.wizard_btn_next:
                    goNext();
                    break;
                case com.atomslabs.camsees.gcm.R.id.wizard_btn_previous:
                    goPrevious();
                    break;
            }
        }
    };
    
    
    /**
     * Advances one slip based on currentLayout, cancelling any running timer first. Each layout
     * set keeps its own slip ids, so the switch lists them all; in the outdoor pan-tilt set,
     * outdoor slip2 maps to configureSlip3Layout, which holds the pan-tilt slip3 id. From any
     * slip4 it shows the finish page and returns before a new timer starts; on unlisted pages it
     * does nothing.
     */
    private void goNext()
    {
        cancelAutoSwipe();
                
        switch (currentLayout) {
            case R.layout.wizard_outdoor_cam_configure_slip1:
                currentLayout = configureSlip2Layout;
                break;
            case R.layout.wizard_outdoor_cam_configure_slip2:
                currentLayout = configureSlip3Layout;
                break;
            case R.layout.wizard_outdoor_cam_configure_slip3:
                currentLayout = configureSlip4Layout;
                break;
            case R.layout.wizard_outdoor_cam_configure_slip4:
            case R.layout.wizard_indoor_pt_cam_configure_slip4:
            case R.layout.wizard_outdoor_pt_cam_configure_slip4:
                showFinishStep();
                return;
                
      
            case R.layout.wizard_outdoor_pt_cam_configure_slip3:
                currentLayout = configureSlip4Layout;
                break;
            case R.layout.wizard_indoor_pt_cam_configure_slip2:
                currentLayout = configureSlip3Layout;
                break;
            case R.layout.wizard_indoor_pt_cam_configure_slip3:
                currentLayout = configureSlip4Layout;
                break;
            default:
                return;
        }

        // Redraws the chosen slip, rebinds its arrow buttons and restarts auto-advance for it.
        if (currentLayout != configureFinishLayout) {
            showStep(currentLayout, configTitle, primaryClickListener, exitClickListener);

            bindNavButtons();

            startAutoSwipe();
        }
    }
    
    /**
     * Steps back one slip, and from the first slip returns to the configure page. Unlike goNext it
     * does not restart auto-advance, so after going back the page waits for the user. Indoor slip2
     * goes back to configureSlip1Layout, which is the shared outdoor slip1 id.
     */
    private void goPrevious()
    {
        cancelAutoSwipe();
        
        switch (currentLayout) {
            // the first slip goes back to the config page
            case R.layout.wizard_outdoor_cam_configure_slip1:
                showConfigurePage();
                break;
            case R.layout.wizard_outdoor_cam_configure_slip2:
            case R.layout.wizard_indoor_pt_cam_configure_slip2:
                showStep(configureSlip1Layout, configTitle, primaryClickListener, exitClickListener);
                break;
            case R.layout.wizard_outdoor_cam_configure_slip3:
            case R.layout.wizard_indoor_pt_cam_configure_slip3:
            case R.layout.wizard_outdoor_pt_cam_configure_slip3:
                showStep(configureSlip2Layout, configTitle, primaryClickListener, exitClickListener);
                break;
            case R.layout.wizard_outdoor_cam_configure_slip4:
            case R.layout.wizard_indoor_pt_cam_configure_slip4:
            case R.layout.wizard_outdoor_pt_cam_configure_slip4:
                showStep(configureSlip3Layout, configTitle, primaryClickListener, exitClickListener);
                break;
        }

                // The bar is looked up on the new page and zeroed so it does not show the
                // cancelled timer's progress.
                if(this.wizardContainer != null)
                {
                        autoSwipeProgress = wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.pb_auto_swipe);
                }
                if(autoSwipeProgress != null)
                {
                        autoSwipeProgress.setProgress(0);
                }

        // Arrow buttons belong to the newly inflated page, so they must be rebound after each
        // showStep.
        bindNavButtons();
    }
    
    /**
     * Finds the previous and next arrow images on the current page and routes both to
     * buttonClickListener; pages without arrows pass through the null checks untouched.
     */
    private void bindNavButtons() {
        if (this.wizardContainer == null) {
            return;
        }
        
        ImageView previous = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizard_btn_previous);
        ImageView next = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizard_btn_next);
        
        if (previous != null) {
            previous.setOnClickListener(buttonClickListener);
        }
        if (next != null) {
            next.setOnClickListener(buttonClickListener);
        }
    }
    
    /**
     * Indoor pan-tilt set: replaces every id except slip1, so its slips run from the outdoor slip1
     * to the indoor slip2, slip3 and slip4.
     */
    private void useIndoorLayouts() {
        beginLayout = R.layout.wizard_indoor_pt_cam_begin;
        configLayout = R.layout.wizard_indoor_pt_cam_config;
        configureSlip2Layout = R.layout.wizard_indoor_pt_cam_configure_slip2;
        configureSlip3Layout = R.layout.wizard_indoor_pt_cam_configure_slip3;
        configureSlip4Layout = R.layout.wizard_indoor_pt_cam_configure_slip4;
        configureFinishLayout = R.layout.wizard_indoor_pt_cam_configure_finish;
        demoLayout = R.layout.wizard_indoor_pt_cam_demo;
    }
    
    /**
     * Outdoor pan-tilt set: keeps the outdoor config, slip1 and slip2 pages and swaps the begin,
     * slip3, slip4, finish and demo pages.
     */
    private void useOutdoorPtLayouts() {
        beginLayout = R.layout.wizard_outdoor_pt_cam_begin;
        configureSlip3Layout = R.layout.wizard_outdoor_pt_cam_configure_slip3;
        configureSlip4Layout = R.layout.wizard_outdoor_pt_cam_configure_slip4;
        configureFinishLayout = R.layout.wizard_outdoor_pt_cam_configure_finish;
        demoLayout = R.layout.wizard_outdoor_pt_cam_demo;
    }
    
    /**
     * Returns at once unless autoSwipeEnabled is true. Otherwise it zeroes the page's progress bar
     * and starts a timer that ticks every second for 11 seconds, then calls goNext. That cancels
     * it and starts a fresh one on the next slip; once goNext reaches the finish page it returns
     * before starting another, so the chain stops there.
     */
    private void startAutoSwipe() {
        if (!autoSwipeEnabled) {
            return;
        }

        if (this.wizardContainer != null) {
            this.autoSwipeProgress = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.pb_auto_swipe);
        }
        if (this.autoSwipeProgress != null) {
            this.autoSwipeProgress.setProgress(0);
        }

        // Each onTick adds one to the bar, and onFinish advances through goNext.
        this.autoSwipeTimer = new CountDownTimer(11000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (autoSwipeProgress != null) {
                    autoSwipeProgress.setProgress(autoSwipeProgress.getProgress() + 1);
                }
            }

            @Override
            public void onFinish() {
                goNext();
            }
        };
        this.autoSwipeTimer.start();
    }

    /**
     * Cancelling an already finished or cancelled CountDownTimer has no effect, so this may run on
     * every move.
     */
    private void cancelAutoSwipe() {
        if (this.autoSwipeTimer != null) {
            this.autoSwipeTimer.cancel();
        }
    }
    
    /**
     * Shows the begin page with no title button handlers and wires its three choice buttons. It
     * reads wizardContainer directly, which showStep sets only when the fragment has an activity.
     */
    private void showBeginStep() {
        
        this.demoMode = false;
        
        showStep(beginLayout, setupTitle, null, null);
        Button watchDemo = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizardBtnWatchDemo);
        Button configHere = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizardBtnConfighre);
        

        Button connectExisitingButton = this.wizardContainer.findViewById(R.id.wizardBtnConnectExitingCamera);
        
        if (watchDemo != null) {
            watchDemo.setOnClickListener(buttonClickListener);
        }
        
        if (configHere != null) {
            configHere.setOnClickListener(buttonClickListener);
        }
        
        if (connectExisitingButton != null) {
            connectExisitingButton.setOnClickListener(buttonClickListener);
        }
    }
    
    /**
     * Opens the first slip, wires its arrows, starts auto-advance and installs the swipe listener
     * on the container.
     */
    private void showConfigStep() {
        int title = configTitle;
        if (demoMode) {
            title = demoTitle;
        }
        
        showStep(configureSlip1Layout, title, primaryClickListener, exitClickListener);

        bindNavButtons();

        startAutoSwipe();
                if(this.wizardContainer != null)
                {
                        this.wizardContainer.setOnTouchListener(swipeTouchListener);
                }
    }

    /**
     * Shows the config page, titled for demo mode when set, and wires its next button to open the
     * first slip.
     */
    private void showConfigurePage() {
        int title = configTitle;
        if (demoMode) {
            title = demoTitle;
        }
        
        showStep(configLayout, title, primaryClickListener, exitClickListener);
        Button configButton = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizardOdCamConnBtnNext);
        
        if (configButton != null) {
            configButton.setOnClickListener(buttonClickListener);
        }
    }
    
    /**
     * Shows the demo page with no primary title action, re-indents its text items and wires its
     * next button back to the begin page.
     */
    private void showDemoStep() {
        
        showStep(demoLayout, demoTitle, null, exitClickListener);
        View demoContainer = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizardOutdoorCameraDemo);
        if (demoContainer != null) {
            // Sixteen text views, nine items and seven tips; any id absent from the page layout is
            // skipped by applyDemoText.
            int[] demoTextIds = {
                    R.id.wizard_odc_demo_tv_item1,
                    R.id.wizard_odc_demo_tv_item2,
                    R.id.wizard_odc_demo_tv_item3,
                    R.id.wizard_odc_demo_tv_item4,
                    R.id.wizard_odc_demo_tv_item5,
                    R.id.wizard_odc_demo_tv_item6,
                    R.id.wizard_odc_demo_tv_item7,
                    R.id.wizard_odc_demo_tv_item8,
                    R.id.wizard_odc_demo_tv_item9,
                    R.id.wizard_odc_demo_tv_tips1,
                    R.id.wizard_odc_demo_tv_tips2,
                    R.id.wizard_odc_demo_tv_tips3,
                    R.id.wizard_odc_demo_tv_tips4,
                    R.id.wizard_odc_demo_tv_tips5,
                    R.id.wizard_odc_demo_tv_tips6,
                    R.id.wizard_odc_demo_tv_tips7 };
            for (int i = 0; i < demoTextIds.length; ++i) {
                applyDemoText(demoContainer, demoTextIds[i]);
            }
            
            // Posting queues the call to run after the current work on the UI thread; disabling
            // fading keeps the scrollbars visible.
            demoContainer.post(() -> {
                demoContainer.setScrollbarFadingEnabled(false);
            });
        }
        
        this.nextButton = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizardOdCamDemoBtnNext);
        
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(buttonClickListener);
        }
    }
    
    /**
     * Shows the finish page, starts its frame animation and wires its next button; the image's
     * drawable must be an AnimationDrawable for the cast.
     */
    private void showFinishStep() {
        int title = configTitle;
        if (demoMode) {
            title = demoTitle;
        }
        
        showStep(configureFinishLayout, title, null, exitClickListener);
        AnimationDrawable animatedImage = null;
        ImageView checkImage = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.configAnimImg);
        if (checkImage != null) {
            animatedImage = (AnimationDrawable) checkImage.getDrawable();
        }
        if (animatedImage != null) {
            animatedImage.start();
        }
        
        this.nextButton = this.wizardContainer.findViewById(com.atomslabs.camsees.gcm.R.id.wizardOdCamConnFinishBtnNext);
        
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(buttonClickListener);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Runs after onCreateView, so getView is the inflated begin layout, which showStep adopts as
     * the container and refills with a fresh begin page.
     */
    @Override
        public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showBeginStep();
    }
    
    /**
     * Chooses the layout set before inflating, since the root view comes from beginLayout and
     * later becomes wizardContainer, so that layout's root must be a ViewGroup. Any other mode
     * keeps the outdoor set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.parentContainer = container;
        wizardType = FragmentActivityWizard.getWizardMode();
        // 36: outdoor pan-tilt camera, 37: indoor pan-tilt camera
        if (wizardType == 36) {
            useOutdoorPtLayouts();
        } else if (wizardType == 37) {
            useIndoorLayouts();
        }
        
        View rootView = inflater.inflate(beginLayout, container, false);
        
        return rootView;
    }
    
    /**
     * Any Activity host is cast to FragmentActivityWizard, so a different activity class throws
     * ClassCastException; a non-activity context clears navigator.
     */
    @Override
        public void onAttach(Context context) {
        super.onAttach(context);
        
        if (context instanceof Activity){
          navigator = (FragmentActivityWizard) context;
        }
        else
        {
            navigator = null;
        }
    }
    
    /**
     * Deprecated callback kept as well; it also stores the host as navigator.
     */
    @SuppressWarnings("deprecation")
    @Override
        public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigator = (FragmentActivityWizard) activity;
    }
    
    /**
     * Rewraps the view's current text with a 50-pixel indent on wrapped lines. toString keeps only
     * the characters, so any styling from the layout text is replaced by this one span.
     */
    private void applyDemoText(View parentView, int containerId) {
        if (parentView == null) {
            return;
        }
        
        TextView targetContainer = parentView.findViewById(containerId);
        
        if (targetContainer != null) {
            targetContainer.setText(createIndentedText(targetContainer.getText().toString(), 0, 50));
        }
    }
    
    /**
     * Returns the text with one LeadingMarginSpan over its full length: the first line is indented
     * by marginFirstLine pixels and every wrapped line by marginNextLines. With (0, 50), the first
     * line starts at the edge and the rest start 50 pixels in.
     */
    public static SpannableString createIndentedText(String text, int marginFirstLine, int marginNextLines) {
        SpannableString result = new SpannableString(text);
        result.setSpan(
                new LeadingMarginSpan.Standard(marginFirstLine, marginNextLines),
                0,
                text.length(),
                0);
        return result;
    }
    
    /**
     * Records the page, inflates it and makes it the sole child of the container before the host
     * sets the title bar. If the fragment has no activity, only currentLayout changes.
     */
    private void showStep(int layoutResId, int titleResId, OnClickListener primaryClick, OnClickListener exitClick) {
        
        currentLayout = layoutResId;
        if (getActivity() != null) {
            // Inflating against parentContainer gives the page layout params from that parent
            // while leaving it unattached until addView.
            View layout = getActivity().getLayoutInflater().inflate(layoutResId, parentContainer, false);
            if (this.wizardContainer == null) {
                this.wizardContainer = (ViewGroup) getView();
            }
            this.wizardContainer.removeAllViews();
            this.wizardContainer.addView(layout);
            attachStepView(layout, titleResId, primaryClick, exitClick);
        }
        
    }
    
    /**
     * Delegates the title text and the primary and exit title button handlers to the host; null
     * handlers are passed through for pages without them.
     */
    private void attachStepView(View rootView, int titleResId, OnClickListener primaryClick, OnClickListener exitClick) {
        FragmentActivityWizard activity = (FragmentActivityWizard) getActivity();
        Objects.requireNonNull(activity).setTitleButtons(rootView, titleResId, primaryClick, exitClick);
    }
}
