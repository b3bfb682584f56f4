/*
 * Reads an INI-style settings file from the install directory's lib folder into a table of
 * sections, each holding keys and values. From that table it fills public static fields naming the
 * HTTPS protocol list, key manager factory, security provider class and protocol handler package.
 * The constructor runs once through getInstance and sets those statics, using section IBMSSL when
 * os.name is AIX and SUNSSL otherwise. enableSSL then applies the statics to the JVM.
 */
import com.eg.EgInstallInfo;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;

public class EgVmagentSSL {

	private static String sslfile="" ;
	private static String separator = System.getProperty("file.separator");
	/**
	 * Read when the instance is built, so EgInstallInfo.setInstallDir must be called before the
	 * first getInstance, as main does.
	 */
	String installDir = EgInstallInfo.getInstallDir();
	
	//https
	public static int  providerStatus = -1 ;
	public static String tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2";
	/**
	 * These defaults hold only when the file is absent; when it exists, the constructor overwrites
	 * these three with file values, which are null for missing keys.
	 */
	public static String keyMgrFactory = "Sunx509";
	public static String securityProvider = "com.sun.net.ssl.internal.ssl.Provider";
	public static String protocolHandler = "com.sun.net.ssl.internal.www.protocol";
	
	public static KeyManagerFactory keyManagerFactory = null;
	
	
	private static EgVmagentSSL egssl = null;
	// this hashtable will hold the values of eg_vmagent_ssl.txt. this hashtable is again a multi dimension one.
	private static Hashtable ht_FileContent = new Hashtable();

