/*
 * Runs a provisioning job against a remote server and reports the result to whoever launched it.
 * onCreate gets a job description and an init URL from one of several launch routes, maps symbolic
 * URL names to fixed INIT URLs, and splits the description into applet ID, issuer code and
 * operation. Each server response is parsed by mNetHandler and its bodies are appended to
 * mBodylist. performJob then walks those bodies from mCurrStep on a worker thread, adding results
 * to mResMessage, handing OCM commands to OcmWorker and posting view or dialog changes to
 * mViewHandler. When the bodies run out, mJobHandler either posts the collected results to the
 * header's return URL for another round, or ends the activity. State such as mCurrStep, mIsJobEnd
 * and mIsOcmJobWorking is shared between the UI thread and the job thread.
 */
package com.skt.skaf.l001f00006;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.skt.skaf.l001f00006.httpclient.HttpHelper;
import com.skt.skaf.l001f00006.httpclient.HttpsSocket;
import com.skt.skaf.l001f00006.message.MessageBody;
import com.skt.skaf.l001f00006.message.MessageHeader;
import com.skt.skaf.l001f00006.message.TCMessage;
import com.skt.skaf.l001f00006.ocmjob.OcmMessageChain;
import com.skt.skaf.l001f00006.ocmjob.OcmWorker;
import com.skt.skaf.l001f00006.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;

public class MainActivity extends Activity {
	public static final boolean DEBUG					= false;
	/**
	 * Bundle key under which the network layer delivers the raw response body that mNetHandler
	 * parses into a TCMessage.
	 */
	public static final String KEY_RESPONSE			= "RESPONSE";
	/**
	 * Bundle key for an error payload; when present, mNetHandler shows it as a KSC5601-decoded
	 * message and cancels instead of parsing a response.
	 */
	public static final String KEY_ERROR				= "ERROR";
	private static final String TAG						= "TCA";
	private static final String SUBTAG					= "[MainActivity] ";
	/**
	 * These three keys serve as intent extra names for the tcafromapp scheme and as parameter
	 * names of the form NAME=value in the tca web URI.
	 */
	private static final String KEY_VIEW_TYPE			= "VIEW_TYPE";
	private static final String KEY_JOB_DESCRIPTION	= "JOB_DESCRIPTION";
	private static final String KEY_HTTP_OPEN_URL		= "HTTP_OPEN_URL";
	
	public static final int VIEW_TYPE_A			= 1;
	
	/**
	 * View states held in mCurrViewStatus; MSG_CHANGE_VIEW uses them to choose between an OK
	 * dialog, a yes/no dialog or a plain view switch.
	 */
	private static final int VIEW_DEFAULT			= 0;
	private static final int VIEW_DISPLAY_SYS		= 1;
	private static final int VIEW_DISPLAY			= 2;
	private static final int VIEW_DISPLAY_YN		= 3;
	private static final int VIEW_NET_PROGRESS		= 4;
	
	/**
	 * Symbolic URL names a caller may pass; onCreate swaps them for fixed INIT URLs, and any other
	 * value is used as a literal URL.
	 */
	private static final String CAMS_REAL_SSL		= "CAMS_REAL_SSL";
	private static final String CAMS_TEST_SSL		= "CAMS_TEST_SSL";

	private static final String CAMS_REAL			= "CAMS_REAL";
	private static final String CAMS_TEST			= "CAMS_TEST";
	private static final String URL_SSL_INIT_REAL	= "https://203.0.113.10/sdls/wappld/INIT";
	private static final String URL_SSL_INIT_TEST	= "https://203.0.113.20/sdls/wappld/INIT";
	private static final String URL_INIT_REAL		= "http://203.0.113.10/dls/wappld/INIT";
	private static final String URL_INIT_TEST		= "http://203.0.113.20/dls/wappld/INIT";

	private static final String URL_CHIP_BASIC_INFO		= "http://203.0.113.30/tch/wireless/sk2/tca/reqChipBasicInfo.jsp?nextId=CHT01";
	
	public static final String dummyPhonenum				= "01000000000";
	public static final boolean DUMMY_PHONENUM			= false;
	
	private DefaultView mDefaultView;
	
	private DisplaySysView mDisplaySysView;
	private NetProgressView mNetProgressView;
	/**
	 * mCurrView is the view redrawn on invalidate messages; mNextView becomes current on
	 * MSG_CHANGE_VIEW when the status is not a dialog state.
	 */
	private TCAView mCurrView;
	private TCAView mNextView;
	private int mCurrViewStatus;
	/**
	 * Status saved by performResponse before a network round trip and restored by mNetHandler when
	 * the reply arrives.
	 */
	private int mPrevViewStatus;
	private Thread mResponseThread;
	private HttpsSocket mHttpsSocket;
	/**
	 * Bodies from every response are appended and never cleared, so mCurrStep and mTotalStep index
	 * one running list across rounds.
	 */
	private ArrayList<MessageBody> mBodylist = new ArrayList<MessageBody>();
	private OcmWorker mOcmJobWorker;
	private OcmMessageChain mOcmMsgChain;
	private Thread mPerformJobThread;
	
