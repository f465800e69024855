/*
 * Holds a gateway API result: a status enum, a message, a nullable Integer Data and a nullable
 * Boolean HasManualInput flag.
 */
package hr.galbelix.noncontactdelivery.APIClasses;

import com.google.gson.annotations.Expose;

import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;

public class APIAuthenticateUserResult {
    @Expose(deserialize = true, serialize = true)
    public GatewayAPIResultStatus Status;

    public String Message;
    public Integer Data;
    public Boolean HasManualInput;
}
