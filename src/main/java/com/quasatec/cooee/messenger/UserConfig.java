/*
 * Keeps the signed-in user's profile in static fields that the whole process shares, backed by the
 * private "MyPrefs" shared preferences file. saveConfig writes a new profile with default
 * settings, and saveUserPData and saveUserState update verification state later. loadConfig copies
 * the stored values into the fields and builds the domain and conference suffixes. The save
 * methods write only to preferences, so the getters show saved values only after loadConfig or the
 * matching setter runs. Every preference access needs ApplicationLoader.applicationContext to be
 * set, and failures are printed and passed to ExceptionHandlers.ServerExceptionNotifier rather
 * than thrown.
 */
package com.quasatec.cooee.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;

public class UserConfig {
    public static String messageId;
    public static String name;
    public static boolean didRosterLoaded = false;
    public static String countryCode;
    /**
     * Starts as "0" and clearUserConfig resets it to "0", but loadConfig sets it to null when
     * ISVERIFY was never stored.
     */
    public static String userStatus = "0";
    public static String password;
    public static String phoneNo;
    public static String jid;
    public static String domainName;
    public static String conference;
    /**
     * This default of 16 matches the value saveConfig stores and the fallback loadConfig uses.
     */
    public static int chatFontSize = 16;
    /**
     * Kept apart from jid and changed only through its setter and clearUserConfig.
     */
    public static String currentUserJid = null;

    public static void saveConfig(String sessionId, String userCMNo, String countryCode){
        SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
        // If either the number or the country code is null, nothing is written at all.
        if(userCMNo != null && countryCode != null){
            //create new profile
        	try{
        		SharedPreferences.Editor editor =  sp.edit();
        		editor.putString("CMPhoneNo", userCMNo);
        		editor.putString("CountryCode", countryCode);
        		editor.putString("SessionID", sessionId);
        		// A new profile starts verified as "1" with waitingForSMS true, and saveUserPData
        		// later sets waitingForSMS back to false.
        		editor.putString("ISVERIFY","1");
        		editor.putBoolean("waitingForSMS",true);
        		editor.putString("CMChatBGPath","2131230865");
        		editor.putInt("ChatFont",16);  //corres to fontsize 16
        		// These six flags all default to true and are read by key through
        		// getMediaDownloadSetting.
        		editor.putBoolean("IM",true);
        		editor.putBoolean("VM",true);
        		editor.putBoolean("AM",true);
        		editor.putBoolean("IW",true);
        		editor.putBoolean("VW",true);
        		editor.putBoolean("AW",true);
        		editor.putString("zh-CN","languageCode");
        		editor.putString("NoteTone","1");
        		editor.putString("NoteLight","1");
        		editor.putInt("VibrateMode",1);
        		// commit writes synchronously, and its boolean result is ignored here and in every
        		// other save method.
        		editor.commit();
        	}
        	catch(Exception e){
        		 e.printStackTrace();
                 ExceptionHandlers.ServerExceptionNotifier(e);
        	}
        }
    }

    public static void saveUserPData(String password, String isVerify){
    	try{
            SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
		    // A null or empty password skips the whole write, so isVerify and waitingForSMS stay
		    // unchanged as well.
		    if (!TextUtils.isEmpty(password))
		    {			
		        SharedPreferences.Editor editor = sp.edit();
		        editor.putString("CMPASSWORD", password);
                editor.putString("ISVERIFY", isVerify);
	            editor.putBoolean("waitingForSMS",false);
		        editor.commit();
		    }
    	}
    	catch(Exception e){
    		e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
    	}
    }

    public static void loadConfig() {
    	try{
    		SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
            // A missing key leaves the field null, because null is the default for every string
            // read here.
            countryCode = sp.getString("CountryCode", null);
            userStatus = sp.getString("ISVERIFY", null);
            // jid is read from the phone number key, and phoneNo itself is never loaded from
            // preferences.
            jid = sp.getString("CMPhoneNo", null);
            messageId = sp.getString("SessionID", null);
            password = sp.getString("CMPASSWORD", null);
            chatFontSize = sp.getInt("ChatFont",16);
            // The "@" prefix lets the value be appended to a user part: a resource value "x"
            // becomes "@x".
            setDomainName("@"+ApplicationLoader.applicationContext.getResources().getString(R.string.domain_name));
            setConference("@"+ApplicationLoader.applicationContext.getResources().getString(R.string.conference_name));
    	}
    	catch(Exception e){
    		e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
    	}
    }

    public static void saveUserState(String isVerify){
    	try{
            // A null or empty status is ignored, so ISVERIFY cannot be cleared through this
            // method.
            if(!TextUtils.isEmpty(isVerify)){
              SharedPreferences.Editor editor = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
              editor.putString("ISVERIFY", isVerify);
              editor.commit();
            }
    	}
    	catch(Exception e){
    		e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
    	}
    }
    
    public static boolean getMediaDownloadSetting(String prefKey){
    	try{
    		// A null key returns false, and a key that was never stored also gives false through
    		// the default value.
    		if(prefKey == null){
    			return false;
    		}
    		
    		SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
    		return sp.getBoolean(prefKey, false);
    	}
    	catch(Exception e){
    		 e.printStackTrace();
             ExceptionHandlers.ServerExceptionNotifier(e);
    	}
    	// This line is reached only when reading preferences throws.
    	return false;
    }
    
    public static String getCountryCode() {
        return countryCode;
    }
    
    public static void setCountryCode(String code) {
    	countryCode = code;
    }

    public static String getPassword() {
        return password;
    }
    
    public static void setPassword(String userPassword) {
    	password = userPassword;
    }

    public static String getPhoneNo() {
        return phoneNo;
    }
    
    public static void setPhoneNo(String cmNo) {
    	phoneNo = cmNo;
    }

    public static String getJid() {
        return jid;
    }
    
    public static void setJid(String jbjid) {
    	jid = jbjid;
    }
    
    public static String getMessageId() {
        return messageId;
    }
    
    public static void setMessageId(String sessionId) {
    	messageId = sessionId;
    }
    
    public static String getUserStatus() {
        return userStatus;
    }
    
    public static void setUserStatus(String uStatus) {
    	userStatus = uStatus;
    }
    
    public static String getDomainName() {
        return domainName;
    }
    
    public static void setDomainName(String dname) {
    	domainName = dname;
    }
    
    public static String getConference() {
        return conference;
    }

    public static void setConference(String c) {
        conference = c;
    }

    
    public static String getName() {
        // The name is fetched once from the roster by jid, but if the lookup returns null it is
        // tried again on every call.
        if(UserConfig.name == null){
            ContactDatabase contactDatabase = ContactDatabase.getInstance();
            UserConfig.name = contactDatabase.rosterName(getJid());
        }
        return name;
    }
    
    public static void setName(String mName) {
        UserConfig.name = mName;
    }

    public static String getCurrentUserJid() {
        return currentUserJid;
    }
    
    public static void setCurrentUserJid(String jidName) {
        currentUserJid = jidName;
    }
    
    public static void clearUserConfig() {
    	try{
	        SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor =  sp.edit();
	        // This removes every key, including the media flags and font size, while domainName,
	        // conference, chatFontSize and didRosterLoaded stay unchanged.
	        editor.clear();
	        editor.commit();
	        name = null;
	        jid = null;
	        countryCode = null;
	        password = null;
	        phoneNo = null;
	        userStatus = "0";
	        currentUserJid = null;
	        messageId = null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
    	}
    }
}
