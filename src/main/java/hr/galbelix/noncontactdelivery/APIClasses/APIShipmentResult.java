/*
 * Wraps a gateway status and one DeliveryShipment in Data. Unlike the sibling result classes,
 * Status has no @Expose, so a Gson instance that excludes unannotated fields would skip it.
 */
package hr.galbelix.noncontactdelivery.APIClasses;

import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;

public class APIShipmentResult {

    public GatewayAPIResultStatus Status;
    public DeliveryShipment Data;

    public GatewayAPIResultStatus getStatus() {
        return Status;
    }

    public void setStatus(GatewayAPIResultStatus status) {
        Status = status;
    }

    public DeliveryShipment getData() {
        return Data;
    }

    public void setData(DeliveryShipment data) {
        Data = data;
    }
}