	private Context mContext;
	private boolean bIsPause = false;
	private boolean bIsJobPending = false;	// a job step stopped by onPause, for onResume
	private boolean bIsStartJob = false;
	
	private int mCurrStep;
	private int mTotalStep;
	private boolean mIsJobEnd;
	private boolean mIsOcmJobWorking;	// waiting for the OCM worker
	
	private MessageHeader mHeader;
	private TCMessage mResMessage;
	private String mJobDescription;
	private String mHttpOpenUrl;
	private boolean mIsSSL;
	
	private String mDialogText;
	
	private String mViewType;
	private int mFromWhere;
	/**
	 * Message codes for mJobHandler, which is posted to from the job thread.
	 */
	private static final int JOB_EXIT		= 4096;
	private static final int JOB_SERVICE_ERROR		= 4097;
	private static final String SCHEME_WEB		= "tca";
	private static final String SCHEME_APP		= "tcafromapp";
	/**
	 * Parameter file read for the TCA_WAP_ACTION launch and deleted after a successful parse.
	 */
	private static final String FILE_PATH_WAP_POUCH = "/data/skaf/share/PouchIN.dat";
	
	/**
	 * Launch route, which decides how JOB_EXIT hands back the return URL or a result.
	 */
	private static final int FROM_APP = 1,
							FROM_WEB 	= 2,
							FROM_WAP	= 3;
	
	private String mIssuerCode;
	private String mChipAppletID;
	
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Codes the views and the job thread send to mViewHandler.
	 */
	public static final int MSG_DISPLAYSYS_INVALIDATE = 8195,
							MSG_NETPROGRESS_INVALIDATE	= 8196,
							MSG_CHANGE_VIEW = 8197;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mContext = this;
		bIsStartJob = false;
		bIsPause = false;
		mResponseThread = null;
		mPerformJobThread = null;

		
		Intent intent = getIntent();
		// Each of the checks below ends through the exit dialog, so the activity stays up until
		// the user confirms.
		if(intent == null)
		{
			String strMessage = "비정상적으로 실행되었습니다. 프로그램을 종료합니다.";
			showExitDialog(strMessage);
			return;
		}
			
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String phoneNumber = telManager.getLine1Number();
		// The number itself is not kept; a missing number or one shorter than 11 characters stops
		// the launch.
		if(phoneNumber == null || phoneNumber.length() < 11)
		{
			String strMessage = "전화번호 조회에 실패하였습니다. 프로그램을 종료합니다.";
			showExitDialog(strMessage);
			return;
		}
		
		ConnectivityManager mgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = mgr.getActiveNetworkInfo();
		if(netInfo == null || !netInfo.isConnected())
		{
			String strMessage = "네트워크를 사용할 수 없습니다. 네트워크 접속 환경을 확인하여 주세요.";
			showExitDialog(strMessage);
			return;
		}
		
		// With no scheme, the action picks the route: TCA_APP_ACTION reads a byte extra,
		// TCA_WAP_ACTION reads the parameter file. With TCA_APP_ACTION and no extra, both
		// parameters stay null and the checks below finish the activity.
		String scheme = intent.getScheme();
		if(scheme == null)
		{
			String action = intent.getAction();
			
			if(action.equals("TCA_APP_ACTION")) {
				mFromWhere = FROM_APP;
				byte[] byteParameter = intent.getByteArrayExtra("com.skt.skaf.COL.URI");
				String strParameter = byteParameter == null ? null : new String(byteParameter);
				if(strParameter != null)
				{
					if(!getParamsCalledFromApp(strParameter)) {
						setResult(0);
						finish();
						
						return;
					}
				}
			} else if (action.equals("TCA_WAP_ACTION")) {
				mFromWhere = FROM_WAP;
				if(!getParamsCalledFromWap()) {
					setResult(0);
					finish();
					
					return;
				}
			}
		} else {
			
			// The tcafromapp scheme carries the parameters as plain string extras, with no
			// validation here.
			if(scheme.equals(SCHEME_APP))	{
				mFromWhere = FROM_APP;
				mJobDescription = intent.getStringExtra(KEY_JOB_DESCRIPTION);
				mHttpOpenUrl = intent.getStringExtra(KEY_HTTP_OPEN_URL);
				mViewType = intent.getStringExtra(KEY_VIEW_TYPE);
			} else if(scheme.equals(SCHEME_WEB)) {
				mFromWhere = FROM_WEB;
				String strParam = intent.getDataString();
				if(!getParamsCalledFromWeb(strParam)) {
					setResult(0);
					finish();
					
					return;
				}
			} else {
				setResult(0);
				finish();
				
				return;
			}
		}
		
