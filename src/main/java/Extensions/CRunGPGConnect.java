/*
 * Connects a runtime extension object to the Google Play Games client so a game can sign in, read
 * the local player, send gifts and wishes, and accept or dismiss incoming requests. The runtime
 * calls action, condition and expression by number. Actions start asynchronous client calls or
 * activities, and their outcomes come back through connection callbacks, result callbacks and
 * onActivityResult. Those callbacks store counts, the request list and error fields in instance
 * state and push condition events, which the condition methods then report as true. Activity
 * outcomes are only recorded in onActivityResult and turned into events later in
 * continueRunObject, while expressions read the stored state, with requestArray mapping filtered
 * indexes to positions in theRequests.
 */
package Extensions;

import Actions.CActExtension;

import Banks.CImage;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the client's connection callbacks so this object can be registered on a shared
 * client. Registration happens in createRunObject when the client is already connected, and
 * handleRunObject repeats it on every frame whenever a listener is missing.
 */
public class CRunGPGConnect extends CRunExtension
									   implements GoogleApiClient.ConnectionCallbacks,
									   			  GoogleApiClient.OnConnectionFailedListener
{	
	// actions
	public static final int ACTLOGDEFACCOUNT = 0;
	/**
	 * Each action constant, starting from ACTLOGDEFACCOUNT above, is one case in action(), so
	 * renumbering a constant changes which method an incoming action number reaches.
	 */
	public static final int ACTLOGINBUTTON = 1;
	public static final int ACTSENDGIFT = 2;
	public static final int ACTSENDWISH = 3;
	public static final int ACTOPENINBOX = 4;
	public static final int ACTREADREQUESTS = 5;
	public static final int ACTREQUESTALL = 6;
	public static final int ACTGIFTBYFIELD = 7;
	public static final int ACTWISHBYFIELD = 8;
	public static final int ACTDREQUESTALL = 9;
	public static final int ACTDGIFTBYFIELD = 10;
	public static final int ACTDWISHBYFIELD = 11;
	public static final int ACTLOGOUT = 12;

	// conditions
	public static final int CNDLOGINOK = 0;
	/**
	 * Condition numbers, starting from CNDLOGINOK above, are both the cases in condition() and the
	 * numbers passed to pushEvent and activityEvent, so a callback raises exactly the condition
	 * with the same number.
	 */
	public static final int CNDLOCALPLAYER = 1;
	public static final int CNDLOGINFAILED = 2;
	public static final int CNDGIFTSENT = 3;
	public static final int CNDWISHSENT = 4;
	public static final int CNDPENDGIFTS = 5;
	public static final int CNDPENDWISHS = 6;
	public static final int CNDACCEPTEDGIFTS = 7;
	public static final int CNDACCEPTEDWISHS = 8;
	public static final int CNDREADREQUESTS = 9;
	public static final int CNDONUICLOSED = 10;
	public static final int CNDONERROR = 11;
	public static final int CNDISPLAYGAMES = 12;
	public static final int CNDISGOOGLESERVICES = 13;
	/**
	 * Returned by getNumberOfConditions, so it must stay one past the highest condition number;
	 * with 0 through 13 in use it is 14.
	 */
	public static final int CND_LAST = 14;

	// expressions
	public static final int EXPERROR = 0;
	/**
	 * Each expression constant, starting from EXPERROR above, is one case in expression(); an
	 * unlisted number makes expression() return null.
	 */
	public static final int EXPERRORSTR = 1;
	public static final int EXPPLAYERALIAS = 2;
	public static final int EXPPLAYERID = 3;
	public static final int EXPPLAYERURL = 4;
	public static final int EXPLASTGIFTSQTY = 5;
	public static final int EXPLASTWISHQTY = 6;
	public static final int EXPREQUESTQTY = 7;
	public static final int EXPREQPLAYERID = 8;
	public static final int EXPREQPLAYERNAME = 9;
	public static final int EXPREQUESTIDX = 10;
	public static final int EXPREQUESTTYPE = 11;
	public static final int EXPCONVTIMESTAMP = 12;
	public static final int EXPDATABLOCK = 13;
	public static final int EXPPLAYSERVSTAT = 14;

	// request lifetime in days
	private static final int DEFAULT_LIFETIME = 7;

	// auxiliary activities
	private static final int  SHOW_INBOX               = 5551;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them and
	 * continueRunObject compares activityResult against them, so they must differ from each other
	 * and from the raw result codes that activityResult can also hold.
	 */
	private static final int  SEND_GIFT_CODE           = 5552;
	private static final int  SEND_REQUEST_CODE        = 5553;
	private static final int  SEND_RECEIVED_DATA       = 5554;
	private static final int  RC_SIGN_IN               = 9001;	
	/**
	 * Only passed to the error dialog in checkPlayServices. onActivityResult has no case for it,
	 * so that dialog's result leaves activityResult at 0 and fires no event.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 123455887;
	/**
	 * Holds either a request code that marks success or a raw result code that marks failure;
	 * onActivityResult writes it, and continueRunObject reads it and resets it to 0.
	 */
	private int activityResult;

	/**
	 * Obtained by reflection in instanceGoogleApiClient and may stay null, which is why the
	 * actions and lifecycle methods test it for null before use.
	 */
	private GoogleApiClient mGoogleApiClient;
    /**
     * Set together with szError before an error event is pushed and read by expError and
     * expErrorStr; continueRunObject clears both on each resume.
     */
    private int Error;
    /**
     * Image handles read in createRunObject; sendRequests turns a 1-based image number from the
     * action into an index into this array.
     */
    public short IconImages[];
	/**
	 * Set by getPlayerInfo and cleared in onConnectionFailed; while it is null the three player
	 * expressions return an empty string.
	 */
	private Player CTplayer; 
	
	/**
	 * Bit GPC_AUTO (value 1) of this property word makes createRunObject and onStart call
	 * connect() on their own.
	 */
	private int flag;
	private static int GPC_AUTO = 1;
	short ImagesNumbers;
	/**
	 * Snapshot of isConnected taken after each connect or disconnect. Because connect() is
	 * asynchronous, the value read right after it reflects the state at that moment, which may not
	 * yet be connected.
	 */
	private boolean bPlayerOk;

	/**
	 * Counts of non-expired inbound gifts and wishes, set by mLoadRequestsCallback each time
	 * requests are loaded.
	 */
	private int pendingGiftCount;
	private int pendingWishCount;
	/**
	 * Reset and recounted in each accept callback from the successful outcomes only; the dismiss
	 * callback resets both to 0.
	 */
	private int acceptedGiftCount;
	private int acceptedWishCount;
	/**
	 * Number of entries in requestArray, that is, requests matching requestType; set by
	 * getRequests.
	 */
	private int requestCount;
	/**
	 * Starts at -1 until actReadRequests picks a filter; getRequests uses it whenever the list is
	 * rebuilt.
	 */
	private int requestType;
	/**
	 * Payloads of the last accepted requests joined into one string by the accept callback;
	 * expDataRequests returns an empty string while it is null.
	 */
	private String data;
	/**
	 * The current request list, rebuilt by the load callback and replaced by the connection bundle
	 * and the inbox result. requestArray holds positions into it, so every replacement is followed
	 * by getRequests to keep the two in step.
	 */
	private ArrayList<GameRequest> theRequests;
	private String szError="";
	private boolean isGoogleServicesInstalled;
	private boolean isPlayGamesAvailable;
	/**
	 * Raw availability code from Play services, read again on each call of expPlayServicesStatus.
	 */
	private int playServicesStatus;
	private Bundle gpgbundle;
	/**
	 * True while a sign-in resolution started by onConnectionFailed is in progress; further
	 * failures are not resolved again until the RC_SIGN_IN result clears it.
	 */
	private boolean mResolvingConnectionFailure = false;
	
	// Set to true to automatically start the sign in flow when the Activity starts. Set to
    // false to require the user to click the button in order to sign in.
	private boolean mSignInClicked = false;
	/**
	 * Lets the first connection failure start a resolution without a click; onConnectionFailed
	 * clears it after that first attempt.
	 */
	private boolean mAutoStartSignInFlow = true;
	/**
	 * String resource id for the sign-in error message, looked up when the object is built; the
	 * methods that need it look it up again into local variables.
	 */
	int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");
	
	/**
	 * Maps a filtered index (0 to requestCount-1) to a position in theRequests. For example, types
	 * [gift, wish, gift] with the gift filter give {0→0, 1→2}.
	 */
	private Map<Integer, Integer> requestArray;
	/**
	 * One CValue shared by all expressions, so each expression call overwrites the value returned
	 * by the previous one.
	 */
	private CValue expRet;

    /**
     * True only when the package is found and its label is neither null nor "Market"; a missing
     * package is caught and gives false.
     */
    public static boolean isGooglePlayInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try
        {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES );
            String label = (String) info.applicationInfo.loadLabel(pm);
            app_installed = (label != null && !label.equals("Market") );
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }
	
    /**
     * Returns true only on SUCCESS. A recoverable error shows the library's error dialog, and any
     * other error logs and finishes the passed activity. Both createRunObject and
     * continueRunObject call it, so the dialog can appear again on every resume.
     */
    public static boolean checkPlayServices(Activity activity) {  
        int resultCode = GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	Log.Log("Error this device can not run Play services ...");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Loads a class by name and invokes its static no-argument getInstance method to obtain a
     * shared client. Any exception, such as a missing class or method, is printed and leads to
     * null, which the callers treat as having no client.
     */
    GoogleApiClient instanceGoogleApiClient(){   	    	
    	try{    		    	
    		Class<?> c = Class.forName("com.evnedor.special.CTGoogleApiClient");					
		    if (c != null) {		        
		    	Method m = c.getDeclaredMethod("getInstance", new Class[]{});		    
		    	return (GoogleApiClient) m.invoke(null, (Object[]) null);
		    }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }

    /**
     * Sets the runtime flag for this extension and creates expRet before any expression can be
     * evaluated.
     */
    public CRunGPGConnect()
	{
	    	MMFRuntime.GPGObject = true;
		expRet = new CValue();
	}	
	
	@Override
    public int getNumberOfConditions()
	{
		return CND_LAST;
	}
	
	/**
	 * Reads the stored properties in a fixed order, sets up request state, then attaches to the
	 * shared client. The connection state and Play services status are sampled at the end, after
	 * any automatic connect has been started.
	 */
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{		
		// These four shorts, and the two strings after flag, are read only to move past them; the
		// read order must match the stored layout or every later value is misread.
		file.readShort();
		file.readShort();
		file.readShort();
		file.readShort();
		flag = file.readShort();			
		file.readString(65);
		file.readString(21);
		// A count followed by that many image handles. A count of zero gives an empty array and
		// loads no images, which sendRequests later rejects as an incorrect image number.
		ImagesNumbers = file.readShort();	
		IconImages = new short[ImagesNumbers];			
		if(ImagesNumbers > 0)
		{   
			for(int i=0;i< ImagesNumbers; i++)
				IconImages[i]= file.readShort();
			ho.loadImageList(IconImages);
		}
				
		bPlayerOk = false;
		
		pendingGiftCount = 0;
		pendingWishCount = 0;		
		requestArray = new HashMap<Integer, Integer>();
		requestType = -1;		

		// Keeps a client that is already set. When the shared client is already connected, the
		// listeners are registered and a request load is started right away.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = instanceGoogleApiClient(); 			
			}
			
		if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
			// register listeners so we are notified of connection events
			mGoogleApiClient.registerConnectionFailedListener(this);									
			mGoogleApiClient.registerConnectionCallbacks(this);	

			updateRequestCounts();										
		}
		
									
	    // Connects only when the automatic bit is set and the client exists but is not yet
	    // connected.
	    if (((flag & GPC_AUTO) != 0) && (mGoogleApiClient != null) && !mGoogleApiClient.isConnected()) {						
			mGoogleApiClient.connect();		
		}		

		if (mGoogleApiClient != null)
			bPlayerOk = mGoogleApiClient.isConnected();
		
		// These status fields back the CNDISGOOGLESERVICES and CNDISPLAYGAMES conditions and are
		// refreshed again in continueRunObject.
		isGoogleServicesInstalled = checkPlayServices(MMFRuntime.inst);
		isPlayGamesAvailable = isGooglePlayInstalled(MMFRuntime.inst);
		playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MMFRuntime.inst);
        
		return false;
	}
		
	/**
	 * Unregisters this object's listeners and the request listener so the shared client stops
	 * calling into a destroyed object; the client itself is not disconnected.
	 */
	@Override
    public void destroyRunObject(boolean bFast) {
		if(mGoogleApiClient != null) {
			// unregister listeners before we are destroyed.
        	mGoogleApiClient.unregisterConnectionFailedListener(this);             
			mGoogleApiClient.unregisterConnectionCallbacks(this);
			Games.Requests.unregisterRequestListener(mGoogleApiClient);
		}	
	}
	
	@Override
    public int handleRunObject(){	
		if(mGoogleApiClient != null) {
			Log.Log(mGoogleApiClient.toString());
			if ( !mGoogleApiClient.isConnectionCallbacksRegistered(this)) {			
				mGoogleApiClient.registerConnectionCallbacks(this); 			
				Log.Log("Connection Callbacks once"); 
			}
			if ( !mGoogleApiClient.isConnectionFailedListenerRegistered(this) ) {				
				mGoogleApiClient.registerConnectionFailedListener(this);  
				Log.Log("Connection Failed once");
			}		
		}					
		return CRunExtension.REFLAG_DISPLAY;
	}
	
	@Override
	public void pauseRunObject() 
	{		
	}
	
	/**
	 * Turns the activityResult recorded by onActivityResult into events. For example, a gift sent
	 * with RESULT_OK leaves SEND_GIFT_CODE and pushes CNDGIFTSENT, and an inbox failure leaves
	 * SEND_RECEIVED_DATA and pushes UI-closed then error with code 1005.
	 */
	@Override
    public void continueRunObject(){
		// Cleared on each resume, so the error expressions report only errors set during this
		// resume or by later actions.
		Error = 0;
		szError = "";		

		
		if (activityResult == SEND_REQUEST_CODE) {
			ho.pushEvent(CNDWISHSENT, 0);
		}
		else if (activityResult == SEND_GIFT_CODE) {
			ho.pushEvent(CNDGIFTSENT, 0);
		}
		else if (activityResult == SHOW_INBOX || activityResult == SEND_REQUEST_CODE || activityResult == SEND_GIFT_CODE) {
			ho.pushEvent(CNDONUICLOSED, 0);
		}
		else {
			// Raw result codes stored by onActivityResult land here; 10007 and 10002 map to error
			// codes 1004 and 1007, and any other value fires no event.
			if (activityResult == 10007) {				
				Error = 1004;
				szError = "Send request failed";							
				ho.pushEvent(CNDONERROR, 0);
			}
			else if (activityResult == SEND_RECEIVED_DATA) {
				Error = 1005;
				szError = "No data available";
				ho.pushEvent(CNDONUICLOSED, 0);
				ho.pushEvent(CNDONERROR, 0);
			}
			else if (activityResult == 10002) { // sign-in failed
				Error = 1007;
				szError = "Login Failed";
				ho.pushEvent(CNDONERROR, 0);
				ho.pushEvent(CNDLOGINFAILED, 0);
			}
		}
		
		// Reset so the same outcome is not reported again on the next resume.
		activityResult = 0;
				
		if (mGoogleApiClient != null) 
			bPlayerOk = mGoogleApiClient.isConnected();
		
		isGoogleServicesInstalled = checkPlayServices(MMFRuntime.inst);
		isPlayGamesAvailable = isGooglePlayInstalled(MMFRuntime.inst);
		playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MMFRuntime.inst);
	
	}
		
	/**
	 * Only records the outcome in activityResult, apart from reconnect and sign-in handling. Events
	 * are pushed later from continueRunObject.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.Log("requestCode: " + requestCode + " resultCode: " + resultCode +
		      " data: " + (data != null ? data : "null"));
		
		// Any request code not handled below leaves activityResult at 0, so no event fires on
		// resume.
		activityResult = 0;
	    
        switch (requestCode) {
        // RESULT_OK records SEND_GIFT_CODE. The reconnect-required code disconnects and leaves 0,
        // and every other code, 10007 included, is stored as it is.
        case SEND_GIFT_CODE:
        	// this is result from sending gift to friends
        	if(resultCode == 10007) // there was a network error
             activityResult = resultCode;
            if (resultCode == Activity.RESULT_OK)
                activityResult = SEND_GIFT_CODE;           
            else     
            if(resultCode == 10001) // RESULT_RECONNECT_REQUIRED
            	mGoogleApiClient.disconnect();
            else
            	activityResult = resultCode;
            break;

        case SHOW_INBOX:
            // With valid data, handleRequests builds the list and shows the accept or dismiss
            // dialog before SHOW_INBOX is recorded.
            if (resultCode == Activity.RESULT_OK && data!=null) {       
            	handleRequests(Games.Requests.getGameRequestsFromInboxResponse(data));
            	Log.Log("Returning from show Inbox");
            	activityResult = SHOW_INBOX;                         
            }
            else {            	
            	if (resultCode == 10001) // RESULT_RECONNECT_REQUIRED
                	mGoogleApiClient.disconnect();
            	else
            		activityResult = resultCode;
            	
            	Log.Log("Failed to process inbox result: " +
                "resultCode = " + resultCode + 
                ", data = " + (data == null ? "null" : "valid"));

            	// Assigned last, so every failure path, the reconnect one included, resumes with
            	// the no-data error.
            	activityResult = SEND_RECEIVED_DATA;
            }
            break;

        case SEND_REQUEST_CODE:
        	// this is result from sending request to friends
        	if(resultCode == 10007) // there was a network error
             activityResult = resultCode;
            // Same handling as the gift case, recording SEND_REQUEST_CODE on RESULT_OK.
            if (resultCode == Activity.RESULT_OK) { 
                activityResult = SEND_REQUEST_CODE;             
            }
            else
            if(resultCode == 10001) // RESULT_RECONNECT_REQUIRED
            	mGoogleApiClient.disconnect();
            else
            	activityResult = resultCode;
            break;
        case RC_SIGN_IN:
            Log.Log("onActivityResult with requestCode == RC_SIGN_IN, responseCode="
                    + resultCode + ", intent=" + data);
            // Both flags are cleared so a later failure can start a new resolution when the user
            // asks again.
            mSignInClicked = false;
            mResolvingConnectionFailure = false;            
            int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");
            // RESULT_OK reconnects, and onConnected then raises login OK. Any other failure shows
            // an error dialog and stores the code, which continueRunObject reports as login failed
            // when it is 10002.
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            }
            else if(resultCode == 10001) { // RESULT_RECONNECT_REQUIRED
            	mGoogleApiClient.disconnect();
            }
            else {
            	// Bring up an error dialog to alert the user that sign-in failed.
            	BaseGameUtils.showActivityResultError(MMFRuntime.inst,
                        requestCode, resultCode, signin_other_error);
            	activityResult = resultCode;
            }
            break;
        }
	}

	/**
	 * Fetches the client if none is set yet and connects automatically under the same rule as
	 * createRunObject; listener registration is left to handleRunObject.
	 */
	@Override
    public void onStart(){	
		Log.Log("OnStart remote ...");
		if (mGoogleApiClient == null) {
			mGoogleApiClient = instanceGoogleApiClient(); 			
			}
		
		if (((flag & GPC_AUTO) != 0) && (mGoogleApiClient != null) && !mGoogleApiClient.isConnected()) {						
			mGoogleApiClient.connect();
			bPlayerOk = mGoogleApiClient.isConnected();
			Log.Log("OnStart ...");
		}		
	}	
		
		
	@Override
	public boolean condition(int num, CCndExtension cnd)
	{
		// CNDISPLAYGAMES and CNDISGOOGLESERVICES return the stored status flags; every other known
		// number delegates to its method, and unknown numbers give false.
		switch (num)
		{
		case CNDLOGINOK:
			return cndLoginOk(cnd);
		case CNDLOCALPLAYER:
			return cndLocalPlayer(cnd);
		case CNDLOGINFAILED:
			return cndLoginFailed(cnd);
		case CNDGIFTSENT:
			return cndGiftSent(cnd);
		case CNDWISHSENT:
			return cndWishSent(cnd);
		case CNDPENDGIFTS:
			return cndPendGifts(cnd);
		case CNDPENDWISHS:
			return cndPendWishs(cnd);
		case CNDACCEPTEDGIFTS:
			return cndAcceptedGifts(cnd);
		case CNDACCEPTEDWISHS:
			return cndAcceptedWishs(cnd);
		case CNDREADREQUESTS:
			return cndReadRequests(cnd);
		case CNDONUICLOSED:
			return cndOnUIClosed(cnd);
		case CNDONERROR:
			return cndOnError(cnd);
		case CNDISPLAYGAMES:
			return isPlayGamesAvailable;
		case CNDISGOOGLESERVICES:
			return isGoogleServicesInstalled;
		}
		return false;
	}

	@Override
	public void action(int num, CActExtension act)
	{
		// Forwards each action number to its method; unknown numbers do nothing.
		switch (num)
		{
		case ACTLOGDEFACCOUNT:
			actLogDefAccount(act);
			break;
		case ACTLOGINBUTTON:
			actLogInButton(act);
			break;
		case ACTSENDGIFT:
			actSendGift(act);
			break;
		case ACTSENDWISH:
			actSendWish(act);
			break;
		case ACTOPENINBOX:
			actOpenInBox(act);
			break;
		case ACTREADREQUESTS:
			actReadRequests(act);
			break;
		case ACTREQUESTALL:
			actRequestAll(act);
			break;
		case ACTGIFTBYFIELD:
			actGiftByField(act);
			break;
		case ACTWISHBYFIELD:
			actWishByField(act);
			break;
		case ACTDREQUESTALL:
			actDismissRequestAll(act);
			break;
		case ACTDGIFTBYFIELD:
			actDismissGiftByField(act);
			break;
		case ACTDWISHBYFIELD:
			actDismissWishByField(act);
			break;
			
		case ACTLOGOUT:
			actLogOut(act);
			break;
		}
	}

	@Override
	public CValue expression(int num)
	{
		// Forwards each expression number to its method, which fills and returns the shared
		// expRet.
		switch (num)
		{
		case EXPERROR:
			return expError();
		case EXPERRORSTR:
			return expErrorStr();
		case EXPPLAYERALIAS:        // Player Name
			return expPlayerAlias();
		case EXPPLAYERID:           // Player ID
			return expPlayerId();
		case EXPPLAYERURL:          // Player Image URL
			return expPlayerURL();
		case EXPLASTGIFTSQTY:
			return expLastGiftsQty();
		case EXPLASTWISHQTY:
			return expLastWishQty();
		case EXPREQUESTQTY:
			return expRequestQty();
		case EXPREQPLAYERID:        // Get Player ID
			return expReqPlayerId();
		case EXPREQPLAYERNAME:      // Get Player Name
			return expReqPlayerName();
		case EXPREQUESTIDX:
			return expRequestIdx();
		case EXPREQUESTTYPE:
			return expRequestType();
		case EXPCONVTIMESTAMP:
			return expConvertTimestamp();
		case EXPDATABLOCK:
			return expDataRequests();
		case EXPPLAYSERVSTAT:
			return expPlayServicesStatus();
		}
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////
    //////////////////////////CONDITIONS///////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////	
	private boolean cndLoginOk(CCndExtension cnd){
		// This and the other event conditions below return true unconditionally; they act only as
		// the targets of the events pushed with the same number.
		return true;
	}	
	private boolean cndLocalPlayer(CCndExtension cnd){
		// The only condition that tests live state; with no client it is false.
		return mGoogleApiClient != null ? mGoogleApiClient.isConnected() : false;
	}
	private boolean cndLoginFailed(CCndExtension cnd){
		return true;
	}
	private boolean cndGiftSent(CCndExtension cnd){
		return true;
	}
	private boolean cndWishSent(CCndExtension cnd){
		return true;	
	}
	private boolean cndPendGifts(CCndExtension cnd){
		return true;
	}
	private boolean cndPendWishs(CCndExtension cnd){
		return true;
	}
	private boolean cndAcceptedGifts(CCndExtension cnd){
		return true;
	}
	private boolean cndAcceptedWishs(CCndExtension cnd){
		return true;
	}
	
	private boolean cndReadRequests(CCndExtension cnd){
		return true;
	}
	
	private boolean cndOnUIClosed(CCndExtension cnd){
		return true;
	}
	
	private boolean cndOnError(CCndExtension cnd){
		return true;
	}
	
    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////////ACTIONS//////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////	
	private void actLogDefAccount(final CActExtension act){
								
		// Signs out and disconnects first when already connected, then connects again.
		// mSignInClicked lets a connection failure start a resolution dialog.
		if(mGoogleApiClient != null) {		
			mSignInClicked = true;
			try{
				if(mGoogleApiClient.isConnected()) {
					Games.signOut(mGoogleApiClient);
					mGoogleApiClient.disconnect();        		
					// Blocks the calling thread for 100 ms between the disconnect and the new
					// connect.
					SystemClock.sleep(100);				
				}
				mGoogleApiClient.connect();
				bPlayerOk = mGoogleApiClient.isConnected();
			}
			catch(IllegalStateException ietl) {			
				bPlayerOk = mGoogleApiClient.isConnected();

				Error = 1007;
				szError = "Login Failed";
				ho.pushEvent(CNDONERROR, 0);
				ho.pushEvent(CNDLOGINFAILED, 0);
			}
		
		}
		
	}
	/**
	 * Connects without signing out first; mSignInClicked lets onConnectionFailed start a
	 * resolution if the connect fails.
	 */
	private void actLogInButton(final CActExtension act){
		if(mGoogleApiClient != null) {			
			mSignInClicked = true;
			mGoogleApiClient.connect();
			bPlayerOk = mGoogleApiClient.isConnected();
		}
	}	
	
	/**
	 * Parameters are the message, the icon (a URL or a 1-based image number) and the payload
	 * string; validation of all three happens in sendRequests.
	 */
	private void actSendGift(final CActExtension act){
		String msg, image, szData;
		
		msg = act.getParamExpString(rh, 0);
		image = act.getParamExpString(rh, 1);
		szData = act.getParamExpString(rh, 2);
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())	
			sendRequests(GameRequest.TYPE_GIFT, msg, image, szData);
	}
	
	private void actSendWish(final CActExtension act){
		String msg, image, szData;
		
		msg = act.getParamExpString(rh, 0);
		image = act.getParamExpString(rh, 1);
		szData = act.getParamExpString(rh, 2);
			
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())	
			sendRequests(GameRequest.TYPE_WISH, msg, image, szData);
	}
	
	/**
	 * Opens the request inbox screen; its result is handled by the SHOW_INBOX case of
	 * onActivityResult.
	 */
	private void actOpenInBox(final CActExtension act){
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {						
			MMFRuntime.inst.startActivityForResult(Games.Requests.getInboxIntent(mGoogleApiClient), SHOW_INBOX);			
		}		
	}
	
	private void actReadRequests(final CActExtension act){		
		// 0, 1 and 2 select all, gifts and wishes; any other value keeps the previous filter.
		int Type = act.getParamExpression(rh, 0);		
		if(Type==0)
			requestType = GameRequest.TYPE_ALL;
		else
			if(Type==1)
				requestType = GameRequest.TYPE_GIFT;
			else
				if(Type==2)
					requestType = GameRequest.TYPE_WISH;
				
		// The reload's callback rebuilds requestArray with the filter just chosen and then pushes
		// CNDREADREQUESTS.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
			updateRequestCounts();		
	}
	
	/**
	 * Accepts every loaded request whatever filter is set, since Field -1 with TYPE_ALL matches
	 * all.
	 */
	private void actRequestAll(final CActExtension act){
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
			acceptRequests(theRequests, -1,  null, GameRequest.TYPE_ALL);		
	}
	private void actGiftByField(final CActExtension act){
		int Field;
		String szID;
		
		// Field picks the match: 0 compares the sender's player ID, 1 the sender's display name
		// and 2 the request ID, each as an exact string match.
		Field = act.getParamExpression(rh, 0);
		szID = act.getParamExpString(rh, 1);		
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
			acceptRequests(theRequests, Field, szID, GameRequest.TYPE_GIFT);
	}
	private void actWishByField(final CActExtension act){
		int Field;
		String szID;
		
		Field = act.getParamExpression(rh, 0);
		szID = act.getParamExpString(rh, 1);		
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
			acceptRequests(theRequests, Field, szID, GameRequest.TYPE_WISH);		
	}
	/**
	 * Dismisses every loaded request, with the same matching rules as acceptRequests.
	 */
	private void actDismissRequestAll(final CActExtension act){
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) 							
			dismissRequests(theRequests, -1, null, GameRequest.TYPE_ALL);					
	}
	private void actDismissGiftByField(final CActExtension act){
		int Field;
		String szID;
		
		Field = act.getParamExpression(rh, 0);
		szID = act.getParamExpString(rh, 1);		
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
			dismissRequests(theRequests, Field, szID, GameRequest.TYPE_GIFT);
	}
	private void actDismissWishByField(final CActExtension act){				
		int Field;
		String szID;
		
		Field = act.getParamExpression(rh, 0);
		szID = act.getParamExpString(rh, 1);		
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
			dismissRequests(theRequests, Field, szID, GameRequest.TYPE_WISH);				
	}
	
	private void actLogOut(final CActExtension act){
		// Does nothing when not connected. CTplayer is not cleared here, so the player expressions
		// keep returning the last player.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();        		
			bPlayerOk = mGoogleApiClient.isConnected();
    	}
	}
			
	///////////////////////////////////////////////////////////////////////////////
    //////////////////////////EXPRESIONS///////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////	
	private CValue expError(){
		expRet.forceInt(Error);
		return expRet;
	}
	private CValue expErrorStr(){
		expRet.forceString(szError);
		return expRet;
	}  
	/**
	 * Returns an empty string when no player is known or the player has no display name; the ID
	 * and URL expressions below follow the same rule.
	 */
	private CValue expPlayerAlias(){		
		expRet.forceString("");		
		if(CTplayer != null) {
			if(CTplayer.getDisplayName()!=null) {
				expRet.forceString(CTplayer.getDisplayName());			
			}			
		}
		return expRet;
	}
	private CValue expPlayerId(){		
		expRet.forceString("");
		if(CTplayer != null) {
			if(CTplayer.getPlayerId()!=null) {				
				expRet.forceString(CTplayer.getPlayerId());
			}			
		}
		return expRet;
	}
	private CValue expPlayerURL(){	
		expRet.forceString("");		
		if(CTplayer != null) {
			if(CTplayer.getIconImageUrl()!=null) {				
				expRet.forceString(CTplayer.getIconImageUrl());
			}
		}
		return expRet;
	}
	private CValue expLastGiftsQty(){
		expRet.forceInt(acceptedGiftCount);      
		return expRet;
	}
	private CValue expLastWishQty(){
		expRet.forceInt(acceptedWishCount);       
		return expRet;
	}
	private CValue expRequestQty(){		
		expRet.forceInt(requestCount);
		return expRet;
	} 
	private CValue expReqPlayerId(){
		// The parameter is a filtered index, not a list position; requestArray translates it. With
		// {0→0, 1→2}, index 1 returns the sender of theRequests[2], and any unmapped index returns
		// an empty string.
		int Field = ho.getExpParam().getInt();	
		
		expRet.forceString("");
		
		if(theRequests!=null) {			
			if(requestArray.containsKey(Field))			
			{				
				if(theRequests.get(requestArray.get(Field))!=null) {
					expRet.forceString(theRequests.get(requestArray.get(Field)).getSender().getPlayerId());
				}				
			}			
		}
		
		return expRet;
	}  
	private CValue expReqPlayerName(){		
		// Same lookup as expReqPlayerId, returning the sender's display name.
		int Field = ho.getExpParam().getInt();
		
		expRet.forceString("");
		
		if(theRequests!=null) {			
			if(requestArray.containsKey(Field))			
			{
				if(theRequests.get(requestArray.get(Field))!=null) {
					expRet.forceString(theRequests.get(requestArray.get(Field)).getSender().getDisplayName());
				}				
			}			
		}		
		return expRet;
	}
	private CValue expRequestIdx(){
		// Same lookup, returning the request's ID, which can be passed back to the by-field
		// actions with Field 2.
		int Field = ho.getExpParam().getInt();
		
		expRet.forceString("");
		
		if(theRequests!=null) {			
			if(requestArray.containsKey(Field)) {				
				if(theRequests.get(requestArray.get(Field))!=null) {
					expRet.forceString(theRequests.get(requestArray.get(Field)).getRequestId());
				}				
			}			
		}
		return expRet;
	}
	
	private CValue expRequestType(){
		int Field = ho.getExpParam().getInt();
		
		expRet.forceInt(0);
		
		int    res;
		
		if(theRequests!=null)
		{
			if(requestArray.containsKey(Field)) {				
				if(theRequests.get(requestArray.get(Field))!=null) {
					res = theRequests.get(requestArray.get(Field)).getType();					
					// A gift maps to 1 and every other type maps to 2. With no matching
					// request the result is 0.
					expRet.forceInt( (res == GameRequest.TYPE_GIFT) ? 1 : 2);
				}
			}						
		}
		return expRet;
	}
	
	private CValue expConvertTimestamp(){
		String szTimeStamp = ho.getExpParam().getString();
		
		expRet.forceString("");
		
		// Only a 13-character string is treated as a millisecond epoch value. For example,
		// "1000000000000" is converted and "100000" gives "". A 13-character string that is not
		// numeric gives "" too.
		if(szTimeStamp.length() == 13) {			
			// The pattern uses US locale formatting and the device's default time zone, so the
			// same timestamp can print different clock times on different devices.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			try {
				expRet.forceString(sdf.format(new Date(Long.valueOf(szTimeStamp))));
			}
			catch(NumberFormatException e) {
				// Not a number: the result stays "".
			}
		}
		
		return expRet;
	}
	
	private CValue expDataRequests(){
		expRet.forceString("");
		if(data!=null) {
			expRet.forceString(data);
		}
		return expRet;
	}
	
	private CValue expPlayServicesStatus() {	
		// Queries the availability code again on each call instead of using the value stored at
		// creation or resume.
		playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MMFRuntime.inst);
		expRet.forceInt(playServicesStatus);       
		return expRet;
	}			
		
	 ///////////////////////////////////////////////////////////////////////////////
	//////////////////////////PRIVATE//////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////		
	private int countNotExpired(GameRequestBuffer buf) {
		// Counts requests whose expiration is later than now and appends each of them to
		// theRequests as a side effect; a null buffer gives 0 and adds nothing.
		int count = 0;
		
		if (buf == null)
			return count;
		
		for(GameRequest gr : buf){
			if( gr.getExpirationTimestamp() > System.currentTimeMillis() ) {
				count++;				
				theRequests.add(gr);
				Log.Log("i am counting ... ");
			}
		}
		return count;
	}	
	 ///////////////////////////////////////////////////////////////////////////////
	//////////////////////////RECEIVER/////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	
	// Called when the list of game requests has been loaded by loadRequests
	private final   ResultCallback<Requests.LoadRequestsResult> mLoadRequestsCallback =
		    new ResultCallback<Requests.LoadRequestsResult>() {
		        @Override
		        public void onResult(Requests.LoadRequestsResult result) {
		            // Rebuilds theRequests from scratch on every load, so its order is the
		            // non-expired gifts first and then the non-expired wishes.
		            if (theRequests == null) {
		                theRequests = new ArrayList<GameRequest>();
		            }
		            if (theRequests instanceof Requests.LoadRequestsResult) {
		                ((Requests.LoadRequestsResult) theRequests).release();
		            }
		            theRequests.clear();
		            		          		                		            
		            pendingGiftCount = countNotExpired(
		            		result.getRequests(GameRequest.TYPE_GIFT));
		            Log.Log("Pending Gifts "+pendingGiftCount);
		            
		            pendingWishCount = countNotExpired(
		            		result.getRequests(GameRequest.TYPE_WISH));		            
		            Log.Log("Pending Wishes "+pendingWishCount);
		            
		            // Each fires only when its count is non-zero.
		            if (pendingGiftCount != 0) {
						ho.pushEvent(CNDPENDGIFTS, 0); // pending gifts					
					}
		            
		            if (pendingWishCount != 0) {
						ho.pushEvent(CNDPENDWISHS, 0); // pending wishes
					}

		            requestCount = theRequests.size();
					// Rebuilds requestArray and requestCount using the filter chosen by the
					// read-requests action. CNDREADREQUESTS then signals that the list
					// is ready.
					getRequests(theRequests, requestType);
					
					ho.pushEvent(CNDREADREQUESTS, 0);
		        }
		    };
	    
	// Listener that is notified when a game request is received or removed.
	private final     OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {
	        // Gifts and wishes push their pending event and trigger a reload; any other type
	        // returns at once without reloading.
	        @Override
	        public void onRequestReceived(GameRequest request) {
	    		// A request has just been received by the current player.
	        	switch (request.getType()) {
	                case GameRequest.TYPE_GIFT:
	                    ho.pushEvent(CNDPENDGIFTS, 0);
	                    Log.Log("Pending Gift");
	                    break;
	                case GameRequest.TYPE_WISH:
	                    ho.pushEvent(CNDPENDWISHS, 0);
	                    Log.Log("Pending Wish");
	                    break;
	                default:
	                	return;	                    
	            }
	        	updateRequestCounts();
	        }
	        
	        @Override
	        public void onRequestRemoved(String requestId) {
	    		// A request with the given requestId has been removed.
	        	Log.Log("Remove with id: "+requestId);
	        	updateRequestCounts();
	        }

	    };
	// called by our implementation to update requests count
	private void updateRequestCounts() {
	    // Load all inbound requests; the counts are computed in mLoadRequestsCallback.
	    PendingResult<Requests.LoadRequestsResult> result = Games.Requests.loadRequests(
	            mGoogleApiClient, Requests.REQUEST_DIRECTION_INBOUND,
	    		GameRequest.TYPE_ALL, Requests.SORT_ORDER_EXPIRING_SOON_FIRST);
               
	    // The result arrives later on the callback, so counts, the list and requestArray are
	    // updated only after this method has returned.
	    result.setResultCallback(mLoadRequestsCallback);
	}		

	
	/**
	 * Sets the view used for popups, reads the player, registers the request listener and takes
	 * any requests carried in the connection bundle before raising login OK.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.Log("onConnected() called. Sign in successful!");
		Games.setViewForPopups(mGoogleApiClient, MMFRuntime.inst.mainView);
		getPlayerInfo();
		
		Games.Requests.registerRequestListener(mGoogleApiClient, mRequestListener);
		
		if (bundle != null) {
			ArrayList<GameRequest> requests =
			        Games.Requests.getGameRequestsFromBundle(bundle); 
		
			if (requests != null) {
				// The list is copied, so later clear() calls on theRequests empty only the copy,
				// not the list from the bundle.
				theRequests = (ArrayList<GameRequest>) requests.clone();				
			}
			else
				theRequests = null;
			// Also called with a null list, which leaves requestCount at 0 and requestArray empty.
			getRequests(theRequests, requestType);
			if (theRequests != null) {
				if (!theRequests.isEmpty()) {
		            Log.Log("onConnected: connection bundle has " + theRequests.size() +
		                  " request(s)");
				}
				Log.Log("===========\nRequests count "+theRequests.size());
			}
	  	}
		
		bPlayerOk = mGoogleApiClient.isConnected();
		
		// Login OK fires after the player info and listener are set, so handlers can already
		// read the player expressions.
		ho.pushEvent(CNDLOGINOK, 0);
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		Log.Log("onConnectionSuspended() called. Trying to reconnect.");
		// Tries to reconnect at once; bPlayerOk reflects the state right after the call.
		mGoogleApiClient.connect();
		bPlayerOk = mGoogleApiClient.isConnected();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.Log("onConnectionFailed() called, result: " + connectionResult);

        // While a resolution is already running the failure is not resolved again; if a player can
        // still be read, login OK is raised instead.
        if (mResolvingConnectionFailure) {
            Log.Log("onConnectionFailed() ignoring connection failure; already resolving.");
            if(getPlayerInfo())
            	ho.activityEvent(CNDLOGINOK, 0);
            return;
        }

        // A resolution starts only for the first automatic failure or after a sign-in action; both
        // flags are cleared, so the next failure without a click does not start another.
        if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");
            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(MMFRuntime.inst,
            		mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, MMFRuntime.inst.getString(signin_other_error));
        }
        
		Log.Log("onConnectionFailed() could not connect.");
		bPlayerOk = mGoogleApiClient.isConnected();
		// The failed-login event and clearing the player are done even when a resolution was
		// just started.
		ho.activityEvent(CNDLOGINFAILED, 0);
		CTplayer = null;				
	}		
	
	/**
	 * Returns true when the client yields a current player; otherwise CTplayer is left null and
	 * false is returned.
	 */
	private boolean getPlayerInfo(){												
		boolean res = false;
		if(mGoogleApiClient != null) {				
			CTplayer = Games.Players.getCurrentPlayer(mGoogleApiClient);
			if(CTplayer != null) {				
				CTplayer.getPlayerId();			
				res = true;
			}							
		}		
		return res;
	}
	
	private void sendRequests(int Type, String szMessage, String szIconURI, String szData) {
	
		// All three strings must be non-empty and the icon must not be "0"; otherwise error 1004
		// is raised and nothing is sent.
		if(szMessage.length() == 0 || szIconURI.length() == 0 || szData.length() == 0 || szIconURI.contentEquals("0")) {
			Error = 1004;
			szError = "Incorrect settings for gift or wish";
			ho.pushEvent(CNDONERROR, 0);
			return;
		}
		
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {					
			return;
		}
				
		int intentCode;
		
		// Gifts use SEND_GIFT_CODE and wishes SEND_REQUEST_CODE, which continueRunObject later
		// maps to the gift-sent and wish-sent events; any other type sends nothing.
		switch (Type) {
		case GameRequest.TYPE_GIFT:
			intentCode = SEND_GIFT_CODE;
			break;
		case GameRequest.TYPE_WISH:
			intentCode = SEND_REQUEST_CODE;
			break;
		default:
			return;
		}
		        
		if(szIconURI.contains("http://") || szIconURI.contains("https://")) {				    	
	    	try {
	    		new DownloadImageTask(Type, intentCode, szMessage, szData).execute(szIconURI);
	    	}
	    	catch(Exception e) {
	    		Error = 1004;
				szError = "Problem downloading images";
				ho.pushEvent(CNDONERROR, 0);			    		
	    	}
	    }	
	    else { // image from a image bank
	    	int nImageNum;
	    	
	    	try {
		    	// The icon number is 1-based. For example, "2" selects IconImages[1], while "3"
		    	// with two images gives index 2, fails the bound check and raises "Incorrect image
		    	// number", as does any non-numeric string.
		    	nImageNum = Integer.parseInt(szIconURI) - 1;
		    	
		    	if( IconImages.length <= 0 || nImageNum < 0 || ImagesNumbers <= nImageNum) // error this image can not be found
					throw new NumberFormatException();		    	
		    	
		    	short Image = IconImages[nImageNum];
		    	
		    	CImage cImage = ho.getImageBank().getImageFromHandle(Image);
            	if(cImage!=null) {
            		int [] mImage = cImage.getRawPixels();
                    if(mImage!=null) {
                        // Copies the image's pixel array into a bitmap of the same size and
                        // format, using the image width as the row stride.
                        Bitmap bmImage = Bitmap.createBitmap( cImage.getWidth(), cImage.getHeight(), cImage.getFormat() );
        	            bmImage.setPixels(mImage, 0, cImage.getWidth(), 0, 0, cImage.getWidth(), cImage.getHeight());        	            
        	            Log.Log(" Image Size: "+ bmImage.getRowBytes()*bmImage.getHeight());
        	            if(bmImage != null) {
                	    	// Send the invitation
                		    Intent intent = Games.Requests.getSendIntent(mGoogleApiClient,
                		      Type,            	      
                		      szData.getBytes("UTF-8"),              		     
                		      DEFAULT_LIFETIME,
                		      bmImage,              		      
                		      szMessage);
                				            		
                			MMFRuntime.inst.startActivityForResult(intent, intentCode);            		
                	    }
                    }            		
            	}
	    	}
	    	catch(NumberFormatException e) {
				Error = 1004;
				szError = "Incorrect image number";
				ho.pushEvent(CNDONERROR, 0);			    		
			}	
			catch (UnsupportedEncodingException exUni) {
				Error = 1022;
				szError = "Problem encoding data";
				ho.pushEvent(CNDONERROR, 0);	
			}			
	    }
	}

	/**
	 * Rebuilds requestArray from scratch. For [gift, wish, gift] with the gift filter, index 0
	 * gives put(0,0), index 1 is skipped and index 2 gives put(1,2), so requestCount ends at 2;
	 * with TYPE_ALL every request is added.
	 */
	private void getRequests(ArrayList<GameRequest> requests, int Type)
	{		
		int index = 0;
				
		requestCount = 0;
		requestArray.clear();
				
		if(requests != null && requests.size() != 0) {		
			for (GameRequest request : requests) {				
				if (request.getType() == Type) {
					requestArray.put(requestCount, index);					
					requestCount++;
				}
				else
					if (Type == GameRequest.TYPE_ALL) {
						requestArray.put(requestCount, index);											
						requestCount++;
					}
				index++;
			}
		}
	}
	
	/**
	 * Collects the IDs of matching requests and accepts them in one call. Field -1 matches only
	 * together with TYPE_ALL, and Fields 0 to 2 also require the given type; an empty list or no
	 * match makes no call and raises no event.
	 */
	private void acceptRequests(ArrayList<GameRequest> requests, 									   
							   int Field,
							   String szId, 
							   int Type) {
		String requestId;
		ArrayList<String> requestIds = new ArrayList<String>();
		final HashMap<String, GameRequest> gameRequestMap = new HashMap<String, GameRequest>();
		
		if(requests == null || requests.size() == 0)
			return;
		
		for (GameRequest request : requests) {
			requestId = request.getRequestId();

			if(Field==-1 && Type==GameRequest.TYPE_ALL) {
				requestIds.add(requestId);
				gameRequestMap.put(requestId, request);
			}
			else
				if(Field==0 && 
						request.getSender().getPlayerId().contentEquals(szId) &&
						request.getType() == Type) { // search by Player ID
					requestIds.add(requestId);
					gameRequestMap.put(requestId, request);
				}
				else
					if(Field==1 && 
							request.getSender().getDisplayName().contentEquals(szId) &&
							request.getType() == Type) { // search by Player Name
						requestIds.add(requestId);
						gameRequestMap.put(requestId, request);
					}
					else
						if (Field==2 &&
								request.getRequestId().contentEquals(szId) &&
								request.getType() == Type) { // search by Request ID
							requestIds.add(requestId);
							gameRequestMap.put(requestId, request);
						}
		}//for
		
		if (requestIds.size() != 0) {
			Games.Requests.acceptRequests(mGoogleApiClient, requestIds).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
				@Override
				public void onResult(Requests.UpdateRequestsResult result) {
					// Counts only outcomes that succeeded and belong to the requests sent, then
					// joins their payloads in order and reloads the list.
					acceptedGiftCount = 0;
					acceptedWishCount = 0;
					data = null;
					StringBuffer stringBuffer = new StringBuffer();
					int count = 0;
					for (String requestId : result.getRequestIds()) {
						if (gameRequestMap.containsKey(requestId)
								&& result.getRequestOutcome(requestId) == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS) {
							switch (gameRequestMap.get(requestId).getType()) {
							case GameRequest.TYPE_GIFT:
								++acceptedGiftCount;
								break;
							case GameRequest.TYPE_WISH:
								++acceptedWishCount;
								break;
							}
							count++;
							byte [] MsgBuf = gameRequestMap.get(requestId).getData();
							try {
								if(MsgBuf != null)
								{
									// The separator is the four characters backslash, r,
									// backslash, n, not a real line break.
									if(count > 1)
									    stringBuffer.append("\\r\\n"); // hard coded separator
									stringBuffer.append(new String(MsgBuf, "UTF-8"));
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					// data becomes an empty string, not null, when no accepted request carried a
					// payload.
					data = stringBuffer.toString();
					if(acceptedGiftCount > 0)
						ho.pushEvent(CNDACCEPTEDGIFTS, 0);
					if(acceptedWishCount > 0)
						ho.pushEvent(CNDACCEPTEDWISHS, 0);
										
					updateRequestCounts();
								 
					result.release();
				}
			});
		}
	}

	/**
	 * Matches requests exactly as acceptRequests does; its callback resets the accepted counts and
	 * reloads but raises no event.
	 */
	private void dismissRequests(ArrayList<GameRequest> requests, int Field, String szId, int Type)
	{	
		String requestId;
		ArrayList<String> requestIds = new ArrayList<String>();
		final HashMap<String, GameRequest> gameRequestMap = new HashMap<String, GameRequest>();
		
		if(requests == null || requests.size() == 0)
			return;
			
		for (GameRequest request : requests) {
			requestId = request.getRequestId();
			if(Field==-1 && Type==GameRequest.TYPE_ALL) {
				requestIds.add(requestId);
				gameRequestMap.put(requestId, request);
			}
			else
				if(Field==0 && 
						request.getSender().getPlayerId().contentEquals(szId) &&
						request.getType() == Type) { // search by Player ID
					requestIds.add(requestId);
					gameRequestMap.put(requestId, request);
				}
				else
					if(Field==1 && 
							request.getSender().getDisplayName().contentEquals(szId) &&
							request.getType() == Type) { // search by Player Name
						requestIds.add(requestId);
						gameRequestMap.put(requestId, request);
					}
					else
						if (Field==2 &&
								request.getRequestId().contentEquals(szId) &&
								request.getType() == Type) { // search by Request ID
							requestIds.add(requestId);
							gameRequestMap.put(requestId, request);
						}
		}//for
		
		if (requestIds.size() != 0) {
			Games.Requests.dismissRequests(mGoogleApiClient, requestIds).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
				@Override
				public void onResult(Requests.UpdateRequestsResult result) {
					acceptedGiftCount = 0;
					acceptedWishCount = 0;
					updateRequestCounts();
					
					result.release();
				}
			});
		}
	}
	
	/**
	 * Builds the dialog text: one line per request when there are several, and any non-gift type
	 * is listed as "game request".
	 */
	private String getRequestsString(ArrayList<GameRequest> requests) {
		String retVal;		
		if (requests.size() == 0) {
	        retVal = "You have no requests to accept.";
		} else if (requests.size() == 1) {
	        retVal = String.format("Do you want to accept this request from %s?",
	        		requests.get(0).getSender().getDisplayName());
		} else {
	        StringBuffer buff = new StringBuffer("Do you want to accept the following requests?\n\n");
	        for (GameRequest request : requests) {
	            buff.append("  A ").append(request.getType() == GameRequest.TYPE_GIFT ?
	                    "gift" : "game request").
	                    append(" from ").append(request.getSender().getDisplayName()).
	                    append("\n");
	        }
	        retVal = buff.toString();
		}			
		return retVal;
	}
	
	private void handleRequests(final ArrayList<GameRequest> requests) 
	{
		final ArrayList<GameRequest> fRequests;
		
		// A null result clears the list and shows no dialog.
		if (requests == null)
			theRequests = null;
		else {
			theRequests = (ArrayList<GameRequest>) requests.clone();
			getRequests(theRequests, requestType);
			Log.Log("Request in list count is: "+theRequests.size());
			
			// The buttons capture this list, so they act on the requests shown even if theRequests
			// is replaced before the user answers.
			fRequests = theRequests;
			
			// Build a dialog that allows the user to dismiss or accept these
			// requests.
			AlertDialog.Builder builder = new AlertDialog.Builder(MMFRuntime.inst);
			builder.setTitle("Requests");
			// Yes accepts and No dismisses every listed request, with the events that those
			// methods' callbacks raise.
			builder.setMessage(getRequestsString(requests))
				.setPositiveButton(android.R.string.yes,
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {	                
		                    	acceptRequests(fRequests, -1, "", GameRequest.TYPE_ALL);
		                    }
		                })
		          .setNegativeButton(android.R.string.no,
		                  new DialogInterface.OnClickListener() {
		                      @Override
		                      public void onClick(DialogInterface dialog, int id) {
		                          dismissRequests(fRequests, -1, "", GameRequest.TYPE_ALL);
		                      }
		                  });
			AlertDialog dialog = builder.create();
			dialog.show();			
		}
	}
	
	// private class to download selected image
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {        
	    Bitmap bmImage;
	    int type;
	    int intentCode;
	    String description;
	    String Data;
	    
	    public DownloadImageTask(int Type, int IntentCode, String Description, String data) {	    	
	    	type = Type;
	    	intentCode = IntentCode;
	    	description = Description;
	    	Data = data;
	    }
	    
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        // Only the first URL is used.
	        String szUrl = urls[0];
	        Bitmap bmBitmap = null;	       
	        
	        try {
	        	 URL url = new URL(szUrl);
	        	 HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        	 
	        	 urlConnection.connect();	        	 
	        	 InputStream iStream = urlConnection.getInputStream();
	        	 
	        	bmBitmap = BitmapFactory.decodeStream(iStream);	        
	        	iStream.close();
	        	urlConnection.disconnect();
	        	 
	        } catch (IOException e) {
	        	// An I/O error is logged and leaves the bitmap null, so no request is sent and no
	        	// event is raised.
	        	Log.Log("GPGC: "+e.getMessage());
	        }

	        return bmBitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // send the downloaded Bitmap with the request
	    	if( result != null ) {
		    	// Builds the send intent the same way as the image-bank path, with the downloaded
		    	// bitmap as the icon.
		    	try {	    	
	    			//send intent to Activity
		    		Intent intent = Games.Requests.getSendIntent(mGoogleApiClient,
					          type,            	      
					          Data.getBytes("UTF-8"),              		     
					          DEFAULT_LIFETIME,
					          result,              		      
					          description);		   
					MMFRuntime.inst.startActivityForResult(intent, intentCode);
		    	} 
		    	catch (UnsupportedEncodingException exUni) {		    	
		    		Error = 1022;
				    szError = "Problem encoding data";	    		
				    ho.pushEvent(CNDONERROR, 0);   
		    	}
	    	}
	    }
	}	
}
