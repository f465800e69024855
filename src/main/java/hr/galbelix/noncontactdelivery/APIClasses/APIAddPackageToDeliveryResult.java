/*
 * Holds a gateway API result: a validity flag, a message, a status enum and a nullable Integer
 * package count.
 */
package hr.galbelix.noncontactdelivery.APIClasses;

import com.google.gson.annotations.Expose;

import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;

public class APIAddPackageToDeliveryResult {
    public boolean IsValid;
    public String Message;
    @Expose(deserialize = true, serialize = true)
    public GatewayAPIResultStatus Status;
    public Integer PackageCount;
}
