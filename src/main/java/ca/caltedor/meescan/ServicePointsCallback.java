/*
 * Signals that loading service points has finished, without a result.
 */
package ca.caltedor.meescan;

interface ServicePointsCallback
{
    void onDone();
}
