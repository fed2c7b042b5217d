package ca.caltedor.meescan;

/**
 * A tab told by MainActivity when its page is shown or hidden.
 */
interface AccountListener
{
    void onPageShown();

    void onPageHidden();
}