		// Both parameters are required on every route before any network work starts.
		if(mJobDescription == null)
		{
			setResult(0);
			finish();
			return;
		}
		else if(mHttpOpenUrl == null)
		{
			setResult(0);
			finish();
			return;
		}
		else
		{
			if(mHttpOpenUrl.equals(CAMS_REAL_SSL)) {
				mHttpOpenUrl = URL_SSL_INIT_REAL;
			} else if (mHttpOpenUrl.equals(CAMS_TEST_SSL)) {
				mHttpOpenUrl = URL_SSL_INIT_TEST;
			} else if (mHttpOpenUrl.equals(CAMS_REAL)) {
				mHttpOpenUrl = URL_INIT_REAL;
			} else if (mHttpOpenUrl.equals(CAMS_TEST)) {
				mHttpOpenUrl = URL_INIT_TEST;
			}
			
			if(mHttpOpenUrl.indexOf("https://") >= 0) {
				mIsSSL = true;
			} else {
				mIsSSL = false;
			}
		}
		
		// Three parts, e.g. "A0B1C200-INSTALL-X": the applet ID is the first part minus its last
		// two characters ("A0B1C2"), the operation is "INSTALL" and the issuer is "00". Four
		// parts, e.g. "A0B1C2-00IC-INSTALL-X": the description is rebuilt as "A0B1C200-INSTALL-X",
		// the issuer is "IC", the applet ID is "A0B1C2" and the operation is "INSTALL".
		String [] temp = mJobDescription.split("-");
		if(temp != null)
		{
			if(temp.length == 3) {
				mIssuerCode = "00";
				mChipAppletID = temp[0].substring(0, temp[0].length() - 2);
				mOperation = temp[1];
			} else if (temp.length == 4 && temp[1].length() >= 4) {
				// second part carries two more job-description characters followed by the issuer code
				StringBuffer tempSb = new StringBuffer(temp[0]);
				tempSb.append(temp[1].substring(0, 2)).append("-").append(temp[2]).append("-").append(temp[3]);
				mJobDescription = tempSb.toString();
				
				mIssuerCode = temp[1].substring(2, 4);
				mChipAppletID = temp[0];
				mOperation = temp[2];
				

			} else {
				setResult(0);
				finish();
				return;
			}
		}
		else
		{
			setResult(0);
			finish();
			return;
		}
		
		mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
		// A full wake lock keeps the screen and CPU on for the whole job; only onDestroy releases
		// it.
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "MyTagForTCAMain");	// FIXME - deprecated
		mWakeLock.acquire();
		
		// Views must exist before startJob, because startJob freezes mDefaultView and
		// performResponse drives the progress views.
		makeViews();
		startJob();
	}
	
	/**
	 * The result is set to 0 before the dialog appears; the activity finishes only from the
	 * button.
	 */
	private void showExitDialog(String msg)
	{
		setResult(0);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog
			.setTitle("알림")
			.setMessage(msg)
			.setNeutralButton("확인",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					finish();
				}
			})
			.show();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Releases the OCM worker, wake lock, socket and views, then System.exit ends the process,
		// so any job or network thread still running stops with it.
		if(mOcmJobWorker != null)
		{
			mOcmJobWorker.destroy();
			mOcmJobWorker = null;
		}
		
		if(mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
		
		if(mPowerManager != null)
		{
			mPowerManager = null;
		}
		
		if(mHttpsSocket != null)
		{
			mHttpsSocket.disconnect();
			mHttpsSocket = null;
		}
		
		if(mDefaultView != null)
		{
			mDefaultView.terminate();
			mDefaultView = null;
		}

		if(mDisplaySysView != null)
		{
			mDisplaySysView.terminate();
			mDisplaySysView = null;
		}
		
		if(mNetProgressView != null)
		{
			mNetProgressView.terminate();
			mNetProgressView = null;
		}
		
		System.exit(0);
	}
	
	@Override
	protected void onPause()
	{
		// Set first, so performJob calls made while paused only mark the job as pending.
		bIsPause = true;
		
		setResult(0);
		
		// Interrupt and join block the UI thread until the thread returns; the network thread
		// checks the interrupt flag only before posting.
		if(mResponseThread != null && mResponseThread.isAlive()) {
			mResponseThread.interrupt();
			try {
				mResponseThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(mPerformJobThread != null && mPerformJobThread.isAlive()) {
			mPerformJobThread.interrupt();
			
			try {
				mPerformJobThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Records whether the job thread stopped before reaching an end point, so onResume can
			// restart it from mCurrStep.
			bIsJobPending = !mIsJobEnd;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		bIsPause = false;
		// Restarts a job deferred by onPause or by a performJob call made while paused.
		if(bIsJobPending) {
			bIsJobPending = false;
			performJob();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Back is ignored, so the user cannot leave in the middle of a job.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	/**
	 * Result for in-app callers: for INSTALL it is 0 when isThereCard reports false for the applet
	 * ID, for DELETE 0 when it reports true. Any other operation or outcome gives -1.
	 */
	private int getJobResultInCaseFromApp()
	{
		int ret = -1;
		if (mOcmJobWorker == null) {
			return 0;	// no OCM command ran: the USIM was never reached, so nothing is confirmed
		}
		if (!mOperation.equals("INSTALL")) {
			if(mOperation.equals("DELETE")) {
				if(mOcmJobWorker.isThereCard(Utils.parseHexString(mChipAppletID))) {
					ret = 0;
				}
			}
		} else {
			if(!mOcmJobWorker.isThereCard(Utils.parseHexString(mChipAppletID))) {
				ret = 0;
			}
		}
		
		return ret;
	}
	
	/**
	 * Opens the return URL in another fixed package through its launch intent, passing the URL as
	 * bytes and this class name as requester. SINGLE_TOP reuses an instance already on top.
	 */
	private void gotoWapPage(String url) {
		PackageManager pm = mContext.getPackageManager();
		Intent inReq = new Intent();
		String packageName = "com.skt.skaf.l000400002";
		String myID = this.getClass().getName();
		
		if(packageName != null && pm != null)
		{
			inReq = pm.getLaunchIntentForPackage(packageName);
			if(inReq == null)
			{
				Log.e(TAG, SUBTAG+"failed to get package : " + packageName);
			}
			else
			{
				inReq.setAction("WAM_GO_ACTION");
				inReq.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				inReq.putExtra("com.skt.skaf.COL.URI", url.getBytes());
				inReq.putExtra("com.skt.skaf.COL.REQUESTER", myID);
				startActivity(inReq);
			}
		}
		else
		{
			Log.v(TAG, SUBTAG+"failed to get package : " + packageName + pm.toString());
		}
	}
	
	private boolean getParamsCalledFromWap() {
		File file = new File(FILE_PATH_WAP_POUCH);
		
		if(file != null) {
			if(file.canRead()) {
				try{
					FileInputStream fis = new FileInputStream(file);
					
					// available() is taken as the whole file size, and both buffers are sized from
					// it once.
					int i=0, j=0, size = fis.available();
					byte[] buffer1 = new byte[size];
					byte[] buffer2 = new byte[size];
					byte prevbyte = 0;
					
					// Reads into buffer1 until read reports end of stream.
					while(fis.read(buffer1) > 0) {
					}

					fis.close();
					
					// keep printable ASCII, collapse every run of other bytes into one space
					for(i=0; i<size; i++) {
						// Example: bytes "ab", CR, LF, 0, "cd" become "ab cd". prevbyte starts at
						// 0, so a leading control byte gives a leading space, and a control run
						// right after a real space adds nothing.
						if(buffer1[i] < 32 || buffer1[i] > 126) {
							if(prevbyte != 32) {
								buffer2[j++] = 32;
								prevbyte = buffer2[j-1];
							}
						} else {
							buffer2[j++] = buffer1[i];
							prevbyte = buffer2[j-1];
						}
					}
					
					// Trims the collapsed text to the j bytes actually written.
					byte[] buffer3 = new byte[j];
					System.arraycopy(buffer2, 0, buffer3, 0, j);

					String content = new String(buffer3);
					
					boolean bGetUrl = false;
					
					// first token containing "http" is the URL, later tokens longer than 5 chars are the job description
					String[] temp = content.split(" ");
					int len = temp.length;
					int idx;
					for(i=0; i<len; i++) {
						if(bGetUrl) {
							if(temp[i].trim().length() > 5) {
								mJobDescription = temp[i].trim();
							}
						} else {
							idx = temp[i].indexOf("http");
							if(idx >= 0) {
								mHttpOpenUrl = temp[i].substring(idx, temp[i].length()).trim();
								bGetUrl = true;
							}
						}
					}
					
					// The file is deleted after parsing, and true is returned even if no URL was
					// found; the null checks in onCreate catch that case.
					file.delete();
					
					return true;
				} catch(FileNotFoundException fe) {
					Log.v(TAG, SUBTAG+"FileNotFoundException " + fe.toString());
				} catch (IOException ie) {
					Log.v(TAG, SUBTAG+"IOException " + ie.toString());
				}
			} else {
				Log.v(TAG, SUBTAG+"File Can not read.");
			}
		} else {
			Log.v(TAG, SUBTAG+"File is not exist.");
		}
		
		return false;
	}
	
	private boolean getParamsCalledFromWeb(String strParam) {
		int length = strParam.length();
		int scheme_length = SCHEME_WEB.length();
		strParam = strParam.substring(scheme_length + "://".length());
		String[] temp = strParam.split(";");
		
		if(temp != null && temp.length == 2) {
			length = temp[0].length();
			
			int index = temp[0].indexOf(KEY_JOB_DESCRIPTION);
			if(index >= 0) {
				// The value starts one character past the key's length from the start of the part,
				// so the key must begin the part.
				mJobDescription = temp[0].substring(KEY_JOB_DESCRIPTION.length() + 1, length);
			} else {
				index = temp[0].indexOf(KEY_HTTP_OPEN_URL);
				if(index >= 0) {
					mHttpOpenUrl = temp[0].substring(KEY_HTTP_OPEN_URL.length() + 1, length);
				}
			}
			
			length = temp[1].length();
			index = temp[1].indexOf(KEY_HTTP_OPEN_URL);
			if(index >= 0) {
				mHttpOpenUrl = temp[1].substring(KEY_HTTP_OPEN_URL.length() + 1, length);
			} else {
				index = temp[1].indexOf(KEY_JOB_DESCRIPTION);
				if(index >= 0) {
					mJobDescription = temp[1].substring(KEY_JOB_DESCRIPTION.length() + 1, length);
				}
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Splits "description|url" at the first '|'. Example: "A0-INSTALL-X|CAMS_TEST" gives those two
	 * values; an empty side returns false.
	 */
	private boolean getParamsCalledFromApp(String strParam) {
		if(strParam == null || strParam.length() == 0 || strParam.indexOf('|') < 0) {
			return false;
		}
		
		mJobDescription = strParam.substring(0, strParam.indexOf('|'));
		mHttpOpenUrl = strParam.substring(strParam.indexOf('|') + 1);
		
		if(mJobDescription == null || mJobDescription.length() == 0) {
			return false;
		} else if (mHttpOpenUrl == null || mHttpOpenUrl.length() == 0) {
			return false;
		}
		
		return true;
	}
	
	private void makeViews()
	{
		// All three views start invisible and report to mViewHandler; the two progress views get
		// their view type before init.
		mDefaultView = (DefaultView)findViewById(R.id.default_view);
		mDefaultView.init();
		mDefaultView.setHandler(mViewHandler);
		mDefaultView.setInvisible();
		
		mDisplaySysView = (DisplaySysView)findViewById(R.id.displaysys_view);
		mDisplaySysView.setViewType(VIEW_TYPE_A);
		mDisplaySysView.init();
		mDisplaySysView.setHandler(mViewHandler);
		mDisplaySysView.setInvisible();
		
		mNetProgressView = (NetProgressView)findViewById(R.id.netprogress_view);
		mNetProgressView.setViewType(VIEW_TYPE_A);		
		mNetProgressView.init();
		mNetProgressView.setHandler(mViewHandler);
		mNetProgressView.setInvisible();
		
	}
	
	/**
	 * Operation token from the job description; getJobResultInCaseFromApp reads it.
	 */
	private String mOperation;
	/**
	 * Resets the step counters, builds the INITIATE message with sequence 0 and posts it; the
	 * reply comes back through mNetHandler.
	 */
	private void startJob()
	{
		mCurrStep = 0;
		mTotalStep = 0;
		mIsJobEnd = false;
		mIsOcmJobWorking = false;
		
		TCMessage tcmMessage = new TCMessage(this);
		tcmMessage.initResponseMessage(TCMessage.MESSAGE_TYPE_INITIATE, 0, mHttpOpenUrl, mJobDescription, mIssuerCode);
		tcmMessage.build();
		
		mDefaultView.setFrozen();
		mCurrView = mDefaultView;
		mCurrViewStatus = VIEW_DEFAULT;
		
		performResponse(mHttpOpenUrl, tcmMessage.getBytes());
	}
	
	/**
	 * Runs on the UI thread; the job thread posts JOB_EXIT here when it runs out of bodies or
	 * OcmWorker reports it is unable.
	 */
	private Handler mJobHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case JOB_EXIT :
					// Without the termination flag, the results gathered this round are built and
					// posted to retUrl. The reply adds more bodies, and the job continues from
					// mCurrStep.
					if(mHeader.terminationFlag == TCMessage.TERMINATION_FLAG) {
						if(mHeader.retUrl != null && mHeader.retUrl.length() > 0) {
							if(mFromWhere == FROM_WAP) {
								gotoWapPage(mHeader.retUrl);
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW);
					            intent.setData(Uri.parse(mHeader.retUrl));
					            
					            startActivity(intent);
							}
						} else {
							// A result code is set only for in-app callers and only when no return
							// URL was given.
							if (mFromWhere == FROM_APP) {
								int ret = getJobResultInCaseFromApp();
								Log.v(TAG, SUBTAG+"JOB_EXIT : "+ret);
								
								
								setResult(ret);
							}
						}
						
						finish();
					} else {
						mResMessage.build();
						performResponse(mHeader.retUrl, mResMessage.getBytes());
					}
					break;
					
				case JOB_SERVICE_ERROR :
					
					// The dialog is not cancelable, so the only way out is the button, which
					// finishes the activity.
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog
						.setTitle("에러")
						.setMessage("서비스 사용권한이 없습니다.");
					
					dialog.setCancelable(false);
					
					dialog
						.setPositiveButton("확 인", new DialogInterface.OnClickListener() {
							
							
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					dialog.show();
					
					break;
			}
		}
	};
	/**
	 * Both invalidate codes redraw whichever view is current, not the view that sent the message.
	 */
	private Handler mViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case MSG_DISPLAYSYS_INVALIDATE :
					mCurrView.invalidate();
					break;
				
				case MSG_NETPROGRESS_INVALIDATE :
					mCurrView.invalidate();
					break;
					
				case MSG_CHANGE_VIEW :
					if(mCurrViewStatus == VIEW_DISPLAY) {
						AlertDialog.Builder dialogDisplay = new AlertDialog.Builder(mContext);
						dialogDisplay
							.setTitle("알 림")
							.setMessage(mDialogText);
						
						dialogDisplay.setCancelable(false);
						
						dialogDisplay
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								
								
								public void onClick(DialogInterface dialog, int which) {
									// The job thread sets mIsJobEnd before stopping at a dialog
									// step, so the button records the answer and restarts
									// performJob only once that thread has stopped.
									if(mIsJobEnd)
									{
										mResMessage.appendMsgResult(0, TCMessage.MODULE_ID_INTERNAL_COMMAND, TCMessage.COMMAND_DISPLAY, TCMessage.BYTE_NOTHING, null);
									
										performJob();
									}
								}
							});
						dialogDisplay.show();
					} else if(mCurrViewStatus == VIEW_DISPLAY_YN) {
						
						AlertDialog.Builder dialogDisplayYN = new AlertDialog.Builder(mContext);
						dialogDisplayYN
							.setTitle("알 림")
							.setMessage(mDialogText);
						
						dialogDisplayYN.setCancelable(false);
						
						dialogDisplayYN
							.setPositiveButton("예", new DialogInterface.OnClickListener() {
								
								
								public void onClick(DialogInterface dialog, int which) {
									if(mIsJobEnd)
									{
										mResMessage.appendMsgResult(0, TCMessage.MODULE_ID_INTERNAL_COMMAND, TCMessage.COMMAND_DISPLAY_YN, TCMessage.FLAG_DISPLAY_YN_YES, null);
									
										performJob();
									}
								}
							});
						
						dialogDisplayYN
							.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
								
								
								public void onClick(DialogInterface dialog, int which) {
									if(mIsJobEnd)
									{
										mResMessage.appendMsgResult(0, TCMessage.MODULE_ID_INTERNAL_COMMAND, TCMessage.COMMAND_DISPLAY_YN, TCMessage.FLAG_DISPLAY_YN_NO, null);
									
										performJob();
									}
								}
							});
						dialogDisplayYN.show();
					} else {
						// In any other state, the view chosen by the job thread in mNextView
						// becomes current and is shown.
						mCurrView = mNextView;
						mCurrView.setVisible();
					}
			}
		}
	};
	
	/**
	 * Sends data to url on a fresh thread while the progress view copies the sys view's text, step
	 * and bar state, so the bar continues where it was.
	 */
	private void performResponse(final String url, final byte[] data)
	{
		final ResponseHandler<byte[]> responseHandler = HttpHelper.getResponseHandlerByteArrayInstance(mNetHandler); 
		
		mDisplaySysView.pauseJob();
		mNetProgressView.setText(mDisplaySysView.getText());
		mNetProgressView.setmStep(mDisplaySysView.getmStep());
		mNetProgressView.setmCount(mDisplaySysView.getmCount());
		mNetProgressView.setmBarAniCount(mDisplaySysView.getmBarAniCount());
		mNetProgressView.setVisible();
		mNetProgressView.startJob();
		
		mCurrView = mNetProgressView;
		mPrevViewStatus = mCurrViewStatus;
		mCurrViewStatus = VIEW_NET_PROGRESS;

		 // Any earlier response thread is stopped and joined first, so only one request is ever in
		 // flight.
		 if(mResponseThread != null && mResponseThread.isAlive()) {
			 mResponseThread.interrupt();
			 try {
				 mResponseThread.join();
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		 }
		 
		mResponseThread = new Thread() {
			public void run() {
				if(mIsSSL) {
					// One HTTPS socket is created lazily and reused across rounds; plain HTTP
					// builds a new helper for each request.
					if(mHttpsSocket == null) {
						mHttpsSocket = new HttpsSocket(mContext);
						mHttpsSocket.setResponseHandler(mNetHandler);
					}
			        
					if(!Thread.currentThread().isInterrupted()) {
						mHttpsSocket.performPost(url, data);
					}
				} else {
					HttpHelper helper = new HttpHelper(responseHandler, mContext);
					if(!Thread.currentThread().isInterrupted()) {
						helper.performPost(url, data,null, mIsSSL);
					}
				}
			}
		};
		
		mResponseThread.start();
	}
	
	private Handler mNetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Views are nulled by onDestroy, so a late reply after teardown is dropped.
			if(mNetProgressView == null || mDisplaySysView == null)
			{
				return;
			}
			
			mNetProgressView.dismiss();
			
			// Restores the status saved by performResponse; the OCM step reads mPrevViewStatus to
			// decide whether to show the sys view again.
			mCurrViewStatus = mPrevViewStatus;

			if(msg.getData().getByteArray(KEY_ERROR) != null)
			{
				byte[] error = msg.getData().getByteArray(KEY_ERROR);
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog
					.setTitle("에러")
					.setMessage(Utils.MakeKSC5601String(error, 0, error.length))
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);

							finish();
						}
					})
					.setCancelable(false)
					.show();
				
			}
			else
			{
				TCMessage reqMessage = new TCMessage(mContext, msg.getData().getByteArray(KEY_RESPONSE));
				mHeader = reqMessage.getMessageHeader();
				MessageBody[] body = reqMessage.getMessageBodies();
				
				int i;
				if(body != null)
				{
					// mTotalStep grows by the count of new bodies, so it always equals mBodylist's
					// size.
					for(i = 0; i < body.length; i++)
					{
						mBodylist.add(body[i]);
						mTotalStep++;
					}
					
					mOcmMsgChain = null;
					
					// Only the last pending body with a command sets the chain. Example: with
					// mCurrStep 3 and commands in bodies 3 and 5, the chain is built from body 5.
					for(i = mCurrStep; i < mTotalStep; i++)
					{
						if(mBodylist.get(i).command != null)
						{
							mOcmMsgChain = new OcmMessageChain(mBodylist.get(i).command);
						}
					}
				}
				
				// The response message is created once and reset on later rounds, then tagged with
				// the header's sequence so the server can match the reply.
				if(mResMessage == null)
				{
					mResMessage = new TCMessage(mContext);
				}
				else
				{
					mResMessage.reset();
				}
				
				mResMessage.initResponseMessage(mHeader.sequence, null);
				
				performJob();
			}
		}
	};
	
	private void performJob()
	{
		// Cleared before the thread starts; the thread sets it when it stops at a dialog, an OCM
		// failure or the end of the bodies.
		mIsJobEnd = false;
		if(!bIsPause) {
    		if(mPerformJobThread != null && mPerformJobThread.isAlive()) {
    			mPerformJobThread.interrupt();
    			
    			try {
    				mPerformJobThread.join();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		// Runs one step per pass about every 100 ms, from mCurrStep, until an end point or an
    		// interrupt.
    		mPerformJobThread = new Thread() {
    			public void run() {
    				
    				byte cmdType, flag;
    				int moduleNum;
    				
    				while(!Thread.currentThread().isInterrupted())
    				{
    					// While OcmWorker runs, the loop only polls isJobEnded, and continue skips
    					// the sleep. The result is appended once, and both flags are cleared.
    					if (mIsOcmJobWorking) {
    						if(mOcmJobWorker.isJobEnded()) {
    							byte[] result = mOcmJobWorker.getResult();
        						mResMessage.appendMsgResultOCM(result);
        						mIsOcmJobWorking = false;
        						mOcmJobWorker.setJobEnded(false);
    						}
    						continue;
    					} else {
	    					try
	    					{
	    						// An index past the end of the list throws, which is how the end
	    						// of the job is detected.
	    						cmdType = mBodylist.get(mCurrStep).cmdType;
	    						moduleNum = mBodylist.get(mCurrStep).moduleNum;
	    						
	    					}
	    					catch(Exception e)
	    					{
	    						// no more message bodies: the job is finished
	    						if(mCurrViewStatus == VIEW_DISPLAY_SYS)
	    						{
	    							mDisplaySysView.pauseJob();
	    						}
	    						Message msg = Message.obtain();
	    						msg.what = JOB_EXIT;
	    						mJobHandler.sendMessage(msg);
	    						
	    						mIsJobEnd = true;
	    						return;
	    					}
	    					
		    				switch(cmdType)
			    			{
				    			case TCMessage.COMMAND_DISPLAY :
				    				
				    				// A dialog step advances mCurrStep and stops the thread; the
				    				// dialog's button adds the result and restarts from the next
				    				// body.
				    				mDialogText = mBodylist.get(mCurrStep).displayString;
				    				mPrevViewStatus = mCurrViewStatus;
				    				mCurrViewStatus = VIEW_DISPLAY;
				    				
				    				Message msg = Message.obtain();								
									msg.what = MSG_CHANGE_VIEW;
									
									mViewHandler.sendMessage(msg);
				    				
				    				mIsJobEnd = true;
				    				
				    				mCurrStep++;
				    				
				    				break;
				    				
				    			case TCMessage.COMMAND_DISPLAY_SYS :	// progress bar notification
				    				
				    				// Updates the sys view's item and step, and acknowledges at
				    				// once without stopping.
				    				mDisplaySysView.setText(mBodylist.get(mCurrStep).currItemPosition);
				    				mDisplaySysView.setStep(mBodylist.get(mCurrStep).currItemStatus);
				    				mResMessage.appendMsgResult(moduleNum, TCMessage.MODULE_ID_INTERNAL_COMMAND, cmdType, TCMessage.BYTE_NOTHING, null);
				    				
				    				mCurrStep++;
				    				break;
				    				
				    			case TCMessage.COMMAND_UPDATE_PLATFORM :
				    				
				    				mResMessage.appendMsgResult(moduleNum, TCMessage.MODULE_ID_INTERNAL_COMMAND, TCMessage.COMMAND_UPDATE_PLATFORM, TCMessage.BYTE_NOTHING, null);
				    				mCurrStep++;
				    				
				    				break;
				    				
				    			case TCMessage.COMMAND_DISPLAY_YN :
				    				
				    				mDialogText = mBodylist.get(mCurrStep).displayString;
				    				mPrevViewStatus = mCurrViewStatus;
				    				mCurrViewStatus = VIEW_DISPLAY_YN;
				    				
				    				msg = Message.obtain();								
									msg.what = MSG_CHANGE_VIEW;
									
									mViewHandler.sendMessage(msg);
									
									mIsJobEnd = true;
				    				
				    				mCurrStep++;
				    				
				    				break;
				    				
				    			case TCMessage.COMMAND_CONTROL_DISPLAY_SYS :	// system display on/off
				    				flag = mBodylist.get(mCurrStep).flag;
				    				
				    				// START fills the sys view with the job title and scheduled
				    				// items and switches to it; TERMINATE returns to the default
				    				// view. Any other flag adds no result but still advances the
				    				// step.
				    				if(flag == TCMessage.FLAG_DISPLAY_START)
				    				{
				    					mResMessage.appendMsgResult(moduleNum, TCMessage.MODULE_ID_INTERNAL_COMMAND, cmdType, TCMessage.BYTE_NOTHING, null);
					    				
					    				mDisplaySysView.setmJobTitle(mBodylist.get(mCurrStep).jobTitle);
					    				mDisplaySysView.setmNumScheduledItem(mBodylist.get(mCurrStep).numScheduledItems);
					    				mDisplaySysView.setmScheduledItems(mBodylist.get(mCurrStep).strScheduledItem);
					    				
					    				mNextView = mDisplaySysView;
					    				mCurrViewStatus = VIEW_DISPLAY_SYS;
					    				
					    				msg = Message.obtain();								
										msg.what = MSG_CHANGE_VIEW;
										
										mViewHandler.sendMessage(msg);
				    				}
				    				else if(flag == TCMessage.FLAG_DISPLAY_TERMINATE)
				    				{
				    					mResMessage.appendMsgResult(moduleNum, TCMessage.MODULE_ID_INTERNAL_COMMAND, cmdType, TCMessage.BYTE_NOTHING, null);
				    					mNextView = mDefaultView;
				    					mCurrViewStatus = VIEW_DEFAULT;
				    					msg = Message.obtain();								
										msg.what = MSG_CHANGE_VIEW;
										
										mViewHandler.sendMessage(msg);
				    				}
				    				
				    				mCurrStep++;
				    				
				    				break;
				    				
				    			case TCMessage.COMMAND_OCM :	// execute OCM command chain
			    					
				    				// The worker is fetched on the first OCM step and reset on
				    				// later ones.
				    				if(mOcmJobWorker == null)
				    				{
				    					mOcmJobWorker = OcmWorker.getInstance(mContext);
				    				}
				    				else
				    				{
				    					mOcmJobWorker.reset();
				    				}
				    				
			    					// If the worker is unable, JOB_EXIT is sent without advancing
			    					// mCurrStep, so the results gathered so far go to the return
			    					// URL.
			    					if (mOcmJobWorker.isUnable()) {
			    						msg = Message.obtain();
										msg.what = JOB_EXIT;
										mJobHandler.sendMessage(msg);
										mIsJobEnd = true;
				    				} else {
				    					// Uses the chain mNetHandler built from the latest
				    					// response; the loop then waits in the polling branch
				    					// above.
				    					mOcmJobWorker.setCommandChain(mOcmMsgChain);
				    					
				    					mCurrStep++;
				    					
				    					mIsOcmJobWorking = true;
				    					
				    					// If the sys view was showing before the network round
				    					// trip, it is brought back while the OCM job runs.
				    					if(mPrevViewStatus == VIEW_DISPLAY_SYS)
				    					{
				    						mNextView = mDisplaySysView;
				    						mCurrViewStatus = VIEW_DISPLAY_SYS;
				    						
				    						msg = Message.obtain();								
											msg.what = MSG_CHANGE_VIEW;
											
											mViewHandler.sendMessage(msg);
				    					}
				    				}
				    				
				    				break;
				    			default :
				    				
			    			}
    					}
	    				
	    				// Set by dialog steps or an OCM failure; the thread ends and a later
	    				// performJob call resumes it.
	    				if(mIsJobEnd)
	    					break;
	    				
	    				try {
	    					Thread.sleep(100);
	    				} catch (InterruptedException e) {
	    					// Sets the flag again after the interrupted sleep so the while
	    					// condition stops the loop.
	    					Thread.currentThread().interrupt();
	    				}
    				}
    			}
    			
    		};
    		
    		mPerformJobThread.start();
    	} else {
    		// While paused, the job is only marked pending, and onResume starts it.
    		bIsJobPending = true;
    	}
	}
}
