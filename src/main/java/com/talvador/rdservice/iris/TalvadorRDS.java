/*
 * Sets up a registered-device service against a management server: it builds server URLs and
 * key-store file paths for the current environment, fetches and checks certificates, sends init
 * and key-rotation requests, and acts on the numeric code the server sends back. Request XML,
 * decryption of replies and certificate storage are native methods. The Java side posts that XML
 * through AsyncTask subclasses and blocks on get() for the reply. Each reply is parsed as
 * AuthResponse; its decrypted payload is then parsed as InitData or DeviceResponse with Simple
 * XML. initRDService is the main entry and hands decoded init replies to HandelResponse, which may
 * call RotateKey or initRDService again.
 */
package com.talvador.rdservice.iris;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.talvador.usb.OnPidCompleteCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Holds per-instance state that later calls depend on: URLs and file paths (set by the constructor
 * and TalvadorRDS_reinit) and identity values filled in by HandelResponse.
 */
public class TalvadorRDS {
	private static final String TAG = "TalvadorRDS";
	private static final boolean DEBUG = true;
	/**
	 * Built once from App.env_RDS when the object is created; TalvadorRDS_reinit rebuilds it
	 * after the environment changes.
	 */
	String DownloadUIDAICertificateLink = "https://www.rdmanagement.example/MgtServer/Mgt/" + App.env_RDS + "/DownloadUIDAICertificate";
	String ValidateUidaiCertificateLink = "https://www.rdmanagement.example/MgtServer/Mgt/" + App.env_RDS + "/ValidateUidaiCertificate";
	/**
	 * These test and vendor-certificate URLs use the Staging path whatever App.env_RDS is.
	 */
	String MgtTestServerLink = "https://www.rdmanagement.example/MgtServer/Mgt/Staging/test1";
	String DownloadTalvadorCertificateLink = "https://www.rdmanagement.example/MgtServer/Mgt/Staging/DownloadVendorCertificate";
	/**
	 * Production Init and RotateKey paths; TalvadorRDS_reinit switches both to the Staging path
	 * when the environment is Staging.
	 */
	String InitLink = "https://www.rdmanagement.example/MgtServer/Mgt/Init";
	String RotateKeyLink = "https://www.rdmanagement.example/MgtServer/Mgt/RotateKey";
	Context context;
	public boolean isacess = false;
	public boolean IsRootcheckdone = false;
	public String ModelID = "0";
	/**
	 * uidenvcert is overwritten by initRDService from the environment: "S", "PP" or "P".
	 */
	String Rdserviceid = "RD_SERVICE_ID", rdserviceVer = "1.0.2", DeviceCode, uidenvcert = "P";
	int Modeflg = 0;
	public boolean IsRootcheckerror = false;
	/**
	 * Static, so captures are counted across all instances; only callback increments it.
	 */
	static int Capturecount;
	String TabSerialNo;
	String AndroidId;
	public boolean ischeck = false;
	
	AlertDialog dialogserial;
	private String act;
	private String sn;
	private String http1;
	private String http2;
	AlertDialog dialog;
	String demo = "";
	String KeyPairExpTime;
	private ProgressDialog HostauthenticateBar;
	
	 String TalvadorPublicKey;
	 String UidaiPublicKey;
	 String TalvadorSignedPublicKey;
	 String PrivateKeyFile1;
	 String PublicKeyFile1;
	 String Openssl_config_file;
	 String PrivateKeyFile;
	 String PublicKeyFile;
	 
	String Bio_pub_certificate;
	String Idhash;
	String KeyStorePath = "";
	
	boolean Debug = false;
	String AlgMode = "0";

	public String name;
	
	String DeviceSno = "";
	String dynamicCode;
	String Actcode = "";
	
