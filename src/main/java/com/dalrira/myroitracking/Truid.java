/*
 * Provides a tracking id kept under the key truid in a properties file at /dalrira/settings.prop
 * on external storage, shared by every instance. getTruid reads that file when storage is mounted,
 * including a read-only mount. If no id is found, it asks the server for one and writes a
 * non-empty reply back. It returns an empty string when storage is unavailable or no id could be
 * read or fetched.
 */
package com.dalrira.myroitracking;

import android.content.Context;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public final class Truid {
	/**
	 * Used only by syncTruid, to build the Config that supplies the server address.
	 */
	private Context context=null;
    private static final String MOBI_FOLDER = "/dalrira";
    private static final String MOBI_SETTING_FILE = "/settings.prop";
	
	public Truid(Context context){
		this.context=context;
	}
	
	/**
	 * Locking on the class makes each caller wait while another thread reads, fetches or saves,
	 * across all instances.
	 */
	public String getTruid(){
		synchronized(Truid.class){
			String truid="";
			String state = Environment.getExternalStorageState();
		    // A read-only mount still allows reading. In that case saveTruid throws and the catch
		    // below logs it, but the fetched id is still returned; since it is not stored, the
		    // next call fetches again.
		    if(Environment.MEDIA_MOUNTED.equals(state)||Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		    {
                String root = Environment.getExternalStorageDirectory().toString();
		    	String filePath=root+MOBI_FOLDER+MOBI_SETTING_FILE;
			    Properties prop = new Properties();
			    FileInputStream readFile = null;

				try {
			    	File file=new File(filePath);
			    	if(file.exists()){
		    			readFile=new FileInputStream(filePath);
		    			prop.load(readFile);
		    			truid=prop.getProperty("truid", "");
		    			readFile.close();
			    	}
			    	
			    	// Reached both when the file is missing and when it has no truid key.
			    	if(truid.isEmpty()){
			    		truid=syncTruid();
			    		if(!truid.isEmpty()){
			    			saveTruid(truid);
			    		}
			    	}
			    }
                catch(IOException e){
					Log.e(Config.TAG,"readTruid: "+e.toString());
				}
		    }
			
			return truid;
		}
	}	
	
	/**
	 * Performs a GET for a JSON object from tracking_id.php and returns the trimmed truid string,
	 * or an empty string if that key is absent. Connection and parse errors throw IOException to
	 * getTruid.
	 */
	private String syncTruid()throws IOException
	{
		String truid = "";

        try {
            URL url = new URL(new Config(context).getServer("https://www.tracking-service.example") + "/newServing/tracking_id.php");
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "application/json");
            JsonReader reader = new JsonReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();

                    if (name.equals("truid")) {
                        truid = reader.nextString().trim();
                    }
                    else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            finally {
                reader.close();
            }
        }
        catch (MalformedURLException ex) {
            assert false;
        }

        Log.i(Config.TAG, "got truid reply "+truid);
		
		return truid;
	}
	
	/**
	 * Needs a writable mount and throws otherwise. Existing properties are loaded first, so other
	 * keys in the file survive when it is rewritten with the new truid.
	 */
	private void saveTruid(String truid)throws IOException{
		String state = Environment.getExternalStorageState();
	    if(Environment.MEDIA_MOUNTED.equals(state)){
            String root = Environment.getExternalStorageDirectory().toString();
		    File myDir = new File(root+MOBI_FOLDER);
	    	// The mkdirs result is not checked; if the folder cannot be made, opening the output
	    	// stream below throws instead.
	    	myDir.mkdirs();
	    	
	    	String filePath=root+MOBI_FOLDER+MOBI_SETTING_FILE;
		    Properties prop = new Properties();
		    FileInputStream readFile = null;
		    FileOutputStream saveFile = null;
		    
		    File myFile=new File(filePath);
			try{
		    	if(myFile.exists()){
	    			readFile=new FileInputStream(filePath);
	    			prop.load(readFile);
			    }
			    
		    	prop.setProperty("truid", truid);
				saveFile = new FileOutputStream(filePath);
				prop.store(saveFile, null);
	    	}
	    	finally{
                if (saveFile != null) {
                    saveFile.close();
                }

                if (readFile != null) {
                    readFile.close();
                }
	    	}
	    }
        else {
            throw new IOException("External storeage is not ready");
        }
	}
}
