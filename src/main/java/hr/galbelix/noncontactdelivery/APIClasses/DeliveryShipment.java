/*
 * Carries one shipment record as plain public fields. Each field has a getter and a setter that
 * only read or write that field, with no checks. Implementing Serializable lets the whole object
 * go through Java serialization, since every field is a primitive, a boxed number or a String.
 * Boxed fields can be null, while the float, int and boolean fields fall back to zero or false
 * when never set.
 */
package hr.galbelix.noncontactdelivery.APIClasses;

import java.io.Serializable;

public class DeliveryShipment implements Serializable {
    /**
     * Boxed Integer, so an unset number reads as null, which is distinct from zero.
     */
    public Integer MvmtNr;
    public String Name;
    public String Zipcode;
    public String Place;
    public String Street;
    public String Contact;
    /**
     * Both values are float, so decimal amounts such as 0.1 are stored only approximately.
     */
    public float RansomValue;
    public float ExWorkValue;

    /**
     * Primitive int, unlike the boxed IDs around it, so an unset count reads as 0 rather than
     * null.
     */
    public int PackageCount;

    public Integer DeliveryID;
    /**
     * The field name starts in lower case, unlike its neighbours, and its accessors are
     * getVfStatus and setVfStatus; any mapping by field name would look for vfStatus.
     */
    public Integer vfStatus;

    /**
     * Exposed through isCargo and setCargo, the bean-style names for a boolean property, rather
     * than getIsCargo.
     */
    public boolean IsCargo;
    public Integer Processed;
    public String SdglfdNrList;
    public String ParentSdglfdNr;

    public String Message;
    /**
     * This Status is a raw Integer, not the GatewayAPIResultStatus enum that the result wrappers
     * use, so the two cannot be compared directly.
     */
    public Integer Status;

    public Long MessageID;
    public String Signature;
    public String Info;
    public Integer SmsStatus;


    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getZipcode() {
        return Zipcode;
    }

    public void setZipcode(String zipcode) {
        Zipcode = zipcode;
    }

    public String getPlace() {
        return Place;
    }

    public void setPlace(String place) {
        Place = place;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String street) {
        Street = street;
    }

    public String getContact() {
        return Contact;
    }

    public void setContact(String contact) {
        Contact = contact;
    }

    public Integer getMvmtNr() {
        return MvmtNr;
    }

    public void setMvmtNr(Integer mvmtNr) {
        MvmtNr = mvmtNr;
    }

    public float getRansomValue() {
        return RansomValue;
    }

    public void setRansomValue(float ransomValue) {
        RansomValue = ransomValue;
    }

    public float getExWorkValue() {
        return ExWorkValue;
    }

    public void setExWorkValue(float exWorkValue) {
        ExWorkValue = exWorkValue;
    }

    public int getPackageCount() {
        return PackageCount;
    }

    public void setPackageCount(int packageCount) {
        PackageCount = packageCount;
    }

    public Integer getDeliveryID() {
        return DeliveryID;
    }

    public void setDeliveryID(Integer deliveryID) {
        DeliveryID = deliveryID;
    }

    public Integer getVfStatus() {
        return vfStatus;
    }

    public void setVfStatus(Integer vfStatus) {
        this.vfStatus = vfStatus;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public boolean isCargo() {
        return IsCargo;
    }

    public void setCargo(boolean cargo) {
        IsCargo = cargo;
    }

    public Integer getProcessed() {
        return Processed;
    }

    public void setProcessed(Integer processed) {
        Processed = processed;
    }

    public String getSdglfdNrList() {
        return SdglfdNrList;
    }

    public void setSdglfdNrList(String sdglfdNrList) {
        SdglfdNrList = sdglfdNrList;
    }

    public String getParentSdglfdNr() {
        return ParentSdglfdNr;
    }

    public void setParentSdglfdNr(String parentSdglfdNr) {
        ParentSdglfdNr = parentSdglfdNr;
    }

    public Integer getStatus() {
        return Status;
    }

    public void setStatus(Integer status) {
        Status = status;
    }

    public Long getMessageID() {
        return MessageID;
    }

    public void setMessageID(Long messageID) {
        MessageID = messageID;
    }

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public String getInfo() {
        return Info;
    }

    public void setInfo(String info) {
        Info = info;
    }

    public Integer getSmsStatus() {
        return SmsStatus;
    }

    public void setSmsStatus(Integer smsStatus) {
        SmsStatus = smsStatus;
    }
}