	String Dpid = "";
	String mi = "";
	String RandomNumber;
	/**
	 * Collects device identifiers, then builds the key-store paths; Openssl_config_file is set
	 * only by TalvadorRDS_reinit.
	 */
	public TalvadorRDS(Context context) {
		try{
		this.context = context;
		TabSerialNo = Build.SERIAL;
		AndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		ModelID = getDeviceName();
		   KeyStorePath = context.getFilesDir().toString();
			
			// Keeps one key-store subdirectory per environment. If mkdir returns false,
			// KeyStorePath stays the bare files directory and every key file below is placed there
			// instead.
			File f=new File(KeyStorePath+"/"+App.env_RDS);
			if(!f.exists()){
				try{
					boolean res=f.mkdir();
					
					if(res){
						KeyStorePath=KeyStorePath+"/"+App.env_RDS;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}else{
				KeyStorePath=KeyStorePath+"/"+App.env_RDS;
			}
			
			//Public Certificates
			TalvadorPublicKey        = KeyStorePath+"/BIO_Public.bio";
			// Example: with env "Staging" and an existing directory, this gives
			// <filesDir>/Staging/PID_Encryption.bio.
			UidaiPublicKey              = KeyStorePath+"/PID_Encryption.bio"; 
			TalvadorSignedPublicKey  = KeyStorePath+"/BIO_Signed_Public.bio";
			
			//RSA Key Pair
			PrivateKeyFile1    = KeyStorePath+"/BISPL_Private.bio";
			PublicKeyFile1     = KeyStorePath+"/BISPL_Public.bio";
			
			//RSA Key Pair
			PrivateKeyFile     = KeyStorePath+"/BISPL_Private1.bio";
			PublicKeyFile      = KeyStorePath+"/BISPL_Public1.bio";
			
		}catch(Exception ex){
			// Any exception here leaves the remaining path fields null, and later File checks on
			// them throw.
			Log.i("Vendor", "" + ex.toString());
		}
	}
	
	/**
	 * Reads one byte at a time until -1 and appends each byte as a char with the same value 0–255,
	 * so a multi-byte UTF-8 character shows up as several chars. An IOException stops the read and
	 * returns whatever was gathered. The stream is not closed here; callers close it.
	 */
	private String inputStreamToString(InputStream in) {
		StringBuilder answer = new StringBuilder();
		int byteR;
		try {
			do {
				byteR = in.read();
				if (byteR != -1) {
					answer.append((char) byteR);
				}
			} while (byteR != -1);
		} catch (IOException e) {
		}
		return answer.toString();
	}
	native private String httpparam1();
	native private String httpparam2();
	
	
	/**
	 * Static, so it holds only the most recently started update alert.
	 */
	private static UpdateAlertTask objalert;
	
	/**
	 * doInBackground just passes its argument through. The work is in onPostExecute, which runs on
	 * the UI thread and shows the non-cancelable update dialog.
	 */
	class UpdateAlertTask extends AsyncTask<String, Void, String> {
		UpdateAlertTask() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return urls[0];
		}

		@Override
		protected void onPostExecute(String result) {
			String _Msg = "Vendor RD Service Update is available !! \n\nPlease Press OK to Update ";
			showAlertDialog(_Msg, "OK");
		}

	} 
	
	private static DialogTask objbioalert;
	
	
	/**
	 * Passes its first argument to onPostExecute, which shows it with Bio.BioMsgDialog; Bio must
	 * be assigned before execute, since the call goes through it.
	 */
	class DialogTask extends AsyncTask<String, Void, String> {
		
TalvadorRDS Bio;
		DialogTask() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return urls[0];
		}

		@Override
		protected void onPostExecute(String result) {
			Bio.BioMsgDialog(result, "OK");
		}

	} 

	public void SetBs(String str)
	{
	}
	
	public boolean isUpdateAvailable = false;
	public boolean isSMsgAvailable = false;
	Boolean isInternetPresent = false;
	
	/**
	 * Performs a GET of params[0] and returns the body. Any exception, including a non-success
	 * status from getInputStream, gives "Invalid". The parse step swallows its own errors, so
	 * "Invalid" produces no visible effect.
	 */
	class HttpGetTask extends AsyncTask {

