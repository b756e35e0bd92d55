/*
 * Downloads the media file of one chat message from its server URL into a local folder chosen by
 * media type, as a background AsyncTask. If no local file exists, the body is streamed into a new
 * file. If a file of the same length as the server's content length exists, it is marked as done.
 * Otherwise the partial file is extended with ranged requests. Each outcome is written to
 * MessageDatabase through updateMediaUDStatus and reported through the
 * packetsRecieverCenterInterface callbacks, with "c" for done and "f" for failed. The message ID
 * must already be a key in FileUtils.mediaDownloadTaskHashMap when the task starts, and that entry
 * is removed once the file is complete.
 */
package com.quasatec.cooee.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.messenger.CMPacketListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.CMMessage;

public class FileDownload extends AsyncTask<Void, Void, Void> {
    /**
     * Message whose server URL is fetched; its ID is the key for every database update, map lookup
     * and callback.
     */
    private CMMessage cmMessage;
    private static final int BUFFER_SIZE = 4096;
    /**
     * Set when the loops notice cancellation; the fresh-download path reads it to decide between
     * marking the file complete and marking it incomplete.
     */
    private boolean isDownloadCanceled = false;
    /**
     * Percentage from 0 to 100, recomputed after each buffer write and sent as a string in the
     * progress callback.
     */
    private int progress;

