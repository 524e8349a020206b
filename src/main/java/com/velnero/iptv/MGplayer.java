/*
 * Keeps the app's channel catalogue and category list in two in-memory lists, filled through the
 * push methods and read back either by list position or by channel id with a linear scan that
 * stops at the first match. Around that it forwards calls to a player object and a helper object,
 * sends commands to a local HTTP service on the loopback address, and offers file, storage,
 * network and device-identity utilities. getContext must run first, because it sets the static
 * _this that GetMac, gete, sendHttpRequest and getUidRxBytes depend on. getVideoUrl also records
 * the matched entry as the current selection in iid, ttile and iimage.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.client.ClientProtocolException;

public class MGplayer
{
	/**
	 * Every call into mCustom and mPlayer below is a plain pass-through; both objects live as long
	 * as this instance.
	 */
	private  gcustom mCustom=new gcustom();
	private gplayer mPlayer=new gplayer();
	public static Context _this;
	public String current_url = null;
	public int checkruntimes = 60;
	public String checkrunurl = null;
	/**
	 * Written only by getVideoUrl when it finds an id, so these three hold the last channel looked
	 * up that way.
	 */
	public int iid = 0;
	public String ttile = null;
	public String iimage = null;
	public Activity mActivity = null;
	/**
	 * When non-null, the three-argument sendHttpRequest adds it URL-encoded as the link parameter.
	 */
	public String hotlink = null;
	public String exit_url = null;
	public int live_panal = 0;
	
	public String	images_icon		 		= null;
	/**
	 * Fallback for gete when no "home_page" preference has been saved.
	 */
	public String	home_url				= "http://www.portal-host.example/iptv/";
	public String	epg						= null;
	public String	urlpassword				= null;
	public String	xmlpassword				= null;
	public String	iconurl					= null;
	public String	iconpassword			= "";
	public int		iconversion				= 0;
	public int 		WifiTip					= 0;
	
	/**
	 * Receive-byte baseline in KB for getUidRxBytes; zero means no baseline has been taken yet.
	 */
	public long      old_RxByte=0;
	
	/**
	 * The icon path resolves to a "temp/icon/" folder beside the app's files directory, and fst is
	 * the value used when no "epg" preference is stored.
	 */
	public void  		getContext(Context context,String fst)
	{
		images_icon		=	context.getFilesDir()+"/../temp/icon/";
		_this = context;
		SharedPreferences settings = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		epg              =settings.getString("epg", fst);
	}
	
	
	public ArrayList<UrlStatus>  urlArray=new ArrayList<UrlStatus>();
	public ArrayList<TypeStatus> typeArray=new ArrayList<TypeStatus>();
	
	/**
	 * The urlPush overloads append without checking ids, and any field not passed stays null.
	 * Because id lookups return the first match, an entry pushed later with a repeated id is
	 * reachable only by index. The result is ArrayList.add, which always returns true.
	 */
	public boolean urlPush(int id, String name,String url,String type, String introduction)
	{
		UrlStatus status=new UrlStatus();
		status.name=name;
		status.url=url;
		status.id=id;
		status.type=type;
		status.introduction=introduction;
		return urlArray.add(status);	   
	}	

	public boolean urlPush(int id, String name,String url,String type)
	{
		UrlStatus status=new UrlStatus();
		status.name=name;
		status.url=url;
		status.id=id;
		status.type=type;
		return urlArray.add(status);	   
	}	
		
	public boolean urlPush(int id, String name,String url)
	{
		UrlStatus status=new UrlStatus();
		status.name=name;
		status.url=url;
		status.id=id;
		return urlArray.add(status);	    
	}	
	
	/**
	 * Only this overload sets image and xml, so entries added any other way give null from
	 * imageGet, getVideoImage and getXml.
	 */
	public boolean urlPush(int id, String name,String url,String password,String type, String image, String xml)
	{
		UrlStatus status=new UrlStatus();
		status.name		=	name;
		status.url		=	url;
 		status.id		=	id;
		status.type		=	type;
		status.password	=	password;
		status.image	=	image;
		status.xml		=	xml;
		return urlArray.add(status);	 	    
	}
	
	/**
	 * Password comes before type here, unlike the four-argument overload, where the fourth
	 * argument is the type.
	 */
	public boolean urlPush(int id, String name,String url,String password,String type, String introduction)
	{
		UrlStatus status=new UrlStatus();
		status.name		=	name;
		status.url		=	url;
 		status.id		=	id;
		status.type		=	type;
		status.password	=	password;
		status.introduction			=	introduction;
		return urlArray.add(status);	 	    
	}  
	
	public boolean typePush(String id, String type)
	{
		TypeStatus status=new TypeStatus();
		status.id=id;
		status.type=type;
		return typeArray.add(status);	    
	}	

	public boolean typePush(String id, String type,String key)
	{
		TypeStatus status=new TypeStatus();
		status.id=id;
		status.type=type;
		status.key=key;
		return typeArray.add(status);	    
	}	
	 
	public int typeSize()
	{
		return typeArray.size();
	}
	
	/**
	 * Out-of-range indexes give "" rather than an exception, and the category text is trimmed
	 * before it is returned.
	 */
	public String typeNameGet(int i)
	{
		if (i < typeArray.size() && i >= 0) {
			return typeArray.get(i).type.trim();
		} else
			return "";
	}
	
	/**
	 * Unlike typeNameGet, an out-of-range index yields null here.
	 */
	public String typeIdGet(int i)
	{
		if (i < typeArray.size() && i>=0)
			return  typeArray.get(i).id;
		else
			return null;
	}
	
	public void   typeClear()
	{
		if(!typeArray.isEmpty())
		{
			typeArray.clear();
		}
	}
	
	public void   urlClear()
	{
		if(!urlArray.isEmpty())
		{
			urlArray.clear();
		}
	}
	
	public int   urlSize()
	{
		return urlArray.size();
	}
	
	/**
	 * The index getters that follow do no range check, so an index outside 0..urlSize()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public String  urlGet(int index)
	{
		return urlArray.get(index).url;
	}
	
	public String  imageGet(int index)
	{
		return urlArray.get(index).image;
	}
	
	public String  nameGet(int index)
	{
		return urlArray.get(index).name;
	}
	
	public UrlStatus  statusGet(int index)
	{
		return urlArray.get(index);
	}
	
    public String  typeGet(int index)
	{
		return urlArray.get(index).type;
	}
	
	public String  introductionGet(int index)
	{
		return urlArray.get(index).introduction;
	}
	
	public String  passwordGet(int index)
	{
		return urlArray.get(index).password;
	}
	
	public int  idGet(int index)
	{
		return urlArray.get(index).id;
	}

	/**
	 * Prints the requested id to stdout, then returns the type of the first entry with that id, or
	 * null.
	 */
	public String getVideoType(int id)
	{
		System.out.println("getVideoUrl[id]: "+ id);
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				return status.type;
			}
		}
		return null;
    }
	
	/**
	 * Besides returning the url, this lookup overwrites iid, ttile and iimage. Callers that only
	 * need a name or image should use the side-effect-free getters.
	 */
	public String getVideoUrl(int id)
	{
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				iid = status.id;
			    ttile = status.name;
			    iimage = status.image;
				return status.url;
			}
		}
		return null;
    }
	
	public String getVideoName(int id)
	{
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				return status.name;
			}
		}
		return null;
    }
	
	public String getVideoIntroduction(int id)
	{
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				return status.introduction;
			}
		}
		return null;
    }
	
	public String getVideoImage(int id)
	{
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				return status.image;
			}
		}
		return null;
    }
	
	public String getVideoPassword(int id)
	{
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				return status.password;
			}
		}
		return null;
    }
	
	public boolean existVideoId(int id)
	{
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				return true;
			}
		}
		return false;
    }	
	
	/**
	 * Converts an id into the list position that the index getters expect; for example, ids [7, 3,
	 * 9] and id 3 give 1, and an absent id gives -1.
	 */
	public int getVideoNum(int id)
	{
		for(int i=0; i<urlArray.size(); i++)
		{
			UrlStatus status = statusGet(i);
			if(status.id == id)
			{
				return i;
			}
		}
		return -1;
    }
	
	public String getXml(int id)
	{
		for(int n=0; n<urlArray.size(); n++)
		{
			UrlStatus status = statusGet(n);
			if(status.id == id)
			{
				return status.xml;
			}
		}
		return null;
    }
	
	void setActivity(Activity activity)
	{
		mActivity = activity;
	}
	
	Activity getActivity()
	{
	     return mActivity;
	}
	
	/**
	 * An interruption is caught and printed, so the caller only sees the sleep end early.
	 */
	public void sleep(int times){
		try {
		    Thread.sleep(times);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Reads /proc/cpuinfo line by line, and the first line that matches decides. The first rule
	 * needs both substrings on the same line. "OTHER" means no line matched, and null means the
	 * file could not be opened or read.
	 */
	public String getCpuName()
	{
		try {
		FileReader fr=new FileReader("/proc/cpuinfo");
		BufferedReader br=new BufferedReader(fr);
		String text;
		while((text=br.readLine())!=null)
			{
			Log.d("CPU INFO", text);
			if(text.contains("8726")&&text.contains("AMLOGIC")) {
			 br.close();
			 return "AML8726";
			}
			if(text.contains("godbox")) { br.close(); return "HI3716M";}
			}
		br.close();
		return "OTHER";
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
		return null;
	}
	/**
	 * For the first line containing "Serial", returns the text from two characters after the
	 * colon, so "Serial\t: 00ab" gives "00ab". With no such line it returns the string "null", and
	 * on a read error it returns a real null.
	 */
	public String getCpuID()
	{
		FileReader fr;
		try {
		fr=new FileReader("/proc/cpuinfo");
		BufferedReader br=new BufferedReader(fr);
		String text;
		while((text=br.readLine())!=null) 
		{
			Log.d("CPU INFO", text);
			if(text.contains("Serial"))
			{
			int i = text.indexOf(":");
			
			Log.d("CPU ID", text.substring(i+2));
			br.close();
			return text.substring(i+2);
			}
		}
		br.close();
		return "null";
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The mediaplayer methods forward their arguments and results to mPlayer unchanged.
	 */
	public void   mediaplayerinit(){
			mPlayer.mediaplayerinit();
		}
		
		public int   mediaplayerreopen()
		{
			return mPlayer.mediaplayerreopen();		
		}
		
		public int   percen(){
			return mPlayer.percen();
		}
		
		public int   mediaplayerload(String name,int f)
		{
			return mPlayer.mediaplayerload(name,f);		
		}
		
		public void   mediaplayerunload()
		{
			mPlayer.mediaplayerunload();	
		}
		public void   mediaplayerexit(){
			mPlayer.mediaplayerexit();
		}
		
		public String  mediaplayerurl(String name,String pass){
			return mPlayer.mediaplayerurl(name,pass);
		}
		
		
		/**
		 * The two-argument j2 forwards to mCustom.j3, not mCustom.j2.
		 */
		public String  j2(String name,String pass){
			return mCustom.j3(name,pass);
		}
		public String  j2(String name){
			return mCustom.j2(name);
		}
		public String  p1(){
			return mCustom.p1();
		}
		public String  p2(){
			return mCustom.p2();
		}
		public String  p3(){
			return mCustom.p3();
		}
		public String custom_init(String str)
		{
			return mCustom.stringfromjni( str);			    
		}
		public void t()
		{
			mCustom.t();
		}
	
		public boolean sendHttpRequest(String infoId,String server,String cmd){
			
			try { 
				URL url;
				if (hotlink == null)
					 url = new URL(
								"http://127.0.0.1:9906/cmd.xml?cmd="+cmd+"&id="+infoId+"&server="+server+"&userid="+GetMac());

				else
					url = new URL(
					"http://127.0.0.1:9906/cmd.xml?cmd="+cmd+"&id="+infoId+"&server="+server+"&link="+URLEncoder.encode(hotlink, "UTF-8")+"&userid="+GetMac());
				StringBuffer sb = new StringBuffer(); 
				HttpURLConnection huc = (HttpURLConnection) url.openConnection();
				huc.setAllowUserInteraction(false); 
				BufferedReader br = new BufferedReader(
					new InputStreamReader(huc.getInputStream()
					)
				);
				String line;   
				while ((line = br.readLine()) != null) {
				sb.append(line).append("\n"); }   String tempStr = sb.toString(); 
				br.close();
				huc.disconnect();
				return true; 
			} catch (ClientProtocolException e) { 
			} catch (IOException e) {
			}return false;}
		/**
		 * Same request as the overload above, but pas takes hotlink's place as the link parameter,
		 * and the hotlink field is not consulted.
		 */
		public boolean sendHttpRequest(String infoId,String server,String cmd,String pas){
			
			try {
				URL url;
				
				if (pas != null) {
					url = new URL(
							"http://127.0.0.1:9906/cmd.xml?cmd="+cmd+"&id="+infoId+"&server="+server+"&link="+URLEncoder.encode(pas, "UTF-8")+"&userid="+GetMac());
				
				} else {
					url = new URL(
							"http://127.0.0.1:9906/cmd.xml?cmd="+cmd+"&id="+infoId+"&server="+server+"&userid="+GetMac());
				}
				StringBuffer sb = new StringBuffer(); 
				HttpURLConnection huc = (HttpURLConnection) url.openConnection();
				huc.setAllowUserInteraction(false); 
				BufferedReader br = new BufferedReader(
					new InputStreamReader(huc.getInputStream()
					)
				);
				String line;   
				while ((line = br.readLine()) != null) {
				sb.append(line).append("\n"); }   String tempStr = sb.toString(); 
				br.close();
				huc.disconnect();
				return true; 
			} catch (ClientProtocolException e) { 
			} catch (IOException e) {
			}return false;}
		
		
		/**
		 * The port comes from the caller. The reply is returned with "\n" after each line, and ""
		 * on any I/O failure, so an empty reply and a failure look alike.
		 */
		public String sendHttpRequestpercent(String infoId,int port){
			
			try { 
				URL url;
				
					 url = new URL(
								"http://127.0.0.1:"+port+"/cmd.xml?cmd=query_chan_p2p_info&id="+infoId);
				
				StringBuffer sb = new StringBuffer(); 
				HttpURLConnection huc = (HttpURLConnection) url.openConnection();
				huc.setAllowUserInteraction(false); 
				BufferedReader br = new BufferedReader(
					new InputStreamReader(huc.getInputStream()
					)
				);
				String line;   
				while ((line = br.readLine()) != null) {
				sb.append(line).append("\n"); }   String tempStr = sb.toString(); 
				br.close();
				huc.disconnect();
				return tempStr; 
			} catch (ClientProtocolException e) { 
			} catch (IOException e) {
			}return "";}
		
		/**
		 * Sends stop_all_chan to the given local port; true means only that some reply was read.
		 */
		public boolean sendHttpRequestStopAll(int port){
			
			try { 
				URL url;
				
					 url = new URL(
								"http://127.0.0.1:"+port+"/cmd.xml?cmd=stop_all_chan");
				
				StringBuffer sb = new StringBuffer(); 
				HttpURLConnection huc = (HttpURLConnection) url.openConnection();
				huc.setAllowUserInteraction(false); 
				BufferedReader br = new BufferedReader(
					new InputStreamReader(huc.getInputStream()
					)
				);
				String line;   
				while ((line = br.readLine()) != null) {
				sb.append(line).append("\n"); }   String tempStr = sb.toString(); 
				br.close();
				huc.disconnect();
				return true; 
			} catch (ClientProtocolException e) { 
			} catch (IOException e) {
			}return false;}
		
		/**
		 * Always targets port 9906, unlike the port-taking variants, and prints the reply to
		 * stdout before returning true.
		 */
		public boolean sendHttpRequestStop(String infoId){
			
			try {
				URL url = new URL(
				"http://127.0.0.1:9906/cmd.xml?cmd=stop_chan&id="+infoId);
				
				StringBuffer sb = new StringBuffer(); 
				HttpURLConnection huc = (HttpURLConnection) url.openConnection();
				huc.setAllowUserInteraction(false); 
				BufferedReader br = new BufferedReader(
					new InputStreamReader(huc.getInputStream()
					)
				);
				String line;   
				while ((line = br.readLine()) != null) {
				sb.append(line).append("\n"); }   String tempStr = sb.toString(); 
				br.close();
				huc.disconnect();
				System.out.println("&&&&&&&&&&&&&"+tempStr+"**************");
				return true; 
			} catch (ClientProtocolException e) { 
			} catch (IOException e) {
			}return false;}
		
		
		
		/**
		 * A malformed URL leaves url null and returns "". On an IOException the connection is
		 * closed and whatever lines were read before the failure are returned, each followed by
		 * "\n".
		 */
		public String  sendServerCmd(String httpUrl){
			String backdata="";
			    URL url = null;  
			    try {  
			      url = new URL(httpUrl);  
			    } catch (MalformedURLException e) {  
			    }  
			    HttpURLConnection urlConn = null;
			    if(url!=null)  
			    try {  
			      urlConn = (HttpURLConnection)url.openConnection();  
			     
			          InputStreamReader in;
			          in=new   InputStreamReader(urlConn.getInputStream());
			       BufferedReader buffer=new BufferedReader(in );

			          String inputLine = null;  
			          while (( inputLine = buffer.readLine()) != null){  
			
			            backdata += inputLine +"\n";  
			
			          }  
			       
			       in.close();  
			       urlConn.disconnect();  
			       System.out.println("sendServerCmd:"+backdata);
			       return backdata;
			     } catch (IOException e) {  
			e.printStackTrace();  
			      if(urlConn!=null)
			       urlConn.disconnect();
			    }
		    	return backdata;
            
		}
		/**
		 * Needs getContext to have run, since _this is read without a null check.
		 */
		public String gete(){
			SharedPreferences settings = _this.getSharedPreferences("data", Context.MODE_PRIVATE);
            return settings.getString("home_page",home_url);
		}
		/**
		 * Caches the device address in the "geminisetmac" preference, where the string "null"
		 * stands for not cached yet. After one successful read the network interfaces are not
		 * queried again. Any exception, including a null _this, makes the result null.
		 */
		public String GetMac(){
			File dir = new File("/etc/system"+".mkey");  
			String mac = null;
			try {
				SharedPreferences mPreferences = _this.getSharedPreferences("data", Context.MODE_PRIVATE);
				mac = mPreferences.getString("geminisetmac", "null");
				if(mac.equals("null")) {
					//get mac address from device -----------------------
					mac = getMac();
					//---------------------------------------------------
					SharedPreferences.Editor editor = _this.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
					editor.putString("geminisetmac", mac);
					editor.commit();
				}
				System.out.println("validate JavaInterface mac:"+mac);
			} catch (Exception e) {
				e.printStackTrace();
				mac = null;
			}
		   return mac;
	    } 
		
		/**
		 * Returns the formatted address of the first interface, in system enumeration order, that
		 * reports a hardware address; null if none does.
		 */
		private String getMac() throws Exception {
			Enumeration<NetworkInterface> e = NetworkInterface
					.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				byte[] mac = ni.getHardwareAddress();
				 if (mac != null) {
						
						System.out.println(displayMac(mac));
						String str =displayMac(mac);
						return str;
					 }				
				
			}
			return null;
		}

		/**
		 * Java bytes are signed, so negative values get 256 added to reach 0..255, and %02x pads
		 * to two digits. For example, {0x00, 0x1a, -6} becomes "00:1a:fa", with colons only
		 * between bytes. The unpadded hex is also printed to stdout.
		 */
		private String displayMac(byte[] mac) {
			String macs = "";
			for (int i = 0; i < mac.length; i++) {
				byte b = mac[i];
				int intValue = 0;
				if (b >= 0) {
					intValue = b;
				} else {
					intValue = b + 256;
				}
				System.out.print(Integer.toHexString(intValue));
                 String iii = String.format("%02x", intValue);
				macs =macs + iii;
				if (i != mac.length - 1) {
					System.out.print(":");
					macs +=":";
				}
				
			}
			System.out.println();
			return macs;
		}
		
		/**
		 * If the file can't be opened, fis stays null and BitmapFactory.decodeStream returns null,
		 * so callers get null instead of an exception.
		 */
		public   Bitmap getDiskBitmap(String pathString)
		{
			File file = new File(pathString);
			FileInputStream fis = null;
			try {
			  fis = new FileInputStream(file);
			  
			} catch (FileNotFoundException e) {
			  e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			try {
			  if (fis != null)
			    fis.close();
			} catch (IOException e) {
			  e.printStackTrace();
			}
			return bitmap;
		}
		
		
		
		 public void donwFile(String str,String save) throws IOException{
			  System.out.println("str:"+ str+" !save:"+save);  
			 //保存路径处理-----------------------------
			 if (save.startsWith("file://"))
		     {
		    	 save = save.substring(7);
		     }
			 String[] splitArray = save.split("/");
		     String path = "";
		     for (int i = 0; i < splitArray.length - 1; i++)
		     {
		   	  path += splitArray[i] + "/";
		     }
		     final String fileName = splitArray[splitArray.length - 1];
		     //-----------------------------------------
		     System.out.println("path:"+ path+"#fileName:"+fileName);  
		     URL url = new URL(str);     
		     URLConnection conn= url.openConnection();
		     conn.connect();     
		     // With a Content-Length of 0, nothing is read and no file is created.
		     int ContentLength =conn.getContentLength();     
		   
		     // -1: the length is not known (chunked), the body is still read to its end
		     if(ContentLength>0||ContentLength==-1)
		     {
		      InputStream is=conn.getInputStream();     
		      
		      if(is==null)
		      {
		    	  System.out.println("WGET DOWN NULL");  
		      }
		      System.out.println("WGET 1"); 
		      String fileFullName = path+ fileName;
		      File file = new File (fileFullName);
		      FileOutputStream fos = new FileOutputStream(file);     
		      byte[] data = new byte[1024];
		       
		      int count = 0;     
		      // read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
		      // bytes.
		      while (( count= is.read(data)) > 0) 
		      {
		    	 fos.write(data, 0, count);
		      } 
		      fos.close();
		      is.close();
		     
		     }
		 }

		 public boolean fileIsExists(String strFile)
		 {
		    File f=new File(strFile);
		    return f.exists();
		 }
		
		 /**
		  * Character.isDigit accepts any Unicode decimal digit, not just 0-9. Signs and points
		  * fail, so "-1" and "1.5" return false, and null or "" also return false.
		  */
		 public boolean isNumeric(String str){ 
		      if (str == null || str.length() == 0) {
		          return false;
		      }
		      for (int i = 0; i < str.length(); i++) {
		          if (!Character.isDigit(str.charAt(i))) {
		              return false;
		          }
		      }
		      return true; 
		 }  
		 /**
		  * Writes only when the external storage path exists and both total and free space exceed
		  * 10 MB. Otherwise it returns without writing or reporting. The content is encoded with
		  * the platform default charset and replaces any existing file.
		  */
		 public void saveToSDCard(String filename, String content) {
				if (fileIsExists(Environment.getExternalStorageDirectory()
						.toString())) {
					FileOutputStream outStream = null;
					try {
						long totalSize = getSDTotalSize();
						long availableSize = getSDAvailableSize();
						System.out.println("size1 =" + totalSize);
						System.out.println("size1 =" + availableSize);
						if (getSDTotalSize() > 10 && getSDAvailableSize() > 10) {
							File file = new File(Environment
									.getExternalStorageDirectory(), filename);
							outStream = new FileOutputStream(file);
							outStream.write(content.getBytes());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (outStream != null) {
							try {
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
		 }
		 /**
		  * Returns null when the storage root or the file is missing. Each byte becomes one char,
		  * so only single-byte characters come back as they were saved. On a read error the text
		  * read so far is returned.
		  */
		 public String readSDFile(String filename) {
				String s = null;
				if (fileIsExists(Environment
						.getExternalStorageDirectory().toString()) && fileIsExists(Environment
								.getExternalStorageDirectory()+"/"+filename)) {
					 StringBuffer sb = new StringBuffer();
				   File file = new File(Environment.getExternalStorageDirectory(), filename);
				   try {
				    FileInputStream fis = new FileInputStream(file);
				    int c;
				    while ((c = fis.read()) != -1) {
				     sb.append((char) c);
				    }
				    fis.close();
				   } catch (FileNotFoundException e) {
				    e.printStackTrace();
				   } catch (IOException e) {
				    e.printStackTrace();
				   }
				    s = sb.toString();
				  }
				    return s;
			 }
		 /**
		  * Reports whether a Wi-Fi network is available, which is not the same as connected. A
		  * null context or missing Wi-Fi info gives false.
		  */
		 public boolean isWifiConnected(Context context) {
				if (context != null) {
					ConnectivityManager mConnectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWiFiNetworkInfo = mConnectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (mWiFiNetworkInfo != null) {
						
						return mWiFiNetworkInfo.isAvailable();
					}
				}
				return false;
		}
		 /**
		  * Size in whole MB with integer division: 4096-byte blocks times 2,000,000 blocks is
		  * 8,192,000,000 bytes, which becomes 7812. Returns 0 when the storage path is missing.
		  */
		 private long getSDTotalSize() {
				if (!fileIsExists(Environment
						.getExternalStorageDirectory().toString())) {
					return 0;
				} else {
					File path = Environment.getExternalStorageDirectory();
					StatFs stat = new StatFs(path.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					return (blockSize * totalBlocks) / 1024 / 1024;
				}
		 }
		 /**
		  * Same MB calculation as getSDTotalSize, but over the blocks free to the app.
		  */
		 private long getSDAvailableSize() {
				if (!fileIsExists(Environment
						.getExternalStorageDirectory().toString())) {
					return 0;
				} else {
					File path = Environment.getExternalStorageDirectory();
					StatFs stat = new StatFs(path.getPath());
					long blockSize = stat.getBlockSize();
					long availableBlocks = stat.getAvailableBlocks();
					return (blockSize * availableBlocks) / 1024 / 1024;
				}
		 }	
		 
		 // first call stores a baseline; later calls return the KB received since the previous call
		 public long getUidRxBytes(){
			 // Counts bytes for the uid of a fixed installed package, not necessarily this app.
			 PackageManager pm = _this.getPackageManager();
             ApplicationInfo ai = null;
			try {
				ai = pm.getApplicationInfo("org.fensano.steven", PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			long now_RxByte=0;
			// For example, with a 5000 KB baseline and a reading of 5600 KB, the else branch
			// returns 600 and stores 5600. If the counter is unsupported, the baseline stays 0, so
			// every call re-enters this branch and returns 0.
			if(old_RxByte==0){
				 old_RxByte = TrafficStats.getUidRxBytes(ai.uid)==TrafficStats.UNSUPPORTED?0:(TrafficStats.getUidRxBytes(ai.uid)/1024);//转为KB;
			} else{ 
				now_RxByte =TrafficStats.getUidRxBytes(ai.uid)==TrafficStats.UNSUPPORTED?0:(TrafficStats.getUidRxBytes(ai.uid)/1024-old_RxByte);//转为KB;
				old_RxByte =TrafficStats.getUidRxBytes(ai.uid)==TrafficStats.UNSUPPORTED?0:(TrafficStats.getUidRxBytes(ai.uid)/1024);//转为KB;
				return now_RxByte;
			}
			return now_RxByte;
			 
		 }
	    /**
	     * Only "finish", after trimming surrounding whitespace, ends the whole process with status
	     * 1; any other string does nothing.
	     */
	    public void getCheckCmd(Context context, String str){
			if(str.trim().equals("finish"))
			{
				System.exit(1);
			}
	    }
	    
		
}
