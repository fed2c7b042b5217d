/*
 * Shows a title-less list of past logins and returns the id of the tapped row to whichever
 * activity started this one for a result. onCreate binds LoginHistoryAdapter to the list and
 * registers this activity as the click listener; onItemClick packs the id into a result intent,
 * reports RESULT_OK and finishes.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

public class LoginHistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login_history);

        LoginHistoryAdapter adapter = new LoginHistoryAdapter(this);
        ListView listView = findViewById(R.id.login_history_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getWindow().setBackgroundDrawableResource(R.color.colorOpeningDialogBackground);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Intent returnIntent = new Intent();
        // The adapter's row id (a long) is returned, not the list position.
        returnIntent.putExtra("ca.caltedor.meescan.login_history_result", id);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
