/*
 * Manages the app's media folders on external storage and the file work built on them: saving and
 * Base64-encoding images, starting upload and download tasks, encrypted database backup and
 * restore, and text translation over HTTPS. One lazily created instance fills a map from the
 * MEDIA_DIR_* and DATABASE_BACKUP keys to folders, and getDirectory reads that map with the cache
 * folder as fallback, so every save and backup path goes through it. A backup copies a database to
 * a "temp" file, which encryptFile turns into salt plus PBE ciphertext before deleting it. A
 * restore needs checkBackupExists to fill backFileList before startRestoring decrypts each
 * matching file and restoreDatabase copies it over the live database.
 */
package com.quasatec.cooee.android;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.Logs;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils
{

	/**
	 * Root folder under external storage; stays null when storage was not mounted or permission
	 * was missing whenever createMediaPaths ran.
	 */
	private File cooeePath = null;
	/**
	 * Listing cached by checkBackupExists and read by startRestoring; startRestoring returns false
	 * while it is still null, so the check must run first.
	 */
	private File[] backFileList = null;
	/**
	 * Keys into mediaDirs; the values only need to be distinct from each other.
	 */
	public static final int                      MEDIA_DIR_IMAGE                 = 0;
	public static final int                      MEDIA_DIR_VIDEO                 = 1;
	public static final int                      MEDIA_DIR_AUDIO                 = 2;
	public static final int                      MEDIA_DIR_DOCUMENT              = 3;
	public static final int                      MEDIA_DIR_CACHE                 = 4;
	public static final int                      MEDIA_DIR_PROF                  = 5;
	public static final int                      MEDIA_DIR_SENT                  = 6;
	public static final int                      DATABASE_BACKUP                 = 7;
	
	/**
	 * Static maps shared by every caller, keyed by message ID; a present key means a task for that
	 * message was already started, and a second request for it is treated as a failure.
	 */
	public static HashMap<String, FileUpload> mediaUploadTaskHashMap   = new HashMap<String, FileUpload>();
	public static HashMap<String, FileDownload> mediaDownloadTaskHashMap   = new HashMap<String, FileDownload>();
	
	/**
	 * Filled only by createMediaPaths; a key is absent when its folder could not be created, and
	 * getDirectory then falls back to the cache entry.
	 */
	private HashMap<Integer, File>               mediaDirs                       = new HashMap<Integer, File>();
	
	/**
	 * Most recently started tasks, overwritten on each uploadFile or downloadFile call.
	 */
	public FileUpload fileUpload;
	public FileDownload fileDownload;
	
	private static volatile FileUtils Instance = null;
	/**
	 * Double-checked locking on the volatile Instance; the local copy means the fast path reads
	 * the volatile field only once.
	 */
	public static FileUtils getInstance()
	{
		FileUtils localInstance = Instance;      
		if (localInstance == null) {
			synchronized (FileUtils.class)
			{
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new FileUtils();
				}

			}
		}
		return localInstance;
	}
	
	/**
	 * Folders are created only if the storage permission is held (always the case below API 23,
	 * where it is granted at install). Otherwise mediaDirs stays empty until a caller invokes
	 * createMediaPaths.
	 */
	private FileUtils() 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
			createMediaPaths();
	}
	
	/**
	 * The cache folder goes in first, so getDirectory has a fallback even when external storage is
	 * unmounted. Each subfolder is made in its own try block, so one failure skips only that key.
	 * Returns the shared map itself, not a copy.
	 */
	public HashMap<Integer, File> createMediaPaths()
	{
		File cacheFile = AndroidUtilities.getCacheDir();
		if (!cacheFile.isDirectory()) {
			try {
				cacheFile.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
		}
		mediaDirs.put(FileUtils.MEDIA_DIR_CACHE, cacheFile);
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				cooeePath = new java.io.File(Environment.getExternalStorageDirectory(), "Cooee");
				cooeePath.setWritable(false, true);
				cooeePath.mkdirs();
				if (cooeePath.isDirectory()) {
					try {
						File imagesDir = new java.io.File(cooeePath, "Cooee Images");
						imagesDir.mkdir();
						if (imagesDir.isDirectory()) {
							mediaDirs.put(FileUtils.MEDIA_DIR_IMAGE, imagesDir);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
					
					try {
						File imagesDir = new java.io.File(cooeePath, "Sent");
						imagesDir.mkdir();
						if (imagesDir.isDirectory()) {
							// The .nomedia marker keeps the platform media scanner from indexing
							// the folder; Images and Video get none, so their files stay visible
							// to gallery apps.
							new java.io.File(imagesDir, ".nomedia").createNewFile();
							mediaDirs.put(FileUtils.MEDIA_DIR_SENT, imagesDir);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
					
					try {
						File videoDir = new java.io.File(cooeePath, "CooeeVideo");
						videoDir.mkdir();
						if (videoDir.isDirectory()) {
							mediaDirs.put(FileUtils.MEDIA_DIR_VIDEO, videoDir);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
					try {
						File prDir = new java.io.File(cooeePath, "Cooee Profiles");
						prDir.mkdir();
						if (prDir.isDirectory()) {
							new java.io.File(prDir, ".nomedia").createNewFile();
							mediaDirs.put(FileUtils.MEDIA_DIR_PROF, prDir);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
						
					try {
						File audioDir = new java.io.File(cooeePath, "Cooee Audio");
						audioDir.mkdir();
						if (audioDir.isDirectory()) {
							new java.io.File(audioDir, ".nomedia").createNewFile();
							mediaDirs.put(FileUtils.MEDIA_DIR_AUDIO, audioDir);
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
						
					try
					{
						File documentDir = new java.io.File(cooeePath, "Cooee Documents");
						documentDir.mkdir();
						if (documentDir.isDirectory()) {
							new java.io.File(documentDir, ".nomedia").createNewFile();
							mediaDirs.put(FileUtils.MEDIA_DIR_DOCUMENT, documentDir);
						}
					
					}catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
					try
					{
						File backUpDir = new File(cooeePath, "Database Backup");
						backUpDir.mkdir();
						if (backUpDir.isDirectory()) {
							new File(backUpDir, ".nomedia").createNewFile();
							mediaDirs.put(FileUtils.DATABASE_BACKUP, backUpDir);
						}
					
					}catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		return mediaDirs;
	}

	/**
	 * Closes a stream while ignoring null; an IOException is only printed, not sent to
	 * ExceptionHandlers.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unknown or uncreated types fall back to the cache folder, e.g. MEDIA_DIR_VIDEO on unmounted
	 * storage yields the cache folder. If even the cache entry is missing, dir.isDirectory throws
	 * a NullPointerException, which is caught, and null is returned.
	 */
	public File getDirectory(int type) {
		File dir = null;
		dir = mediaDirs.get(type);
		if (dir == null && type != MEDIA_DIR_CACHE) {
			dir = mediaDirs.get(MEDIA_DIR_CACHE);
		}
		try{
			if(!dir.isDirectory())
			{
				dir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		return dir;
	}
	
	/**
	 * Decodes the Base64 text (flag 0, the DEFAULT mode) and writes the raw bytes to the image
	 * folder, returning the path or null. Without permission nothing is written and null is
	 * returned; the null stream then met in finally is absorbed by the generic catch there.
	 */
	public String saveBytesToFile(String imageStream)
	{
		String path = null;
		FileOutputStream out = null;
		try 
		{
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
			{
				byte[] Buffer = Base64.decode(imageStream, 0);
				// The name comes from the current time in milliseconds, e.g. CM_123456789.jpg.
				path = getDirectory(FileUtils.MEDIA_DIR_IMAGE).getAbsolutePath()+"/CM_"+System.currentTimeMillis()+".jpg";
				out = new FileOutputStream(path);
				out.write(Buffer);
			}
		}catch(Exception e) 
		{	
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
			path = null;
		}
		finally
		{
			try
			{
				out.flush();
				out.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
			catch(Exception e) 
			{	
				e.printStackTrace();
			}	
		}
		return path;
	}
	
    /**
     * Writes the bitmap as a quality-100 JPEG to CM_<id>.jpg in the folder for type. An existing
     * file of that name is overwritten, because createNewFile just returns false and
     * FileOutputStream truncates. Returns the absolute path, or null for a null bitmap, missing
     * permission or any write failure.
     */
    public String saveBitmapToFile(Bitmap bitmap,int type,String id)
    {
    	if (bitmap == null) {
			return null;
		}
    	
    	if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) 
    		return null;
    	
        FileOutputStream out = null;
        File imagefile = null;
        String filename =null;
        	try {
        		File directory = getDirectory(type);
    			imagefile = new File(directory.getAbsolutePath(), "CM_"+ id+".jpg");
    		    imagefile.createNewFile();
    		    out = new FileOutputStream(imagefile);
    		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    		    filename = imagefile.getAbsolutePath();
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			ExceptionHandlers.ServerExceptionNotifier(e);
    			return null;
    		}
    		finally
    		{
    			try
    			{
		    		if (out != null) {
		    			out.flush();
		    			out.close();
		    		}
    			} catch (IOException e) 
    			{
    				e.printStackTrace();
    				ExceptionHandlers.ServerExceptionNotifier(e);

    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    				ExceptionHandlers.ServerExceptionNotifier(e);
    			}
    		}
    	
    	return filename;
    }
    
    /**
     * Asks ImageLoader for a sampled decode with bounds 300 by 300, copies it, compresses it as a
     * quality-30 JPEG and Base64-encodes it with flag 0. That mode wraps the output with line
     * breaks.
     */
    public String encodeTobase64(String path)
    {
        Bitmap immagex = Bitmap.createBitmap(ImageLoader.decodeSampledBitmapFromFile(path, 300, 300));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        immagex.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b,0);
        return imageEncoded;
    }
    
    /**
     * Scales to exactly 300 by 300 whatever the aspect ratio, so non-square images are stretched,
     * then encodes at JPEG quality 100.
     */
    public String encodeTobase64(Bitmap bitmap)
    {
        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b,0);
        return imageEncoded;
    }
    
    /**
     * Same steps at 125 by 125 and quality 45, giving a much smaller payload for profile pictures.
     */
    public String encodeTobase64ProfilePic(Bitmap bitmap)
    {
        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 125, 125, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 45, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b,0);
        return imageEncoded;
    }
    
    /**
     * If a task for this message ID is already registered, no new one starts: the message is
     * marked failed in the database and FileDidFailUpload is posted with "f". Otherwise the task
     * is registered before it starts, so a repeat call sees it. Exceptions are only printed.
     */
    public void uploadFile(CMMessage savedMessage)
    {
    	try
    	{
	    	if(FileUtils.mediaUploadTaskHashMap.containsKey(savedMessage.getMessageID()))
	    	{
	    		CMMessage message = new CMMessage();
	    		message.setMessageID(savedMessage.getMessageID());
	    		message.setMediaUDStatus(false);
	    		MessageDatabase.getInstance().updateMediaUDStatus(message);
				MessageNotificationCenter.getInstance().postNotificationName(
						MessageNotificationCenter.FileDidFailUpload,
						savedMessage.getMessageID(), "f");
	    		return;
	    	}
	    	fileUpload  = new FileUpload(savedMessage);
	    	FileUtils.mediaUploadTaskHashMap.put(savedMessage.getMessageID(), fileUpload);
	    	// Below API 11 execute() already runs tasks in parallel; from API 11 it is serial, so
	    	// the thread pool executor is named to let several uploads run at once.
	    	if (Build.VERSION.SDK_INT < 11)
	    		fileUpload.execute();
	    	else
	    		fileUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();

    	}
    }
    
    
    /**
     * Returns silently when the message has no server URL. A repeat request for a registered ID
     * removes the entry, marks the message failed and posts FileDidFailUpload, so the call after
     * that starts a fresh download task.
     */
    public void downloadFile(CMMessage savedMessage)
    {
    	try
    	{
    		String serverURL = savedMessage.getServerURL();
    		
    		if (serverURL == null || TextUtils.isEmpty(serverURL))
    			return;
    		
	    	if(FileUtils.mediaDownloadTaskHashMap.containsKey(savedMessage.getMessageID()))
	    	{
	    		try
	    		{
	    			FileUtils.mediaDownloadTaskHashMap.remove(savedMessage.getMessageID());
	    			CMMessage message = new CMMessage();
		    		message.setMessageID(savedMessage.getMessageID());
		    		message.setMediaUDStatus(false);
		    		MessageDatabase.getInstance().updateMediaUDStatus(message);
					MessageNotificationCenter.getInstance().postNotificationName(
							MessageNotificationCenter.FileDidFailUpload,
							savedMessage.getMessageID(), "f");
		    		return;
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    			return;
	    		}
	    	}
	    	fileDownload  = new FileDownload(savedMessage);
	    	FileUtils.mediaDownloadTaskHashMap.put(savedMessage.getMessageID(), fileDownload);
	    	if (Build.VERSION.SDK_INT < 11)
	    		fileDownload.execute();
	    	else
	    		fileDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    	catch(Exception e) 
    	{
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     *  This method is used to backup the Database
     */
	public boolean backupDatabase(int dbBackupForContactAndMessage)
	{
		FileChannel src = null;
		FileChannel dst = null;
		try
		{
			// getDirectory falls back to the cache folder, so if the backup folder could not be
			// created the backup is written to the cache folder instead.
			File directory = FileUtils.getInstance().getDirectory(FileUtils.DATABASE_BACKUP);
			if (directory == null)
            {
                return false;
            }

			File data = Environment.getDataDirectory();
        
			String currentDBPath = "";
			if(!directory.canWrite())
				return false;
			
			// 1 selects the contacts database; any other value selects the messages database.
			if(dbBackupForContactAndMessage==1)
				currentDBPath = ContactDatabase.getInstance().getReadableDatabase().getPath();
			else
				currentDBPath = MessageDatabase.getInstance().getReadableDatabase().getPath();
			
			File currentDB = new File(currentDBPath);
			// Plain copy named "temp", shared by both backup types; encryptFile deletes it
			// whatever the outcome.
			File backupDB = new File(directory,"temp");
			
			src = new FileInputStream(currentDB).getChannel();     //Getting Channel..
			dst = new FileOutputStream(backupDB).getChannel();
			
			// A single transferFrom call copies from position 0 for src.size() bytes into the temp
			// file.
			dst.transferFrom(src, 0, src.size());

			boolean encrypted = encryptFile(backupDB, dbBackupForContactAndMessage);
			// Channels are closed here on success; the catch block closes them on failure.
			src.close(); dst.close();
			return encrypted;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
			closeQuietly(src);
			closeQuietly(dst);
			return false;

		}
	
	}
	
	/**
	 *  This method is used to encrypt a file before it is saved to the memory card, using password based encryption.
	 *  The source file is deleted afterwards.
	 * @param files file to encrypt
	 * @param type backup type: 1 for contacts, otherwise messages
	 * @return whether the encrypted file was written
	 */
	public boolean encryptFile(File files, int type)
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		try 
		{
			
			// Same directory lookup, and so the same cache fallback, as backupDatabase.
			File directory = FileUtils.getInstance().getDirectory(FileUtils.DATABASE_BACKUP);
			File file ;
			if(files==null)
				return false;
			in = new FileInputStream(files);
		
			// Names follow <jid>_C_.crypto8 or <jid>_M_.crypto8; checkBackupExists and
			// startRestoring take the text before the first underscore as the owner, and
			// decryptFile uses _C_ to pick the target database.
			if(type==1)
				file  = new File(directory,UserConfig.getJid() + "_C_"+".crypto8");
			else
				file  = new File(directory,UserConfig.getJid() + "_M_"+".crypto8");
          
			// An old backup is deleted and recreated, and only in this branch is it also made
			// world-readable.
			if (file.exists()) 
            {
        	    file.delete();
                file.createNewFile();
				file.setReadable(true, false);
                
        	}
			out = new FileOutputStream(file);

			  // The key text comes from a string resource; decryptFile derives its key from the
			  // same resource, so the two must stay in step.
			  String fileKey = ApplicationLoader.applicationContext.getResources().getString(R.string.encryptFileKey);
			  PBEKeySpec pbeKeySpec = new PBEKeySpec(fileKey.toCharArray());
			  SecretKeyFactory secFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			  SecretKey pbeKey = secFac.generateSecret(pbeKeySpec);
	          // Each backup gets a fresh 8-byte random salt, the length this PBE algorithm
	          // requires, with an iteration count of 100.
	          byte[] basis = new byte[8];
	          new SecureRandom().nextBytes(basis);
	          PBEParameterSpec pbeParamSpec = new PBEParameterSpec(basis, 100);
	          Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
	          pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
	 
			// Salt first, then the encrypted content of the source file
			int read;
			// File layout is the 8 salt bytes followed by the ciphertext; decryptFile reads the
			// first 8 bytes back as the salt.
			out.write(basis);
			byte[] buff = new byte[64];
			while ((read = in.read(buff)) != -1) 
			{
				// update may return null or short output while it holds a partial 8-byte DES
				// block; doFinal flushes it with padding. Example: a 100-byte database gives 104
				// bytes of ciphertext, so the file is 8 + 104 = 112 bytes.
				final byte[] bytes = pbeCipher.update(buff, 0, read);
				if (bytes != null) 
				{
					out.write(bytes);
				} 
				
			}

		    final byte[] bytes = pbeCipher.doFinal();
	        if (bytes != null) 
	        {
	         out.write(bytes);
	        }
	        in.close();
	        out.flush();
	        out.close();
	        return true;
	       
		} 
		catch (Exception e) 
		{
	    	e.printStackTrace();
		    ExceptionHandlers.ServerExceptionNotifier(e);
		    return false;
		} 
		finally
        {
	      // The source file is deleted on every path, success or failure. A null source also
	      // reaches delete, and the exception that raises is caught here.
	      closeQuietly(in);
	      closeQuietly(out);
	      try {
				files.delete();
			} catch(Exception e) {
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
        }
	}
	
	/**
	 * Same flow as saveBitmapToFile but compresses as PNG, which is lossless, so the quality value
	 * 50 has no effect on the output.
	 */
	public String saveBitmapToFileProfileChange(Bitmap bitmap,int type,String id)
    {
    	if (bitmap == null) {
			return null;
		}
    	
    	if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) 
    		return null;
    	
        FileOutputStream out = null;
        File imagefile = null;
        String filename =null;
        	try {
        		File directory = getDirectory(type);
    			imagefile = new File(directory.getAbsolutePath(), "CM_"+ id+".jpg");
    		    imagefile.createNewFile();
    		    out = new FileOutputStream(imagefile);
    		    bitmap.compress(Bitmap.CompressFormat.PNG , 50, out);
    		    filename = imagefile.getAbsolutePath();
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			ExceptionHandlers.ServerExceptionNotifier(e);
    			return null;
    		}
    		finally
    		{
    			try
    			{
		    		if (out != null) {
		    			out.flush();
		    			out.close();
		    		}
    			} catch (IOException e) 
    			{
    				e.printStackTrace();
    				ExceptionHandlers.ServerExceptionNotifier(e);

    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    				ExceptionHandlers.ServerExceptionNotifier(e);
    			}
    		}
    	
    	return filename;
    }
	
	/**
	 *  checking backup file is present or not  
	 * @return  true :  backup file present
	 * @return false :  backup file not present
	 */
	public boolean checkBackupExists()
	{
		
		try
		{
			File directory = FileUtils.getInstance().getDirectory(FileUtils.DATABASE_BACKUP);
			if (directory == null)
            {
                return false;
            }
			// Kept in a field so startRestoring works on exactly the files that were checked here.
			backFileList = directory.listFiles();

			if(backFileList==null)
				return false;
			
			int backupCount = 0;
			for(File file : backFileList)
			{
				// Any non-.nomedia file owned by another jid makes the whole check false. A name
				// without an underscore makes indexOf return -1, so substring throws and the catch
				// returns false.
				if(!file.exists() || file.getName().contains(".nomedia"))
					continue;
				backupCount++;
				String name = file.getName();
				String tempFileName =  name.substring(0,name.indexOf("_"));
				if(!tempFileName.equals(UserConfig.getJid()))
					return false;
				
			}
		
			// Requires at least two matching files, as a contacts and a messages backup together
			// give; one backup alone returns false.
			if(backupCount >=2)
				return true;
			
			return false;
       
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
			return false;
		}
	}
	
	/**
	 * Works on the listing from the last checkBackupExists call and re-checks each file's
	 * existence and owner. The result is true if any file was decrypted. The listener is told 1 or
	 * 0 even after an exception.
	 */
	public boolean startRestoring()
	{
		boolean restored = false;
		try
		{
			if(backFileList==null)
				return false;
			
			for(File backFile : backFileList)
			{
				String name = backFile.getName();
				if(backFile.exists() && !name.contains(".nomedia") && UserConfig.getJid().equals(name.substring(0,name.indexOf("_"))))
					restored = decryptFile(backFile) || restored;
			}
			
            
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);

		}
		CMPacketListener.getInstance().packetsRecieverCenterInterface.on_restoreCompleted(restored ? 1 : 0);
		return restored;
	}

	/**
	 * Reads the salt header, derives the same key as encryptFile, and writes the plaintext into
	 * the backup folder under the target database's name before restoreDatabase copies it in. A
	 * wrong key or corrupt data makes doFinal throw; the partial output is then deleted and false
	 * returned. restoreDatabase handles its own errors, so true means decryption finished.
	 */
	public boolean decryptFile(File encryptedFile)
	{
		FileInputStream in = null;
		FileOutputStream fileOutputStream = null;
		File decrytfile = null;
		try 
		{
          
			
			String fileKey = ApplicationLoader.applicationContext.getResources().getString(R.string.encryptFileKey);
			  PBEKeySpec pbeKeySpec = new PBEKeySpec(fileKey.toCharArray());
			  SecretKeyFactory secFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			  SecretKey pbeKey = secFac.generateSecret(pbeKeySpec);
	        
			in = new FileInputStream(encryptedFile.getAbsolutePath());
	            byte[] salt=new byte[8];
	            in.read(salt);
	            // Same 100 iterations as encryptFile; a different count would derive a different
	            // key.
	            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 100);
	            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
	            pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		    
		    File directory = FileUtils.getInstance().getDirectory(FileUtils.DATABASE_BACKUP);
			
			// Decrypted under the name of the database it restores: _C_ the contacts, _M_ the messages
			decrytfile = new File(directory, encryptedFile.getName().contains("_C_") ? ContactDatabase.DATABASE_NAME : MessageDatabase.DATABASE_NAME);
			if(decrytfile.exists())
			{
				 decrytfile.delete();
				 decrytfile.createNewFile(); 
			} 
	        fileOutputStream = new FileOutputStream (decrytfile);
	        // Read the encrypted file into the decrypt file
	        byte[] buff = new byte[64];
	     
	        int read;
	        while ((read = in.read(buff)) != -1)
	        {
	          final byte[] bytes = pbeCipher.update(buff, 0, read);
	          if (bytes != null) {
	        	  	fileOutputStream.write(bytes);
	          }
	        }
	       final byte[] bytes = pbeCipher.doFinal();
	       if (bytes != null) {
	         fileOutputStream.write(bytes);
	      
	       }
	      
	       in.close ();
	       fileOutputStream.flush();
	       fileOutputStream.close();
	       restoreDatabase(decrytfile);
	       return true;
		}
		catch (Exception e) {
			e.printStackTrace ();
			ExceptionHandlers.ServerExceptionNotifier(e);
			closeQuietly(in);
			closeQuietly(fileOutputStream);
			if(decrytfile != null && decrytfile.exists())
				decrytfile.delete();
			return false;
		}
	}
	
	/**
	 *  restore database using decrypted file
	 * @param decrfile :  decrypted file to restore database 
	 */
	public void restoreDatabase(File decrfile)
	{
		
		FileChannel src = null;
		FileChannel dst = null;
		if(decrfile==null)
			return;
		try
		{
			File data = Environment.getDataDirectory();	
			// The target is chosen by the decrypted file's name: the contacts database when it
			// equals ContactDatabase.DATABASE_NAME, otherwise the messages database, whose path
			// comes from its open helper.
			File currentDB = new File((decrfile.getName().equals(ContactDatabase.DATABASE_NAME) ? ContactDatabase.getInstance().getReadableDatabase() : MessageDatabase.getInstance().getReadableDatabase()).getPath());
			try
			{
				src = new FileInputStream(decrfile).getChannel();  
				// Opening a FileOutputStream truncates the live database before the decrypted
				// bytes are copied in.
				dst = new FileOutputStream(currentDB).getChannel();   
				dst.transferFrom(src, 0, src.size());
			}
			finally
			{
				// The decrypted plaintext file is deleted in finally, so it is removed whether or
				// not the copy succeeded.
				closeQuietly(src);
				closeQuietly(dst);
				if(decrfile.exists())
					decrfile.delete();
			}
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);

		}

	}
	/**
	 * Apache SSLSocketFactory built with a null truststore, whose socket creation is handed to a
	 * JSSE factory taken from a TLS SSLContext. Both createSocket overrides delegate directly to
	 * that factory.
	 */
	class MySSLSocketFactory extends SSLSocketFactory {
		javax.net.ssl.SSLSocketFactory factory = null;

		public MySSLSocketFactory(KeyStore truststore)  throws Exception  { 
			super(truststore); 
			factory = getSSLSocketFactory();
		}
		public MySSLSocketFactory() throws Exception
		{
			this(null);
		}
		@Override
		public Socket createSocket(Socket s, String h, int p, boolean ca)  throws IOException, UnknownHostException  {
			return factory.createSocket(s, h, p, ca);   }

		@Override
		public Socket createSocket() throws IOException {

			return factory.createSocket();
		}
		javax.net.ssl.SSLSocketFactory getSSLSocketFactory()  throws Exception  {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Default trust managers: server certificates are validated by the platform
			ctx.init(null, null, null);
			return ctx.getSocketFactory();  
		} 
	}
	/**
	 * Wraps the factory in an "https" scheme on port 443; registering it replaces the client's
	 * default https scheme.
	 */
	public Scheme getMockedScheme() throws Exception {
		MySSLSocketFactory sf = new MySSLSocketFactory();
		Scheme https = new Scheme ( "https", sf, 443);
		return https;
		}
	
	/**
	 * Requests a translation and, for each entry in data.translations, appends the translated text
	 * below the original and saves the message. It then stores the caller's credit count minus
	 * one, sends a status packet and notifies the listener. Always returns null; results reach
	 * callers only through the database and listener.
	 */
	public String translating (final CMMessage message, final String toLanguage, final String text, final int payPalCredits)
	{
		try
		{
			HttpClient client = new DefaultHttpClient();
			client.getConnectionManager().getSchemeRegistry().register(getMockedScheme());


			String textTrans = text;
			String mylang = toLanguage;
			URI searchURI = null;
			String tourl = "https://www.googleapis.com/language/translate/v2?key=YOUR_API_KEY&target=" + mylang + "&q=" + URLEncoder.encode(textTrans,"UTF-8");
			searchURI = new URI(tourl);

			HttpGet get = new HttpGet();
			get.setHeader("Connection", "keep-alive");
			get.setURI(searchURI);
			HttpResponse responce = client.execute(get);
			// The status code is read but not checked; an error body without data.translations
			// throws a JSONException, handled below.
			responce.getStatusLine().getStatusCode();
			BufferedReader rd = new BufferedReader
					(new InputStreamReader(responce.getEntity().getContent()));
			StringBuffer sbuffer = new StringBuffer("");
			String linee = "";
			String NL = System.getProperty("line.separator");

			while ((linee = rd.readLine()) != null)
			{
				sbuffer.append(linee + NL);
			}
			rd.close();
			try
			{
				if (sbuffer.length() > 0)
				{
					JSONObject jsonobj = new JSONObject(sbuffer.toString());
					JSONArray translation = jsonobj.getJSONObject("data").getJSONArray("translations");
					if (translation != null)
						for(int i =0;i<translation.length();i++)
						{
							if(translation.getJSONObject(i).getString("translatedText")!=null)
							{
								// Content is rebuilt from the original text on each pass, so with
								// several entries the last one wins; with payPalCredits 5, every
								// pass stores 4.
								message.setMessageContent(text+" \n \n "+translation.getJSONObject(i).getString("translatedText"));
								MessageDatabase.getInstance().updateMessage(message);
								SharedPreferences preferences= ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
						  		SharedPreferences.Editor  editor = preferences.edit();
						  		editor.putInt("PayPalCredits", payPalCredits-1);
						  		editor.commit();
						  		CMMessage cmMessage = new CMMessage("chat.example");
								cmMessage.setMessageMediaType(CMMessage.MessageType.st);
								cmMessage.setMessageContent("1");
								cmMessage.setType(CMMessage.Type.g);
								// The packet is sent only while authenticated; otherwise it is
								// skipped without retry.
								if(ConnectionManager.getInstance().isAuthenticated())
									ConnectionManager.getInstance().sendPacket(cmMessage);

						  		CMPacketListener.getInstance().packetsRecieverCenterInterface.on_onTranslation(message);
							}
						}

				}
			}
			catch (JSONException localJSONException)
			{
				localJSONException.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(localJSONException);
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(localException);
		}
		return null;
	}
	
	/**
	 * Synchronous lookup that returns only the first translatedText, or null on any failure.
	 * getInputStream is called before the status check and throws for error codes of 400 and up;
	 * the catch blocks below turn that into null.
	 */
	public String translate(String menuLabel , String toLanguage,String stringValue) 
	{
		try
		{
			String url ="https://www.googleapis.com/language/translate/v2?key=YOUR_API_KEY&target="+toLanguage+"&q="+URLEncoder.encode(stringValue,"UTF-8");
			URL myUrl = new URL(url);
    
			URLConnection connection = myUrl.openConnection();
			if (!(connection instanceof HttpURLConnection)) {
				throw new IOException ("URL is not an Http URL");
			}
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Accept", "Application/json");
			httpConnection.connect();
			int resCode = httpConnection.getResponseCode();
			Logs.error("respons code " + resCode);

			BufferedReader inReader  = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));
			StringBuilder builder = new StringBuilder();

			// The body is read only for 200; any other code that still opens leaves the builder
			// empty, and null is returned below.
			if(resCode == 200)
			{
				String line;
				while ((line = inReader.readLine()) !=null) {
					builder.append(line + "\n");
				}

				inReader.close();
			}
			httpConnection.disconnect();
			try
			{
				if (builder.length() <= 0)
					return null;
				JSONObject jsonobj = new JSONObject(builder.toString());
				JSONArray translation = jsonobj.getJSONObject("data").getJSONArray("translations");

				// Further entries are ignored; an empty array falls through to the final return
				// null.
				if (translation != null && translation.length() > 0)
				{
					return translation.getJSONObject(0).getString("translatedText");
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}

		}
		catch (FileNotFoundException furl)
		{
			furl.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(furl);
		} 
		catch (Exception e1)
		{
			e1.printStackTrace(); 
			ExceptionHandlers.ServerExceptionNotifier(e1);
		}

		return null;
	}
}
