/*
 * Runs a four-digit PIN screen in one of four stages, held in pinStage. The stages are verifying
 * before login, verifying the stored PIN before a change, entering a new PIN, and confirming it.
 * Typed digits go into a hidden EditText, and the four visible boxes only show a mask. When the
 * fourth digit arrives, the watcher posts a message whose what is the current stage. PinHandler
 * then checks or records the input, clears it and moves to the next stage. The PIN is stored as a
 * flag character ('1' for on, '0' for off) followed by the digits, in both
 * ActivityMain.pinLockValue and CameraDatabase.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import app.camera.CameraDatabase;

import app.util.TextUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ActivityPasscodeLock extends Activity
{
    TextView tipsText;
    CheckBox lockCheckBox;
    LinearLayout chkBoxLayout;
    EditText hiddenInput;
    ImageView backButton;

    /**
     * Shown boxes only; each one receives "0" as a mask while the real digits stay in hiddenInput.
     */
    private EditText[] pinBoxes = new EditText[4];
    private Handler handler;
    /**
     * Set in stage 3 and compared with the second entry in stage 4.
     */
    private String firstPin = "";
    /**
     * Position of the next box to mask; afterTextChanged advances it and the delete key moves it
     * back.
     */
    private int pinIndex = 0;
    /**
     * Set by the delete key so that afterTextChanged skips the non-empty text change the deletion
     * causes, instead of masking another box.
     */
    private boolean ignoreTextChange = false;
    /**
     * Also used as the message code: 1 is login verification, 2 is verifying the stored PIN before
     * a change, 3 is the first entry of a new PIN and 4 is its confirmation.
     */
    private int pinStage = 3;

    private View.OnClickListener backClickListener = view -> hideKeyboardAndFinish();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keyboard is forced visible because the only input field is hidden;
        // hideKeyboardAndFinish reverses this.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setContentView(R.layout.passcodelock);

        handler = new PinHandler(this);

        bindViews();
        setupListeners();

        if (getIntent().getIntExtra("DO_MODE_VERIFY_toLogin", 0) != 0)
        {
            // Login mode hides the checkbox and the back arrow, so the screen can only be left by
            // a correct PIN or the hardware back key.
            pinStage = 1;
            tipsText.setText(getText(R.string.pin_lock_verify));
            chkBoxLayout.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.GONE);
            setTitle(R.string.pin_lock_verify_title);
        }
        else if (ActivityMain.pinLockValue.length() != 0)
        {
            // A PIN is already stored, so it must be matched before a new one is accepted, and the
            // checkbox mirrors its flag character.
            pinStage = 2;
            tipsText.setText(getText(R.string.pin_lock_verify));
            chkBoxLayout.setVisibility(View.INVISIBLE);

            System.out.println(" onCreate, m_tabPara_pin_code is set");

            if (ActivityMain.pinLockValue.charAt(0) == '1') lockCheckBox.setChecked(true);
            else lockCheckBox.setChecked(false);
        }
        else
        {
            // No PIN is stored, so input starts directly with the first entry of a new one.
            pinStage = 3;
            lockCheckBox.setChecked(false);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            hideKeyboardAndFinish();
        }
        // Returns true for every key, so the activity's default key handling never runs, and back
        // goes only through hideKeyboardAndFinish.
        return true;
    }

    private void hideKeyboardAndFinish()
    {
        // The keyboard is hidden explicitly and the input mode switched to hidden before
        // finishing, because onCreate forced it visible.
        if (hiddenInput != null)
        {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        finish();
    }

    private void bindViews()
    {
        TextView actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(R.string.setup_pinlock);
        chkBoxLayout = (LinearLayout) findViewById(R.id.llPinLockChkBox);
        lockCheckBox = (CheckBox) findViewById(R.id.passlock_chk);
        tipsText = (TextView) findViewById(R.id.passlock_tips);
        pinBoxes[0] = (EditText) findViewById(R.id.passlock_editText1);
        pinBoxes[1] = (EditText) findViewById(R.id.passlock_editText2);
        pinBoxes[2] = (EditText) findViewById(R.id.passlock_editText3);
        pinBoxes[3] = (EditText) findViewById(R.id.passlock_editText4);
        hiddenInput = (EditText) findViewById(R.id.passlock_editTextHide);
        backButton = (ImageView) findViewById(R.id.actionBarBtnBack);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners()
    {
        backButton.setOnClickListener(backClickListener);

        // Toggling rewrites the stored value with the new flag and the same digits, for example
        // "11234" unchecked becomes "01234". With no stored PIN the toggle is only remembered and
        // later used by stage 4.
        lockCheckBox.setOnCheckedChangeListener((compoundButton, b) ->
        {
            if (ActivityMain.pinLockValue.length() == 0) return;
            savePinCode(ActivityPasscodeLock.this, b, ActivityMain.pinLockValue.substring(1));
        });

        hiddenInput.addTextChangedListener(new PinTextWatcher());

        hiddenInput.setOnKeyListener((view, i, keyEvent) ->
        {
            // Delete moves back one box and clears it. At index 0 it stays at 0 and drops the skip
            // flag. Returning false lets the EditText still remove the character itself.
            if(keyEvent.KEYCODE_DEL == i && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            {
                pinIndex--;

                if(pinIndex < 0)
                {
                    ignoreTextChange = false;
                    pinIndex = 0;
                }
                else
                {
                    pinBoxes[pinIndex].setText("");
                    ignoreTextChange = true;
                }
            }

            return false;
        });

        // Touching any visible box sends focus to the hidden field and forces the keyboard open;
        // returning false leaves the touch to the box.
        for(int i = 0; i<4; i++)
        {
            pinBoxes[i].setOnTouchListener((view, motionEvent) ->
            {
                hiddenInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(hiddenInput.findFocus(), InputMethodManager.SHOW_FORCED);
                return false;
            });
        }
    }

    /**
     * Builds flag digit plus PIN, for example true and "1234" give "11234", then writes it to the
     * database row for ActivityMain.tabParaId and to the cached static. A null PIN changes
     * nothing.
     */
    public static void savePinCode(Context context, boolean pinOnOff, String pinCode)
    {
        if (pinCode == null) return;

        String tabPara = String.format(Locale.getDefault(), "%d%s", pinOnOff ? 1 : 0, pinCode);
        CameraDatabase.updatePinCode(context, tabPara, ActivityMain.tabParaId);
        ActivityMain.pinLockValue = tabPara;
    }

    private void clearPinInput()
    {
        // Clearing hiddenInput fires afterTextChanged with empty text, which returns early, so the
        // boxes and index are reset here.
        pinIndex = 0;
        for(int i=0; i<4; i++)
            pinBoxes[i].setText("");
        hiddenInput.setText("");
    }

    /**
     * Each message's what is the stage that was current when the fourth digit came in.
     */
    @SuppressLint("HandlerLeak") private class PinHandler extends Handler
    {
        private WeakReference<ActivityPasscodeLock> activityRef;

        PinHandler(ActivityPasscodeLock activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Handling stops once the activity has been garbage-collected.
            if (activityRef.get() == null) return;

            switch (msg.what)
            {
                // Compares the input with the stored value minus its flag character. A match opens
                // ActivityMain with a fade; a miss clears the input and shows a toast.
                case 1:
                    String inputPin = hiddenInput.getText().toString();
                    // The stored value is the on/off flag followed by the PIN
                    if(!(ActivityMain.pinLockValue.length() > 0 && ActivityMain.pinLockValue.substring(1).equals(inputPin)))
                    {
                        clearPinInput();
                        AlertUtils.showToast(ActivityPasscodeLock.this, getText(R.string.pin_lock_wrong_pin).toString());
                    }
                    else
                    {
                        hideKeyboardAndFinish();
                        Intent intent = new Intent(ActivityPasscodeLock.this, ActivityMain.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                    break;

                // A match shows the checkbox and moves to the first entry of a new PIN; a miss
                // clears the input and stays in stage 2 with a dialog.
                case 2:
                    inputPin = hiddenInput.getText().toString();
                    if(!(ActivityMain.pinLockValue.length() > 0 && ActivityMain.pinLockValue.substring(1).equals(inputPin)))
                    {
                        clearPinInput();
                        new AlertDialog.Builder(ActivityPasscodeLock.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getText(R.string.tips)).setMessage(getText(R.string.pin_lock_wrong_pin)).setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), null).show();
                    }
                    else
                    {
                        tipsText.setText(getText(R.string.pin_lock_enter1));
                        chkBoxLayout.setVisibility(View.VISIBLE);
                        clearPinInput();
                        pinStage = 3;
                    }
                    break;

                case 3:
                    tipsText.setText(getText(R.string.pin_lock_enter2));
                    // Read before clearPinInput empties the field.
                    firstPin = hiddenInput.getText().toString();

                    System.out.println(" m_strPinCodeFirst entered");

                    clearPinInput();
                    pinStage = 4;
                    break;

                case 4:
                    inputPin = hiddenInput.getText().toString();
                    // A match saves the PIN with the current checkbox state and closes the screen;
                    // a mismatch discards firstPin's entry and restarts at stage 3.
                    if(inputPin.equals(firstPin))
                    {
                        savePinCode(ActivityPasscodeLock.this, lockCheckBox.isChecked(), firstPin);
                        System.out.println("Twice PIN code is OK");
                        hideKeyboardAndFinish();
                    }
                    else
                    {
                        clearPinInput();
                        tipsText.setText(getText(R.string.pin_lock_enter1));
                        pinStage = 3;
                        new AlertDialog.Builder(ActivityPasscodeLock.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getText(R.string.tips)).setMessage(getText(R.string.pin_lock_dont_match)).setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), null).show();
                    }
                    break;
            }
        }
    }

    public class PinTextWatcher implements TextWatcher
    {
        PinTextWatcher()
        {
            // Created in setupListeners, so focus lands on the hidden field as soon as the screen
            // is built.
            hiddenInput.requestFocus();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Empty text only comes from clearPinInput or from deleting the last digit, and
            // neither should mask a box.
            if (editable.length() == 0) return;

            if(ignoreTextChange)
                ignoreTextChange = false;
            else
            {
                int total = editable.toString().length();
                // Each new character up to the fourth masks one box. For example, the fourth digit
                // gives total 4, masks box 3, moves pinIndex to 4 and posts the message. A fifth
                // character gives total 5 and is ignored.
                if (total <= 4)
                {
                    pinBoxes[pinIndex].setText("0");
                    pinIndex++;
                }

                if (total == 4)
                {
                    // pinStage is read now, so the message carries the stage in force when the PIN
                    // was completed.
                    handler.sendEmptyMessageDelayed(pinStage, 200L);
                }
            }
        }
    }
}
