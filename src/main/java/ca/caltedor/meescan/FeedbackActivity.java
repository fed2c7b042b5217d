/*
 * Collects free-text comments, contact details and a user type, sends them through
 * CirculationManager.sendFeedback and reports the outcome in a dialog. After a successful send, a
 * thank-you dialog appears, and dismissing it closes the screen with the same pop_down transition
 * used for Back. After a failure, the dialog shows the returned message and the form stays open
 * for another attempt.
 */
package ca.caltedor.meescan;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

public class FeedbackActivity extends AppCompatActivity {
    private EditText commentsBox;
    private EditText contactBox;
    private RadioGroup userTypeSelector;

    /**
     * Plays the stay/pop_down transition after the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.stay, R.anim.pop_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        commentsBox = (EditText) findViewById(R.id.comments);
        contactBox = (EditText) findViewById(R.id.contact);
        userTypeSelector = (RadioGroup) findViewById(R.id.user_type_selector);
    }

    public void onSubmit(final View actionButton) {
        String comments = commentsBox.getText().toString();
        String contact = contactBox.getText().toString();
        // The user type is the checked button's position among the group's children, so it depends
        // on layout order. With no button checked the id is -1, no view is found, and the index
        // comes out as -1.
        int radioButtonID = userTypeSelector.getCheckedRadioButtonId();
        View radioButton = userTypeSelector.findViewById(radioButtonID);
        int userType = userTypeSelector.indexOfChild(radioButton);

        // Captured so the anonymous callback can build its dialogs with the activity as their
        // context.
        final FeedbackActivity activity = this;

        CirculationManager.getInstance().sendFeedback(comments, contact, userType, new ActionCallback() {
            @Override
            public void onResult(boolean success, String message) {
                AlertDialog.Builder builder;

                if (success) {
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_thank_you))
                            .setPositiveButton(R.string.error_ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Any way of dismissing the thank-you dialog, including its OK
                                    // button, closes the form.
                                    finish();

                                    overridePendingTransition(R.anim.stay, R.anim.pop_down);
                                }
                            });
                } else {
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_error))
                            .setMessage(message)
                            .setPositiveButton(R.string.error_ok, null);
                }

                builder.show();
            }
        });
    }
}
