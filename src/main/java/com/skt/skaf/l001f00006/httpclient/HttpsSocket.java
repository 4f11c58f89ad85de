/*
 * Sends HTTP POST requests over a raw TLS socket on port 443, writing the request line and headers
 * by hand and parsing the status line, headers and body from the stream. One socket stays open
 * between calls and is reused while the host does not change; a new host or a missing socket leads
 * to disconnect and then connect. Results, errors included, reach the caller only as Messages
 * posted to the Handler from setResponseHandler, with bytes under "RESPONSE" or text under
 * "ERROR", so that Handler must be set before performPost.
 */
package com.skt.skaf.l001f00006.httpclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS Socket Handler
 */
public class HttpsSocket {

	private final static String TAG = "TCA";
	private final static String SUBTAG = "[HttpsSocket] ";
	/**
	 * Null until setResponseHandler; connect and performPost dereference it on every path.
	 */
	private Handler mHandler = null;
	private Context mContext; //getUserAgent()
	private SSLContext mSslContext = null;
	private SSLSocketFactory mSslSocketFactory = null;
	/**
	 * Non-null means an open connection to mPrevHost; disconnect sets it back to null.
	 */
	private Socket mSocket = null;
	private InputStream mInstream = null;
	private OutputStream mOutstream = null;
	private DataInputStream mReader = null;	// reads no byte ahead of the body
	/**
	 * Set by connect before the attempt; the first call always connects anyway because mSocket
	 * starts null.
	 */
	private String mPrevHost;

	// HttpsSocket 생성
	public HttpsSocket(Context context) {

		mContext=context;
		mPrevHost="10.0.2.2";
		
		// HTTPS 설정 (시스템 기본 인증서 검증 사용)
		try {

			// Null key and trust managers select the platform defaults; on either exception the
			// failure is only logged and the factory stays null.
			mSslContext = SSLContext.getInstance("TLS");
			mSslContext.init(null, null, new SecureRandom());
			mSslSocketFactory = mSslContext.getSocketFactory();

		} catch (NoSuchAlgorithmException e) {

			Log.v(TAG, SUBTAG + "NoSuchAlgorithmException!!" + e.toString());
			
		} catch (KeyManagementException e) {
			
			Log.v(TAG, SUBTAG + "KeyManagementException!!" + e.toString());
		}
	}

	// HttpsSocket 메시지 핸들러 설정
	public void setResponseHandler(Handler handler) {
		mHandler = handler;
	}
	

