/*
 * Lists the library's branches so the user can pick one; the chosen branch code is stored in
 * CirculationManager and LoginActivity is opened. When location is enforced, the list is narrowed
 * to branches within range; otherwise the manager's full list is shown. For each row, the adapter
 * fills in the text and, when the branch has non-zero coordinates and a decodable key comes from
 * the app metadata, builds a static map image URL and starts a BranchMapTask. Each task downloads
 * the image in the background, then on the main thread rounds its corners and sets it only if the
 * row's tag still holds the same request object.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class BranchSelectActivity extends AppCompatActivity {
    private final Context context = this;

    private BranchListAdapter branchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_branch_select);

        ListView list = (ListView) findViewById(R.id.list);

        ArrayList<Branch> branches;

        // A branch passes only when its distance and base radius are known, its extra radius is
        // positive and its distance is within base plus extra. For example, with base 100 and
        // extra 50, a branch at 140 is kept and one at 160 is dropped.
        if (CirculationManager.getInstance().enforceLocation) {
            branches = new ArrayList<>();

            for (Branch branch : CirculationManager.getInstance().branches) {
                if (branch.distance != null && branch.baseRadius != null &&
                        branch.extraRadius > 0 && branch.distance <=
                        (branch.baseRadius + branch.extraRadius)) {
                    branches.add(branch);
                }
            }
        } else {
            // Without enforcement, the adapter gets the manager's own list rather than a copy.
            branches = CirculationManager.getInstance().branches;
        }

        branchAdapter = new BranchListAdapter(this, branches);
        list.setAdapter(branchAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions refer to the list given to the adapter, which is the filtered list
                // when location is enforced.
                Branch branch = branchAdapter.getItem(position);

                if (branch != null) {
                    CirculationManager.getInstance().selectBranch(branch.code);
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Checks the row whose code matches the stored branch; when that branch was filtered out,
        // no row is checked.
        String selectedBranch = CirculationManager.getInstance().getBranchCode();

        for (int i = 0; i < branches.size(); i++) {
            if (branches.get(i).code.equals(selectedBranch)) {
                list.setItemChecked(i, true);

                break;
            }
        }
    }

    /**
     * Loads one map image per row. The row's tag is read when the task is constructed, so it must
     * be set before construction, as getView does.
     */
    private class BranchMapTask extends AsyncTask<String, Void, Bitmap> {
        final ImageView imageView;
        /**
         * The request the row had when the task was created; onPostExecute compares it by
         * reference with the row's current tag.
         */
        final Object request;

        public BranchMapTask(ImageView imageView) {
            this.imageView = imageView;
            this.request = imageView.getTag();
        }

        /**
         * Draws a white rounded rectangle, then draws the source with SRC_IN, so only pixels
         * inside that shape survive on a transparent background. Each corner radius is a fifth of
         * its side; for example, a 400x200 image gets corner radii of 80 and 40.
         */
        private Bitmap roundCorners(Bitmap inputBitmap) {
            Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(),
                inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(outputBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
            RectF rectF = new RectF(rect);
            float roundPx = rectF.width() / 5.f;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rectF, roundPx, rectF.height() / 5.f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(inputBitmap, rect, rect, paint);

            return outputBitmap;
        }

        /**
         * Opens a connection to the first URL and decodes the response into a bitmap. Any failure
         * is printed and yields null, which onPostExecute ignores, and the connection is
         * disconnected in every case.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap image = null;
            HttpURLConnection connection = null;

            try {
                URL uri = new URL(urls[0]);
                connection = (HttpURLConnection) uri.openConnection();
                try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                    image = BitmapFactory.decodeStream(inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return image;
        }

        /**
         * Runs on the main thread, where both the rounding and the view update happen. A row
         * recycled for another request since this one started is left alone.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null && imageView.getTag() == request) {
                imageView.setImageBitmap(roundCorners(result));
            }
        }
    }

    private class BranchListAdapter extends ArrayAdapter<Branch> {
        private final ArrayList<Branch> branches;
        private final Context context;

        /**
         * The same list is kept here and passed to ArrayAdapter, so getView and getItem read the
         * same entries.
         */
        public BranchListAdapter(Context context, ArrayList<Branch> branches) {
            super(context, R.layout.branch_list_item, branches);

            this.branches = branches;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only new rows are inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.branch_list_item, parent, false);
            }

            Branch branch = branches.get(position);

            if (branch != null) {
                TextView nameView = (TextView) convertView.findViewById(R.id.name);
                TextView barcodeView = (TextView) convertView.findViewById(R.id.barcode);
                TextView addressView = (TextView) convertView.findViewById(R.id.address);
                final ImageView imageView = (ImageView) convertView.findViewById(R.id.map);

                nameView.setText(branch.getName());
                barcodeView.setText(branch.getBarcode());
                addressView.setText(branch.getAddress());

                // The map stays hidden until a request is actually issued for this row, and a
                // recycled row drops its earlier map and request.
                imageView.setVisibility(View.INVISIBLE);
                imageView.setImageDrawable(null);
                imageView.setTag(null);

                // A zero latitude or longitude counts as no location, so such rows show no map.
                if (branch.longitude != 0 && branch.latitude != 0) {
                    try {
                        // The key is read from the app's manifest metadata and decoded. A missing
                        // metadata bundle raises a NullPointerException, which is caught below,
                        // and a null key leaves the map hidden.
                        Bundle metaData = getPackageManager().getApplicationInfo(
                                context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                        String key = MeescanApplication.decodeKey(
                                metaData.getString("static_maps_ak_e"));

                        if (key != null) {
                            String uri = "https://maps.google.com/maps/api/staticmap?";

                            uri += "center=" + String.valueOf(branch.latitude) + "," +
                                    String.valueOf(branch.longitude);

                            // Fixed map settings: a road map at zoom 15, 200x200 at scale 2, in
                            // PNG format.
                            uri += "&zoom=15";
                            uri += "&size=200x200";
                            uri += "&format=png";
                            uri += "&maptype=roadmap";
                            uri += "&scale=2";
                            uri += "&key=" + key;

                            imageView.setVisibility(View.VISIBLE);
                            // Setting the tag to this newly built string before creating the task
                            // gives the task its request object. A later getView on the same row
                            // replaces the tag, so the older task's result is dropped.
                            imageView.setTag(uri);
                            new BranchMapTask(imageView).execute(uri);
                        }
                    } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
                    }
                }
            }

            return convertView;
        }
    }
}
