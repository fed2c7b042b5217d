package ca.caltedor.meescan;

/**
 * Told when the session's item list changed.
 */
interface ScreenListener
{
    /**
     * Also called after a failed item load.
     */
    void refreshList();
}
