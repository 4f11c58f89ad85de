/*
 * Splits one command byte array into at most ten messages and gives access to each message's
 * application id, count byte, decoded header fields and APDU by index. The constructor copies the
 * input and parses it at once, so the getters work from construction on. They throw
 * IndexOutOfBoundsException for an index at or past getSize(). Each message is an id byte, a
 * two-byte length, a count byte, a header byte, and then length minus one APDU bytes.
 */
package com.skt.skaf.l001f00006.ocmjob;

import com.skt.skaf.l001f00006.util.Utils;

import java.util.ArrayList;

public class OcmMessageChain {
	private static final String TAG = "TCA";
	private static final String SUBTAG = "[OcmMessageChain] ";
	/**
	 * Upper bound on the messages taken from one command; any bytes after the tenth message are
	 * ignored.
	 */
	private static final int MAX_DATACM_CHAIN = 10;

	/**
	 * The header byte packs a top bit (b8), the next bit (b7) and a six-bit message id. The
	 * constants below name values of those three parts.
	 */
	public static final byte HEADER_B7_REQUEST = 0;
	public static final byte HEADER_B7_RESPONSE = 1;
	public static final byte HEADER_B8_NO_MORE = 0;
	public static final byte HEADER_B8_CONTINUE = 1;
	public static final byte HEADER_MID_ACTIVATION = 0;
	public static final byte HEADER_MID_DEACTIVATION = 1;
	public static final byte HEADER_MID_CASE1_APDU = 2;
	public static final byte HEADER_MID_CASE2_APDU = 3;
	public static final byte HEADER_MID_CASE3_APDU = 4;
	public static final byte HEADER_MID_CASE4_APDU = 5;
	public static final byte HEADER_MID_CASE3_APDU_CONSOLEINPUT = 6;
	public static final byte HEADER_MID_CASE4_APDU_CONSOLEINPUT = 7;
	public static final byte HEADER_MID_GET_CHANNEL = 11;
	public static final byte HEADER_MID_CONSOLEINPUT = 32;
	public static final byte HEADER_MID_CONSOLEOUTPUT = 33;
	public static final byte HEADER_MID_CLEARBUFFER = 34;
	
	public static final byte APPID_OCM_IF = 0;
	public static final byte APPID_EMV = 1;
	public static final byte APPID_OKCASHBAG = 4;
	public static final byte APPID_VISACASH = 5;
	
	private ArrayList<DataCM> listDataCM = new ArrayList<DataCM>();
	private byte[] command = null;
	
	/**
	 * Constructor OcmMessageChain
	 * @param bcmd Command Byte Array
	 */
	public OcmMessageChain(byte[] bcmd) {
		command = new byte[bcmd.length];
		System.arraycopy(bcmd, 0, command, 0, bcmd.length);
		makeArrayListDataCM();
	}
	
	public int getSize() {
		return this.listDataCM.size();
	}
	
	public byte[] getCommand(int idx) {
		return listDataCM.get(idx).apdu;
	}
	
	public byte getNumMesg(int idx) {
		return listDataCM.get(idx).numMesg;
	}

	public byte getHeaderMId(int idx) {
		return listDataCM.get(idx).header_mID;
	}

	public byte getAppID(int idx) {
		return listDataCM.get(idx).appID;
	}

	public byte getHeaderBit8(int idx) {
		return listDataCM.get(idx).header_b8;
	}

	/**
	 * create each message list
	 */
	private void makeArrayListDataCM() {
		
		int _index = 0;
		for (int i=0; i<MAX_DATACM_CHAIN; i++) {
			// Five bytes is the fixed part of a message: id, two length bytes, count and header. A
			// shorter tail ends parsing.
			if (command.length - _index < 5) {
				break;
			}
			DataCM data = new DataCM();
			
			data.appID = command[_index];
			++_index;
			data.lenMesg = Utils.BytesToIntByBigEndian(command, _index, 2);
			_index = _index + 2;
			// The length counts the header byte plus the APDU, so a length of 3 leaves a two-byte
			// APDU. A length of 0 gives -1.
			data.lenApdu = data.lenMesg - 1;
			data.numMesg = command[_index];
			++_index;
			data.header = command[_index];
			++_index;
			
			// A negative APDU length, or one that runs past the input, drops this message and
			// stops parsing. Messages parsed earlier are kept.
			if (data.lenApdu < 0 || data.lenApdu > command.length - _index) {
				break;
			}
			if (data.lenApdu > 0) {
				data.apdu = new byte[data.lenApdu];
				System.arraycopy(command, _index, data.apdu, 0, data.lenApdu);
				_index = _index + data.lenApdu;
			}
			else if (data.lenApdu == 0) {
				data.apdu = new byte[1];
				data.apdu[0] = data.header;
			}
			listDataCM.add(data);
			
			// Unsigned header value 0..255; for example, header 0x85 reads as 133.
			int _temp = data.header & 0xFF;
			// Splitting 0x85 (133): b8 is 133>>>7 = 1, b7 is (133>>>6)&1 = 0, and the id is
			// 133&0x3F = 5, the CASE4 APDU value. These fields are set after add(), but the list
			// holds the same object, so the getters see them.
			data.header_b8 = (byte)(_temp >>> 7);
			data.header_b7 = (byte)((_temp >>> 6) & 1);
			data.header_mID = (byte)(_temp & 0x3F);
			// A count byte of zero marks the last message, even when input bytes remain.
			if (data.numMesg == 0) {
				break;
			}
		}
	}
		
	/**
	 * Message Data Class
	 */
	private class DataCM {
		private byte appID = 0;
		private int lenMesg = 0;
		private int lenApdu = 0;
		private byte numMesg = 0;
		private byte header = 0;
		private byte header_b8 = 0;
		private byte header_b7 = 0;
		private byte header_mID = 0;
		private byte[] apdu = null;
	}
}
