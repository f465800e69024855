package hr.galbelix.noncontactdelivery.Enums;

/**
 * Activity result codes passed between the screens; Scanned is also a request code. None of them
 * may be RESULT_OK (-1) or RESULT_CANCELED (0).
 */
public enum ResponseCode {
    Scanned(1),
    Processed(2),
    AlreadyProcessed(3),
    AlreadyProcessedPackage(4),
    InvalidMvmtr(5),
    ERROR_PROCESSING(6);

    private final int value;

    ResponseCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