    public FileDownload(CMMessage cMessage) {
        this.cmMessage = cMessage;
    }


    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    protected Void doInBackground(Void... params) {


        try {

            // The task only proceeds if it is registered in the shared map under this message ID;
            // otherwise the failure is reported and the database entry is marked not downloaded.
            if (!FileUtils.mediaDownloadTaskHashMap.containsKey(cmMessage.getMessageID())) {
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(), "f");
                this.downloadingFailed();
                return null;
            }
            if (isCancelled()) {

                this.downloadingFailed();
                isDownloadCanceled = true;
                return null;

            }

            if (cmMessage == null) {
                return null;
            }

            if (cmMessage.getServerURL() == null) {
                return null;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // File name is the last path segment of the URL, so a URL ending in /clip.mp4 is
                // saved as clip.mp4 in the chosen directory.
                String fileName = cmMessage.getServerURL().substring(cmMessage.getServerURL().lastIndexOf('/') + 1);
                // Selects the directory passed to FileUtils.getDirectory: 0 for type i, 1 for v, 2
                // for both af and au, 3 for fl, and 6 when the type is null or matches none of
                // these.
                int accessMode = 6;
                if (cmMessage.getMediaType() != null) {
                    if (cmMessage.getMediaType() == CMMessage.MessageType.i) {
                        accessMode = 0;
                    } else if (cmMessage.getMediaType() == CMMessage.MessageType.v) {
                        accessMode = 1;
                    } else if (cmMessage.getMediaType() == CMMessage.MessageType.af || cmMessage.getMediaType() == CMMessage.MessageType.au) {
                        accessMode = 2;
                    } else if (cmMessage.getMediaType() == CMMessage.MessageType.fl) {
                        accessMode = 3;
                    }


                }
                File localPathFile = FileUtils.getInstance().getDirectory(accessMode);

                // Stays -1 if the server gives no content length, since getContentLength returns
                // -1 in that case.
                int fileSize = -1;
                URL url = new URL(cmMessage.getServerURL());
                URLConnection connection = url.openConnection();
                connection.connect();

                // A cancellation arriving while connecting only marks the database entry here; the
                // failure callback comes from onCancelled.
                if (isCancelled()) {

                    this.downloadingFailed();
                    return null;

                }


                // A second stream is opened on the URL for the body, while the first connection is
                // used only to read the content length before it is disconnected.
                inputStream = new BufferedInputStream(url.openStream(), 10240);

                if (Build.VERSION.SDK_INT >= 23) {

                    // On API 23 and later, a missing external-storage write permission stops the
                    // download with a failure report before anything is written.
                    if (Build.VERSION.SDK_INT >= 23 && ApplicationLoader.applicationContext.checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        this.downloadingFailed();
                        CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(this.cmMessage.getMessageID(), "f");

                        return null;
                    }

                }
                fileSize = connection.getContentLength();
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }

                if (localPathFile == null) {
                    return null;
                }

                // Returns without any callback when free space does not exceed the expected size;
                // with an unknown size of -1 this check always passes.
                if (localPathFile.getFreeSpace() <= fileSize) {
                    return null;
                }

                int downloadedFileSize;
                long cumulative = 0;
                boolean exists;
                String filePath = localPathFile.getAbsolutePath() + "/" + fileName;
                File file = new File(filePath);
                // File.length returns 0 for a missing file, so downloadedFileSize is the number of
                // bytes already saved and becomes the resume offset.
                downloadedFileSize = (int) file.length();
                exists = file.exists();


                if (!exists) {

                    cumulative = 0;
                    file = new File(filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // Opened in append mode on the newly created, empty file; the fresh-download
                    // loop further down writes through this stream.
                    outputStream = new FileOutputStream(file, true);
                } else if (downloadedFileSize == fileSize) {
                    // A local file whose length equals the content length is treated as already
                    // complete: it is marked downloaded with its path, reported with "c", removed
                    // from the task map and added to the gallery without any transfer.
                    CMMessage cmMessage = new CMMessage();
                    cmMessage.setMessageID(this.cmMessage.getMessageID());
                    cmMessage.setMediaLocalURL(filePath);
                    cmMessage.setMediaUDStatus(true);
                    MessageDatabase.getInstance().updateMediaUDStatus(cmMessage);
                    Log.e("updateDownload3", "COMPLETED" + this.cmMessage.getMessageID());
                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidLoaded(this.cmMessage.getMessageID(), "c");
                    FileUtils.mediaDownloadTaskHashMap.remove(this.cmMessage.getMessageID());
                    Utilities.addMediaToGallery(filePath);
                    return null;
                } else {

                    // Resume the partial file with ranged requests
                    URL url_heder = new URL(cmMessage.getServerURL());
                    // A HEAD request checks whether the server supports ranges; only a 206 answer
                    // leads to resuming, and any other answer reaches the return at the end of
                    // this branch with nothing written.
                    HttpURLConnection httpCon = (HttpURLConnection) url_heder.openConnection();
                    httpCon.setRequestMethod("HEAD");

                    if (httpCon.getResponseCode() == 206) {

                        // Total length comes from the HEAD Content-Length header; a missing header
                        // makes parseLong throw, and the outer catch reports that as a failed
                        // download.
                        Long contentLength = Long.parseLong(httpCon.getHeaderField("Content-Length"));
                        Long chunkSize = 1 * 1024 * 1024L;
                        Integer parts = (int) Math.round(contentLength / chunkSize);

                        List<Long> offset = new ArrayList<>();
                        System.out.println(contentLength + ", " + chunkSize + "," + parts);

                        if (contentLength > chunkSize) {

                            for (int i = 0; i < parts; i++) {

                                offset.add(i * chunkSize);

                            }

                        } else {

                            offset.add(0L);

                        }



                        // Resume offset is kept as a string because it is placed directly into the
                        // Range header and later replaced with text parsed from Content-Range.
                        String startRange = downloadedFileSize + "";

                        boolean canceled = false;
                        // Keeps requesting ranges until the next start offset reaches the total
                        // length from the HEAD response.
                        while (Long.parseLong(startRange) < contentLength) {



                            if (isCancelled()) {

                                this.downloadingFailed();
                                isDownloadCanceled = true;
                                canceled = true;
                                break;
                            }


                            // Every round closes the previous connection and issues a fresh GET
                            // whose Range header is "bytes=" followed by the offset, for example
                            // bytes=1000.
                            httpCon.disconnect();
                            httpCon = (HttpURLConnection) url.openConnection();
                            httpCon.setRequestMethod("GET");
                            httpCon.setRequestProperty("Range", "bytes=" + startRange);


                            int status = httpCon.getResponseCode();
                            System.out.println(status);
                            if (status == 206) {




                                String getRespondRang = httpCon.getHeaderField("Content-Range");
                                // Next offset is the end of the returned range plus one: for
                                // "bytes 1000-4999/5000" the text between '-' and '/' is 4999, so
                                // startRange becomes 5000 and the loop condition ends the loop.
                                startRange = Integer.parseInt(getRespondRang.substring(getRespondRang.indexOf("-") + 1, getRespondRang.indexOf("/"))) + 1 + "";
                                System.out.println(startRange);

                                // The buffered stream opened earlier is closed and replaced with
                                // this response body, so the finally block closes the current body
                                // stream.
                                inputStream.close();
                                inputStream = httpCon.getInputStream();
                                File dataFile = new File(filePath);
                                FileOutputStream fileOutputStream = new FileOutputStream(dataFile, true);
                                int n;
                                byte[] buffer = new byte[BUFFER_SIZE];
                                // Progress uses long arithmetic to avoid int overflow: 2,500 of
                                // 10,000 bytes gives 25.
                                setProgress((int) (downloadedFileSize * 100L / fileSize));
                                while ((n = inputStream.read(buffer)) != -1) {

                                    // Cancellation leaves the loop after the last complete write,
                                    // so the partial file stays usable as a resume point for a
                                    // later run.
                                    if (isCancelled()) {
                                        isDownloadCanceled = true;
                                        canceled = true;
                                        break;
                                    }

                                    fileOutputStream.write(buffer, 0, n);
                                    downloadedFileSize += n;
                                    setProgress((int) (downloadedFileSize * 100L / fileSize));
                                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileUploadProgressChanged(cmMessage.getMessageID(), "" + getProgress());



                                }



                                // Outcome of this range is recorded next: cancelled or short means
                                // status false, and a length matching fileSize means done,
                                // reported with "c" and removed from the task map.
                                fileOutputStream.close();
                                CMMessage cmMessage = new CMMessage();
                                cmMessage.setMessageID(this.cmMessage.getMessageID());
                                cmMessage.setMediaLocalURL(filePath);
                                cmMessage.setMediaUDStatus(true);


                                if (canceled) {

                                    cmMessage.setMediaUDStatus(false);

                                } else if (downloadedFileSize == fileSize) {

                                    cmMessage.setMediaUDStatus(true);
                                    Log.e("updateDownload4", "COMPLETED" + this.cmMessage.getMessageID());
                                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidLoaded(this.cmMessage.getMessageID(), "c");
                                    if (FileUtils.mediaDownloadTaskHashMap.containsKey(this.cmMessage.getMessageID())) {
                                        FileUtils.mediaDownloadTaskHashMap.remove(this.cmMessage.getMessageID());
                                    }

                                } else {
                                    cmMessage.setMediaUDStatus(false);
                                }

                                MessageDatabase.getInstance().updateMediaUDStatus(cmMessage);


                                Utilities.addMediaToGallery(filePath);
                                // Returns once the file is finished or the task is cancelled;
                                // otherwise the outer loop requests again from the new offset.
                                if (canceled || downloadedFileSize == fileSize) {
                                    return null;
                                }

                            }

                        }


                        // Reached when the range loop ends on its own condition or breaks on
                        // cancellation, and records the final status the same way as inside the
                        // loop.
                        CMMessage cmMessage = new CMMessage();
                        cmMessage.setMessageID(this.cmMessage.getMessageID());
                        cmMessage.setMediaLocalURL(filePath);
                        cmMessage.setMediaUDStatus(true);
                        if (canceled) {

                            cmMessage.setMediaUDStatus(false);
                        } else if (downloadedFileSize == fileSize) {
                            cmMessage.setMediaUDStatus(true);
                            Log.e("updateDownload 1", "COMPLETED     :" + this.cmMessage.getMessageID());
                            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidLoaded(this.cmMessage.getMessageID(), "c");
                            if (FileUtils.mediaDownloadTaskHashMap.containsKey(this.cmMessage.getMessageID())) {
                                FileUtils.mediaDownloadTaskHashMap.remove(this.cmMessage.getMessageID());
                            }
                        } else {
                            cmMessage.setMediaUDStatus(false);
                        }
                        MessageDatabase.getInstance().updateMediaUDStatus(cmMessage);
                        Utilities.addMediaToGallery(filePath);



                    }


                    return null;
                }

                byte[] dataBuffer = new byte[1024];
                int bufferLength;

                // Fresh-download path: copies the body stream into the new file 1024 bytes at a
                // time, adding each chunk to cumulative.
                while ((bufferLength = inputStream.read(dataBuffer)) != -1) {
                    if (isCancelled()) {
                        isDownloadCanceled = true;
                        break;
                    }
                    cumulative += bufferLength;
                    outputStream.write(dataBuffer, 0, bufferLength);
                    // Progress is only computed when the size is known, because fileSize is -1
                    // when the server sent no length.
                    if (fileSize > 0) {
                        this.setProgress((int) (cumulative * 100 / fileSize));
                    }
                    Log.e("", "");
                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileUploadProgressChanged(this.cmMessage.getMessageID(), getProgress() + "");


                }

                CMMessage cmMessage = new CMMessage();
                cmMessage.setMessageID(this.cmMessage.getMessageID());
                cmMessage.setMediaLocalURL(filePath);
                if (!isDownloadCanceled) {
                    // An unknown size (fileSize <= 0) counts as complete once the stream ends,
                    // because there is no length to compare against.
                    if (cumulative == fileSize || fileSize <= 0) {
                        cmMessage.setMediaUDStatus(true);
                        cmMessage.setMediaLocalURL(filePath);
                        Log.e("updateDownload2", "COMPLETED" + this.cmMessage.getMessageID());
                        MessageDatabase.getInstance().updateMediaUDStatus(cmMessage);
                        FileUtils.mediaDownloadTaskHashMap.remove(this.cmMessage.getMessageID());
                        Utilities.addMediaToGallery(filePath);
                        // Unlike the other completion callbacks, this one receives the whole
                        // original message rather than only its ID.
                        CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidLoaded(this.cmMessage, "c");
                    } else {
                        cmMessage.setMediaUDStatus(false);
                        MessageDatabase.getInstance().updateMediaUDStatus(cmMessage);
                    }
                } else {
                    // On cancellation the false status is not written here; onCancelled writes it
                    // through downloadingFailed once this method returns.
                    cmMessage.setMediaUDStatus(false);
                }


            } catch (InterruptedIOException e) {
                this.downloadingFailed();
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(this.cmMessage.getMessageID(), "f");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

                this.downloadingFailed();
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(this.cmMessage.getMessageID(), "f");
                // Streams are flushed and closed here only when both were opened; the finally
                // block closes each one again on its own.
                if (outputStream != null && inputStream != null) {
                    try {

                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();

                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        try {

            this.downloadingFailed();
            // Told after the progress already posted, so the cell shows the download button again.
            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_fileDidFailUpload(cmMessage.getMessageID(), "f");


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes a message carrying only the ID and a false status, so the database entry reads as not
     * downloaded and the download can be started again.
     */
    private void downloadingFailed() {
        CMMessage cmMessage = new CMMessage();
        cmMessage.setMessageID(this.cmMessage.getMessageID());
        cmMessage.setMediaUDStatus(false);
        MessageDatabase.getInstance().updateMediaUDStatus(cmMessage);

    }
}
