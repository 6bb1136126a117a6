/*
 * Bridges a Cordova web page to the host activity: execute dispatches each action name to an echo
 * test, user registration, starting or stopping a background poll, notification settings, an
 * update check or app exit. "start" hands a loop to Cordova's thread pool that sleeps mTimeOut ms,
 * and while the app is not in the foreground it runs startPoll. startPoll issues an HTTP GET,
 * parses the JSON reply and asks the activity to post a notification when a reported max id has
 * changed. All state is static and shared between the web-call thread and the poll thread. "start"
 * is ignored until "user" has set muserId.
 */
package com.quavora.plugin.pollmsg;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valdafen.ypjxt.JiaXiaoTong;
import com.valdafen.ypjxt.UpdateManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PollmsgPlugin extends CordovaPlugin
{
    public static final String NATIVE_ACTION_STRING = "nativeAction";
    public static final String SUCCESS_PARAMETER = "success";
    /**
     * Callback of the most recent accepted "start"; a failed poll reports its error through it.
     */
    private static CallbackContext mCallbackContext;
    private static final int mnotifyId = 1;
    private static int mPollFlag = 0;
    private static volatile int mPollRound = 0;
    private static CordovaWebView webView=null;
    private static Activity activity=null;
    protected static Context context=null;
    protected static JiaXiaoTong mjxt = null;
    /**
     * 1 while a poll loop is meant to run, so a second "start" does nothing.
     */
    private static int mstart = 0;
    private static JSONObject muserInfo = null;
    /**
     * -1 means "user" has not been called yet.
     */
    private static int muserId = -1;
    /**
     * Pause between polls in milliseconds (30000 = 30 s); a positive "timeout" in a poll reply
     * replaces it.
     */
    private static int mTimeOut=30000;
    /**
     * Last ids seen from the server; both start at 0, so the first reply with a non-zero id counts
     * as new.
     */
    private static int mMaxMsgId=0; 
    private static int mMaxPartyId=0;
    /**
     * Last step startPoll reached, appended to its error message.
     */
    private String position="start";

    /**
     * 构造函数
     */
    public PollmsgPlugin()
    {
    }
    /**
     * cordova初始化
     */
    @Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		
    	super.initialize(cordova, webView);
	   	// The fields are static, so the last initialized instance sets them for all; the cast
	   	// below needs the host activity to be JiaXiaoTong.
	   	this.webView = super.webView;
       	this.activity = this.cordova.getActivity();
       	this.context = this.cordova.getActivity().getApplicationContext();
       	this.mjxt = (JiaXiaoTong)this.cordova.getActivity();
		//在初始化中注册整局变量
	    
	}
    /**
     * 指定当Html页中执行本插件中的方法时在本类中执行的方法
     * @param action HTML页中要执行的动作
     * @param args 传递的参数
     * @param callbackContext 返回处理的回调： 成功或失败
     * @return 是否已经执行
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        boolean return_value = false;
        Log.d("HelloPlugin", "Hello, this is a native function called from PhoneGap/Cordova!");

        // equalsIgnoreCase lets "Start" or "START" match as well.
        if (action.equalsIgnoreCase(NATIVE_ACTION_STRING))
        {  
        	// optString gives "" when there is no first argument, which takes the error branch.
        	String para = args.optString(0);
            if (para.equals(SUCCESS_PARAMETER))
            {
                callbackContext.success(para);
                return_value = true;
            }
            else
            {
                callbackContext.error("Invalid parameter");
            }
        }
        else if ( action.equalsIgnoreCase("start")) {
            // Reports the action as handled without starting and without calling the callback.
            if(mstart == 1 || muserId == -1){
            	return_value = true;
            }
            else{
                mstart = 1;        	
                mPollFlag = 1;
                // Each loop polls only while it is the newest, so a loop still asleep from before a
                // "stop" ends even when a new "start" has set the flag again.
                final int round = ++mPollRound;
        	mCallbackContext = callbackContext;
        	cordova.getThreadPool().execute(new Runnable() {
        		public void run() {     
        	   	 	String userId = String.valueOf(muserId);
        	    	 // The poll URL is read once; a later "start" is refused until "stop" runs.
        	    	 String pollurl = args.optString(0);
        	    	 try {
                        // The condition is tested only before each sleep, so a "stop" takes effect
                        // up to one interval later.
                        while (mPollFlag == 1 && round == mPollRound) {
                           Thread.sleep(mTimeOut);
                           //在后台开启轮询, 如果在前台的话，由APP消息处理, 不然就发送状态栏通知
                           if(!mjxt.isRunningForeground()) {
                        	   startPoll(userId, pollurl);
                           }                           
                        }
        	    	} catch (Exception e) {
                           e.printStackTrace();
                        }
        	    
                } }); 	
        		return_value = true;
            }
        }              
        else if(action.equalsIgnoreCase("stop")) {  
        	// Clearing both lets a later "start" open a new round.
        	mPollFlag = 0;
        	mstart = 0;
        	return_value = true;
		}
        else if(action.equalsIgnoreCase("user")) {  
        	muserInfo = args.optJSONObject(0);
        	// getInt throws a JSONException if "id" is missing, and it propagates out of execute.
        	muserId = muserInfo.getInt("id");	
        	return_value = true;
		}
        else if(action.equalsIgnoreCase("notifyflag")) {  
        	// Bitmask decoded by setNotifyDefault.
        	int notifyFlag = args.optInt(0);
        	mjxt.setNotifyDefault(notifyFlag);	
        	return_value = true;
		}
        else if(action.equalsIgnoreCase("update")) {
        	 UpdateManager mUpdateManager = mjxt.getUpdateManager();
        	 // Startup uses 0 here; this call sets 1 before checking.
        	 mUpdateManager.setIndicateFlag(1);
        	 mUpdateManager.checkUpdateInfo();
        	return_value = true;
		}
        else if(action.equalsIgnoreCase("exit")) {
        	((JiaXiaoTong) this.cordova.getActivity()).appExit();  //关闭应用程序
        	return_value = true;
		}
        // False for any other action, which Cordova reports to the page as an invalid action.
        return return_value;
    }

    /**
     * 开始消息轮询
     * 只能在后台执行，如果在前台直接由WEB页轮询
     */
    public void startPoll(String userId, String pollUrl) 
    {
    	 String id = String.valueOf(muserId);
    	 String awUrl = pollUrl + "&authId=" + id;
    	 HttpClient client = new DefaultHttpClient();
        try {
       	 StringBuilder builder = new StringBuilder();
         HttpParams httpParameters = client.getParams();
     	 position="httpParams";
         // Gives up after 3 s connecting or 5 s waiting for data.
         HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
         HttpConnectionParams.setSoTimeout(httpParameters, 5000);
         HttpGet myget = new HttpGet(awUrl);
         HttpEntity httpEntity = client.execute(myget).getEntity();
    	 position="getEntity";
         if (httpEntity != null){
     	     BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"), 8192);
     	 	 position="BufferedReader";
     	     String line = null;
     	     while ((line = reader.readLine()) != null)
     		{
     	    	// Lines are joined back with "\n" before parsing.
     	    	builder.append(line + "\n");
     		}
     	    reader.close();
    	 }
    	 position="reader.close" + builder.toString();
    	 // A reply that is not a JSON object fails here, with a ClassCastException or a
    	 // JSONException for an empty body, and is caught below.
    	 JSONObject jsonObject = (JSONObject) new JSONTokener(builder.toString()).nextValue();
         if (jsonObject != null){
    		 // "flag", "partyFlag" and "timeout" are required; getInt throws if any is missing.
    		 int iflag = jsonObject.getInt("flag");
    		 int iPartyFlag = jsonObject.getInt("partyFlag");
    		 int iTime = jsonObject.getInt("timeout");
    		 int iNotifyEvent = 0;
    		 // 0 or a negative value keeps the old interval; 60000 makes the next sleep 60 s.
    		 if (iTime > 0) {
    			 mTimeOut = iTime;
    		 }
    		 // Any change of the id counts, even a lower one: stored 10 and "maxid" 12 stores 12
    		 // and adds one event.
    		 if (iflag > 0) {
    			 //如果发现新消息，则进行同步
    			 int maxMsgId = jsonObject.getInt("maxid");
    			 if (maxMsgId != mMaxMsgId) {
    				 mMaxMsgId = maxMsgId;
    				 iNotifyEvent++;
    			 }
    		 }
    		 if (iPartyFlag > 0) {
    			 //如果发现新消息，则进行同步
    			 int maxPartyId = jsonObject.getInt("maxPartyId");
    			 if (maxPartyId != mMaxPartyId) {
    				 mMaxPartyId = maxPartyId;
    				 iNotifyEvent++;
    			 }
    		 }
    		 //如果发现更新，发送系统消息通知
    		 if (iNotifyEvent > 0) {
    	         // One notification carries the server's "content", whether one or both ids
    	         // changed.
    	         CharSequence contentText = jsonObject.getString("content");
    	         mjxt.notifyEvent(contentText);
    		 }
    	 }
    }
        catch (Exception e) {
             e.printStackTrace();
             // Sends the failure to the page through the last "start" callback.
             mCallbackContext.error("Excetpin " + position);
        }
        finally {
             // Closes this poll's connection, also when reading it failed.
             client.getConnectionManager().shutdown();
        }
    }
}
