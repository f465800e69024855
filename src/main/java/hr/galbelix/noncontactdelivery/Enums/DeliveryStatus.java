package hr.galbelix.noncontactdelivery.Enums;

/**
 * Signature status of a contactless delivery, as the server sends it. ShipmentActivity compares
 * the values by their order: None &lt; SMSSending &lt; WaitingSignature &lt;
 * SignatureConfirmed, SignatureDeclined &lt; SMSError.
 */
public enum DeliveryStatus {
    None(-1),
    SMSSending(2),
    WaitingSignature(3),
    SignatureConfirmed(4),
    SignatureDeclined(5),
    SMSError(6);

    private final int value;

    DeliveryStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
