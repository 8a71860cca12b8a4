package com.greedygame.android.tasks;

import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Task downloading a single unit.
 */
public class UnitDownloadTask extends GGTask {

  /**
   * Flag for download by unitpath.
   */
  private boolean isDownloadByPath;

  /**
   * Interface object.
   */
  private DownloadTask.UDInterface unitDInterface = null;

  private String unitId = null;

  private String url = null;

  public UnitDownloadTask(String unit, String inComingTheme, boolean isDownloadByPath, DownloadTask.UDInterface unitDInterface) throws UnsupportedEncodingException {
    // The request URL is built from theme, unit and path flag, so isDownloadByPath shapes the
    // request itself.
    super(GreedyAPI.nativeDelivery(inComingTheme,unit,isDownloadByPath));
    this.isDownloadByPath  = isDownloadByPath;
    this.unitId = unit;
    this.unitDInterface = unitDInterface;
  }

  public interface UnitDownloadListenerInterface {

    /**
     * On done.
     * @param success
     *          the flag
     */
    void onDone(boolean success);
  }

  /**
   * File download listener.
   * @hide
   */
  public class DownloadListener implements NetworkHandler.FileDownloadInterface {

    /**
     * Progress.
     * @param progress
     *          the progress
     */
    public void progress(float progress) { }

    /**
     * On done.
     */
    public void onDone() {
      // The shared count is raised before the callback so the log line below already includes this
      // unit.
      synchronized (DownloadTask.class) {
        DownloadTask.unitDownloadCount++;
        unitDInterface.onDone(true);
      }
      Utilities.LogI(String.format("[10.4] THREADPOOL Units Downloaded = %s", Integer.toString(DownloadTask.unitDownloadCount)));
    }
  }


  @Override
  public void run() {
    try {
      Utilities.LogI("[3.2] DownloadTask with units = " + DownloadTask.unitCount
          + " and theme =" + inComingTheme);

      try {
        NetworkHandler netHandler = new NetworkHandler();

        DownloadListener _dListener = new DownloadListener();
        String out = GlobalSingleton.getInstance().getUnitLocalPath(unitId);
        // The URL is stored before downloading, so it is set even when the download throws.
        url = getAPI().url;
        // No exception leaves run, so a failed download logs and leaves statusCode unchanged. Only
        // the last attempt reports the failure, below.
        statusCode = netHandler.download(getAPI()
                .url, out, _dListener);
      } catch (FileCorruptException e) {
        Utilities.LogE("[3.3] Mismatch in file length. Retrying..", e);
      } catch (IOException e) {
        Utilities.LogE("[3.4] IOException while downloading.", e);
      }
    } catch (Exception e) {
      Utilities.LogE("[3.5] Exception DownloadTask", e);
    }
    // ForegroundExecutor retries a download without 200 or 204 while retryCount is 10 or less, so
    // the attempt it discards counts the unit as done and reports the failure.
    if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NO_CONTENT && retryCount > 10) {
      synchronized (DownloadTask.class) {
        DownloadTask.unitDownloadCount++;
        unitDInterface.onDone(false);
      }
    }
  }
}