	// HTTPS로 POST 요청을 보내고 응답을 핸들러로 전달한다.
	public void performPost(String url, byte[] data) {

		int len = url.length();

		String temp = url.substring(8, len);
		int index = temp.indexOf("/");
		String host = temp.substring(0, index);

		// temp has length len - 8, so dir runs to its end; in the example above dir is
		// substring(3, 5), "/c".
		String dir = temp.substring(index, len - 8);

		StringBuffer sb = new StringBuffer();

		byte[] readtemp = new byte[1024];

		boolean checked200OK = false;
		int bufferLength = 0;
		int receivedLength = 0;
		boolean isConnected = mSocket != null;
		
		sb.append("POST ");
		sb.append(dir);
		sb.append(" HTTP/1.1\n");
		sb.append("Content-Length: ");
		sb.append(data.length);
		sb.append("\n");
		sb.append("Host: ");
		sb.append(host);
		sb.append("\n");
		sb.append("Connection: Keep-Alive\n");
		// The server may answer with an interim 100 status first; the header loop below skips it.
		sb.append("Expect: 100-Continue\n");
		sb.append("Content-Type: application/x-skt-swap-content\n");
		sb.append("User-Agent: ");
		sb.append(getUserAgent());
		sb.append("\n\n");
		
		//새 호스트로 달라지거나 접속이 없으면 접속을 새로 한다.
		if(!host.equals(mPrevHost) || mSocket == null){
			
			disconnect();
			isConnected=connect(host);
			
		}
		
		// When connect fails it has already posted an ERROR message, so nothing further is sent.
		if(isConnected){
			try {
				byte[] header = sb.toString().getBytes();
				byte[] request = new byte[header.length + data.length];
				System.arraycopy(header, 0, request, 0, header.length);   
				System.arraycopy(data, 0, request, header.length, data.length);

				mOutstream.write(request);
				mOutstream.flush();

				String readline;

				// Ends at the first empty line after a 200 status line; the blank line after a 100
				// response does not end it because checked200OK is still false.
				do {
					readline = mReader.readLine();
					if (readline == null)
						throw new IOException("Unexpected end of stream");

					if (readline.contains("HTTP/1.1 200 OK"))
						checked200OK = true;
					else if (readline.startsWith("HTTP/") && !readline.contains(" 100 "))
						throw new IOException("HTTP error: " + readline);

					// The last Content-Length line wins; without one bufferLength stays 0 and the
					// body is empty.
					if (readline.contains("Content-Length")) {
						int readlinelen = readline.length();
						int idx = readline.indexOf(":");
						String tmp = readline.substring(idx + 1, readlinelen).trim();
						try {
							bufferLength = Integer.parseInt(tmp);
						} catch (NumberFormatException e) {
							throw new IOException("Invalid Content-Length: " + tmp);
						}
						if (bufferLength < 0) {
							throw new IOException("Invalid Content-Length: " + tmp);
						}
					}

				} while (!(checked200OK && readline.length() == 0));


				ByteArrayOutputStream received = new ByteArrayOutputStream();

				// Reads at most 1024 bytes per pass and never past the declared length; for 2500
				// bytes the reads ask for 1024, 1024 and 452.
				while (receivedLength < bufferLength) {
					int readLen = mReader.read(readtemp, 0,
							Math.min(readtemp.length, bufferLength - receivedLength));
					if (readLen < 0) {
						throw new IOException("Unexpected end of stream");
					}
					received.write(readtemp, 0, readLen);
					receivedLength += readLen;
				}

				byte[] readbuffer = received.toByteArray();
				
				Message message=mHandler.obtainMessage();
				Bundle bundle=new Bundle();
				bundle.putByteArray("RESPONSE",readbuffer);
				message.setData(bundle);
				mHandler.sendMessage(message);

			} catch (IOException e) {
				Log.v(TAG, SUBTAG+"IOException-performPost()"+e.toString());
				// Every IOException here, including a bad status line or Content-Length, yields a
				// single ERROR message; the socket is left open.
				Message message=mHandler.obtainMessage();
				Bundle bundle=new Bundle();
				bundle.putByteArray("ERROR","네트워크 에러 발생!-1".getBytes());
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
		}

	}

	
	
	/**
	 * SSL 접속 
	 * 
	 * @param host
	 * @return boolean
	 */
	private boolean connect(String host){
		// Recording the host first means a failed attempt still updates mPrevHost, but mSocket
		// stays null, so the next call tries again.
		mPrevHost=host;
		try {
			mSocket=mSslSocketFactory.createSocket(host,443);
			mInstream=mSocket.getInputStream();
			mOutstream=mSocket.getOutputStream();
		} catch (UnknownHostException e) {
			Log.e(TAG, SUBTAG+"UnknownHostException"+e.toString());
			Message message=mHandler.obtainMessage();
			Bundle bundle=new Bundle();
			bundle.putByteArray("ERROR","서버에 접속할 수 없습니다.(Unknown Host)".getBytes());
			message.setData(bundle);
			mHandler.sendMessage(message);
			return false;
			
		} catch (IOException e) {
			Log.e(TAG, SUBTAG+"IOException-connect()"+e.toString());
			Message message=mHandler.obtainMessage();
			Bundle bundle=new Bundle();
			bundle.putByteArray("ERROR","서버에 접속할 수 없습니다.".getBytes());
			message.setData(bundle);
			mHandler.sendMessage(message);
			return false;
		}
		
		// The reader wraps the socket's own stream, so header and body reads share one stream
		// position.
		mReader=new DataInputStream(mInstream);
		return true;
		
	}

	/**
	 * SSL 접속 해제
	 * 
	 */
	public void disconnect(){
		
		try {
			
			if(mInstream!=null){
				mInstream.close();
				mInstream=null;
			}
			
			if(mOutstream!=null){
				mOutstream.close();
				mOutstream=null;
			}
			
			if(mSocket!=null){
				mSocket.close();
				mSocket=null;
			}
			
		} catch (IOException e) {
			Log.v(TAG,SUBTAG+"IOException Exception-disconnect()"+e.toString());
		}
		
	}
	
	/**
	 * Same layout as in HttpHelper, but substring(3, 11) takes exactly eight tail characters, so
	 * positions 25 to 32 are filled and the length never changes; a number shorter than 11
	 * characters makes substring throw.
	 */
	private String getUserAgent(){
		
		TelephonyManager tmanager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuffer sbUserAgent = new StringBuffer
			("000000000000000000000000000000000;0;0;00;00;0000");
		String line1number = tmanager.getLine1Number();
		String line1numberHead = line1number.substring(0, 3);
		String line1numberTail = line1number.substring(3, 11);
		sbUserAgent.replace(0, 3, line1numberHead);
		sbUserAgent.replace(25, 33, line1numberTail);

		return sbUserAgent.toString();
	}
	
}
