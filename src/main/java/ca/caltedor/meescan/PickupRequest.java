package ca.caltedor.meescan;

import java.util.Date;

/**
 * A curbside pickup request: status 0 received, 1 in progress, 2 in delivery, 3 completed,
 * 4 cancelled.
 */
class PickupRequest
{
    final int status;
    /**
     * Each of these dates may stay null.
     */
    Date createdAt;
    Date inProgressAt;
    Date inDeliveryAt;
    Date completedAt;
    Date cancelledAt;
    String cancellationMessage;

    PickupRequest(int status)
    {
        this.status = status;
    }
}
