package hr.galbelix.noncontactdelivery.Enums;

/**
 * Result status of every gateway API reply, read by Gson from the reply's "Status" name.
 */
public enum GatewayAPIResultStatus {
    OK,
    ERROR
}