	private EgVmagentSSL()
	{
		this.sslfile = this.installDir + separator + "lib"+ separator + "eg_vmagent_ssl.txt";
		File file = new File(this.sslfile);
		
		String osName = System.getProperty("os.name");
		String jversion = System.getProperty("java.version");
		
		// java.version is compared as text, character by character: "17.0.2" is greater than "15"
		// because '7' > '5', while "1.8.0" is less because '.' sorts before '5'.
		if( jversion.compareTo("15") > 0 ){ tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2,TLSv1.3"; }
		
		 String osSSLSection = "SUNSSL";
		 
		 boolean isAIX = false;
		 int year = 2014; 
		
		if( osName != null && osName.equalsIgnoreCase("aix")  )
		{ 
			isAIX = true;
			osSSLSection = "IBMSSL"; 
		}
		
		if(!file.exists())
		{
			// With no file, "1.8.0" exceeds "1.5" and gets the list up to TLSv1.2, while "1.4.2"
			// falls to SSLv3,TLSv1.
			if( jversion.compareTo("15") > 0 ){ tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2,TLSv1.3"; }
			else if( jversion.compareTo("1.5") > 0 ){ tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2"; if( isAIX && year < 2014  ){ tlsVersion = "SSLv3,TLSv1"; } }
			else { tlsVersion = "SSLv3,TLSv1"; }
		}
		else
		{			
			// Must run before the getValue calls below, which only read the table it fills.
			readAndSetValue();
			
			if( jversion.compareTo("1.5") > 0 ){ 
				String httpTlsVersion = getValue(osSSLSection,"https.protocols") ;
				// A blank or missing https.protocols entry keeps the list chosen earlier.
				if( httpTlsVersion != null && httpTlsVersion.trim().length() > 0 ){ tlsVersion = httpTlsVersion ; }
			}else { tlsVersion = "SSLv3,TLSv1"; }
			
			if( isAIX && year < 2014  ){ tlsVersion = "SSLv3,TLSv1"; }
			
			// Unlike the protocol list, these are replaced even when the key is absent, leaving
			// null, which enableSSL treats as nothing to apply.
			keyMgrFactory = getValue(osSSLSection, "KeyManagerFactory") ;
			securityProvider = getValue(osSSLSection, "SecurityProvider") ;
			protocolHandler = getValue(osSSLSection, "ProtocolHandler") ;
		}
	}
	
	
	/**
	 * Builds the instance on the first call only, so the file is read once per JVM and later calls
	 * keep the statics as first set.
	 */
	public static EgVmagentSSL getInstance()
	{
		if (egssl == null) 
		{
			egssl = new EgVmagentSSL();
		}
		
		return egssl;
	}
	
	
	/**
	 * Reads only the static fields, so calling it before getInstance applies the hard-coded
	 * defaults.
	 */
	public static void enableSSL()
	{
		try
		{			
			if( tlsVersion != null && tlsVersion.length() > 0 )
			{ 
				System.setProperty("https.protocols", tlsVersion); 
			}
			
			if ( securityProvider != null &&  securityProvider.length() > 0 ) 
			{ 
				// The provider class needs a public no-argument constructor; any failure is
				// printed and also skips the protocol handler step below. Security.addProvider
				// returns the provider's position, or -1 when one of that name is already
				// installed.
				Class providerClass = Class.forName(securityProvider);	
				java.lang.reflect.Constructor cons = providerClass.getConstructor();
				Object obj = cons.newInstance();
				providerStatus = Security.addProvider((Provider) obj);
			}
			
			if ( protocolHandler != null &&  protocolHandler.length() > 0 ) 
			{ 
				System.setProperty("java.protocol.handler.pkgs", protocolHandler); 
			}
			
			
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	
	/**
	 * Same as enableSSL() except that https.protocols is left untouched.
	 */
	public static void enableSSL(String keystore)
	{
		try
		{			
		
			if ( securityProvider != null &&  securityProvider.length() > 0 ) 
			{ 
				Class providerClass = Class.forName(securityProvider);	
				java.lang.reflect.Constructor cons = providerClass.getConstructor();
				Object obj = cons.newInstance();
				providerStatus = Security.addProvider((Provider) obj);
			}
			
			if ( protocolHandler != null &&  protocolHandler.length() > 0 ) 
			{ 
				System.setProperty("java.protocol.handler.pkgs", protocolHandler); 
			}
			
			
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	
	public static void main(String args[])
	{		
		if(args.length > 0) EgInstallInfo.setInstallDir(args[0]);
		EgVmagentSSL vmagentssl = EgVmagentSSL.getInstance();		
		System.out.println(EgVmagentSSL.tlsVersion + " " + EgVmagentSSL.securityProvider + " " + EgVmagentSSL.protocolHandler);
		vmagentssl.enableSSL();
		
	
	}
	
		
	//it will return the corresponding value for the given SubTitle and its key pair.
	private String getValue(String subTitle,String key)
	{
		// Null when either the section or the key is absent.
		String retValue = null;
		
		if(ht_FileContent.containsKey(subTitle))
		{
			Hashtable ht_SubTitle = (Hashtable)ht_FileContent.get(subTitle);
			if(ht_SubTitle != null && ht_SubTitle.containsKey(key)) 
			{
				retValue = (String)ht_SubTitle.get(key);
			}
		}
		return retValue;
	}
	
	//This method populates the hashtable -> ht_FileContent. 
	//This hashtable will contain all the key/value pairs availble in the eg_vmagent_ssl.txt file.
	private void readAndSetValue()
	{
		ArrayList fileContent = new ArrayList();
		 
		BufferedReader brReader = null;
		
		try
		{
			// Any read error closes the reader and keeps only the lines gathered so far, so a
			// failed read can leave the table empty and every lookup null.
			brReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.sslfile), "UTF-8"));
			if( brReader == null ){ return ; } 
			
			String line = brReader.readLine();
		   
		    while(line != null)
			{
		    	fileContent.add(line.trim());
		    	line = brReader.readLine();
			}
		    
		    brReader.close(); brReader = null;
		}
		catch(Exception ex)
		{
				if( brReader != null ) { try{ brReader.close(); } catch(Exception e){} }
		}
		
		if( fileContent != null && fileContent.size() > 0 )
		{
			int contentSize = fileContent.size();
			String line = "";
			String rawLine = "";
			String currSubTitle = "";
			
			for(int i=0; i< contentSize; i++)
			{
				rawLine = (String) fileContent.get(i);
				if(rawLine == null || rawLine.length() == 0) continue;
				
				line = rawLine.trim(); 
				
				if(this.isaSubject(line))
				{
					// "[SUNSSL]" becomes "SUNSSL", since the last character is dropped whatever it
					// is; pairs before any header are stored under the empty section name.
					currSubTitle = line.substring(1,line.length()-1);
				}
				else if(line.indexOf("=") > 0 )
				{
					// Splits at the first '=' without trimming either side:
					// "https.protocols=TLSv1.2" gives key https.protocols and value TLSv1.2, while
					// "a = b" gives key "a ". A repeated key keeps its last value.
					int iEq = line.indexOf("=");
					String key = line.substring(0,iEq);
					String value = line.substring(iEq+1);
			 	
					if( ht_FileContent.containsKey(currSubTitle) )
					{
						Hashtable ht_SubTitle = (Hashtable) ht_FileContent.get(currSubTitle);
						if( ht_SubTitle==null ){ ht_SubTitle = new Hashtable(); }
					
						if(key != null && value != null){ ht_SubTitle.put(key,value); }
						ht_FileContent.put(currSubTitle,ht_SubTitle);
					}
					else
					{
						Hashtable ht_SubTitle = new Hashtable();
						if(key != null && value != null){ ht_SubTitle.put(key,value); }
						ht_FileContent.put(currSubTitle,ht_SubTitle);
					}
				}
			}
		}
	}
	
	
	//checks whether the given line starts with '['.
	// If so then its a subject line else its key/value
	private boolean isaSubject(String linetoprocess)
	{
		try
		{
			// An empty string makes charAt throw, which is caught and reported as not a header.
			if(linetoprocess.charAt(0) != '[')
			{
				return false;
			}
			else
			{
				return true;
			}
		}catch(Exception ex)
		{
			return false;		
		}
	}

}