        protected String fetchUrl(String... urls) {
            String answer = "";
            String myurl = urls[0];
            try {
                URL url = new URL(myurl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                InputStream inputStream = con.getInputStream();
                answer = inputStreamToString(inputStream);
                
            } catch (Exception ex) {
                Log.i("VendorMGTtest", "" + ex.toString());
                answer = "Invalid";
            }
            return answer;
        }

        protected void parseResponse(String result) {
        	Serializer serializer = new Persister();
        	
        	try {
        		DeviceResponse deviceResponse = serializer.read(DeviceResponse.class,result);
        	} catch (Exception e) {
			}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUrl((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseResponse((String) result);
        }
        
	}
	
	/**
	 * Posts args[1] as text/xml, with the RD header, to args[0] and returns the body as a string.
	 * It returns "Invalid" on an error status or an exception. Callers parse the result as
	 * AuthResponse, so "Invalid" makes that parse throw into their catch blocks.
	 */
	class XmlPostTask extends AsyncTask {

        protected String postXml(String... args)
        {
            String myurl = args[0]; 
            String xml =args[1];
            String answer = "Invalid";
            try{
                URL url = new URL(myurl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection(); 
                con.setRequestProperty("RD", "BISPLRD");
                con.setRequestProperty("Content-Type", "text/xml");
                con.setRequestMethod("POST");
                con.setDoOutput(true);

                OutputStream os = con.getOutputStream();                
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                os.write(xml.getBytes());    
                os.flush();
                os.close();
                                
                // getErrorStream is non-null only when the server answered with an error status;
                // the body is then dropped and "Invalid" is returned.
                InputStream inputStream = con.getErrorStream();
                
                
                if (inputStream != null){
                	inputStream.close();
                	con.disconnect();
                	return answer;
                }

                inputStream = con.getInputStream();
                answer = inputStreamToString(inputStream);
                inputStream.close();
            }
            catch(Exception ex){
                Log.i("Vendor", "" + ex.toString());
            }
            return answer;

        }

        protected void parsePostResult(String result){
        	Serializer serializer = new Persister();
         	
        	try {
        		DeviceResponse deviceResponse = serializer.read(DeviceResponse.class,result);
        	} catch (Exception e) {
			}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postXml((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parsePostResult((String) result);
        }
        
	}
	
	// Shows a message from the server response as a long toast
	private static ToastTask objTost;
	
	class ToastTask extends AsyncTask<String,Void, String>{

		protected String echoMessage(String... urls) {
			return urls[0];

		}

		protected void showToast(String result) {
			// Uses the application context, so the toast can be shown without an activity.
			Toast.makeText(App.getContext(), result, Toast.LENGTH_LONG).show();
		}

		/**
		 * Only echoes the message; the toast itself must be made on the UI thread, which is why it
		 * waits for onPostExecute.
		 */
		protected String doInBackground(String... urls) {
			return echoMessage(urls);
		}

		protected void onPostExecute(String result) {
			showToast(result);
		}
	}
	/**
	 * Like XmlPostTask but with 15-second connect and read timeouts and an explicit status check.
	 * The result is the body, or "false : " plus the code (for example "false : 500") on a non-200
	 * reply, or "Invalid" on an exception.
	 */
	class PostWithTimeoutTask extends AsyncTask
	{
        protected String postAndReadResponse(String... args){
            String answer = "";
            String myurl = args[0];
            try{
                URL url = new URL(myurl);
                
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                
                connection.setRequestProperty("RD", "BISPLRD");
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(args[1]);
                writer.flush();
                writer.close();
                os.close();   

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null){
                        // Every line, the last included, gets a trailing newline, so the body
                        // returned may end with an extra '\n'.
                        sb.append(line).append('\n');
                    }
                    reader.close();
                    answer = sb.toString();
                }
                else {
                    answer="false : "+responseCode;
                }
            }
            catch(Exception ex){
                Log.i("Vendor", "" + ex.toString());
                answer = "Invalid";
            }
            return answer;
        }

        protected void onResult(String result) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postAndReadResponse((String[]) params);
        }

        @Override
       protected void onPostExecute(Object result) {
            onResult((String) result);
        }
	}
	
	/**
	 * Must be called after App.env_RDS changes, because the URLs and paths are otherwise fixed
	 * when the object is built. It rebuilds KeyStorePath from getFilesDir each time, so repeated
	 * calls do not stack environment suffixes.
	 */
	public void TalvadorRDS_reinit(){
		try{
			
			
			// A null environment or the literal string "null" falls back to "Prod" and is written
			// back to App.env_RDS.
			if (App.env_RDS==null||App.env_RDS.equals("null")) {
				App.env_RDS="Prod"; 		}
			
			DownloadUIDAICertificateLink = "https://www.rdmanagement.example/MgtServer/Mgt/"+App.env_RDS+"/DownloadUIDAICertificate"; 
			ValidateUidaiCertificateLink = "https://www.rdmanagement.example/MgtServer/Mgt/"+App.env_RDS+"/ValidateUidaiCertificate";
			
			
			 
		   // The check ignores case, so "staging" also selects the Staging IDs, Init URL and
		   // RotateKey URL.
		   if (App.env_RDS.equalsIgnoreCase("Staging")) {
				Rdserviceid = "STAGING_RD_SERVICE_ID";
				rdserviceVer = "1.0.2";
				
				DownloadTalvadorCertificateLink = "https://www.rdmanagement.example/MgtServer/Mgt/Staging/DownloadVendorCertificate";
				InitLink = "https://www.rdmanagement.example/MgtServer/Mgt/Staging/Init";
				RotateKeyLink = "https://www.rdmanagement.example/MgtServer/Mgt/Staging/RotateKey";
			} else {
				Rdserviceid = "RD_SERVICE_ID";
				rdserviceVer = "1.0.2";
				
				DownloadTalvadorCertificateLink = "https://www.rdmanagement.example/MgtServer/Mgt/Staging/DownloadVendorCertificate";
				InitLink = "https://www.rdmanagement.example/MgtServer/Mgt/Init";
				RotateKeyLink = "https://www.rdmanagement.example/MgtServer/Mgt/RotateKey"; 	 	
			}
			
			KeyStorePath = context.getFilesDir().toString();	 
				File f=new File(KeyStorePath+"/"+App.env_RDS);
				if(!f.exists()){
					try{
						boolean res=f.mkdir();
						
						if(res){
							KeyStorePath=KeyStorePath+"/"+App.env_RDS;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}else{
					KeyStorePath=KeyStorePath+"/"+App.env_RDS;					 
				}
			
			//Public Certificates
			TalvadorPublicKey        = KeyStorePath+"/BIO_Public.bio";
			UidaiPublicKey              = KeyStorePath+"/PID_Encryption.bio"; 
			TalvadorSignedPublicKey  = KeyStorePath+"/BIO_Signed_Public.bio";
			
			//RSA Key Pair
			PrivateKeyFile1    = KeyStorePath+"/BISPL_Private.bio";
			PublicKeyFile1     = KeyStorePath+"/BISPL_Public.bio";
			Openssl_config_file =KeyStorePath+"/openssl.cfg";
			
			//RSA Key Pair
			PrivateKeyFile     = KeyStorePath+"/BISPL_Private1.bio";
			PublicKeyFile      = KeyStorePath+"/BISPL_Public1.bio";
			
		}catch(Exception ex){
		} 
	}
	


	native public  String  checkthumb();
	
	
	native public String DownloadTalvadorCert();
	
	/**
	 * Starts the post without waiting and always returns -1; the reply reaches only
	 * PostWithTimeoutTask.onResult.
	 */
	public int DownloadTalvadorCertificate() {
		try {
			PostWithTimeoutTask objDlBioCert = new PostWithTimeoutTask();
			objDlBioCert.execute(new String[] { DownloadTalvadorCertificateLink, DownloadTalvadorCert() });
		} catch (Exception ex) {
		}
		
		return -1;
	} 

	native public byte[] DownloadUIDAICert();
	 
	/**
	 * Blocks the calling thread on get() until the post ends, up to the 15-second timeouts. It
	 * returns SaveUidaiCert's result only when ret is "Y" and the decrypted InitData code is
	 * "111"; every other outcome, a thrown exception included, gives -1.
	 */
	public int DownloadUidaiCertificate() {
		int result = -1;
		String DResoponse ="";
		Serializer serializer = new Persister();
		 
		try {
			byte[] xml  = DownloadUIDAICert();
			
			String str = null;
			try { str = new String(xml, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
			
			PostWithTimeoutTask objDlUidaiCert = new PostWithTimeoutTask();
			
			DResoponse = (String) objDlUidaiCert.execute(new String[] { DownloadUIDAICertificateLink ,str}).get();
			
			AuthResponse authResponse = serializer.read(AuthResponse.class, DResoponse);
			if ( authResponse.ret.equalsIgnoreCase("Y")){				
				
				byte[] Dresult = decryptdata(authResponse.getResponse());
				String Dres = null;
				try {Dres = new String(Dresult, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
			 		
				InitData initData = serializer.read(InitData.class, Dres);
				if (initData.code.equalsIgnoreCase("111")){
					String _cert = initData.getCertificate();
				 	
					result = SaveUidaiCert(_cert);
				}
			}
		} catch (Exception ex) {
		}
		
		return result;
	} 

	native public String GetInitRequest();
	native public String GetInitRequestforNewHost();
	native public String GenerateKeyPair();
	
	/**
	 * Returns 0 once an init reply with ret "Y" is decoded and handled, and -1 otherwise.
	 * Certificate download failures are swallowed and do not stop the init step.
	 */
	public int initRDService() {
		String DResoponse ="";
		Serializer serializer = new Persister();
		
		// Clears the session values first, so a rejected init does not leave values from an
		// earlier successful one.
		Dpid = "";
		mi = "";
		DeviceCode = "";
		Idhash ="";
		KeyPairExpTime = "";
		dynamicCode = "";
		isSMsgAvailable = false;
		isUpdateAvailable = false;
		
		// Any environment other than Staging, Pre or Prod leaves uidenvcert at its previous value.
		if (App.env_RDS.equalsIgnoreCase("Staging")) {
			uidenvcert = "S";
		} else if (App.env_RDS.equalsIgnoreCase("Pre")) {
			uidenvcert = "PP";
		} else if (App.env_RDS.equalsIgnoreCase("Prod")) {
			uidenvcert = "P";
		}
		
		// A readable vendor public key file is the signal that the vendor certificate is already
		// present; only then are the keys checked.
		boolean DStatus  =  (new File(TalvadorPublicKey)).canRead();
		int keyStatus = -1;
		if (DStatus){
			keyStatus = ValidateKeys();
		}		
		
		// Download the vendor certificate when it is missing or the keys need it
		if (DStatus==false || keyStatus==1){
			try {
				String xml = DownloadTalvadorCert();
							
				PostWithTimeoutTask objDlBioCert = new PostWithTimeoutTask();
				DResoponse = (String) objDlBioCert.execute(new String[] { DownloadTalvadorCertificateLink ,xml}).get();
				
				AuthResponse authResponse = serializer.read(AuthResponse.class, DResoponse);
				if ( authResponse.getRet().equalsIgnoreCase("Y")){				
					
					byte[] Dresult = decryptdata(authResponse.getResponse());
					String Dres = null;
					try {Dres = new String(Dresult, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
					
					InitData initData = serializer.read(InitData.class, Dres);
					// Only InitData code "110" carries the vendor certificate to save; other codes
					// are ignored.
					if (initData.code.equalsIgnoreCase("110")){
						String _cert = initData.getCertificate();
					 
						SaveTalvadorCert(_cert);
					}
				}
			} catch (Exception ex) {
			}
		}
		
		// An existing certificate file is checked with the server (which may trigger a fresh
		// download); a missing one is downloaded directly.
		boolean UStatus  = (new File(UidaiPublicKey)).canRead();
		
		if (UStatus) {
			validateuidaicert();
		} else {
			try {
				byte[] xml  = DownloadUIDAICert();
				
				String str = null;
				try { str = new String(xml, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				
				PostWithTimeoutTask objDlUidaiCert = new PostWithTimeoutTask();
				DResoponse = (String) objDlUidaiCert.execute(new String[] { DownloadUIDAICertificateLink ,str}).get();
				
				try {
					AuthResponse authResponse = serializer.read(AuthResponse.class, DResoponse);
					if ( authResponse.ret.equalsIgnoreCase("Y")){				
						
						byte[] Dresult = decryptdata(authResponse.getResponse());
						String Dres = null;
						try {Dres = new String(Dresult, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
						
						InitData initData = serializer.read(InitData.class, Dres);
						if (initData.code.equalsIgnoreCase("111")){
							String _cert = initData.getCertificate();
						 	
							SaveUidaiCert(_cert);
						}
					}
				} catch (Exception ex) {
					Log.i("Vendor", ex.toString());
				}
			} catch (Exception ex) {
				Log.i("Vendor ", "Download Vendor Certificate" + ex.toString());
			}
		}
		
		try {
			// Init is only posted while the static hasSnoActCode is true. Codes 100, 101, 112, 113
			// and 119 clear it, so later calls skip init and return -1.
			if(hasSnoActCode)
			{
				String xml = GetInitRequest();
				
				XmlPostTask objXml = new XmlPostTask();
				
				DResoponse = (String) objXml.execute(new String[] { InitLink ,xml}).get();
				
				AuthResponse authResponse = serializer.read(AuthResponse.class, DResoponse);
				if ( authResponse.ret.equalsIgnoreCase("Y")){				
					
					byte[] result = decryptdata(authResponse.getResponse());
					String res = null;
					try {res = new String(result, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
					 
					DeviceResponse deviceResponse = serializer.read(DeviceResponse.class, res);
					// Only "1" and "0" change Modeflg and name; any other cmode keeps the previous
					// values.
					if ( deviceResponse.cmode.equalsIgnoreCase("1") ){
						Modeflg = 1;
						name = "1";
					}
					if ( deviceResponse.cmode.equalsIgnoreCase("0") ){
						Modeflg = 0;
						name = "0";
					}
					// On code "0", only non-empty thumbprints overwrite the App statics, so an
					// empty field keeps the value already stored.
					if (deviceResponse.code.equalsIgnoreCase("0")){
						
						if (!deviceResponse.prodThumprint.isEmpty()) {
							App.ProdThumprint = deviceResponse.prodThumprint; 	
						}
						if (!deviceResponse.preThumprint.isEmpty()) {
							App.PreThumprint = deviceResponse.preThumprint; 		
						}		
						if (!deviceResponse.stageThumprint.isEmpty()) {
							App.StageThumprint= deviceResponse.stageThumprint; 		
						}		
						
					}
					
					// May re-enter initRDService or RotateKey depending on the code; HandelResponse
					// stops that past four levels.
					HandelResponse(deviceResponse);
					return 0;
					
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e("Vendor initRDS", e.toString());
		} 

		
		return -1;
	}
	 

	native public String ValidateUaidikey();
	/**
	 * Returns 1 on server code "117", DownloadUidaiCertificate's result on "116", and -1 for a
	 * null request, any other code or an exception.
	 */
	public int validateuidaicert() {		
		int result = -1;
		try { 
		   String _UaidiKey = ValidateUaidikey(); 		 
		   
		   if(_UaidiKey==null)
		   {
		   }
		   else
		   {
				XmlPostTask objXml = new XmlPostTask();
				String resoponse = (String) objXml.execute(new String[] { ValidateUidaiCertificateLink ,_UaidiKey}).get();
				
				Serializer serializer = new Persister();
				AuthResponse authResponse = serializer.read(AuthResponse.class, resoponse);
				if ( authResponse.ret.equalsIgnoreCase("Y")){				
					
					byte[] Dresult = decryptdata(authResponse.getResponse());
					String Dres = null;
					try {Dres = new String(Dresult, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
						 
				 
					DeviceResponse deviceResponse = serializer.read(DeviceResponse.class, Dres);
					if (deviceResponse.code.equalsIgnoreCase("116")){
						result = DownloadUidaiCertificate();
					}
					
					if (deviceResponse.code.equalsIgnoreCase("117")){						
						result  =1;
					}
				}
		   }
			
		} catch (Exception ex) {
			Log.i("Vendor", "" + ex.toString());
		}

		return result;
	}
	
	native public byte[] decryptdata(String reponse_xml);
	 
	private native int KeyPairValidate();
	native public int ValidateDeviceKeyExp();
	 
	/**
	 * Posts a newly generated key-pair request. On code "106" it stores the signed device public
	 * key and runs initRDService again. Reached from HandelResponse codes 103, 104 and 108, so
	 * that init re-enters HandelResponse, which the depth counter bounds. Always returns -1.
	 */
	public int RotateKey() {
		
		String DResoponse ="";
		Serializer serializer = new Persister();
		 
		try {
			String xml = GenerateKeyPair();
			XmlPostTask objDlRotKey = new XmlPostTask();
			DResoponse = (String) objDlRotKey.execute(new String[] { RotateKeyLink ,xml}).get();
				
			AuthResponse authResponse = serializer.read(AuthResponse.class, DResoponse);
			
			if ( authResponse.ret.equalsIgnoreCase("Y")){				
				
				byte[] Dresult = decryptdata(authResponse.getResponse());
				String Dres = null;
				try {Dres = new String(Dresult, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
					 
				DeviceResponse deviceResponse = serializer.read(DeviceResponse.class, Dres);
				
				if (deviceResponse.code.equalsIgnoreCase("106")){					
					SaveSignedDevicePublicCer(deviceResponse.getSignedDevicePublicKey());
					
					initRDService();
				}
				
			}
			
		} catch(Exception ex){}
		
		return -1;
	}

	
	native public int SaveSignedDevicePublicCer(String _cert);
	native public int SaveTalvadorCert(String _cert);
	native public int SaveUidaiCert(String _cert);
	
	native public int ValidateDeviceKeys();
	 
	
	native public int ValidateKeys();

	
	/**
	 * Acts on the server's numeric code. A non-numeric code throws NumberFormatException, which is
	 * logged. Always returns -1.
	 */
	public int HandelResponse(DeviceResponse deviceResponse)  {
		
		try{
			// Codes 0, 106 and 103/104/108 reach this method again through a new request. Four levels
			// let each of them act once in a row; a server that keeps sending them is followed no further.
			if (++responseDepth > 4) {
				return -1;
			}
			 
			// The code string is parsed as an int, so "0" and "00" both reach case 0.
			switch (Integer.valueOf(deviceResponse.getCode())) {
			case 0:
				// Stores the identity values the server sent back; the native methods and later
				// requests use them.
				hasSnoActCode = true;
				
				DeviceCode =   deviceResponse.getUuid();
				Idhash = deviceResponse.getIdHash();
				mi = deviceResponse.getMi();
				Dpid = deviceResponse.getDpid();
				dynamicCode = deviceResponse.getDynamicCode();
				
				int status = KeyPairValidate(); 
				// A KeyPairValidate result of 1 keeps the current keys; any other value sends the
				// new-host init and handles its reply one level deeper.
				if (status==1)
				{					
				}
				else
				{ 
					// Key pair is not valid for this host: send a new-host init request
					String xml = GetInitRequestforNewHost();
					XmlPostTask objXml = new XmlPostTask();
					String DResoponse = (String)objXml.execute(new String[] { InitLink ,xml}).get();
					
					Serializer serializer = new Persister();
					AuthResponse authResponse = serializer.read(AuthResponse.class, DResoponse);
					if ( authResponse.ret.equalsIgnoreCase("Y")){				
						
						byte[] Dresult = decryptdata(authResponse.getResponse());
						String xmlInfo = null;
						try {xmlInfo = new String(Dresult, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
						
						DeviceResponse deviceResponsedecode = serializer.read(DeviceResponse.class, xmlInfo);
						
						HandelResponse(deviceResponsedecode);
					}
				}
				break;
			case 100: // inv sno
				// A rejected serial number clears the stored serial, activation code and the
				// static flag, so no init is posted until they are set again.
				DeviceSno = "";
				Actcode = "";
				hasSnoActCode = false;
				objTost = new ToastTask();
				objTost.execute("Invalid Serial Number!");
				break;
			
				
			case 101: // inv act
				DeviceSno = "";
				Actcode = "";
				hasSnoActCode = false;
				objTost = new ToastTask();
				objTost.execute("Invalid Activation Code!");
				break;
				
			case 103:
				// Codes 103, 104 and 108 are handled alike: keep the flag, record the key-pair
				// expiry days, and rotate the key.
				hasSnoActCode = true;
				KeyPairExpTime = deviceResponse.getDays();
				RotateKey();
				break;
					
			case 104:
				hasSnoActCode = true;
				KeyPairExpTime =deviceResponse.getDays();
				RotateKey();
				break;
				
			case 106:
				// Code 106 asks for a fresh init, which posts again and comes back here one level
				// deeper.
				hasSnoActCode = true;
				initRDService();
				break;
			
			case 108:
				hasSnoActCode =true;
				KeyPairExpTime = deviceResponse.getDays();
				RotateKey();
				break;
				
			case 113: // inv rdversion
				hasSnoActCode =false;
				objTost = new ToastTask();
				objTost.execute("Invalid RD Version!");
				break;
				
			case 116:
				
				// The UIDAI certificate is saved only on ret "Y" with code "111".
				String xml = (String) new PostWithTimeoutTask().execute(new String[] { DownloadUIDAICertificateLink, new String(DownloadUIDAICert(), "UTF-8") }).get();
				Serializer serializer = new Persister();
				AuthResponse authResponse = serializer.read(AuthResponse.class, xml);
				if (authResponse.ret.equalsIgnoreCase("Y")) {

					byte[] Dresult = decryptdata(authResponse.getResponse());
					String Dres = null;
					try {
						Dres = new String(Dresult, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					InitData initData = serializer.read(InitData.class, Dres);
					if (initData.code.equalsIgnoreCase("111")) {
						String _cert = initData.getCertificate();

						SaveUidaiCert(_cert);
					}
				}
				
				
				break;
				
			case 112: // newver
				
				// Marks an update and shows the alert whose button opens the store page for this
				// package.
				isUpdateAvailable = true;
				hasSnoActCode =false;
				DeviceSno = "";
				Actcode = "";
				objalert = new UpdateAlertTask();
				objalert.execute("");
				 
				break;
			// The server's info text is shown as a toast, and the stored serial and activation
			// code are cleared.
			case 119: //  sMSG
				DeviceSno = "";
				Actcode = "";
				hasSnoActCode = false;
				isSMsgAvailable = true;
				objTost = new ToastTask();
				objTost.execute(deviceResponse.info);
				
				break;
				
			// Codes not listed here are accepted without any action.
			default:
				break;
			}
			
		} catch (Exception e) {
			Log.i("Vendor", "" + e.toString());
		} finally {
			// Runs on every exit, including the early return above, so the counter goes back to
			// its value before this call. Example: the fifth nested call raises it to 5, returns
			// -1, and leaves it at 4 for its caller.
			responseDepth--;
		}

		return -1;
        
	}

	/**
	 * Per-instance nesting depth of HandelResponse; it is 0 whenever no call is in progress.
	 */
	private int responseDepth = 0;

	// Upper-cases the first letter of every word
	private static String capitalize(String s) {
	    // Null and empty input are returned unchanged.
	    if (TextUtils.isEmpty(s)) {
	        return s;
	    }
	    boolean capitalizeNext = true;
	    StringBuilder builder = new StringBuilder();
	    for (char ch : s.toCharArray()) {
	        // The flag is cleared only by a letter and set again only by whitespace. So "acme
	        // phone" gives "Acme Phone", and "1st" gives "1St" because the digit leaves the flag
	        // set.
	        if (capitalizeNext && Character.isLetter(ch)) {
	            builder.append(Character.toUpperCase(ch));
	            capitalizeNext = false;
	        } else {
	            if (Character.isWhitespace(ch)) {
	                capitalizeNext = true;
	            }
	            builder.append(ch);
	        }
	    }
	    return builder.toString();
	} 
	
	
	public boolean ckpars = false;
	
	/**
	 * The prefix check is case-sensitive. Example: manufacturer "acme" with model "acme x1" gives
	 * "Acme X1"; with model "x1" it gives "Acme x1", since the model in the else branch is not
	 * capitalized.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	} 
	native public byte[]  getMC();
	
	
	/**
	 * Static, so it is shared by all instances; it decides whether initRDService posts the init
	 * request.
	 */
	public static boolean hasSnoActCode;
	boolean hasinput = false;
	/**
	 * Builds the dialog from the application context and uses the system-alert window type so it
	 * can show without an activity; that window type needs the overlay permission. Not cancelable,
	 * so OK is the only way out.
	 */
	public void showAlertDialog(String msg, String buttontext) {

		AlertDialog alertDialog = new AlertDialog.Builder(App.getContext()).create();
		alertDialog.setTitle("TalvadorRDS");
		alertDialog.setMessage(msg);
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		alertDialog.setButton(buttontext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				String packageName = App.getContext().getPackageName();
				try {
					// Tries the market: URI first; if no app handles it, ActivityNotFoundException
					// switches to the https store page.
					i.setData(Uri.parse("market://details?id=" + packageName));
					App.getContext().startActivity(i);

				} catch (ActivityNotFoundException anfe) {
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
					App.getContext().startActivity(i);
				}
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
	
	}
	
	
	/**
	 * Same system-alert window as showAlertDialog, but its button only dismisses the dialog.
	 */
	public void BioMsgDialog(String Msg, String Buttom) {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(App.getContext()).create();
		
		alertDialog.setTitle("TalvadorRDS");
		alertDialog.setMessage(Msg);
		
	    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    
	    alertDialog.setButton(Buttom, new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which){
	    	try{
						alertDialog.dismiss();
	    	}catch(Exception e){
	    		
	    	}
	    	}
	    });
	    
	    alertDialog.setCancelable(false);
	    alertDialog.show();
		
	}
	  

	String wadh = "";
	boolean isCapture = false;

	public void callback(String pid, String err,String pidhash,int num)
	{
		
		Capturecount++;
			
		// Note the argument order: pidhash is passed before err, unlike this method's own
		// parameters.
		CAPTURE.sendCaptureResult(pid,pidhash,err,num);
	}
	
	String Location = "";

	/**
	 * Capture listener that returns 0 for every result and does nothing else.
	 */
	OnPidCompleteCallback cap = new OnPidCompleteCallback() {
		@Override
		public int onCaptureSuccess(String pid, String pidhash, String errorMsg, int errorCode) {
			return 0;
		}
	};

	void deleteAppData() {
		try {
			String packageName = context.getPackageName();
			Runtime runtime = Runtime.getRuntime();
			// Runs "pm clear" on this package. When that command succeeds it wipes the app's data,
			// the key-store files under getFilesDir included; failures are only printed.
			runtime.exec("pm clear " + packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
