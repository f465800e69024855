/*
 * Holds a gateway API result that carries only a status enum, marked with Gson's @Expose.
 */
package hr.galbelix.noncontactdelivery.APIClasses;

import com.google.gson.annotations.Expose;

import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;

public class APISetStatusResult {
    @Expose(deserialize = true, serialize = true)
    public GatewayAPIResultStatus Status;
}
