package ca.caltedor.meescan;

/**
 * A patron who logged in on this device, with what is needed to log in again.
 */
class HistoryEntry
{
    String name;
    /**
     * HistoryStore keeps at most one entry per patronCode.
     */
    String patronCode;
    String patronDisplayCode;
    String patronPin;
    boolean useLoginProvider;
    String curbsideEmail;
    String curbsidePhone;
}
