/*
 * Closing screen after a session: shows a title with the app name, an optional receipt-email line
 * and a bouncing checkmark, and offers ratings of 1, 3 or 5 or a close button. Each choice goes
 * through finishRating, which submits valid ratings to CirculationManager and sends the user back
 * to OpeningActivity; restarting this screen does the same without submitting.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

public class RatingActivity extends AppCompatActivity {

    private void finishRating(int rating) {
        // Only 1 to 5 is submitted, so onClose's 0 leaves without a rating; no callback is passed.
        if (rating >= 1 && rating <= 5) {
            CirculationManager.getInstance().submitRating(rating, null);
        }

        // CLEAR_TOP removes this screen and anything else above the existing OpeningActivity.
        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
        startActivity(intent);
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    public void onRating1(View view) {
        finishRating(1);
    }

    public void onRating3(View view) {
        finishRating(3);
    }

    public void onRating5(View view) {
        finishRating(5);
    }

    public void onClose(View view) {
        finishRating(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        String title = getString(R.string.rating_title, MeescanApplication.getAppName());
        TextView titleView = findViewById(R.id.rating_title);
        titleView.setText(title);

        TextView emailView = findViewById(R.id.rating_email);

        String email = getIntent().getStringExtra("ca.caltedor.meescan.rating.email");
        // No email extra hides the receipt line entirely.
        if (email == null) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setText(getString(R.string.rating_receipt, email));
            emailView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to this screen after leaving it goes straight to the opening screen with no
        // animation.
        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scales from 0 to full size around the view's centre (0.5 of its own width and height),
        // bouncing over 1000 ms.
        ScaleAnimation zoom =
                new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        zoom.setInterpolator(this, android.R.anim.bounce_interpolator);
        zoom.setDuration(1000);
        ImageView checkmark = findViewById(R.id.rating_checkmark);
        checkmark.startAnimation(zoom);
    }
}
