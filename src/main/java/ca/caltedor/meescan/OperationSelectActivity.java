/*
 * Lets the user choose checkout or return: each button handler sets the shared itemReturnMode flag
 * on CirculationManager and then opens MainActivity with a flip transition. The flag has to be set
 * before MainActivity is created, because its onCreate reads it to title the checkout tab as
 * returns.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

public class OperationSelectActivity extends AppCompatActivity {

    private ImageButton checkoutButton;
    private ImageButton returnButton;
    private View contentView;

    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    public void onCheckoutButton(View view) {
        CirculationManager.getInstance().itemReturnMode = false;
        openMainScreen();
    }

    public void onReturnButton(View view) {
        CirculationManager.getInstance().itemReturnMode = true;
        openMainScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_operation);

        checkoutButton = findViewById(R.id.button_checkout);
        returnButton = findViewById(R.id.button_return);
        contentView = findViewById(R.id.content);
    }
}
