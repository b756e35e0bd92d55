/*
 * Fetches one page of chat history for one contact over the shared ConnectionManager connection,
 * while a non-cancelable progress dialog covers the activity. doInBackground reads the contact's
 * stored timestamp and page number from the "chat_message" preferences. The anonymous iq field
 * writes those values into the query when it is serialised. A reply of type rs moves the stored
 * page forward by one. onPostExecute dismisses the dialog once the background step has returned.
 */
package com.quasatec.cooee.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ExceptionHandlers;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.IQ;

public class CMLoadHistory extends AsyncTask<Void, Void, Void>{
	
	private ProgressDialog progressDialog;
	private String filter,rosterJID;
	private Activity activity;
	private long fromTime;
	private int page;
	
	public CMLoadHistory(Activity activity,String filter,String roster){
		this.activity = activity;
		this.filter = filter;
		this.rosterJID = roster;
	}

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("please wait...");
		progressDialog.show();
	}


	@Override
	protected Void doInBackground(Void... params) {
		try {
			if(UserConfig.getDomainName()==null) {
				UserConfig.loadConfig();
			}
			
			if(!ConnectionManager.getInstance().isAuthenticated()) {
				return null;
			}
			
			SharedPreferences sharedPreferences = ApplicationLoader.applicationContext.getSharedPreferences("chat_message", Context.MODE_PRIVATE);
			// When no timestamp is stored for this contact, the current UTC time from CMTimeStamp
			// is used. After a successful reply the same value is written back unchanged.
			fromTime = sharedPreferences.getLong("chat_hist_"+this.rosterJID,CMTimeStamp.getUTCurrentTime(0L));
			// A contact with no stored page starts at page 0.
			page = sharedPreferences.getInt("chat_page_"+this.rosterJID,0);
			
			if(ConnectionManager.getInstance().isAuthenticated()) {
				
				// The iq field reads fromTime and page when it is serialised, so both must be
				// loaded before this send.
				iq.setMessageTo(UserConfig.getDomainName().substring(1));
				iq.setType(IQ.Type.ge);
				// Waits up to 30 seconds. A null result (no reply in time) or any type other than
				// rs leaves the stored page as it was.
				IQ result = (IQ)ConnectionManager.getInstance().sendAndWait(iq, 30000L);
				
				if(result!=null&&result.getType()==IQ.Type.rs){
					
					// For example, a stored page of 3 becomes 4, so the next run asks for the
					// following block of 50.
					page += 1;
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putLong("chat_hist_"+this.rosterJID,fromTime);
					editor.putInt("chat_page_"+this.rosterJID,page);
					editor.commit();
					
				}
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		
		return null;
	}

	
	
	/**
	 * The query body is built at send time from the task's current fields. fl is added only when a
	 * filter is set, and it carries the literal text count rather than the filter value. ft holds
	 * the timestamp, rr the contact, mf this user's jid and pg the page, and pz fixes the page
	 * size at 50.
	 */
	private IQ iq = new IQ() {
		
		@Override
		public String getChildElementXML() {
			StringBuilder builder = null;
			try {
				
				builder = new StringBuilder();
				builder.append("<qr xmlns=\"ch\">");
				
				if(getFilter()!=null) {
					builder.append("<fl>count</fl>");
				}
				
				builder.append("<ft>"+fromTime+"</ft>");
				
				if(getRosterJID()!=null) {
					builder.append("<rr>"+getRosterJID()+"</rr>");
				}
				
				if(UserConfig.getJid()!=null) {
					builder.append("<mf>"+UserConfig.getJid()+"</mf>");
				}
				
				builder.append("<pg>"+page+"</pg>");
				builder.append("<pz>50</pz>");
				
				builder.append("</qr>");
				
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
			
			return builder.toString();
		}
		
	};
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if(progressDialog!=null&&progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}
	
	
	public String getFilter() {
		return this.filter;
	}
	
	public String getRosterJID() {
		return this.rosterJID;
	}
	
}
