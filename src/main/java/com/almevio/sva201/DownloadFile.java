/*
 * Runs one file download off the UI thread while an indeterminate, non-cancelable progress dialog
 * covers the screen. The type "IP_Camera" fetches the URL over HTTP into filePath, optionally with
 * credentials. Any other type asks p2pData's satManager to restore the file from a Google backup.
 * Each path leaves a result code in downloadSuccess for onPostExecute to read. On an
 * authentication failure it builds a fresh task and hands it to AskAccount. Otherwise it records
 * the credentials on success and broadcasts the path and result.
 */
package com.almevio.sva201;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.deviceList.NewPwdList;
import com.almevio.eventList.AskAccount;
import com.almevio.p2pData.P2pDataStructure;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Arguments given to execute are ignored; every input comes from the constructor, and a retry
 * needs a new instance because an AsyncTask runs only once.
 */
public class DownloadFile extends AsyncTask<String, Void, Void>
{
	/**
	 * Receivers get extras "filePath" and "downloadSuccess", the latter holding one of the result
	 * codes below.
	 */
	public static final String DOWNLOAD_SERVICE_BROADCAST_ACTION = "com.syvavio.sva201.DownloadFileReceiver.BROADCAST_ACTION";
	
	public static final String DOWNLOAD_SUCCESS = "downaload_success";
	public static final String AUTH_FAIL = "authentication_fail";
	public static final String UNKNOWN_FAIL = "unknown_fail";
	public static final String NO_SD_CARD = "no_sd_card";
	public static final String DOWNLOAD_FAIL = "downaload_fail";
	
	ProgressDialog loadingDialog;
	Context context;
	String downloadType;
	String url;
	String filePath;
	String fileName;
	/**
	 * These may be replaced in cameraDownload by the stored pair for the device, so a retry
	 * carries the last credentials tried.
	 */
	public String userName;
	public String password;
	/**
	 * Written only in the background methods and read in onPostExecute after they finish.
	 */
	String downloadSuccess;
	P2pDataStructure p2pData;
	
	public DownloadFile(Context context, String type, String url, String filePath, String fileName, String userName, String password, P2pDataStructure p2pData)
	{
		this.context = context;
		this.downloadType = type;
		this.url = url;
		this.filePath = filePath;
		this.fileName = fileName;
		this.userName = userName;
		this.password = password;
		this.p2pData = p2pData;
	}
	
	@Override
	protected void onPreExecute()
	{
		this.loadingDialog = new ProgressDialog(context, R.style.Oem_dialog);
		this.loadingDialog.setTitle(context.getString(R.string.loadEvent));
		this.loadingDialog.setMessage(context.getString(R.string.wait));
		this.loadingDialog.setIndeterminate(true);
		this.loadingDialog.setCancelable(false);
		this.loadingDialog.show();
	}

	@Override
	protected Void doInBackground(String... params)
	{
		Log.d("DownloadFile", "start download...");
		// Any other value, null included, takes the Google path.
		if("IP_Camera".equals(this.downloadType))
		{
			// camera backup
			cameraDownload();
		}
		else
		{
			// google backup
			googleDownload();
		}

		return (null);
	}
	
