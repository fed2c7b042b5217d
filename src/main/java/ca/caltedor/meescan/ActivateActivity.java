/*
 * Collects a library code, typed or scanned, and asks CirculationManager to load that library's
 * profile. When the load succeeds, the activity finishes with RESULT_OK. Text changes keep the
 * activate button enabled only for non-blank input, a scan result fills the box through
 * onActivityResult, and pressing the button stores the trimmed code and starts the asynchronous
 * load. The touch and editor-action handlers share focusedField to show or hide the cursor and the
 * soft keyboard, and the destroyed flag set in onDestroy makes a late load callback do nothing.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

public class ActivateActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener {
    /**
     * Held so the anonymous dialog builder inside the load callback can get the activity as a
     * Context.
     */
    private final Context context = this;

    private Button startButton;
    private View content;
    private ProgressBar spinner;
    private TextView errorView;
    private EditText codeBox;

    /**
     * The field that currently shows its cursor and owns the soft keyboard, or null when none
     * does; only setFocusedField and clearFocusedField change it.
     */
    private EditText focusedField = null;
    /**
     * Set in onDestroy and checked first in the load callback, so a result that arrives after the
     * activity is gone touches no views.
     */
    private boolean destroyed = false;

    /**
     * Does nothing when no field is focused. The keyboard is hidden using the field's window token
     * before focus is cleared, and then the reference is dropped.
     */
    private void clearFocusedField() {
        if (focusedField != null) {
            focusedField.setCursorVisible(false);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
            focusedField.clearFocus();
            focusedField = null;
        }
    }

    /**
     * Moves the visible cursor from the previous field, if there is one, to the given field and
     * asks the input method to show the keyboard for it.
     */
    private void setFocusedField(EditText focusedField) {
        if (this.focusedField != null) {
            this.focusedField.setCursorVisible(false);
        }

        this.focusedField = focusedField;
        this.focusedField.setCursorVisible(true);

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(this.focusedField, 0);
    }

    /**
     * Enables activation only when the code has a non-whitespace character; for example '  ' keeps
     * the button disabled and ' AB1 ' enables it.
     */
    private void updateActivateButton() {
        startButton.setEnabled(!codeBox.getText().toString().trim().isEmpty());
    }

    /**
     * Dims the form, shows the spinner and disables the button, so a second press can't start
     * another load while one is running.
     */
    public void onActivateButton(final View actionButton) {
        content.setAlpha(.2f);
        spinner.setVisibility(View.VISIBLE);
        startButton.setEnabled(false);

        // Stored trimmed before the load starts; a failed load clears it again below, so a
        // rejected code does not stay stored.
        CirculationManager.getInstance().setLibraryCode(codeBox.getText().toString().trim());
        CirculationManager.getInstance().loadLibraryProfile(new ActivationCallback() {
            @Override
            public void onResult(boolean success, String message, final String url) {
                if (destroyed) {
                    return;
                }

                spinner.setVisibility(View.INVISIBLE);

                if (success) {
                    errorView.setVisibility(View.GONE);

                    setResult(RESULT_OK);
                    finish();
                } else {
                    CirculationManager.getInstance().setLibraryCode(null);
                    content.setAlpha(1.f);

                    // With no url, the error is shown inline and the button is re-enabled for
                    // another try. With a url, a dialog offers to open it instead, and both
                    // cancelling and accepting finish the activity.
                    if (url == null) {
                        errorView.setText(message);
                        errorView.setVisibility(View.VISIBLE);
                        startButton.setEnabled(true);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(message)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .setTitle(getString(R.string.download_custom_app_title))
                                .setPositiveButton(getString(R.string.download_now), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Opens the url with ACTION_VIEW so the system picks an
                                        // app to handle it, and only then finishes this activity.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return carries a barcode. Focus is cleared first, and setting the text
        // fires the watcher, which updates the button.
        if (resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("ca.caltedor.meescan.barcode");
            clearFocusedField();
            codeBox.setText(barcode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        startButton = (Button) findViewById(R.id.start);
        content = findViewById(R.id.content);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        errorView = (TextView) findViewById(R.id.error);
        codeBox = (EditText) findViewById(R.id.box);

        // Prefills the stored library code, so a returning user can press activate without
        // retyping it.
        codeBox.setText(CirculationManager.getInstance().getLibraryCode());

        codeBox.setOnTouchListener(this);
        codeBox.setOnEditorActionListener(this);
        codeBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateActivateButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Touching the surrounding views clears field focus through onTouch, which hides the
        // keyboard when the user taps outside the box.
        findViewById(R.id.parent).setOnTouchListener(this);
        findViewById(R.id.content).setOnTouchListener(this);
        findViewById(R.id.wrapper).setOnTouchListener(this);

        // Needed once here because the prefilled text above was set before the watcher was
        // attached.
        updateActivateButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either a hardware Enter key or the keyboard's Done action drops focus; returning false
        // lets the default editor handling still run.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocusedField();
        }

        return false;
    }

    public void onScanButton(final View actionButton) {
        Intent intent = new Intent(this, ScannerActivity.class);

        // The pattern accepts a value of the form MS/…/ made of upper-case letters, digits and
        // hyphens. For example, in MS/ABC-12/ capture group 2 holds ABC-12, the group the template
        // $2 names. The scanner is set to CODE39 in scan-only mode.
        intent.putExtra("ca.caltedor.meescan.scanner.pattern", "(^MS\\/)([A-Z0-9\\-]+)(\\/$)");
        intent.putExtra("ca.caltedor.meescan.scanner.template", "$2");
        intent.putExtra("ca.caltedor.meescan.scanner.config", "CODE39");
        intent.putExtra("ca.caltedor.meescan.scanner.scan_only", true);

        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touched EditText takes focus and the keyboard, and any other registered view clears
        // them. Returning false leaves the touch to normal handling.
        if (v instanceof EditText) {
            setFocusedField((EditText) v);
        } else {
            clearFocusedField();
        }

        return false;
    }
}
