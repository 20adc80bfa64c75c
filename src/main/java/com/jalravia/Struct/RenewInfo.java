/*
 * Holds a set of string values and a list of nested detail entries, and lets both travel between
 * Android components as a Parcelable. Writing and reading are split between writeToParcel and the
 * Parcel constructor, which must walk the same values in the same order for an instance to come
 * back intact.
 */
package com.jalravia.Struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RenewInfo implements Parcelable {

    /**
     * Android calls this to rebuild instances from a parcel, going through the protected Parcel
     * constructor; newArray only allocates empty slots.
     */
    public static final Parcelable.Creator<RenewInfo> CREATOR = new Parcelable.Creator<RenewInfo>() {
        @Override
        public RenewInfo createFromParcel(Parcel in) {
            return new RenewInfo(in);
        }

        @Override
        public RenewInfo[] newArray(int size) {
            return new RenewInfo[size];
        }
    };

    public String Status;
    public String IMEICODE;
    public String PaymentSeviceName;
    public String PaymentEnable;
    public String Currency;
    public String Description;
    public String EDate;
    public ArrayList<RenewDetail> renewDetailList = new ArrayList<>();

    /**
     * Reads back the five strings and then the list in exactly the order writeToParcel wrote them;
     * moving or adding a read on one side without the other shifts every later value into the
     * wrong field.
     */
    protected RenewInfo(Parcel in) {
        Status = in.readString();
        IMEICODE = in.readString();
        PaymentSeviceName = in.readString();
        PaymentEnable = in.readString();
        Currency = in.readString();
        Description = in.readString();
        // The RenewDetail class loader lets the list's Parcelable elements be found and recreated
        // through RenewDetail.CREATOR; the result replaces the empty list set at the field.
        renewDetailList = in.readArrayList(RenewDetail.class.getClassLoader());
    }

    /**
     * The argument order differs from the field order, with EDate before the list and the
     * description last; the list is kept as the same object the caller passed in.
     */
    public RenewInfo(String status, String IMEICODE, String paymentSeviceName, String paymentEnable, String currency, String EDate, ArrayList<RenewDetail> renewDetailList, String description) {
        Status = status;
        this.IMEICODE = IMEICODE;
        PaymentSeviceName = paymentSeviceName;
        PaymentEnable = paymentEnable;
        Currency = currency;
        this.EDate = EDate;
        this.Description = description;
        this.renewDetailList = renewDetailList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(Status);
        parcel.writeString(IMEICODE);
        parcel.writeString(PaymentSeviceName);
        parcel.writeString(PaymentEnable);
        parcel.writeString(Currency);
        parcel.writeString(Description);
        // Each RenewDetail is written as a Parcelable, so reading it back depends on
        // RenewDetail.CREATOR.
        parcel.writeList(renewDetailList);
    }

    public static class RenewDetail implements Parcelable {

        public static final Parcelable.Creator<RenewDetail> CREATOR = new Parcelable.Creator<RenewDetail>() {
            @Override
            public RenewDetail createFromParcel(Parcel in) {
                return new RenewDetail(in);
            }

            @Override
            public RenewDetail[] newArray(int size) {
                return new RenewDetail[size];
            }
        };

        public String RenewType;
        public String Name;
        public String Price;
        public String Descriptions;

        public RenewDetail(String renewType, String name, String price, String descriptions) {
            RenewType = renewType;
            Name = name;
            Price = price;
            Descriptions = descriptions;
        }

        /**
         * Must mirror writeToParcel below: RenewType, Name, Price, Descriptions, in that order.
         */
        protected RenewDetail(Parcel in) {
            RenewType = in.readString();
            Name = in.readString();
            Price = in.readString();
            Descriptions = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(RenewType);
            parcel.writeString(Name);
            parcel.writeString(Price);
            parcel.writeString(Descriptions);
        }
    }

}
