/*
 * Hosts the Cordova web app: onCreate configures the WebView, clears session cookies, loads the
 * login page and runs a startup update check. It also exposes methods the plugin calls:
 * notification settings and posting, foreground detection, the update manager and exit, plus cache
 * clearing. setNotifyDefault writes static fields that notifyEvent later reads. notifyEvent relies
 * on onCreate having set mNotificationManager. isRunningForeground treats the app as foreground
 * only when the screen is on and the top task's activity class starts with this package name.
 */
package com.valdafen.ypjxt;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class JiaXiaoTong extends CordovaActivity  
{
	/**
	 * Static, set in onCreate; before that notifyEvent fails inside its own catch.
	 */
	private static NotificationManager mNotificationManager; 
	/**
	 * Fixed id, so each new notification replaces the one shown before it.
	 */
	private static final int mnotifyId = 1;
	/**
	 * -1 sets every defaults bit (Notification.DEFAULT_ALL), so until setNotifyDefault runs,
	 * sound, vibration and lights all play.
	 */
	private static int mNotifyDefault = -1;
	private static int mNightFlag = 1;
	private UpdateManager mUpdateManager;

	//webView的缓存dir
	String APP_CACHE_DIRNAME = "/webcache";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);	
        // init creates appView, which initWebView configures next.
        super.init();
        initWebView();
        // Runs before the first page loads, so the login page starts without session cookies from
        // an earlier run.
        synCookies(this, "file:///android_asset/www/login.html");

        mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cordova's keepRunning keeps the WebView's timers running while the activity is in the
        // background.
        this.setBooleanProperty("keepRunning", true);
   	    //加载初始页面
        super.loadUrl("file:///android_asset/www/login.html");	
        //UI创建后再检查更新
        mUpdateManager = new UpdateManager(this, this);
        //设置缺省，只检测不显示
        mUpdateManager.setIndicateFlag(0); 
        //检查更新
        mUpdateManager.checkUpdateInfo();
    }
    
    //这里进行cookies的同步，以相互访问
    private static void synCookies(Context context, String url) {
    	CookieSyncManager.createInstance(context);
    	CookieManager cookieManager = CookieManager.getInstance();    
    	cookieManager.setAcceptCookie(true);
    	cookieManager.removeSessionCookie();//移除
    	CookieSyncManager.getInstance().sync(); 
    }
    /**
     * 获取更新检查对象
     * @return
     */
    public UpdateManager getUpdateManager() {
    		return mUpdateManager;
    }
    
    //这里进行WebSettings的配置
    private void initWebView() {
        appView.getSettings().setJavaScriptEnabled(true);
        //设置渲染的优先级
        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
         appView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
  		 appView.getSettings().setDomStorageEnabled(true);
		 appView.getSettings().setDatabaseEnabled(true); 
		 
		 // For example "<files dir>/webcache".
		 String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
		 Log.i(TAG, "cacheDirPath="+cacheDirPath);
		 //设置数据库缓存路径
		 appView.getSettings().setDatabasePath(cacheDirPath);
         //设置  Application Caches 缓存目录
		 appView.getSettings().setAppCachePath(cacheDirPath);
         //开启 Application Caches 功能
		 appView.getSettings().setAppCacheEnabled(true);
    }
    
	public void clearWebViewCache(){  
        try {
        	// deleteDatabase returns false for a missing database instead of throwing.
        	this.deleteDatabase("webview.db");
		 	this.deleteDatabase("webviewCache.db");	        
        } catch (Exception e) {
        	e.printStackTrace();
        }
            //WebView 缓存目录
            File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);  
            Log.e(TAG, "appCacheDir path=" + appCacheDir.getAbsolutePath());  
      
            File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");  
            Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());
            //删除webview缓存目录
            if(webviewCacheDir.exists()){  
                deleteFile(webviewCacheDir);  
            }  
            //删除Application Caches缓存目录
            if (appCacheDir.exists()){  
                deleteFile(appCacheDir);  
            }  

    }  
      
    /**
     * Depth first: a directory's children are removed before the directory itself, because
     * File.delete fails on a non-empty directory.
     */
    public void deleteFile(File file){  

        Log.i(TAG, "delete file path=" + file.getAbsolutePath());  
        if(file.exists()){  
            if(file.isFile()){  
                file.delete();  
            }else if(file.isDirectory()){  
                // listFiles returns null when the directory cannot be read, which makes this loop
                // throw.
                File files[] = file.listFiles();  
                for(int i=0;i<files.length;i++){  
                    deleteFile(files[i]);  
                }  
            }  
            file.delete();  
        }else{  
            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());  
        }  
    }  
    
    /**
     * 转换成notification的flag
     * @param notifyFlag:系统通知的设置 1 为系统声音 2为系统振动, 16为晚上免打扰; 系统闪灯总是开启
     * @return 总是返回 true
     */
    public boolean setNotifyDefault(int notifyFlag) {
    	// Resets to 0 so bits from an earlier call do not carry over: 3 gives
    	// SOUND|VIBRATE|LIGHTS, 16 gives LIGHTS only with mNightFlag 1.
    	mNotifyDefault = 0;
    	if ((notifyFlag & 1) != 0) {
    		mNotifyDefault |= Notification.DEFAULT_SOUND;
    	}
    	if ((notifyFlag & 2) != 0) {
    		mNotifyDefault |= Notification.DEFAULT_VIBRATE;
    	}
    	if ((notifyFlag & 16) != 0) {
    		mNightFlag = 1;
    	}else{
    		mNightFlag = 0;
    	}
    	mNotifyDefault |= Notification.DEFAULT_LIGHTS;
    	return true;
    }
    
    /**
     * 外部调用本地系统发送消息
     * @param contentText 通知内容
     */
	public void notifyEvent(CharSequence contentText) {
		try{
    		CharSequence tickerText = "示例家校通新消息提醒";
    		CharSequence contentTitle = "示例家校通新消息提醒 ：";
    		int icon = getIcon();
    		long when = System.currentTimeMillis();
     		Notification notification = new Notification(icon, tickerText, when); 
    		notification.defaults = mNotifyDefault;  //声音、震动设置
    		// The notification clears when tapped, and its intent reopens this activity.
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    		Intent notificationIntent = new Intent(JiaXiaoTong.this,JiaXiaoTong.class);
    		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its
    		// extras.
    		PendingIntent contentIntent = PendingIntent.getActivity(JiaXiaoTong.this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);  
            notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
            mNotificationManager.notify(mnotifyId, notification);         
		}catch(Exception e) {
			e.printStackTrace();
		}	
	}
	/**
	 * 获取当前应用的图标
	 * @return
	 */
	private int getIcon() {
		// Tries the app's R.drawable.icon, then android's, then a built-in info icon; 0 means "not
		// found".
		int icon=getIconValue(getPackageName(), "icon");
		if(icon==0) {
			icon=getIconValue("android", "icon");
		}
		if(icon==0) {
			icon=android.R.drawable.ic_menu_info_details;
		}
		return icon;
	}
	/**
	 * 通过包名获得图标
	 * @param packageName
	 * @param iconName
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int getIconValue(String packageName,String iconName) {
		int icon=0;
		try {
			// The field is static, so the argument to field.get is ignored; any lookup failure is
			// swallowed and leaves 0.
			Class R_drawable = Class.forName(packageName+".R$drawable"); //通过包名和类名获得
			Field field=R_drawable.getDeclaredField(iconName);
			icon=(Integer)field.get(Integer.class);
		}catch(Exception e) {

		}
		return icon;
	}
    /**
     * 判断当前应用是否处于前台
     * @return 为true时处于前台
     */
	@SuppressWarnings("deprecation") 
	public boolean isRunningForeground (){
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// With the screen off the app counts as background even when it is on top.
		boolean isScreenOn = pm.isScreenOn();
		boolean isActivityTop = false;
		if (isScreenOn) {
			String packageName = getPackageName();
			String topActivityClassName = getTopActivityName(this);
			// A prefix match: any activity class under this package counts as this app.
			if (packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName)) {
				isActivityTop = true;
			}
		}
		//亮屏且应用在前台
		return isActivityTop;
	}

	public String getTopActivityName(Context context){
		String topActivityClassName=null;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for just the top task; get(0) assumes the list is not empty.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1) ;
		if(runningTaskInfos != null){
			ComponentName topActivity=runningTaskInfos.get(0).topActivity;
			topActivityClassName=topActivity.getClassName();
		}
		return topActivityClassName;
	}
	
	public void appExit() {
	    super.endActivity();
	}

}
