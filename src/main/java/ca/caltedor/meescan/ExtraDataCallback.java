/*
 * The outcome of an ExtraDataProvider form, with its fields by name.
 */
package ca.caltedor.meescan;

import java.util.Hashtable;

interface ExtraDataCallback
{
    void onExtraData(boolean success, Hashtable<String, String> extraData);
}
