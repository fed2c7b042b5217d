/*
 * Each load starts its own thread, which requests the URL. It decodes the body into a Bitmap only
 * on HTTP 200, then posts onLoaded or onError to the main looper. Every failure path leaves the
 * image null and so becomes onError.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and decodes an image off the main thread, and answers on it.
 */
class BarcodeImageLoader
{
    private final String url;

    BarcodeImageLoader(String url)
    {
        this.url = url;
    }

    void load(final BarcodeImageListener listener)
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        // A plain new thread for each call, not a pool. Several loads in flight each hold their
        // own thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap image = null;
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 skips decoding and leaves the image null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        try (InputStream in = connection.getInputStream())
                        {
                            // decodeStream returns null for data it cannot decode, which also ends
                            // in onError.
                            image = BitmapFactory.decodeStream(in);
                        }
                    }
                    connection.disconnect();
                }
                catch (Exception e)
                {
                    // A malformed URL, a network failure or a decoding exception all turn into
                    // onError.
                    image = null;
                }
                // A final copy, so the posted Runnable can capture the result.
                final Bitmap result = image;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (result == null) listener.onError();
                        else listener.onLoaded(result);
                    }
                });
            }
        }).start();
    }
}
