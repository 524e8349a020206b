/*
 * Asks the user whether to update, then downloads an update package from a configurable server and
 * hands it to the system package installer. onCreate builds the server addresses from the "update"
 * entry of the "myconfig123" preferences and shows a yes/cancel dialog whose message depends on
 * ValidateActivity's version numbers. Choosing yes calls showUpdate, which opens a horizontal
 * progress dialog and runs getDataSource on a background thread. That method streams the file into
 * the app's files directory, updates the dialog, and calls installFile unless the activity is
 * finishing. getVersionxml and readRssXml fetch a version.xml document and parse it with a SAX
 * handler.
 */
package org.fensano.steven;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class UpdateActivity extends Activity {
	private ProgressDialog pDialog;
	private double Version = 1.0;
	private String VersionUri = "";
	private String StrURL = "";
	private String Updatename = "validate_quanxing";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		SharedPreferences settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
		String update=settings.getString("update","http://www.updates.example/");
		// For a stored base B the version document is B/version.xml and the package is
		// B/validate_quanxing.zip, using Updatename.
		VersionUri = update + "/version.xml";
		StrURL = update + "/" + Updatename + ".zip";
		System.out.println("VersionUri " + VersionUri);
		System.out.println("StrURL " + StrURL);		
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					UpdateActivity.this);
			builder.setTitle(getString(R.string.tip_text6));
		// With current_version 1.0 and net_version 1.2 the update_text1 message is shown; if
		// net_version is 0 or not higher, update_text3 is shown, and yes starts the download in
		// both cases.
		if(ValidateActivity.current_version < (ValidateActivity.net_version)
						 && ValidateActivity.net_version > 0)
				builder.setMessage(getString(R.string.update_text1));
		else
			builder.setMessage(getString(R.string.update_text3));
		builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showUpdate();
								builder.create().cancel();
							}
						});
		builder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								builder.create().cancel();
								finish();
							}
						});
		builder.create().show();
	}

	public void showUpdate() {
		pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setTitle(getString(R.string.update_text2));
		pDialog.setProgress(100);
		pDialog.setIndeterminate(false);
		// Cancel finishes the activity, and the download loop polls isFinishing, so it stops after
		// its current read and skips installFile.
		pDialog.setButton("Cancel", new DialogInterface.OnClickListener(){
		       public void onClick(DialogInterface arg0, int arg1){
		            pDialog.cancel();
		     	  finish();
		     	 
		       }
		     });
		pDialog.show();
		

		// Network I/O runs off the main thread; any exception, including the MalformedURLException
		// from getDataSource, is caught here and the UI cleanup is posted with runOnUiThread.
		new Thread() {
			public void run() {
				try {
					getDataSource(StrURL);// 檔案路徑
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							pDialog.dismiss();
							Toast.makeText(UpdateActivity.this, getString(R.string.update_text4),
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		}.start();
	}

	// 讀取 XML 檔
	public static String readRssXml(InputSource inStream) throws Exception {
		// 利用 newInstance()開啟 factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser saxParser = spf.newSAXParser();

		// The handler gathers the parsed content during parse; the method returns whatever its
		// getVersion reports.
		VesionXMLContent handler = new VesionXMLContent();
		// 透過 parser 剖析 InputSource 物件 透過 handler 回傳其內容
		saxParser.parse(inStream, handler);

		return handler.getVersion();
	}

	// 從網址讀取 version.xml 並回傳其中的版本
	public String getVersionxml(String resourceUrl) {
		String version = null;
		// 讀 XML 路徑為 網址型態，所以設計一個 URL
		URL url = null;
		// On a malformed address url stays null, openStream then throws inside the next try, and
		// the method returns null.
		try {
			url = new URL(resourceUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			// 設計一個 URL 的 InputStream
			InputSource is = new InputSource(url.openStream());
			if (is != null) {
				is.setEncoding("UTF-8");
				version = readRssXml(is); // 讀取 XML
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	private void getDataSource(String strPath) throws Exception {
		// isNetworkUrl accepts only http and https addresses; anything else throws and ends in the
		// failure toast.
		if (!URLUtil.isNetworkUrl(strPath)) {
			Log.d("Tag", "error");
			throw new MalformedURLException(strPath);
		} else {
			URL myURL = new URL(strPath); // StrURL字串是放 apk 的路徑
			URLConnection conn = myURL.openConnection();
			conn.connect();
			// 取得檔案的大小
			int FileSize = conn.getContentLength();
			// getContentLength returns -1 when the server sends no length, so the method only
			// proceeds for positive sizes; otherwise it writes nothing and installs nothing.
			if (FileSize > 0) {
				// 建立檔案的 InputStream

				InputStream is = conn.getInputStream();
				if (is == null)
					System.out.println("UpdateActivity APK NULL ");

				// 暫時 APK 存放路徑與名稱
				System.out.println("UpdateActivity 1");
				// This path names the same file that openFileOutput creates below, because
				// openFileOutput writes into getFilesDir.
				String savePathString = getFilesDir() + "/" + Updatename
						+ ".apk";
				File file = new File(savePathString); // 存放 APK 的位置 ( 暫時存在 )
				String apkPath = file.getAbsolutePath();
				System.out.println("UpdateActivity APK:" + apkPath);

				String FileStream = Updatename + ".apk";
				FileOutputStream fos = openFileOutput(FileStream,
						Context.MODE_WORLD_READABLE);
				byte buf[] = new byte[1024];
				int NumRead;
				int Current_length = 0;
				try {
					// Cancel finishes the screen: the download stops and nothing is installed.
					for (;;) {
						NumRead = is.read(buf);
						// read returns -1 at end of stream, which ends the loop.
						if (NumRead <= 0 || isFinishing())
							break;
						fos.write(buf, 0, NumRead);

						Current_length += NumRead;
						// After 524288 of 1048576 bytes the fraction is 0.5, so progress becomes
						// 50.
						double fraction = (((double) Current_length / (double) FileSize));
						pDialog.setProgress((int) (fraction * 100));
						pDialog.show();
					}
				} finally {
					// The finally block closes both streams even if a write throws; an error while
					// closing the input is only logged.
					fos.close();
					try {
						is.close();
					} catch (Exception ex) {
						Log.d("Tag", "error");
					}
				}
				if (!isFinishing())
					installFile(file);
				System.out.println("UpdateActivity Download Finish");
				
			}
		}
	}

	private void installFile(File f) {
		Intent intent = new Intent();
		// NEW_TASK is set on the intent, and ACTION_VIEW with the package archive MIME type routes
		// the saved file to the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The URI rebuilds the getFilesDir path that getDataSource wrote to, so it points at the
		// downloaded bytes.
		intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/"
				+ Updatename + ".apk"), "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
