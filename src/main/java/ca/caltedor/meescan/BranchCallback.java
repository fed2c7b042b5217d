package ca.caltedor.meescan;

/**
 * gpsMatched tells whether the device was located at a branch; forceBranch is the branch code to
 * select, or null.
 */
interface BranchCallback
{
    /**
     * FetchPatronCallback always passes a non-null gpsMatched, and passes a code only when
     * matched.
     */
    void onBranchResult(Boolean gpsMatched, String forceBranch);
}
