/*
 * Collects the patron's credentials and asks CirculationManager to load the patron's account, then
 * moves on to the operation chooser or the main screen. The layout adapts to the library settings
 * held by the manager. In SSO mode the code box is read-only, and touching it or the scan button
 * opens SSOActivity. Otherwise the box and scan button follow the scanner and typing rules, and
 * the PIN block appears when a PIN is required. Labels come from the manager's text table, with
 * string resources as a fallback. Stored values are reloaded in onResume, so a scan result is
 * stored before that reload happens.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

public class LoginActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener {
    private final Context context = this;

    private Button startButton;
    private View content;
    private ProgressBar spinner;
    private TextView errorView;
    private EditText codeBox;
    private EditText pinBox;
    private ImageButton scanButton;
    private RadioGroup loginMethodSelector;
    private RadioButton netIdButton;
    private RadioButton barcodeButton;

    /**
     * The code box's original key listener, saved in onCreate before updateInputModes can replace
     * it with null, so typing can be turned back on later.
     */
    private KeyListener codeKeyListener;
    private EditText focusedField = null;

    /**
     * Shared by the code and PIN boxes, so editing either one rechecks whether the start button
     * may be enabled.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateStartButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private boolean destroyed = false;

    private void clearFocusedField() {
        if (focusedField != null) {
            focusedField.setCursorVisible(false);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
            focusedField.clearFocus();
            focusedField = null;
        }
    }

    private void openSso() {
        startActivity(new Intent(this, SSOActivity.class));

        overridePendingTransition(R.anim.pop_up, R.anim.stay);
    }

    /**
     * Turns off clicking and focus, so a disabled field can't take the cursor or the keyboard; its
     * text can still be set from code.
     */
    private void setFieldEnabled(EditText field, boolean enabled) {
        field.setClickable(enabled);
        field.setFocusableInTouchMode(enabled);
        field.setFocusable(enabled);
    }

    private void setFocusedField(EditText focusedField) {
        if (this.focusedField != null) {
            this.focusedField.setCursorVisible(false);
        }

        this.focusedField = focusedField;
        this.focusedField.setCursorVisible(true);

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(this.focusedField, 0);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));

        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    /**
     * Refills both boxes from the stored values. In SSO mode, a non-empty request code replaces
     * the plain patron code in the box.
     */
    private void loadSavedValues() {
        pinBox.setText(CirculationManager.getInstance().getPatronPin());
        codeBox.setText(CirculationManager.getInstance().getPatronCode());

        if (CirculationManager.getInstance().isSsoEnabled() &&
                !TextUtils.isEmpty(CirculationManager.getInstance().getPatronCodeForRequests())) {
            codeBox.setText(CirculationManager.getInstance().getPatronCodeForRequests());
        }
    }

    /**
     * Chooses how the code box and scan button behave. In SSO mode the box is read-only with a
     * login hint, and the button shows a login icon. Otherwise the box type follows
     * patronCodeAcceptsAlpha and one of four cases applies: scanning and typing, scanning only,
     * typing only with no scan button, or neither, which leaves a read-only box with an empty
     * hint.
     */
    private void updateInputModes() {
        if (CirculationManager.getInstance().isSsoEnabled()) {
            setFieldEnabled(codeBox, false);
            codeBox.setKeyListener(null);
            codeBox.setHint(R.string.opening_edit_hint_login);
            scanButton.setImageResource(R.drawable.login);
            scanButton.setVisibility(View.VISIBLE);

            codeBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            codeBox.setInputType(CirculationManager.getInstance().patronCodeAcceptsAlpha
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    : InputType.TYPE_CLASS_NUMBER);
            scanButton.setImageResource(R.drawable.camera);

            // Scanning counts as available only when ScannerActivity.hasFormats accepts the
            // configured scanner setting; typing is allowed unless the code is scan-only.
            boolean isScanAvailable = ScannerActivity.hasFormats(
                    CirculationManager.getInstance().getPatronCodeScannerConfig());
            boolean isTypingAllowed = !CirculationManager.getInstance().isPatronCodeScanOnly();

            if (isScanAvailable && isTypingAllowed) {
                setFieldEnabled(codeBox, true);
                codeBox.setKeyListener(codeKeyListener);
                codeBox.setHint(R.string.opening_edit_hint);
                scanButton.setVisibility(View.VISIBLE);
            } else if (isScanAvailable) {
                setFieldEnabled(codeBox, false);
                codeBox.setKeyListener(null);
                codeBox.setHint(R.string.opening_edit_hint_scan_only);
                scanButton.setVisibility(View.VISIBLE);
            } else {
                if (isTypingAllowed) {
                    setFieldEnabled(codeBox, true);
                    codeBox.setKeyListener(codeKeyListener);
                    codeBox.setHint(R.string.opening_edit_hint_type_only);

                } else {
                    setFieldEnabled(codeBox, false);
                    codeBox.setKeyListener(null);
                    codeBox.setHint("");
                }

                scanButton.setVisibility(View.GONE);
            }
        }

        // The PIN block is shown only when a PIN is required and SSO is off; the password
        // variations of the input type hide its characters.
        if (!CirculationManager.getInstance().isPinRequired() || CirculationManager.getInstance().isSsoEnabled()) {
            findViewById(R.id.pin_content).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pin_content).setVisibility(View.VISIBLE);

            pinBox.setInputType(CirculationManager.getInstance().pinAcceptsAlpha
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            // Resets the typeface after the input type change, since that change can switch
            // password fields to a different font.
            pinBox.setTypeface(Typeface.DEFAULT);
        }

        updateLabels();
    }

    /**
     * Needs a non-blank code, and also a non-blank PIN when one is required; for example, a code
     * of ' 123 ' with an empty required PIN leaves the button disabled.
     */
    private void updateStartButton() {
        boolean enabled = !codeBox.getText().toString().trim().isEmpty();

        if (CirculationManager.getInstance().isPinRequired()) {
            enabled &= !pinBox.getText().toString().trim().isEmpty();
        }

        startButton.setEnabled(enabled);
    }

    /**
     * Each label prefers the manager's text for its key and falls back to a string resource when
     * that text is null. In SSO mode the code title tries login_sso_title, then login_code_title,
     * then the resource.
     */
    private void updateLabels() {
        // Update code title
        TextView titleView = (TextView) findViewById(R.id.code_title);
        String labelTitle = null;

        if (CirculationManager.getInstance().isSsoEnabled()) {
            labelTitle = CirculationManager.getInstance().getText("login_sso_title");
        }

        if (labelTitle == null) {
            labelTitle = CirculationManager.getInstance().getText("login_code_title");
        }

        if (labelTitle != null) {
            titleView.setText(labelTitle);
        } else {
            titleView.setText(R.string.login_code_title);
        }

        // Update PIN title
        titleView = (TextView) findViewById(R.id.pin_title);

        labelTitle = CirculationManager.getInstance().getText("login_pin_title");

        if (labelTitle != null) {
            titleView.setText(labelTitle);
        } else {
            titleView.setText(R.string.login_pin_title);
        }

        // Update PIN hint
        EditText editView = (EditText) findViewById(R.id.box_pin);

        labelTitle = CirculationManager.getInstance().getText("login_pin_hint");

        if (labelTitle != null) {
            editView.setHint(labelTitle);
        } else {
            editView.setHint(R.string.login_pin_hint);
        }

        // Update SSO/Barcode selector
        if (CirculationManager.getInstance().isSsoEnabled()) {
            String netIdLabel = CirculationManager.getInstance().getText("login_selector_netid");
            String barcodeLabel = CirculationManager.getInstance().getText("login_selector_barcode");

            if (netIdLabel != null) {
                netIdButton.setText(netIdLabel);
            }

            if (barcodeLabel != null) {
                barcodeButton.setText(barcodeLabel);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The trimmed barcode is stored at once because onResume runs after this and reloads the
        // box from the stored code, which would otherwise overwrite the scanned value.
        if (resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("ca.caltedor.meescan.barcode");
            clearFocusedField();
            codeBox.setText(barcode);
            CirculationManager.getInstance().setPatronCode(barcode.trim());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.parent).setOnTouchListener(this);
        findViewById(R.id.content).setOnTouchListener(this);
        findViewById(R.id.wrapper).setOnTouchListener(this);

        startButton = (Button) findViewById(R.id.start);
        content = findViewById(R.id.content);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        errorView = (TextView) findViewById(R.id.error);
        codeBox = (EditText) findViewById(R.id.box_code);
        pinBox = (EditText) findViewById(R.id.box_pin);
        scanButton = (ImageButton) findViewById(R.id.scan);

        codeBox.setOnTouchListener(this);
        codeBox.setOnEditorActionListener(this);
        codeBox.addTextChangedListener(textWatcher);

        // Must run before updateInputModes below, which may remove the listener.
        codeKeyListener = codeBox.getKeyListener();

        pinBox.setOnTouchListener(this);
        pinBox.setOnEditorActionListener(this);
        pinBox.addTextChangedListener(textWatcher);

        loginMethodSelector = (RadioGroup) findViewById(R.id.login_method_selector);
        netIdButton = (RadioButton) findViewById(R.id.btn_method_netid);
        barcodeButton = (RadioButton) findViewById(R.id.btn_method_barcode);

        // The method selector is shown only for dual sign-in. With no stored patron code and no
        // saved preference, the login provider becomes the default before the matching button is
        // checked.
        if (CirculationManager.getInstance().isSsoDual()) {
            loginMethodSelector.setVisibility(View.VISIBLE);

            if (CirculationManager.getInstance().getPatronCode().isEmpty() &&
                    !CirculationManager.getInstance().hasLoginMethodPreference()) {
                CirculationManager.getInstance().setUseLoginProvider(true);
            }

            loginMethodSelector.check(CirculationManager.getInstance().isUseLoginProvider() ?
                    R.id.btn_method_netid : R.id.btn_method_barcode);
        } else {
            loginMethodSelector.setVisibility(View.GONE);
        }

        updateInputModes();
        updateStartButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocusedField();
        }

        return false;
    }

    /**
     * Switching methods wipes every stored credential, including the curbside email and phone,
     * then records the new choice and rebuilds the form, so loadSavedValues shows the cleared
     * values.
     */
    public void onLoginMethodChanged(View view) {
        clearFocusedField();

        CirculationManager.getInstance().setPatronCode(null);
        CirculationManager.getInstance().setPatronDisplayCode(null);
        CirculationManager.getInstance().setPatronPin(null);
        CirculationManager.getInstance().setPatronCurbsideEmail(null);
        CirculationManager.getInstance().setPatronCurbsidePhone(null);
        CirculationManager.getInstance().setUseLoginProvider(
                loginMethodSelector.getCheckedRadioButtonId() == R.id.btn_method_netid);

        updateInputModes();
        updateStartButton();
        updateLabels();
        loadSavedValues();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onActivityResult and when returning from SSOActivity, so the boxes show
        // whatever those flows stored.
        loadSavedValues();
    }

    public void onScanButton(View v) {
        if (CirculationManager.getInstance().isSsoEnabled()) {
            openSso();
        } else {
            // The typed PIN is kept, as onResume shows the stored one when the scanner returns.
            if (CirculationManager.getInstance().isPinRequired()) {
                CirculationManager.getInstance().setPatronPin(pinBox.getText().toString().trim());
            }

            Intent intent = new Intent(this, ScannerActivity.class);

            intent.putExtra("ca.caltedor.meescan.scanner.pattern", CirculationManager.getInstance().getPatronCodePattern());
            intent.putExtra("ca.caltedor.meescan.scanner.template", CirculationManager.getInstance().getPatronCodeTemplate());
            intent.putExtra("ca.caltedor.meescan.scanner.config", CirculationManager.getInstance().getPatronCodeScannerConfig());
            intent.putExtra("ca.caltedor.meescan.scanner.scan_only", CirculationManager.getInstance().isPatronCodeScanOnly());

            startActivityForResult(intent, 0);
        }
    }

    /**
     * Dims the form and disables the button while the account loads. In SSO mode the boxes are not
     * read, and the stored values are used as they are.
     */
    public void onStartButton(View actionButton) {
        content.setAlpha(.2f);
        spinner.setVisibility(View.VISIBLE);

        startButton.setEnabled(false);

        if (!CirculationManager.getInstance().isSsoEnabled()) {
            CirculationManager.getInstance().setPatronCode(codeBox.getText().toString().trim());

            if (CirculationManager.getInstance().isPinRequired()) {
                CirculationManager.getInstance().setPatronPin(pinBox.getText().toString().trim());
            }
        }

        CirculationManager.getInstance().requirePatronInfo(new AccountLoadCallback() {
            @Override
            public void onResult(boolean success, String message, double payment) {
                // A result that arrives after onDestroy is ignored, so no views of a destroyed
                // activity are touched.
                if (destroyed) {
                    return;
                }

                spinner.setVisibility(View.INVISIBLE);

                content.setAlpha(1.f);

                // The button is re-enabled in both outcomes, so coming back to this screen allows
                // another attempt.
                startButton.setEnabled(true);

                if (success) {
                    errorView.setVisibility(View.GONE);

                    // Libraries that allow returns go to the operation chooser; others go straight
                    // to the main screen with a flip transition. This activity stays open beneath
                    // either screen.
                    if (CirculationManager.getInstance().allowsReturns()) {
                        startActivity(new Intent(context, OperationSelectActivity.class));
                    } else {
                        openMain();
                    }
                } else {
                    errorView.setText(getString(R.string.login_error, message));
                    errorView.setVisibility(View.VISIBLE);

                    // A positive amount owed also opens the payment dialog alongside the inline
                    // error; for example, 2.50 shows it and 0 does not.
                    if (payment > 0) {
                        new PaymentHelper().showPaymentDialog(context, payment);
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In SSO mode, lifting a finger on the code box opens SSO and consumes the touch, and
        // other phases of that touch do nothing. Any other EditText takes focus and the keyboard,
        // and touching the surrounding views clears them.
        if (v == codeBox && CirculationManager.getInstance().isSsoEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                openSso();

                return true;
            }
        } else if (v instanceof EditText) {
            setFocusedField((EditText) v);
        } else {
            clearFocusedField();
        }

        return false;
    }
}
