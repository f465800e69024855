/*
 * Holds a gateway API result: a status enum and a nullable Long payload in Data.
 */
package hr.galbelix.noncontactdelivery.APIClasses;

import com.google.gson.annotations.Expose;

import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;

public class APIAskSignatureResult {
    @Expose(deserialize = true, serialize = true)
    public GatewayAPIResultStatus Status;

    public Long Data;
}
