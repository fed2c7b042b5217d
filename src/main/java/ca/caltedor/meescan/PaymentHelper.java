/*
 * Builds a payment URL from the ecommerce_url setting by substituting the patron code, PIN and
 * amount. After the user confirms a dialog, the URL is opened with an ACTION_VIEW intent.
 * showPaymentDialog shows the dialog only when the setting exists and the amount is positive. Its
 * positive button calls startEcommerce, which rebuilds the URI for that amount.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84068422.R;

import java.util.Locale;

public class PaymentHelper {
    static boolean hasEcommerceUrl() {
        // Builds a URI only to test whether the ecommerce_url setting is present; the amount has
        // no effect on the result.
        return buildEcommerceUri(0.0) != null;
    }

    private static Uri buildEcommerceUri(double amount) {
        // The amount is given in two forms, for example 12.5 gives "12.50" and "1250", with a dot
        // whatever the device's locale.
        String strAmount = String.format(Locale.US, "%.2f", amount);
        // The amount is multiplied by 100 and rounded to whole cents, so 12.5 gives "1250".
        String strIntegerAmount = String.format(Locale.US, "%.0f", amount * 100.0);
        String url = CirculationManager.getInstance().getStringSetting("ecommerce_url");

        if (url != null) {
            CirculationManager cm = CirculationManager.getInstance();
            url = url.replace("<patron_code>", Uri.encode(cm.getPatronCode()));
            url = url.replace("<patron_pin>", Uri.encode(cm.getPatronPin()));
            // The literal "<amount>" placeholder cannot match inside "<amount_integer>", so the
            // order of these two replacements does not matter.
            url = url.replaceAll("<amount>", strAmount);
            url = url.replaceAll("<amount_integer>", strIntegerAmount);

            return Uri.parse(url);
        }

        return null;

    }
    private void startEcommerce(Context context, double amount) {
        Intent intent = new Intent(Intent.ACTION_VIEW, buildEcommerceUri(amount));
        context.startActivity(intent);
    }

    @SuppressLint("StringFormatInvalid")
    void showPaymentDialog(final Context context, final double amount) {
        // Without a configured URL or with a zero or negative amount, no dialog appears.
        if (hasEcommerceUrl() && amount > 0.0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Each string resource gets the amount as its format argument.
            builder.setTitle(context.getString(R.string.payment_title, amount));
            builder.setMessage(context.getString(R.string.payment_text, amount));
            builder.setCancelable(true);
            builder.setPositiveButton(context.getString(R.string.payment_yes, amount), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startEcommerce(context, amount);
                }
            });
            // A null listener means the button only closes the dialog. Cancelable also lets the
            // back button or a tap outside close it without paying.
            builder.setNegativeButton(context.getString(R.string.payment_no, amount), null);

            builder.create().show();
        }
    }

}
