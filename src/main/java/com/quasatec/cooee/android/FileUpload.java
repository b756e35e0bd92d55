/*
 * Uploads a message's local media file as a multipart/form-data POST on an AsyncTask worker
 * thread, and when the server's JSON reply has "error" equal to "0", stores the returned URL and
 * sends the message over the XMPP connection. doInBackground checks that this task is registered
 * in FileUtils.mediaUploadTaskHashMap under the message ID, then addFilePart streams the file,
 * reports progress, reads the reply and sends. Cancellation is checked before the upload, during
 * the copy and read loops, and in onCancelled; each of these sets isPacketCanceled and calls
 * uploadingFailed, which unregisters this task and stores a false media UD status. Failure
 * callbacks to CMPacketListener's receiver interface pass "f", success callbacks "c"; recipients
 * starting with "br_" are fanned out to each group member on Utilities.stageQueue.
 */
package com.quasatec.cooee.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class FileUpload extends AsyncTask<Void, Void, Void>
{
	/**
	 * The message being uploaded; besides being read, it is changed on success (server URL, type,
	 * recipient) before it is sent.
	 */
	private CMMessage cmMessage;
	/**
	 * Upload percentage from 0 to 100, worked out per chunk in addFilePart; it holds 1 until the
	 * first chunk is written.
	 */
	private int progress=1;
	/**
	 * Set by every cancellation route and checked after each chunk and before parsing the reply,
	 * so a cancelled upload never reaches the send step.
	 */
	private boolean isPacketCanceled = false ;
    /**
     * Multipart header lines and delimiters must end in CRLF.
     */
    private final static String LINE_FEED = "\r\n";

    //constructor
    public FileUpload(CMMessage cmMessage)
    {
	  this.cmMessage = cmMessage;
	}

	//doInBackground
	@Override
	protected Void doInBackground(Void... paramas)
	{
        // A task that is not in the map reports "f" and records the failure without opening a
        // connection.
        if(FileUtils.mediaUploadTaskHashMap.containsKey(cmMessage.getMessageID()))
        {
            if(isCancelled())
            {
                isPacketCanceled = true;
                uploadingFailed();
            }
            else
            {
                addFilePart();
            }
        }
        else
        {
            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(),"f");
            uploadingFailed();
        }
        return null;
    }

    /**
     * Does all network I/O on the calling thread; doInBackground calls it on the AsyncTask worker
     * thread.
     */
    public void addFilePart()
    {
        // The JID goes into the "username" header and into the From of broadcast copies, so the
        // config is loaded when it is missing.
        if (UserConfig.getJid() == null){
            UserConfig.loadConfig();
        }
        // An empty path or message ID returns with no callback and no database update.
        if(!TextUtils.isEmpty(cmMessage.getMediaLocalURL()) && !TextUtils.isEmpty(cmMessage.getMessageID()))
        {
            HttpURLConnection httpUrlConn = null;
            FileInputStream inputStream = null;
            try
            {
                File uploadFile = new File(cmMessage.getMediaLocalURL());
                // A missing file also returns silently; nothing has been opened yet, so the
                // finally block has nothing to release.
                if(!uploadFile.exists()){return;}

                String urlAsString = ApplicationLoader.applicationContext.getResources().getString(R.string.fileUploadAPI);
                URL url = new URL(urlAsString);
                httpUrlConn = (HttpURLConnection)url.openConnection();
                httpUrlConn.setUseCaches(false);
                // Enabling output makes HttpURLConnection send a POST.
                httpUrlConn.setDoOutput(true);
                httpUrlConn.setDoInput(true);
                // The same boundary appears in the Content-Type header, the opening delimiter and
                // the closing "--boundary--" line; all three must match.
                String boundary = "-----------------------------7183783079681135952096303836";
                httpUrlConn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
                httpUrlConn.setRequestProperty("User-Agent", "CodeJava Agent");
                httpUrlConn.setRequestProperty("username", UserConfig.getJid());
                httpUrlConn.setRequestProperty("apiVersion", "1.0");
                httpUrlConn.setRequestProperty("apiKey", "YOUR_API_KEY");
                // Opening the output stream connects, so every request header has to be set above
                // this line.
                OutputStream outputStream = httpUrlConn.getOutputStream();
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"),true);
                String fileName = uploadFile.getName();
                writer.append("--" + boundary).append(LINE_FEED);
                writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(LINE_FEED);
                // For an extension it does not recognise, guessContentTypeFromName returns null
                // and the header is written as "Content-Type: null".
                writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
                writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                writer.append(LINE_FEED);
                // PrintWriter's autoflush applies only to println/printf/format, not append, so
                // this flush puts the part headers on the wire before the raw file bytes are
                // written straight to outputStream.
                writer.flush();
                inputStream = new FileInputStream(uploadFile);
                byte[] buffer = new byte[1024];
                int bytesRead = -1;
                // Used as the divisor for progress; an empty file makes read return -1 at once, so
                // the loop and the division never run.
                long bytesTotal = uploadFile.length();
                long bytesUpload = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1)
                {
                    if(!isCancelled())
                    {
                        if(isPacketCanceled){uploadingFailed();return;}
                        outputStream.write(buffer, 0, bytesRead);
                        // Multiplying by 100 before the integer division yields a percentage: for
                        // a 2048-byte file, the first 1024-byte chunk gives 102400 / 2048 = 50,
                        // the second 204800 / 2048 = 100.
                        bytesUpload = bytesUpload + (bytesRead*100);
                        setProgress((int) (bytesUpload / bytesTotal));
                        CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileUploadProgressChanged(cmMessage.getMessageID(),getProgress()+"");
                    }
                    else
                    {
                        // A cancel seen mid-copy closes the streams and breaks out; the
                        // isPacketCanceled check after the loop then returns before the body is
                        // finished.
                        isPacketCanceled = true;
                        uploadingFailed();
                        httpUrlConn.disconnect();
                        inputStream.close();
                        outputStream.close();
                        break;
                    }
                }

                if(isPacketCanceled){uploadingFailed();return;}
                outputStream.flush();
                inputStream.close();

                // Ends the request body: CRLF after the file bytes, another CRLF, then the closing
                // delimiter; closing the writer closes the output stream, and getResponseCode then
                // waits for the server.
                writer.append(LINE_FEED);
                writer.flush();

                // readLine strips line terminators, so the reply lines are joined with no
                // separator before JSON parsing.
                StringBuffer responseBuffer = new StringBuffer();
                writer.append(LINE_FEED).flush();
                writer.append("--" + boundary + "--").append(LINE_FEED);
                writer.close();

                // Any status other than 200 counts as failure, whatever the body says.
                if (httpUrlConn.getResponseCode() == 200)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));
                    String s;

                    while ((s = br.readLine()) != null)
                    {
                        // A cancel while the reply is being read stops before anything is parsed
                        // or sent.
                        if(isCancelled())
                        {
                            isPacketCanceled = true;
                            uploadingFailed();
                            httpUrlConn.disconnect();
                            inputStream.close();
                            outputStream.close();
                            return;
                        }
                        else
                        {
                            responseBuffer.append(s);
                        }
                    }
                    br.close();
                    httpUrlConn.disconnect();
                }
                else
                {
                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(), "f");
                    uploadingFailed();
                    return;
                }

                // A reply that is not JSON or lacks the "error" or "url" key throws here and goes
                // through the same "f" failure path.
                try
                {
                    if(!isPacketCanceled)
                    {
                        JSONObject serverResponseJsonObj = new JSONObject(responseBuffer.toString());
                        if(serverResponseJsonObj.getString("error").equalsIgnoreCase("0"))
                        {
                            String serverURL = serverResponseJsonObj.getString("url");

                            // Only the ID, status "1", UD status true and server URL are set,
                            // which is what updateMediaUDStatus is given to record.
                            CMMessage message = new CMMessage();
                            message.setMessageID(cmMessage.getMessageID());
                            message.setMessageStatus("1");
                            message.setMediaUDStatus(true);
                            message.setMediaServerURL(serverURL);
                            MessageDatabase.getInstance().updateMediaUDStatus(message);
                            if(cmMessage!=null)
                            {
                                cmMessage.setMediaServerURL(serverURL);
                            }
                            // A bare recipient without "@" gets a suffix: getDomainName with type
                            // g when isindivisualJid is true, otherwise getConference with type f.
                            if(cmMessage.getMessageTo()!=null &&  !cmMessage.getMessageTo().contains("@") )
                            {
                                if(StringUtils.isindivisualJid(cmMessage.getMessageTo()))
                                {
                                    cmMessage.setType(CMMessage.Type.g);
                                    cmMessage.setMessageTo(cmMessage.getMessageTo() + UserConfig.getDomainName());
                                }
                                else
                                {
                                    cmMessage.setType(CMMessage.Type.f);
                                    cmMessage.setMessageTo(cmMessage.getMessageTo() + UserConfig.getConference());
                                }
                            }
                            // When the connection is not authenticated, nothing is sent, no
                            // callback fires and the task stays in mediaUploadTaskHashMap,
                            // although the URL is already stored.
                            if(ConnectionManager.getInstance().isAuthenticated())
                            {
                                if(cmMessage.getMessageTo().startsWith("br_"))
                                {
                                    sendBroadCastMessage(cmMessage);
                                    // The "c" callback fires as soon as the broadcast work is
                                    // queued, before any member copy is sent.
                                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidLoaded(cmMessage.getMessageID(), "c");
                                }
                                else
                                {
                                    ConnectionManager.getInstance().sendPacket(cmMessage);
                                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidLoaded(cmMessage.getMessageID(), "c");
                                }

                                // The map entry is removed only after a send, so a registered task
                                // marks an upload that has not finished yet.
                                if(FileUtils.mediaUploadTaskHashMap.containsKey(cmMessage.getMessageID()))
                                {
                                    FileUtils.mediaUploadTaskHashMap.remove(cmMessage.getMessageID());
                                }
                            }
                        }
                        else
                        {
                            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(),"f");
                            uploadingFailed();
                        }
                    }
                    else
                    {
                        CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(),"f");
                        uploadingFailed();
                        return;
                    }
                }
                catch (Exception jSons)
                {
                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(),"f");
                    uploadingFailed();
                    jSons.printStackTrace();
                    return;
                }
            }
            catch (IOException e)
            {
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(),"f");
                uploadingFailed();
                e.printStackTrace();
            }
            catch (Exception e)
            {
                try
                {
                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(),"f");
                    uploadingFailed();
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
                e.printStackTrace();
            }
            finally
            {
                if (inputStream != null)
                {
                    try { inputStream.close(); } catch (IOException closeError) { closeError.printStackTrace(); }
                }
                if (httpUrlConn != null)
                {
                    httpUrlConn.disconnect();
                }
            }
        }
        else
        {
            return;
        }
    }

    /**
     * Queues work on stageQueue that sends one type g copy of the uploaded media to each member in
     * RosterController's loaded member list, then sets the original message's status to "1". With
     * a null or empty member list it does nothing, not even the status update.
     */
    private void sendBroadCastMessage(CMMessage cmMessage)
    {
        Utilities.stageQueue.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                LoadGroupMember memberJids = RosterController.getInstance().getLoadGroupMember();
                if(memberJids!=null && memberJids.getMemberItems()!=null && !memberJids.getMemberItems().isEmpty())
                {
                    for(LoadGroupMember.Item jids:memberJids.getMemberItems())
                    {
                        CMMessage message = new CMMessage(jids.getMemberJid()+ UserConfig.getDomainName(), CMMessage.Type.g);
                        message.setMessageFrom(UserConfig.getJid());
                        message.setMessageMediaType(cmMessage.getMediaType());
                        message.setMediaServerURL(cmMessage.getServerURL());
                        message.setMessageContent("");

                        if(cmMessage.getMediaCapt()!=null)
                        {
                            message.setMediaCapt(cmMessage.getMediaCapt());
                        }
                        if(cmMessage.getRaster()!=null)
                        {
                            // The raster is copied only for media types i and v.
                            if(cmMessage.getMediaType() ==CMMessage.MessageType.i || cmMessage.getMediaType()==CMMessage.MessageType.v)
                            {
                                message.setRaster(cmMessage.getRaster());
                            }
                        }
                        // Status "0" means the copy was only stored; it becomes "2" when the copy
                        // was sent while authenticated.
                        message.setMessageStatus("0");
                        if(ConnectionManager.getInstance().isAuthenticated())
                        {
                            ConnectionManager.getInstance().sendPacket(message);
                            message.setMessageStatus("2");
                        }
                        message.setMediaUDStatus(true);
                        message.setGroupUserName(UserConfig.getJid());
                        message.setMediaLocalURL(cmMessage.getMediaLocalURL());
                        message.setMessageTime(CMTimeStamp.getCurrentTime());
                        MessageDatabase.getInstance().addMessages(message);
                        MessageDatabase.getInstance().addMediaMessage(message);
                        // The broadcast roster entry is updated for each member, whether or not
                        // that member's copy was sent.
                        RosterController.getInstance().updateBroadcastRoster(cmMessage,jids.getMemberJid());
                    }
                    cmMessage.setMessageStatus("1");
                    MessageDatabase.getInstance().updateStatus(cmMessage);
                }
            }
        });
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if(isCancelled())
        {
            isPacketCanceled = true;
            uploadingFailed();
        }
        else
        {
            return;
        }
    }

    /**
     * Called from several cancellation routes, so it can run more than once for one task; any
     * exception is printed and swallowed, so it never throws into its callers.
     */
    private void uploadingFailed()
    {
        try
        {
            // A failed task is no longer running: a tap on the upload button starts it again.
            if (FileUtils.mediaUploadTaskHashMap.get(cmMessage.getMessageID()) == this) {
                FileUtils.mediaUploadTaskHashMap.remove(cmMessage.getMessageID());
            }
            CMMessage message = new CMMessage();
            message.setMessageID(cmMessage.getMessageID());
            message.setMediaUDStatus(false);
            MessageDatabase.getInstance().updateMediaUDStatus(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
