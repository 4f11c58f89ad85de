/*
 * Runs smart card I/O through a bound ISmartcard service and gathers the answers into one shared
 * result buffer. getInstance builds the single worker, whose constructor starts ServiceBinder, and
 * onServiceConnected later stores the proxy in static mCard. setCommandChain starts JobWorker,
 * which waits for that proxy and passes each parsed message to doJob. One-byte commands 0x00 and
 * 0x01 open a channel and read the ATR, or close it; longer commands are sent as APDUs. Each
 * outcome is added as a record that callers read with getResult once isJobEnded is true.
 */
package com.skt.skaf.l001f00006.ocmjob;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;

import com.skt.skaf.l001f00006.util.Utils;
import com.sktelecom.smartcard.ISmartcard;

public class OcmWorker implements ServiceConnection {
	private static final String TAG = "TCA";
	private static final String SUBTAG = "[OcmWorker] ";
	/**
	 * doJob returns this to make JobWorker skip the remaining messages. It lies far below the
	 * SMARTCARD_IO codes.
	 */
	private static final int JOB_STOP = -1000;

	/**
	 * connect, disconnect and transmit return these when the proxy is missing or a remote call
	 * fails. doJob treats any negative value as failure.
	 */
	public static final int SMARTCARD_IO_SUCCESS				=      0;
	public static final int SMARTCARD_IO_ERROR_OPEN_CHANNEL	    =     -1;
	public static final int SMARTCARD_IO_ALREADY_CONNECTED		=     -2;
	public static final int SMARTCARD_IO_ERROR_NOT_CONNECT		=     -3;
	public static final int SMARTCARD_IO_ERROR_TRANSMIT_BUFFER	=     -4;
	public static final int SMARTCARD_IO_ERROR_RESPONSE_BUFFER	=     -5;
	public static final int SMARTCARD_IO_ERROR_ATR_BUFFER		=     -6;
	public static final int SMARTCARD_IO_CARD_NOT_EXIST			=     -7;
	public static final int SMARTCARD_IO_ERROR_UNKNOWN			=     -8;
	
	/**
	 * Status byte written into each result record; doJob writes only the success and
	 * communication-error values.
	 */
	private static final byte MC_R_SUCCESS          = 0x30;
	private static final byte MC_R_COMMUNICATION_ERROR = 0x31;
	private static final byte MC_R_CARD_NOT_FOUND   = 0x33;
	private static final byte MC_R_CARD_POWER_OFF   = 0x36;
	
	/**
	 * An answer starting with 0x61 means more data waits and must be fetched with GET RESPONSE, as
	 * isThereCard does.
	 */
	private static final byte BYTE_READ_MORE 			    	= (byte)0x61;
	private static final byte BYTE_RESPONSE_LENGTH  	        = (byte)0x6C;
	
	private static final byte BYTE_TAG_FCI_TEMPLATE         = (byte)0xA5;
	private static final byte BYTE_PAYMENT_SYS_MASTER       = (byte)0xFF;
	private static final byte BYTE_PAYMENT_SYS_EXIST        = (byte)0x0F;
	private static final byte BYTE_PAYMENT_SYS_NOEXIST      = (byte)0x00;
	
	/**
	 * Volatile because the service callbacks set it while worker threads read it. Being static,
	 * every instance shares one proxy.
	 */
	private static volatile ISmartcard mCard	= null;
	   
	private Context context;
	private volatile boolean mIsBoundService = false;
	private boolean mIsJobEnded = false;
	private int mChannel = -1;

	private OcmMessageChain ocmMessageChain = null;
	private static OcmWorker ocmWorker = null;
	
	private boolean mUnable;

	/**
	 * Result Codes
	 */
	private static final byte[] RESULT_SUCCESS = {(byte)0x90, 0x00};
	private static final byte[] ERROR_LENGTH = {0x67, 0x00};
	private static final byte[] ERROR_P1P2 = {0x6A, (byte)0x86};
	private static final byte[] ERROR_NOT_FOUND_AID = {0x6A, (byte)0x88};
	
