package hr.galbelix.noncontactdelivery.APIClasses;

import com.google.gson.annotations.Expose;

import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;

/**
 * Gson response for a signature status poll; Data holds the DeliveryStatus value, SmsStatus the
 * SMS progress and Signature the signature as a data URL.
 */
public class APISignatureInfoResult {
    @Expose(deserialize = true, serialize = true)
    public GatewayAPIResultStatus Status;

    public Integer Data;
    public Integer SmsStatus;
    public String Signature;
}