	private void cameraDownload()
	{
		BufferedOutputStream bos = null;
		try
		{
			Log.d("DownloadFile", "user=" + userName);
			Log.d("DownloadFile", "url=" + url);
			// Starts as success and is overwritten on each failure path; every failure deletes the
			// local file.
			downloadSuccess = DOWNLOAD_SUCCESS;
			// The output file is created before the request; a non-200 answer deletes it again.
			bos = new BufferedOutputStream(new FileOutputStream(filePath));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 5000 ms; a stalled camera ends in an IOException
			// and DOWNLOAD_FAIL.
			int timeout = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient.setParams(httpParameters);

			// add authentication
			String newPwd = NewPwdList.checkNewPwd(p2pData.deviceMac);
			// A stored "user:password" string overrides the constructor values; with "admin:a:b"
			// only "admin" and "a" are used, and a string without a colon is ignored.
			if(newPwd != null)
			{
				String[] temp = newPwd.split(":");
				if(temp.length > 1)
				{
					userName = temp[0];
					password = temp[1];
				}
			}

			// Without both values no credentials are set, so a protected camera answers 401 and
			// the result becomes AUTH_FAIL.
			if(userName != null && password != null)
			{
				CredentialsProvider credProvider = new BasicCredentialsProvider();
				credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(userName, password));
				httpClient.setCredentialsProvider(credProvider);
			}

			// run http get
			HttpGet httpRequest = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// get result
			int returnCode = httpResponse.getStatusLine().getStatusCode();
			if(returnCode != HttpStatus.SC_OK)
			{
				LogManager.addLog("camera download, failed, return code: " + returnCode);
				// Clearing the stored pair stops the rejected credentials from being picked up
				// again on the retry that AUTH_FAIL triggers.
				if(returnCode == HttpStatus.SC_UNAUTHORIZED)
				{
					downloadSuccess = AUTH_FAIL;
					NewPwdList.clearPwd(p2pData.deviceMac);
				}
				else
				{
					downloadSuccess = UNKNOWN_FAIL;
				}

				// The file is removed here because the check after the finally block only deletes
				// files for DOWNLOAD_FAIL, not AUTH_FAIL or UNKNOWN_FAIL.
				bos.flush();
				bos.close();
				delDownloadFailFile(filePath);
				return;
			}

			// save file
			HttpEntity resEntity = httpResponse.getEntity();
			resEntity.writeTo(bos);
			bos.flush();
			bos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// Raised, for example, when filePath cannot be opened for writing, such as when its
			// directory does not exist.
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, file not found: " + e.toString());
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, IllegalArgumentException: " + e.toString());
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, ClientProtocolException: " + e.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, IOException: " + e.toString());
		}
		finally
		{
			// A failed request or write skips the close above; the file is closed before it is deleted.
			try
			{
				if(bos != null)
					bos.close();
			}
			catch (IOException e)
			{
			}
		}

		// del bad download
		if(downloadSuccess.equals(DOWNLOAD_FAIL))
		{
			// Removes any partly written file so a failed download leaves nothing at filePath.
			delDownloadFailFile(filePath);
		}

		Log.d("DownloadFile", "download result=" + downloadSuccess);
		LogManager.addLog("camera download, result: " + downloadSuccess);
	}
	
	private void googleDownload()
	{
		Log.d("DownloadFile", "fileName=" + fileName + ", deviceUid=" + p2pData.deviceUid);
		// Success is judged by a substring match on the returned text; unlike the camera path,
		// nothing is deleted on failure.
		String result = p2pData.satManager.googleBackup(p2pData.cloudClientId, p2pData.cloudSecret, p2pData.cloudRefreshId, fileName, p2pData.deviceUid, filePath, "", "", "", "");
		if(result.contains("success"))
		{
			downloadSuccess = DOWNLOAD_SUCCESS;
		}
		else
		{
			downloadSuccess = DOWNLOAD_FAIL;
		}

		Log.d("DownloadFile", "download result=" + downloadSuccess);
		LogManager.addLog("google download, result: " + result);
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		this.loadingDialog.dismiss();
		
		// No broadcast is sent on this path; the new task carries the current, possibly replaced,
		// user name and password into the account prompt.
		if(downloadSuccess.equals(AUTH_FAIL))
		{
			DownloadFile resume = new DownloadFile(context, downloadType, url, filePath, fileName, 
					userName, password, p2pData);
			new AskAccount(context, resume);
		}
		else
		{
			if(downloadSuccess.equals(DOWNLOAD_SUCCESS))
			{
				// Runs after any success, including the Google path, which never used these
				// credentials.
				NewPwdList.addNewPwd(p2pData.deviceMac, userName, password);
			}
			broadcastMessage();
		}
	}
	
	private void broadcastMessage()
	{
		Intent intent = new Intent();
		intent.setAction(DOWNLOAD_SERVICE_BROADCAST_ACTION);
		intent.putExtra("filePath", filePath);
		intent.putExtra("downloadSuccess", downloadSuccess);
		context.sendBroadcast(intent);
	}

	private void delDownloadFailFile(String filePath)
	{
		File localFile =new File(filePath);
		// The isFile check keeps a directory at this path from being removed.
		if (localFile.exists() && localFile.isFile())
		{
			localFile.delete();
		}
	}
}
