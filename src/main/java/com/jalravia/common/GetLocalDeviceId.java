/*
 * Creates and keeps a client id and the app version as small text files in the app directory, each
 * named after the app's label. start creates the directory, reads or creates the id file, writes
 * the version file if it is absent, and returns the id. The version file is written only when
 * missing, so getVersion returns the version recorded on the first run, while getPackageVersion
 * returns the installed one.
 */
package com.jalravia.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.jalravia.icare.BaseApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * Get Or Set
 * App Version
 * and Cid
 */
public class GetLocalDeviceId {
	private Context context;
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * Set by start to the id that was read or generated.
	 */
	private String cid=null;
	private TelephonyManager telephonyManager;
	
	public GetLocalDeviceId(Context context){
		this.context = context;
	}
	
	/**
	 * Init
	 * Get CID And Save Version
	 * @return CID or Empty String
	 */
	public String start(){
		
		// The directory has to exist before either file is created, so this step comes first.
		BaseApplication.CreateAppDir();
		cid = getUUid();
		
		saveVersion();
		return cid;
	}
	
	/**
	 * Save Version
	 */
	public void saveVersion(){
        try {
        	
            File versionFile = new File(BaseApplication.getDir() + getApplicationName() + ".txt");
                   
            // An existing file is left unchanged, so the stored version stays the one written on
            // the first run.
            if(!versionFile.exists()){
            	
            	String version = getPackageVersion();
                FileWriter fileWriter = new FileWriter(versionFile);
                BufferedWriter bw = new BufferedWriter(fileWriter);
                bw.write(version);
                 // 一定要记得将缓冲流关闭掉
                bw.close();
                
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	public String getVersion(){
        StringBuffer sb = new StringBuffer();

        File readFile = new File(BaseApplication.getDir() +getApplicationName() + ".txt");
        try {
            FileReader fileReader = new FileReader(readFile);
            
            // 创建一个字符流缓冲区  
            BufferedReader br = new BufferedReader(fileReader);   
            
            // 声明一个变量，用来保存下一次读取的值  
            String line = null;   
            //循环读出来的每一行   
            while((line=br.readLine())!=null){   
                    sb.append(line);  
            }   
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    	// Lines are joined without separators; if the file is missing, the result is an empty
    	// string.
    	return sb.toString();
	}
	public String getPackageVersion(){
		PackageInfo mPackageInfo = null;
		try {
			mPackageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return mPackageInfo.versionName;
	}
	
	 /**
     * 取得CID
     *
     * @return String
     */
    private String getUUid() {

        String uuid_read = "";
        try {
            StringBuffer sb = new StringBuffer();
            File cidFile = new File(BaseApplication.getDir() + getApplicationName() + ".cid");
            // On the first run, a random UUID with its hyphens removed gives 32 hex characters,
            // which are written to the .cid file.
            if (!cidFile.exists()) {
                uuid_read = UUID.randomUUID().toString();
                FileWriter fileWriter = new FileWriter(cidFile);
                BufferedWriter bw = new BufferedWriter(fileWriter);
                uuid_read = uuid_read.replace("-", "");
                bw.write(uuid_read);
                bw.close();
            }

            // The file is read back in both cases, so once the write succeeds the returned id is
            // what is on disk.
            FileReader fileReader = new FileReader(cidFile);
            BufferedReader br = new BufferedReader(fileReader);
            String tmp = null;

            while ((tmp = br.readLine()) != null) {
                sb.append(tmp);
            }
            uuid_read = sb.toString();
            uuid_read = uuid_read.replace("-", "");
            br.close();
            // Content shorter than 32 characters, such as an empty or truncated file, is replaced
            // by a fresh id, which is written back.
            if (uuid_read.length() < 32) {
                uuid_read = UUID.randomUUID().toString();
                FileWriter fileWriter = new FileWriter(cidFile);
                BufferedWriter bw = new BufferedWriter(fileWriter);
                uuid_read = uuid_read.replace("-", "");
                bw.write(uuid_read);
                bw.close();
            }
            return uuid_read;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; it returns "" or an id generated before the failure.
        return uuid_read;
    }
	public String getApplicationName(){
        ApplicationInfo applicationInfo=null;
        PackageManager packageManager=null;
        try {
        	packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        // The label is the base of both file names; for example, label MyApp gives MyApp.txt and
        // MyApp.cid.
        return (String)packageManager.getApplicationLabel(applicationInfo) ;
    }
}
