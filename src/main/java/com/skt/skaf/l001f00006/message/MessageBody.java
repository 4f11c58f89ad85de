/*
 * Sends one message body through an Android Parcel, so it can cross process or component
 * boundaries. writeToParcel flattens every public field into the Parcel, and CREATOR builds a new
 * instance by reading the fields back. A Parcel carries no field names, so both sides must handle
 * the same fields in the same order with matching types. Adding, removing or reordering a field on
 * one side only shifts every later value.
 */
package com.skt.skaf.l001f00006.message;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageBody implements Parcelable {
    public byte cmdType;
    public byte flag;
    public byte[] appVer;
    public byte[] appIdx;
    public byte encoding;
    public byte numScheduledItems;
    public String[] strScheduledItem;
    public byte currItemPosition;
    public byte currItemStatus;
    public byte inputSecurity;
    public int minInputLen;
    public int maxInputLen;
    public int moduleNum;
    public String jobTitle;
    public String displayString;
    public byte[] command;

    @Override
    public int describeContents() {
        // Zero declares that the flattened contents hold no file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Byte and string arrays are written with their length, so a null array comes back as null
        // through the matching create calls.
        dest.writeByte(cmdType);
        dest.writeByte(flag);
        dest.writeByteArray(appVer);
        dest.writeByteArray(appIdx);
        dest.writeByte(encoding);
        dest.writeByte(numScheduledItems);
        dest.writeStringArray(strScheduledItem);
        dest.writeByte(currItemPosition);
        dest.writeByte(currItemStatus);
        dest.writeByte(inputSecurity);
        dest.writeInt(minInputLen);
        dest.writeInt(maxInputLen);
        dest.writeInt(moduleNum);
        dest.writeString(jobTitle);
        dest.writeString(displayString);
        dest.writeByteArray(command);
    }
    public static final Parcelable.Creator<MessageBody> CREATOR = new Parcelable.Creator<MessageBody>() {
        @Override
        public MessageBody createFromParcel(Parcel source) {
            // Each read below pairs with the write at the same position in writeToParcel. A
            // mismatched type, such as readByte for one of the int fields, would misalign every
            // field after it.
            MessageBody msg = new MessageBody();
            msg.cmdType = source.readByte();
            msg.flag = source.readByte();
            msg.appVer = source.createByteArray();
            msg.appIdx = source.createByteArray();
            msg.encoding = source.readByte();
            msg.numScheduledItems = source.readByte();
            msg.strScheduledItem = source.createStringArray();
            msg.currItemPosition = source.readByte();
            msg.currItemStatus = source.readByte();
            msg.inputSecurity = source.readByte();
            msg.minInputLen = source.readInt();
            msg.maxInputLen = source.readInt();
            msg.moduleNum = source.readInt();
            msg.jobTitle = source.readString();
            msg.displayString = source.readString();
            msg.command = source.createByteArray();
            return msg;
        }
        @Override
        public MessageBody[] newArray(int size) {
            return new MessageBody[size];
        }
    };
}
