/*
 * Holds five header fields and sends them through an Android Parcel, with writeToParcel and
 * CREATOR handling the fields in the same order.
 */
package com.skt.skaf.l001f00006.message;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageHeader implements Parcelable {
    public byte msg;
    public int sequence;
    public byte msgResultCode;
    public byte terminationFlag;
    public String retUrl;

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(msg);
        dest.writeInt(sequence);
        dest.writeByte(msgResultCode);
        dest.writeByte(terminationFlag);
        dest.writeString(retUrl);
    }
    public static final Parcelable.Creator<MessageHeader> CREATOR = new Parcelable.Creator<MessageHeader>() {
        @Override
        public MessageHeader createFromParcel(Parcel source) {
            // Fields are read in the exact order writeToParcel wrote them. Changing one side alone
            // corrupts the rest of the header.
            MessageHeader header = new MessageHeader();
            header.msg = source.readByte();
            header.sequence = source.readInt();
            header.msgResultCode = source.readByte();
            header.terminationFlag = source.readByte();
            header.retUrl = source.readString();
            return header;
        }
        @Override
        public MessageHeader[] newArray(int size) {
            return new MessageHeader[size];
        }
    };
}