	/**
	 * Result buffer layout: byte 0 holds the tag 0x02, bytes 1-2 hold resultLen, and then one
	 * record follows per processed message. resultIdx is the next write position and starts at 3,
	 * past that prefix.
	 */
	private static byte[] result = null;
	private static int resultLen = 0;
	private static int resultIdx = 0;

	/**
	 * Singleton
	 */
	public static OcmWorker getInstance(Context context) {
		// Only the first call builds the worker and uses the context. Later calls keep the
		// existing binding but start a fresh result buffer, leaving mUnable as it was.
		if (ocmWorker == null) {
			ocmWorker = new OcmWorker(context);
		}
		else {
			result = new byte[256];
			resultLen = 0;
			resultIdx = 0;
			result[resultIdx] = 0x02;
			resultIdx += 3; // tag byte + 2 length bytes
		}
		return ocmWorker;
	}
	
	/**
	 * Clears the unable flag and starts an empty result buffer, dropping records from an earlier
	 * chain. The job-ended flag is left as it was.
	 */
	public void reset() {
		mUnable = false;
		
		result = new byte[256];
		resultLen = 0;
		resultIdx = 0;
		result[resultIdx] = 0x02;
		resultIdx += 3; // tag byte + 2 length bytes
	}
	
	public void destroy() {
		if(mCard != null){
			try {
				mCard.disconnect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private OcmWorker(Context context) {
		this.context = context.getApplicationContext();
		
		mUnable = false;

		result = new byte[256];
		resultLen = 0;
		resultIdx = 0;
		result[resultIdx] = 0x02;
		resultIdx += 3; // tag byte + 2 length bytes
		
		// Binding runs on its own thread because its retry loop sleeps. mCard only arrives later
		// through onServiceConnected, so it can still be null when the constructor returns.
		ServiceBinder sb = new ServiceBinder(this.context);
		sb.start();
		// go to onServiceConnected
	}
	
	private class ServiceBinder extends Thread {
		private Context context;
		
		public ServiceBinder(Context context) { 
			this.context = context; 
		}
		
		public void run() {
			// Makes up to ten bindService calls, one second apart. A true return ends the loop,
			// even though mCard only arrives with onServiceConnected.
			final int maxAttempts = 10;
			Intent intent = new Intent(ISmartcard.class.getName());
			intent.putExtra("myPid", android.os.Process.myPid());
			try {		        
		        for (int i=0; i<maxAttempts; i++) {
		        	mIsBoundService = context.bindService(intent, OcmWorker.this, Context.BIND_AUTO_CREATE);
		        	Thread.sleep(1000L);
	                if (mIsBoundService) {
	                	break;
	                }
		        }
	        }
	        catch (InterruptedException ie) {
	        	// Either failure marks the worker unable, which callers can check through
	        	// isUnable.
	        	mIsBoundService = false;
	        	mUnable = true;
	        	
	        	Log.v(TAG, SUBTAG +"ServiceBinder run() "+ ie.toString());
	        }
	        catch (SecurityException se) {
	        	mIsBoundService = false;
	        	mUnable = true;
	        	
	        	Log.v(TAG, SUBTAG +"ServiceBinder run() "+ se.toString());
	        }
		}
	}
	
	/**
	 * JobWorker reads the message count in its constructor, but doJob reads ocmMessageChain again
	 * for every message.
	 */
	public void setCommandChain(OcmMessageChain ocmchain) {
		this.ocmMessageChain = ocmchain;
		JobWorker jw = new JobWorker();
        jw.start();
        // go to doJob(i);
	}
	
	public boolean isJobEnded() {
		return mIsJobEnded;
	}
	
	public void setJobEnded(boolean jobEnded) {
		this.mIsJobEnded = jobEnded;
	}
	
	public boolean isUnable() {
		return mUnable;
	}
	
	public byte[] getResult() {
		// Returns the three-byte prefix plus every record so far. For example, one successful
		// 10-byte answer makes resultLen 16 and the returned copy 19 bytes.
		byte[] value = new byte[resultLen + 3];
		System.arraycopy(result, 0, value, 0, resultLen + 3);
		return value;
	}

	public boolean isThereCard(byte[] aid) {
		
		boolean ret = false;
		
		int _ret = 0;
		int lenaid = aid.length;
		
		// Builds an ISO 7816 SELECT by name: 00 A4 04 00, the AID length, then the AID. A 7-byte
		// AID gives a 12-byte command.
		byte[] cmd_select = new byte[lenaid + 5];
		byte[] cmd_read_more = {
				(byte)0x00, (byte)0xC0, (byte)0x00, (byte)0x00, (byte)0x00
		};
		
		cmd_select[0] = 0x00;
		cmd_select[1] = (byte)0xA4;
		cmd_select[2] = 0x04;
		cmd_select[3] = 0x00;
		cmd_select[4] = (byte)lenaid;
		
		for (int i=0; i<lenaid; i++) {
			cmd_select[i+5] = aid[i];
		}
		
		byte[] res = new byte[256];
		connect();
		_ret = transmit(cmd_select, res, (byte)mChannel);
		// When the first answer byte is 0x61, its second byte becomes the Le of the GET RESPONSE
		// command. A failed transmit leaves res zeroed, so no second command is sent.
		if(res[0] == BYTE_READ_MORE) {
			cmd_read_more[4] = res[1];
			_ret = transmit(cmd_read_more, res, (byte)mChannel);
		}
		disconnect();
		
		// Success needs at least two answer bytes ending in the status word 90 00. A negative or
		// short return leaves the result false.
		if (_ret >= 2 && res[_ret-2] == RESULT_SUCCESS[0] && res[_ret-1] == RESULT_SUCCESS[1]) {
			ret = true;
		}
		return ret;
	}

	// Binder connection
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Turns the binder into the ISmartcard proxy that every card call uses.
		mCard = ISmartcard.Stub.asInterface(service);
	}

	// Binder disconnection
	@Override
	public void onServiceDisconnected(ComponentName name) {
		if(mCard != null){
			try {
				mCard.disconnect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mCard = null;
		}
	}
	
	private class JobWorker extends Thread {
		/**
		 * Shared by every doJob call on this thread. Each answer is copied into result before the
		 * next message overwrites the buffer.
		 */
		private byte[] response = new byte[256];
		private int jobCount = 0;
		
		public JobWorker() {
			// The job count is fixed when the thread is created.
			jobCount = ocmMessageChain.getSize();
		}
		
		@Override
		public void run() {
			for (int i=0; i<jobCount; i++) {
				// Until the binding flag and the proxy are both set, the same index is tried again
				// at once, with no pause between tries.
				if (mIsBoundService && mCard != null) {
					try {
						int _ret = doJob(i, response);
						// The half-second pause follows every message, including one that returns
						// JOB_STOP.
						Thread.sleep(500L);
						if (_ret == JOB_STOP) {
							break;
						}
					}
					catch (InterruptedException ie) {
						Log.v(TAG, SUBTAG +"JobWorker run() "+ ie.toString());
						break;
					}
					catch (SecurityException se) {
						Log.v(TAG, SUBTAG +"JobWorker run() "+ se.toString());
						break;
					}
				}
				else {
					// not bound yet: retry the same job
					i = i -1;
				}
			}
			
			// Set after the loop ends, whether it finished, stopped or caught an exception.
			// setJobEnded is the only other writer.
			mIsJobEnded = true;
		}
	}
	
	/**
	 * Grows the buffer by doubling it, or to exactly the needed size if doubling is too small, so
	 * extra bytes fit from resultIdx on.
	 */
	private static void ensureResultCapacity(int extra) {
		if (result.length - resultIdx < extra) {
			result = Arrays.copyOf(result, Math.max(result.length * 2, resultIdx + extra));
		}
	}
	
	private int doJob(int idx, byte[] response) {
		int ret = 0;
		byte[] _buf;
		byte[] command = ocmMessageChain.getCommand(idx);
		
		// Reserves room for the largest record: six fixed bytes plus a full response buffer.
		ensureResultCapacity(response.length + 6);
		
		if (command.length == 1) {
			if (command[0] == 0x00) {
				// Open Channel
				ret = connect();
				// ret is the channel number or a negative code. A failure writes a record and
				// stops the chain only when b8 says no more messages follow. Otherwise it returns
				// the code without writing a record.
				if(ret < 0) {
					if (ocmMessageChain.getHeaderBit8(idx) == OcmMessageChain.HEADER_B8_NO_MORE) {
						// Set Result
						result[resultIdx++] = ocmMessageChain.getAppID(idx);
						// A record is the app id, two length bytes, the count, the header id plus
						// 0x40, and a status byte. Adding 0x40 sets the bit OcmMessageChain
						// decodes as b7. The length counts the header and status bytes, so it is 2
						// here and the record is 6 bytes.
						_buf = Utils.IntToBytesByBigEndian(2, 2);
						System.arraycopy(_buf, 0, result, resultIdx, 2);
						resultIdx = resultIdx + 2;
						result[resultIdx++] = ocmMessageChain.getNumMesg(idx);
						result[resultIdx++] = (byte)(ocmMessageChain.getHeaderMId(idx) + 0x40);
						result[resultIdx++] = MC_R_COMMUNICATION_ERROR;
						resultLen = resultLen + 6;

						ret = JOB_STOP;
					}
				}
				else {
					// Get ATR
					ret = getATR(response);
					if(ret < 0) {
						// Set Result
						result[resultIdx++] = ocmMessageChain.getAppID(idx);
						_buf = Utils.IntToBytesByBigEndian(2, 2);
						System.arraycopy(_buf, 0, result, resultIdx, 2);
						resultIdx = resultIdx + 2;
						result[resultIdx++] = ocmMessageChain.getNumMesg(idx);
						result[resultIdx++] = (byte)(ocmMessageChain.getHeaderMId(idx) + 0x40);
						result[resultIdx++] = MC_R_COMMUNICATION_ERROR;
						resultLen = resultLen + 6;
						if (ocmMessageChain.getHeaderBit8(idx) == OcmMessageChain.HEADER_B8_NO_MORE) {
							ret = JOB_STOP;
						}
					}
					else {
						// Set Result
						result[resultIdx++] = ocmMessageChain.getAppID(idx);
						// ret is taken as the ATR byte count, and the length covers those bytes
						// too. A 10-byte ATR gives a length of 12 and adds 16 to resultLen.
						_buf = Utils.IntToBytesByBigEndian(2, ret + 2);
						System.arraycopy(_buf, 0, result, resultIdx, 2);
						resultIdx = resultIdx + 2;
						result[resultIdx++] = ocmMessageChain.getNumMesg(idx);
						result[resultIdx++] = (byte)(ocmMessageChain.getHeaderMId(idx) + 0x40);
						result[resultIdx++] = MC_R_SUCCESS;
						System.arraycopy(response, 0, result, resultIdx, ret);
						resultIdx = resultIdx + ret;
						
						resultLen = resultLen + ret + 6;
					}
				}
			}
			else if (command[0] == 0x01) {
				// Close Channel
				ret = disconnect();
				
				// Set Result
				result[resultIdx++] = ocmMessageChain.getAppID(idx);
				_buf = Utils.IntToBytesByBigEndian(2, 2);
				System.arraycopy(_buf, 0, result, resultIdx, 2);
				resultIdx = resultIdx + 2;
				result[resultIdx++] = ocmMessageChain.getNumMesg(idx);
				result[resultIdx++] = (byte)(ocmMessageChain.getHeaderMId(idx) + 0x40);
				// A close always writes a record. Only a failing close on a message whose b8 says
				// no more follow stops the chain.
				if (ret < 0) {
					result[resultIdx++] = MC_R_COMMUNICATION_ERROR;
					if (ocmMessageChain.getHeaderBit8(idx) == OcmMessageChain.HEADER_B8_NO_MORE) {
						ret = JOB_STOP;
					}
				}
				else {
					result[resultIdx++] = MC_R_SUCCESS;
				}
				resultLen = resultLen + 6;
			}
		}
		else {
			// APDU
			ret = transmit(command, response, (byte)mChannel);
			
			// Set Result
			result[resultIdx++] = ocmMessageChain.getAppID(idx);
			// The APDU went to mChannel, the result of the last connect, so it uses the channel an
			// earlier message opened.
			if (ret < 0) {
				_buf = Utils.IntToBytesByBigEndian(2, 2);
				System.arraycopy(_buf, 0, result, resultIdx, 2);
				resultIdx = resultIdx + 2;
				result[resultIdx++] = ocmMessageChain.getNumMesg(idx);
				result[resultIdx++] = (byte)(ocmMessageChain.getHeaderMId(idx) + 0x40);
				result[resultIdx++] = MC_R_COMMUNICATION_ERROR;
				resultLen = resultLen + 6;
				if (ocmMessageChain.getHeaderBit8(idx) == OcmMessageChain.HEADER_B8_NO_MORE) {
					ret = JOB_STOP;
				}
			}
			else {
				_buf = Utils.IntToBytesByBigEndian(2, ret + 2);
				System.arraycopy(_buf, 0, result, resultIdx, 2);
				resultIdx = resultIdx + 2;
				result[resultIdx++] = ocmMessageChain.getNumMesg(idx);
				result[resultIdx++] = (byte)(ocmMessageChain.getHeaderMId(idx) + 0x40);
				result[resultIdx++] = MC_R_SUCCESS;
				System.arraycopy(response, 0, result, resultIdx, ret);
				resultIdx = resultIdx + ret;
				resultLen = resultLen + ret + 6;
			}
		}
		
		// update total length after the tag byte
		_buf = Utils.IntToBytesByBigEndian(2, resultLen);
		// Rewrites bytes 1-2 after every message, so the prefix matches the records written so
		// far.
		System.arraycopy(_buf, 0, result, 1, 2);
		
		return ret;
	}
	
	private int connect() {
		int errorCode = 0;
		if (mCard == null) {
			errorCode = SMARTCARD_IO_ERROR_NOT_CONNECT;
		}
		else {
			try {
				errorCode = mCard.connect();
				// The return value is stored as the channel whether it is a channel number or a
				// negative code.
				mChannel = errorCode;
			}
			catch (RemoteException e) {
				errorCode = SMARTCARD_IO_ERROR_UNKNOWN;
				Log.v(TAG, SUBTAG +"connect() Error : "+ e.toString());
			}
		}
		return errorCode;
	}
	
	private int disconnect() {
		int errorCode = 0;
		if (mCard == null) {
			return SMARTCARD_IO_ERROR_NOT_CONNECT;
		}
		try {
			errorCode = mCard.disconnect();
		} catch (RemoteException e) {
			errorCode = SMARTCARD_IO_ERROR_UNKNOWN;
			Log.v(TAG, SUBTAG +"disconnect() Error : "+ e.toString());
		}
		return errorCode;		
	}
	
	private int transmit(byte[] command, byte[] response, byte channel) {
		int errorCode = 0;
		if (mCard == null) {
			return SMARTCARD_IO_ERROR_NOT_CONNECT;
		}
		// Adds the channel number into the class byte; for example, 0x00 on channel 1 becomes
		// 0x01. The caller's array is changed in place and keeps the adjusted byte afterwards.
		command[0] = (byte) (command[0] + channel);
		try {
			errorCode = mCard.transmit(command, response);
		}
		catch (RemoteException e) {
			errorCode = SMARTCARD_IO_ERROR_UNKNOWN;
			Log.v(TAG, SUBTAG +"transmit() Error : "+ e.toString());
		}
		return errorCode;
	}
	
	private int getATR(byte[] atrbuf) {
		int errorCode = 0;
		try {
			// doJob calls this only after connect succeeded. The return value is used as the
			// number of ATR bytes written into atrbuf.
			errorCode = mCard.getATR(atrbuf);
		} catch (RemoteException e) {
			errorCode = SMARTCARD_IO_ERROR_UNKNOWN;
			Log.v(TAG, SUBTAG +"getATR() Error : "+ e.toString());
		}
		return errorCode;
	} 
}
