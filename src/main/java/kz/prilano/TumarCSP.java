/*
 * Exposes the Java crypto services of the TumarCSP provider to a hosting page as applet methods
 * that take and return strings. `init` registers the provider with the JCA `Security` list, and
 * `destroy` removes it. Almost every public method follows one path: check the shared static
 * `providerState`, clear `lastError`, turn string, Base64 or file-path input into bytes, delegate
 * to one of the helper objects built in the constructor, then return Base64 text, a `Boolean` or
 * plain text. On any failure the method returns `null` and leaves a localized message in
 * `lastError`, which the caller reads through `getLastError`. Provider state and the XML signature
 * init flag are static and shared by all instances; `lastError` and `appletLocale` belong to each
 * instance.
 */
package kz.prilano;

import java.io.File;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Security;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

import org.bouncycastle.asn1.ocsp.OCSPRequest;
import kz.prilano.file.FileFinder;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.functions.CSPInfoFunctions;
import kz.prilano.functions.InfoFunctions;
import kz.prilano.functions.InstanceFunctions;
import kz.prilano.functions.KeyStoreFunctions;
import kz.prilano.functions.OCSPFunctions;
import kz.prilano.functions.PKCSFunctions;
import kz.prilano.functions.ProfileFunctions;
import kz.prilano.functions.SignatureFunctions;
import kz.prilano.functions.TSPFunctions;
import kz.prilano.functions.VerifyFunctions;
import kz.prilano.functions.XMLFunctions;
import kz.prilano.jce.provider.GammaTechProvider;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.util.encoders.Base64;
import kz.prilano.xmldsig.JCPXMLDSigInit;

/**
 * Each instance owns its own helper objects and error text, but provider registration is kept in
 * static fields. Two applet instances in one JVM therefore see and change the same
 * `providerState`.
 */
public class TumarCSP extends JApplet { 
	/**
	 * Holds the registered provider instance while it is loaded; `unloadProvider` sets it back to
	 * `null`.
	 */
	private static GammaTechProvider gammaTechProvider = null;	
	private static final long serialVersionUID = -5658473811816316822L;

	/**
	 * Loads the provider before reading parameters, so methods called later find it registered
	 * even if building the configurator GUI fails.
	 */
	@Override
	public void init() {		
		System.out.println("Applet loading...");
		loadProvider();		
		String initType = null;
		try{
			// `getParameter` can fail when the applet runs without an applet context. Any
			// `Throwable` here is treated the same as a missing parameter.
			initType = getParameter("INIT_TYPE");
		}catch(Throwable e){
			initType = null;
		}
		System.out.println("INIT_TYPE: " + initType);
		// A missing `INIT_TYPE` or the value "0" skips the GUI. Any other value, for example "1",
		// builds a `Configurator` on the content pane and shows the provider information.
		if(initType != null && !initType.equals("0")){
			configurator = new Configurator(getContentPane());
			configurator.getGuiTumarCspInfo();		
		}
		System.out.println("Applet loaded");
	}	
	
	@Override
	public void destroy() {
		System.out.println("Applet unloading...");
		unloadProvider();
		System.out.println("Applet unloaded");
	}
	
	/**
	 * Starts as "". It is reset to "" once a call passes the provider check, and set by
	 * `isProviderLoaded` or `createMessage` when something fails.
	 */
	private String lastError = "";	
	private ProfileFunctions profileFunctions = null;
	private PKCSFunctions pkcsFunctions = null;
	private FileSystemFunctions fileSystemFunctions = null;
	private FileFinder fileFinder = null;
	private XMLFunctions xmlFunctions = null;
	private TSPFunctions tspFunctions = null;
	private OCSPFunctions ocspFunctions = null;
	private KeyStoreFunctions keyStoreFunctions = null;
	private VerifyFunctions verifyFunctions = null;
	private CSPInfoFunctions cspInfoFunctions = null;
	private InfoFunctions infoFunctions = null;
	private InstanceFunctions instanceFunctions = null;
	private SignatureFunctions signatureFunctions = null;	
	/**
	 * Stays `null` unless `init` saw a non-zero `INIT_TYPE`.
	 */
	private Configurator configurator = null;	
	
	/**
	 * These three codes are also used as indices into the description arrays below, so their
	 * values must stay 0, 1 and 2.
	 */
	public static final int PROVIDER_NOT_LOADED = 0;
	public static final int PROVIDER_LOADED = 1;
	public static final int PROVIDER_UNKNOWN_STATE = 2;	
		
	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_EN = "TumarCSP provider is not loaded in applet. Please, verify that TumarCSP provider is installed on your operating system" +
																	 " and verify that TumarCSP provider setted in the environment variable PATH(for Windows), LD_LIBRARY_PATH(for *nix), LD_LIBRARY_PATH_64(for *nix), SHLIB_PATH(for *nix)";	
	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_RU = "Криптопровайдер TumarCSP не был загружен апплетом. " +
															  "Пожалуйста, проверьте что криптопровайдер TumarCSP установлен в вашей операционной системе, и что путь к нему прописан в переменной окружения PATH(для Windows), LD_LIBRARY_PATH(для *nix), LD_LIBRARY_PATH_64(для *nix), SHLIB_PATH(для *nix)";	
	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_KZ = "TumarCSP Криптопровайдері апплетпен жүктелмеді. TumarCSP Криптопровайдерінің сіздің жүйеңізде орнатылғандығын немесе оған жолдың PATH(Windows үшін), LD_LIBRARY_PATH(*nix үшін), LD_LIBRARY_PATH_64(*nix үшін), SHLIB_PATH(nix үшін) айнала қоршау айнымалысында жазылғандығын тексеруіңізді сұраймыз";
	
	private static final String PROVIDER_LOADED_DESCRIPTION_EN = "TumarCSP provider loaded";	
	private static final String PROVIDER_LOADED_DESCRIPTION_RU = "Криптопровайдер TumarCSP загружен";	
	private static final String PROVIDER_LOADED_DESCRIPTION_KZ = "TumarCSP криптопровайдері іске қосылды";	
	
	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_EN = "TumarCSP Provider state is unknown. Please, try to load TumarCSP provider.";	
	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_RU = "Состояние криптопровайдера TumarCSP неизвестно. Пожалуйста, попробуйте загрузить криптопровайдер TumarCSP";	
	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_KZ = "TumarCSP криптопровайдерінің күйі белгісіз. TumarCSP криптопровайдерін іске қосып көріңізші";
	
	/**
	 * Entries are ordered so that the array index equals the state code. Reordering them would
	 * show the wrong text for a state.
	 */
	public static final String[] PROVIDER_STATES_DESCRIPTIONS_EN = {PROVIDER_NOT_LOADED_DESCRIPTION_EN, PROVIDER_LOADED_DESCRIPTION_EN, PROVIDER_UNKNOWN_STATE_DESCRIPTION_EN};
	public static final String[] PROVIDER_STATES_DESCRIPTIONS_RU = {PROVIDER_NOT_LOADED_DESCRIPTION_RU, PROVIDER_LOADED_DESCRIPTION_RU, PROVIDER_UNKNOWN_STATE_DESCRIPTION_RU};
	public static final String[] PROVIDER_STATES_DESCRIPTIONS_KZ = {PROVIDER_NOT_LOADED_DESCRIPTION_KZ, PROVIDER_LOADED_DESCRIPTION_KZ, PROVIDER_UNKNOWN_STATE_DESCRIPTION_KZ};
	
	/**
	 * Boxed and static. Comparisons use `equals` with the `int` constants autoboxed, so they
	 * compare values rather than references.
	 */
	public static Integer providerState = PROVIDER_UNKNOWN_STATE;		
	
	/**
	 * Selector values for the `param` argument of `getProviderLoadInformation`.
	 */
	public static final int PROVIDER_STATE = 0;
	public static final int PROVIDER_STATE_DESCRIPTION = 1;
	
	/**
	 * Values for the `paramType` arguments. `STRING` means the argument holds the content itself;
	 * `FILE_NAME` means it is a path whose bytes are read.
	 */
	public static final int STRING = 0;
	public static final int FILE_NAME = 1;
		
	/**
	 * Locale index used for messages: 0 English, 1 Russian, 2 Kazakh. The default of 1 selects the
	 * Russian descriptions.
	 */
	private int appletLocale = 1;
	
	/**
	 * Static, so the XML signature library is initialized at most once per JVM through
	 * `initXmlDSig`, whichever instance calls first.
	 */
	public static boolean isXmlDSigInited = false;
	
	/**
	 * Does nothing if the state is already LOADED, so calling it more than once does not construct
	 * a second provider. If a provider with the same name is already in the `Security` list,
	 * `addProvider` leaves the list as it is and the state is still marked LOADED. Any `Throwable`
	 * marks the state NOT_LOADED. `isProviderLoaded` then reports the text that asks the user to
	 * check the install and library path variables.
	 */
	private static void loadProvider(){
		try{
			if(!providerState.equals(PROVIDER_LOADED)){
				gammaTechProvider = new GammaTechProvider();
				Security.addProvider(gammaTechProvider);
				providerState = PROVIDER_LOADED;
			}
		}catch(Throwable e){
			e.printStackTrace();
			providerState = PROVIDER_NOT_LOADED;
		}
		
	}
	
	/**
	 * Removes the provider by name only when it is marked LOADED. In every outcome it ends in
	 * UNKNOWN_STATE, so a later `loadProvider` will try to register again.
	 */
	private static void unloadProvider(){
		try{
			if(providerState.equals(PROVIDER_LOADED)){
				Security.removeProvider(GammaTechProvider.PROVIDER_NAME);
				gammaTechProvider = null;
				providerState = PROVIDER_UNKNOWN_STATE;
			}
			providerState = PROVIDER_UNKNOWN_STATE;
		}catch(Throwable e){
			e.printStackTrace();
			providerState  = PROVIDER_UNKNOWN_STATE;
		}		
	}
	
	/**
	 * Returns either the numeric state or its text in the given locale. The state code indexes the
	 * locale's array: with `providerState` 0 and locale 2, it returns
	 * `PROVIDER_STATES_DESCRIPTIONS_KZ[0]`, the Kazakh "not loaded" text. An unknown locale or
	 * selector throws.
	 */
	private Object getProviderLoadInformation(int param, int locale) throws Exception{
		switch(param){
			case PROVIDER_STATE:
				return providerState;
				
			case PROVIDER_STATE_DESCRIPTION:{
				// locale: 0 - EN, 1 - RU, 2 - KZ
				switch(locale){
					case 0:
						return PROVIDER_STATES_DESCRIPTIONS_EN[providerState];
					case 1:
						return PROVIDER_STATES_DESCRIPTIONS_RU[providerState];
					case 2:
						return PROVIDER_STATES_DESCRIPTIONS_KZ[providerState];
					default:
						throw new IllegalArgumentException("Wrong locale type. " +
			 			                                   "Illegal argument: " + locale);			
				}
			}
			default:
				throw new Exception("Provider state bad param: " + param);
		}
	}
	
	/**
	 * Builds every helper object up front, so all helper fields are non-null after construction.
	 * `configurator` is the exception and is only created in `init`.
	 */
	public TumarCSP(){		
		profileFunctions = new ProfileFunctions();
		pkcsFunctions = new PKCSFunctions();
		fileSystemFunctions = new FileSystemFunctions();
		xmlFunctions = new XMLFunctions();
		tspFunctions = new TSPFunctions();
		ocspFunctions = new OCSPFunctions();
		keyStoreFunctions  = new KeyStoreFunctions();
		verifyFunctions = new VerifyFunctions();
		cspInfoFunctions = new CSPInfoFunctions();
		infoFunctions = new InfoFunctions();
		signatureFunctions = new SignatureFunctions();		
		fileFinder = new FileFinder();
		instanceFunctions = new InstanceFunctions();				
	}	
	
	/**
	 * Gate used by nearly every public method. When the provider is not loaded it stores the
	 * localized state description in `lastError` and returns false. Callers then return `null`
	 * without clearing that message.
	 */
	public Boolean isProviderLoaded(){
		try{
			Integer code = (Integer)getProviderLoadInformation(PROVIDER_STATE, appletLocale);
			if(!code.equals(PROVIDER_LOADED)){
				try{
					// Runs the description through `getReadableInfo` for the current locale. If
					// that throws, the raw description for the same locale is used instead.
					lastError = infoFunctions.getReadableInfo((String)getProviderLoadInformation(PROVIDER_STATE_DESCRIPTION, appletLocale), appletLocale);
				}catch(Exception ex){
					lastError = (String)getProviderLoadInformation(PROVIDER_STATE_DESCRIPTION, appletLocale);
				}	
				return false;
			}else{
				return true;
			}
		}catch(Throwable e){						
			createMessage(e);	
			return false;
		}
	}
	
	/**
	 * Shows the pattern the following methods share: `null` when the provider is missing or the
	 * helper throws, with the reason in `lastError`.
	 */
	public String getProfileName(String profile, boolean isPrefixNeed){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			return profileFunctions.getProfileName(profile, isPrefixNeed);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Checks the DN for disallowed characters before generating anything. That rejection message
	 * is English text set directly, not passed through `getReadableInfo`.
	 */
	public String genKeyAndGetPKCS10(String dn, String certTemplate, String profile, String password, String algOid, String dev, String param){
		try{
			if(!isProviderLoaded())
				return null;
			if(verifyFunctions.isHaveIncorrectChar(dn)){
				lastError = "DN contain incorrect symbols. Please delete, this symbols before generating. List of incorrect symbols: " + new String(VerifyFunctions.INCORRECT_CHARS_IN_GEN);
				return null;
			}			
			lastError = "";
			// A `null` password becomes "", and surrounding whitespace is trimmed, so " 123 " and
			// "123" open the same keys. The same normalization is repeated in every method that
			// takes a password.
			password = password == null ? "" : password.trim();
			// The arguments are written to the console for diagnosis; the password is left out.
			System.out.println("dn: " + dn);
			System.out.println("certTemplate: " + certTemplate);
			System.out.println("profile: " + profile);
			System.out.println("algOid: " + algOid);
			System.out.println("dev: " + dev);
			System.out.println("param: " + param);		
			return pkcsFunctions.genKeyAndGetPKCS10(dn, certTemplate, profile, password, algOid, dev, param);			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Joins the profile names with the separator. For ["a","b"] and ";", the buffer becomes "a;b;"
	 * and the trailing ";" is cut, giving "a;b". An empty list gives "", not `null`.
	 */
	public String getProfileNames(String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			List<String> resultList = profileFunctions.getProfiles();
			StringBuffer result = new StringBuffer();
			for(String value: resultList){
				result.append(value).append(separator);
			}
			// Removes exactly one trailing separator. With a `null` separator, `append` writes
			// "null" and `String.valueOf` also gives "null", so the four characters removed match
			// what was appended.
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());
			return result.toString();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
		
	/**
	 * Full profile creation with device, user, container and the two algorithm codes. All values
	 * except the password are logged before delegating.
	 */
	public String createProfile(String name, String dev, String user, String password, String param, String cont, int algExch, int algSign){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			System.out.println("name: " + name);
			System.out.println("dev: " + dev);
			System.out.println("user: " + user);
			System.out.println("param: " + param);
			System.out.println("cont: " + cont);
			System.out.println("algExch: " + algExch);
			System.out.println("algSign: " + algSign);
			return profileFunctions.createProfile(name, dev, user, password, param, cont, algExch, algSign);			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
	}			
	
	/**
	 * Short form of profile creation. Here `lastError` is cleared after the logging rather than
	 * before it.
	 */
	public String createProfile(String name, String dev, String password, String param){
		try{
			if(!isProviderLoaded())
				return null;
			password = password == null ? "" : password.trim();
			System.out.println("name: " + name);
			System.out.println("dev: " + dev);			
			System.out.println("param: " + param);
			lastError = "";
			return profileFunctions.createProfile(name, dev, password, param);			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * Returns `Boolean` so that `null` (error or provider missing) can be told apart from a real
	 * false.
	 */
	public Boolean isProfileExists(String profile){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return profileFunctions.isProfileExists(profile);			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * Delegates file creation to the file system helper; returns `null` on any failure.
	 */
	public Boolean createFile(String path){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return fileSystemFunctions.createFile(path);			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * Returns the helper's keys path, the same value the helper calls `getKeysPath`.
	 */
	public String getDefaultFileaAbPath(){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return fileSystemFunctions.getKeysPath();
		}catch(Throwable e){			
			createMessage(e);
			return null;
		}	
	}
	
	public String getUserHomePath(){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return fileSystemFunctions.getUserHomePath();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	public String getSecondKeysPath(){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return fileSystemFunctions.getSecondKeysPath();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * Decodes the Base64 text to DER and imports it with a fixed type value of 26. Malformed
	 * Base64 or a `null` argument throws and ends in `lastError`.
	 */
	public Boolean importPKCS7(String pkcs7base64, String profile, String password){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			return pkcsFunctions.importPKCS7(Base64.decode(pkcs7base64.getBytes()), profile, password, 26);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}			
	}	
	
	/**
	 * Same as the import above, but the caller chooses the type value that is passed on.
	 */
	public Boolean importPKCS7(String pkcs7base64, String profile, String password, int paramType){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			return pkcsFunctions.importPKCS7(Base64.decode(pkcs7base64.getBytes()), profile, password, paramType);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}			
	}
	
	/**
	 * Returns true whenever the helper call finishes without throwing, since the helper's own
	 * result is not used.
	 */
	public Boolean setKeysActiveState(String profile, String password){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			keyStoreFunctions.setKeysActiveState(profile, password);
			return true;
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Signs the string's platform-default bytes, always treating `dnPart` as a part of the DN, and
	 * returns the PKCS#7 as Base64.
	 */
	@Deprecated
	public String signString(String data, String dnPart, String profile, String password, String algOid, boolean includeData){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();			
			byte[] signedData = pkcsFunctions.createPKCS7(data.getBytes(),
							    	  				  	  dnPart,
							    	  				  	  true,
							    	  				  	  profile, 
							    	  				  	  password, 
							    	  				  	  algOid,
							    	  				  	  includeData);
			return new String(Base64.encode(signedData));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}				
	}
	
	/**
	 * Selects the signing certificate by DN. `isDnPart` tells the helper whether `dName` is a part
	 * of the DN.
	 */
	public String createPKCS7(String param, int paramType, String charsetName, String dName, boolean isDnPart, String profile, String password, String algOid, boolean includeData){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] bytes = null;
			// Turns `param` into the bytes to sign according to `paramType`. Any value other than
			// `STRING` or `FILE_NAME` is rejected.
			switch(paramType){
				case STRING:					
					// A `null` or blank charset name falls back to the platform default encoding.
					// An unknown name makes `getBytes` throw, and that message ends up in
					// `lastError`.
					if(charsetName != null && !charsetName.trim().equals("")){
						bytes = param.getBytes(charsetName);					
					}else{
						bytes = param.getBytes();					
					}				
					break;
				case FILE_NAME:
					// With `FILE_NAME`, `param` is a path and the whole file is read into memory.
					bytes = fileSystemFunctions.readData(param);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}
			byte[] signedData = pkcsFunctions.createPKCS7(bytes,
					  				  	                  dName,
					  				  	                  isDnPart,
					  				  	                  profile, 
					  				  	                  password, 
					  				  	                  algOid,
					  				  	                  includeData);
			return new String(Base64.encode(signedData));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * Same input handling as above, but the certificate is selected by serial number `sn` instead
	 * of by DN.
	 */
	public String createPKCS7(String param, int paramType, String profile, String password, String sn, boolean includeData, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] bytes = null;
			switch(paramType){
				case STRING:					
					if(charsetName != null && !charsetName.trim().equals("")){
						bytes = param.getBytes(charsetName);					
					}else{
						bytes = param.getBytes();					
					}				
					break;
				case FILE_NAME:
					bytes = fileSystemFunctions.readData(param);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}
			byte[] signedData = pkcsFunctions.createPKCS7(bytes,
					  				  	                  profile, 
					  				  	                  password, 
					  				  	                  sn,
					  				  	                  includeData);
			return new String(Base64.encode(signedData));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}	
	
	/**
	 * Signs one file and writes the DER result to `pkcs7path` instead of returning it. It returns
	 * true only after the save finishes.
	 */
	public Boolean createPKCS7(String filePath, String pkcs7path, String profile, String password, String sn, boolean includeData){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			// Checks that the file exists first, so the caller gets a clear message instead of
			// whatever error the read would produce.
			if(!fileSystemFunctions.isFileExists(filePath))
				throw new Exception("File '" + filePath + "' is not exists");		
			byte[] bytes = fileSystemFunctions.readData(filePath);
			byte[] signedData = pkcsFunctions.createPKCS7(bytes,
					  				  	                  profile, 
					  				  	                  password, 
					  				  	                  sn,
					  				  	                  includeData);
			fileSystemFunctions.saveData(signedData, pkcs7path);
			return true;
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * Builds the signature through the helper's Esedo variant. It passes a constant true in the
	 * fifth position and the Base64 certificate text as given.
	 */
	public String createEsedoPkcs7(String param, 
								   int paramType, 
								   String profile, 
								   String password, 
								   String sn, 
								   boolean includeData, 
								   String charsetName, 
								   String certBase64String){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] bytes = null;
			switch(paramType){
				case STRING:					
					if(charsetName != null && !charsetName.trim().equals("")){
						bytes = param.getBytes(charsetName);					
					}else{
						bytes = param.getBytes();					
					}				
					break;
				case FILE_NAME:
					bytes = fileSystemFunctions.readData(param);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}
			byte[] signedData = pkcsFunctions.createEsedoPkcs7(bytes,
					  				  	                      profile, 
					  				  	                      password, 
					  				  	                      sn,
					  				  	                      true,
					  				  	                      certBase64String);
			return new String(Base64.encode(signedData));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
	}
	
	/**
	 * Verifies against the data's platform-default bytes; a `null` data value is passed on as
	 * `null`.
	 */
	@Deprecated
	public Boolean verifyString(String data, String signedDataBase64){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] dataBytes = null;
			if(data != null)
				dataBytes = data.getBytes();			
			return pkcsFunctions.verifyPKCS7(dataBytes, Base64.decode(signedDataBase64.getBytes()));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Encodes the data with the named charset, or the platform default if the name is blank. The
	 * signature must be Base64; `null` data stays `null` for the helper.
	 */
	public Boolean verifyPKCS7(String data, String signedDataBase64, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] dataBytes = null;
			if(data != null){
				if(charsetName != null && !charsetName.trim().equals("")){
					dataBytes = data.getBytes(charsetName);
				}else{
					dataBytes = data.getBytes();
				}
			}	
			byte[] signedBytesDer = Base64.decode(signedDataBase64.getBytes());
			return pkcsFunctions.verifyPKCS7(dataBytes, signedBytesDer);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Data and signature each follow their own type. For `STRING`, the data is charset-encoded
	 * while the signature is Base64-decoded; `FILE_NAME` reads either one raw from disk. A `null`
	 * for either one skips its conversion and passes `null` on.
	 */
	public Boolean verifyPKCS7(String data, int dataType, String signedDataBase64, int signedDataType, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] dataBytes = null;
			if(data != null){
				switch(dataType){
					case STRING:					
						if(charsetName  != null && !charsetName.trim().equals("")){
							dataBytes = data.getBytes(charsetName);					
						}else{
							dataBytes = data.getBytes();					
						}				
						break;
					case FILE_NAME:
						dataBytes = fileSystemFunctions.readData(data);
						break;
					default:
						throw new IllegalArgumentException("Data. Illegal argument: " + dataType);
				}
			}				
			byte[] signedBytesDer = null;
			if(signedDataBase64 != null){
				switch(signedDataType){
					case STRING:					
						signedBytesDer = Base64.decode(signedDataBase64.getBytes());
						break;
					case FILE_NAME:
						signedBytesDer = fileSystemFunctions.readData(signedDataBase64);
						break;
					default:
						throw new IllegalArgumentException("Signed data. Illegal argument: " + signedDataType);
				}
			}
			return pkcsFunctions.verifyPKCS7(dataBytes, signedBytesDer);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Initializes the XML signature library once and sets the shared flag. Every XML sign and
	 * verify path below calls this before using `xmlFunctions`.
	 */
	private synchronized void initXmlDSig(){
		if(!isXmlDSigInited){
			JCPXMLDSigInit.init();
			isXmlDSigInited = true;
		}
	}
	
	@Deprecated
	public String signXmlDS(String xmlData, String dn, String profile, String password, String algOid){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			initXmlDSig();
			return xmlFunctions.signXmlDS(xmlData, "UTF-8", dn, true, profile, password, algOid);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}				
	}
	
	/**
	 * Charset-aware XML signing, with the certificate selected by DN or part of a DN.
	 */
	public String createXMLDSig(String xmlData, String charsetName, String dn, boolean isDnPart, String profile, String password, String algOid){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			initXmlDSig();
			return xmlFunctions.signXmlDS(xmlData, charsetName, dn, isDnPart, profile, password, algOid);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}				
	}	
	
	/**
	 * `xmlData` is either the XML text (`STRING`) or a path (`FILE_NAME`). The signing certificate
	 * is selected by serial number.
	 */
	public String createXMLDSig(String xmlData, int paramType, String charsetName, String profile, String password, String sn){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			initXmlDSig();
			switch(paramType){
				case STRING:							
					break;
				case FILE_NAME:
					byte[] fileBytes = fileSystemFunctions.readData(xmlData);
					// File bytes are decoded with `charsetName`, so this path needs a non-null
					// charset name. A `null` name throws and is reported through `lastError`.
					xmlData = new String(fileBytes, charsetName);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}
			return xmlFunctions.signXmlDS(xmlData, charsetName, profile, password, sn);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}				
	}
	
	@Deprecated
	public Boolean verifyXmlDS(String signedXml){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			initXmlDSig();
			return xmlFunctions.verifyXmlDS(signedXml, "UTF-8");
		}catch(Throwable e){
			createMessage(e);
			return null;
		}				
	}
	
	/**
	 * Verifies signed XML using the charset given by the caller.
	 */
	public Boolean verifyXMLDSig(String signedXml, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			initXmlDSig();
			return xmlFunctions.verifyXmlDS(signedXml, charsetName);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}				
	}
	
	/**
	 * Fetches the certificate with serial `sn` from the profile as DER and returns it as Base64.
	 */
	public String getCertificate(String profile, String password, String sn){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] bytesDer = keyStoreFunctions.getCertificate(profile, password, sn);
			return new String(Base64.encode(bytesDer));			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Looks the certificate up by DN together with an `oid` value. `isDnPart` controls whether the
	 * DN only needs to be a part.
	 */
	public String getCertificate(String profile, String password, String dn, boolean isDnPart, String oid){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] certDerBytes = keyStoreFunctions.getCertificate(profile, password, dn, isDnPart, oid);
			byte[] certBASE64bytes = Base64.encode(certDerBytes);
			return new String(certBASE64bytes);	
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Same lookup as above, but the DN is always treated as a part.
	 */
	public String getCertificate(String profile, String password, String dn, String oid){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] certDerBytes = keyStoreFunctions.getCertificate(profile, password, dn, true, oid);
			byte[] certBASE64bytes = Base64.encode(certDerBytes);
			return new String(certBASE64bytes);	
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Takes a Base64 PKCS#7, pulls the certificate out as DER and returns it Base64-encoded.
	 */
	public String getCertificateFromPKCS7(String pkcs7base64){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] bytesDer = pkcsFunctions.getCertificateFromPKCS7(Base64.decode(pkcs7base64.getBytes()));
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	@Deprecated
	public String getCertificateFromXmlDs(String signedXml){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] bytesDer = xmlFunctions.getCertificateFromXmlDs(signedXml, "UTF-8");
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Initializes XML signature support, then returns the embedded certificate as Base64, using
	 * the caller's charset.
	 */
	public String getCertificateFromXMLDSig(String signedXml, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			initXmlDSig();
			byte[] bytesDer = xmlFunctions.getCertificateFromXmlDs(signedXml, charsetName);
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Passes the platform-default bytes of both strings to the helper unchanged; no Base64
	 * decoding is done here.
	 */
	public Boolean verifyCertificate(String cert, String certOfSigner){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return verifyFunctions.checkCertificateSign(cert.getBytes(), certOfSigner.getBytes());
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Always throws. It does not check the provider and does not update `lastError`, unlike the
	 * methods around it.
	 */
	public String getCertificateInfo(String base64cert, String parameterName)throws Exception{
		throw new Exception("Method is not implemented");
	}
	
	/**
	 * Returns the provider version text reported by `cspInfoFunctions`.
	 */
	public String getTumarCSPVersion(){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			return cspInfoFunctions.getTumarCSPVersion();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Joins the helper's algorithm list with the separator, trimming the last separator as in
	 * `getProfileNames`.
	 */
	public String getAlgorithmsInfo(int keyAlg, int algType, int infoType, String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			List<String> resultList = cspInfoFunctions.getAlgorithmsInfo(keyAlg, algType, infoType);
			StringBuffer result = new StringBuffer();
			for(String value: resultList){
				result.append(value).append(separator);
			}
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());
			return result.toString();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Uses the helper's default locale for the reason texts; the results are joined with the
	 * separator.
	 */
	@Deprecated
	public String getRevokeReasons(int infoType, String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			List<String> resultList = infoFunctions.getRevokeReasons(infoType);
			StringBuffer result = new StringBuffer();
			for(String value: resultList){
				result.append(value).append(separator);
			}
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());
			return result.toString();			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}			
	}
	
	/**
	 * Same as above, but with an explicit locale passed to the helper instead of `appletLocale`.
	 */
	public String getRevokeReasons(int infoType, int locale, String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			List<String> resultList = infoFunctions.getRevokeReasons(infoType, locale);
			StringBuffer result = new StringBuffer();
			for(String value: resultList){
				result.append(value).append(separator);
			}
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());
			return result.toString();			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}			
	}
	
	/**
	 * Joins the CSP information entries picked by `param` and `infoType`.
	 */
	public String getCspInfo(int param, int infoType,String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			List<String> resultList = cspInfoFunctions.getCspInfo(param, infoType);
			StringBuffer result = new StringBuffer();
			for(String value: resultList){
				result.append(value).append(separator);
			}
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());
			return result.toString();				
		}catch(Throwable e){
			createMessage(e);
			return null;
		}			
	}
	
	/**
	 * Builds a revocation request signed with one key for another key's certificate. Both
	 * passwords are normalized separately before the call.
	 */
	public String createRevCertRequest(String profileSign, String passwordSign, String snSign, String profileRev, String passwordRev, String snRev, int revokeReason){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			passwordSign = passwordSign == null ? "" : passwordSign.trim();
			passwordRev = passwordRev == null ? "" : passwordRev.trim();
			byte[] bytesDer = pkcsFunctions.createRevCertPKCS7(profileSign, passwordSign, snSign, profileRev, passwordRev, snRev, revokeReason);
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * The revocation body is taken as the platform-default bytes of `revBody`.
	 */
	public String createRevCertRequest(String profileSign, String passwordSign, String snSign, String revBody, int revokeReason){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			passwordSign = passwordSign == null ? "" : passwordSign.trim();
			byte[] bytesDer = pkcsFunctions.createRevCertPKCS7(profileSign, passwordSign, snSign, revBody.getBytes(), revokeReason);
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}	
	
	/**
	 * Single-profile form, where one key signs the revocation of its own profile's certificate
	 * selected by `sn`.
	 */
	public String createRevCertRequest(String profile, String password, String sn, int revokeReason){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] bytesDer = pkcsFunctions.createRevCertPKCS7(profile, password, sn, revokeReason);
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Holds the error from the most recent failed call on this instance, or "" after a successful
	 * one.
	 */
	public String getLastError(){
		return lastError;
	}
	
	/**
	 * Joins the certificate descriptions with the separator. `useDn` and `isDnPart` are passed to
	 * the helper to control filtering by `dn`.
	 */
	public String getCertificatesInfo(String profile, String password, int infoType, String dn, boolean isDnPart, boolean useDn, String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			System.out.println("profile: " + profile);
			System.out.println("infoType: " + infoType);
			System.out.println("dn: " + dn);
			System.out.println("isDnPart: " + isDnPart);
			System.out.println("useDn: " + useDn);
			System.out.println("separator: " + separator);
			List<String> resultList = keyStoreFunctions.getCertificatesInfo(profile, password, infoType, dn, isDnPart, useDn);
			StringBuffer result = new StringBuffer();
			for(String value: resultList){
				result.append(value).append(separator);
			}
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());			
			return result.toString();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Returns the provider build text from `cspInfoFunctions`.
	 */
	public String getTumarCspBuild(){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			return cspInfoFunctions.getTumarCspBuild();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Returns the provider's bit value as reported by `cspInfoFunctions`.
	 */
	public Integer getTumarCspBit(){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			return cspInfoFunctions.getTumarCspBit();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Passes the certificate text's platform-default bytes with a fixed second argument of 1 and
	 * returns the DER request as Base64.
	 */
	@Deprecated
	public String createOcspRequest(String base64cert, String requestorName, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			OCSPRequest ocspRequest = ocspFunctions.createRequest(base64cert.getBytes(),
								   								  1,
								   								  requestorName,
								   								  charsetName);
			byte[] bytesDer = ocspRequest.getDEREncoded();
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}	
	
	/**
	 * Converts the input as in `createPKCS7`, then calls the helper with a fixed second argument
	 * of 0. `charsetName` is also passed on to the helper.
	 */
	public String createOcspRequest(String param, int paramType, String requestorName, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";			
			byte[] bytes = null;
			switch(paramType){
				case STRING:					
					if(charsetName != null && !charsetName.trim().equals("")){
						bytes = param.getBytes(charsetName);					
					}else{
						bytes = param.getBytes();					
					}				
					break;
				case FILE_NAME:
					bytes = fileSystemFunctions.readData(param);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}
			OCSPRequest ocspRequest = ocspFunctions.createRequest(bytes,
								   								  0,
								   								  requestorName,
								   								  charsetName);
			byte[] bytesDer = ocspRequest.getDEREncoded();
			return new String(Base64.encode(bytesDer));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * File-to-file form. Reads the input file, builds the request with 0, and writes its DER to
	 * `ocspRequestPath`.
	 */
	public Boolean createOcspRequest(String filePath, String ocspRequestPath, String requestorName, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			if(!fileSystemFunctions.isFileExists(filePath))
				throw new Exception("File '" + filePath + "' is not exists");							
			byte[] bytes = fileSystemFunctions.readData(filePath);
			OCSPRequest ocspRequest = ocspFunctions.createRequest(bytes,
								   								  0,
								   								  requestorName,
								   								  charsetName);
			byte[] bytesDer = ocspRequest.getDEREncoded();			
			fileSystemFunctions.saveData(bytesDer, ocspRequestPath);
			return true;
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	
	/**
	 * Decodes the Base64 response and returns the helper's status code.
	 */
	@Deprecated
	public Integer getOCSPStatus(String response){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return ocspFunctions.getOCSPStatus(Base64.decode(response.getBytes()));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * For `STRING`, the text is charset-encoded and then Base64-decoded. For `FILE_NAME`, the file
	 * is taken as raw response bytes with no decoding.
	 */
	public Integer getOCSPStatus(String param, int paramType, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] bytes = null;
			switch(paramType){
				case STRING:					
					if(charsetName != null && !charsetName.trim().equals("")){
						bytes = param.getBytes(charsetName);					
					}else{
						bytes = param.getBytes();					
					}
					// The text form must hold Base64, so this decode is needed before the helper
					// sees the DER.
					bytes = Base64.decode(bytes);
					break;
				case FILE_NAME:
					bytes = fileSystemFunctions.readData(param);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}				
			return ocspFunctions.getOCSPStatus(bytes);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Charset-encodes the buffer, builds a time-stamp request over it and returns the request's
	 * encoding as Base64.
	 */
	@Deprecated
	public String createTspRequest(String buffer, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] bytes = null;
			if(charsetName != null && !charsetName.trim().equals("")){
				bytes = buffer.getBytes(charsetName);					
			}else{
				bytes = buffer.getBytes();					
			}
			TimeStampRequest timeStampRequest = tspFunctions.createRequest(bytes); 			
			return new String(Base64.encode(timeStampRequest.getEncoded()));			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Same as above, but the input can also be read from a file path.
	 */
	public String createTspRequest(String param, int paramType, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] bytes = null;
			switch(paramType){
				case STRING:					
					if(charsetName != null && !charsetName.trim().equals("")){
						bytes = param.getBytes(charsetName);					
					}else{
						bytes = param.getBytes();					
					}				
					break;
				case FILE_NAME:
					bytes = fileSystemFunctions.readData(param);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}							
			TimeStampRequest timeStampRequest = tspFunctions.createRequest(bytes); 			
			return new String(Base64.encode(timeStampRequest.getEncoded()));			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
	}
	
	/**
	 * `reserved` is not read. The encoded request is written to `tspRequestPath`, and the method
	 * returns true after the write.
	 */
	public Boolean createTspRequest(String filePath, String tspRequestPath, Object reserved){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			if(!fileSystemFunctions.isFileExists(filePath))
				throw new Exception("File '" + filePath + "' is not exists");							
			byte[] bytes = fileSystemFunctions.readData(filePath);
			TimeStampRequest timeStampRequest = tspFunctions.createRequest(bytes); 
			byte[] tspBytes = timeStampRequest.getEncoded();
			fileSystemFunctions.saveData(tspBytes, tspRequestPath);
			return true;
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Both arguments are Base64: the time-stamp response and the TSP certificate.
	 */
	public Boolean checkTSPResponce(String base64Response, String base64TspCert){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return tspFunctions.checkTSPResponce(Base64.decode(base64Response.getBytes()), Base64.decode(base64TspCert.getBytes()));
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Returns the `toString` form of the time the helper extracts from the decoded response.
	 */
	public String getTSPTime(String base64Response){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return tspFunctions.getTspTime(Base64.decode(base64Response.getBytes())).toString();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * The data string and charset are passed to the helper as they are; only the response is
	 * decoded.
	 */
	public Boolean checkTSPData(String base64Response, String data, String charsetName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return tspFunctions.checkTspData(Base64.decode(base64Response.getBytes()), data, charsetName);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Both files must exist. Their raw bytes go to the byte-array overload of `checkTspData`.
	 */
	public Boolean checkTSPData(String filePath, String tspResponsePath){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			if(!fileSystemFunctions.isFileExists(filePath))
				throw new Exception("File '" + filePath + "' is not exists");
			if(!fileSystemFunctions.isFileExists(tspResponsePath))
				throw new Exception("File '" + tspResponsePath + "' is not exists");
			byte[] bytes = fileSystemFunctions.readData(filePath);
			byte[] tspResponseBytes = fileSystemFunctions.readData(tspResponsePath);
			return tspFunctions.checkTspData(tspResponseBytes, bytes);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Signs the decoded buffer with the key picked by `sn` and returns the signature as Base64.
	 */
	public String generateSign(String base64buf, String profile, String password, String sn){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			byte[] result = signatureFunctions.generateSign(Base64.decode(base64buf.getBytes()), profile, password, sn);
			byte[] base64result = Base64.encode(result);
			return new String(base64result);			
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * The buffer and signature are decoded here, but the certificate is handed over still as a
	 * Base64 string.
	 */
	public Boolean verifySign(String base64Buf, String base64SignBuf, String base64Cert){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return signatureFunctions.verifySign(Base64.decode(base64Buf.getBytes()), Base64.decode(base64SignBuf.getBytes()), base64Cert);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * The helper's bytes are decoded as `Cp1251` (windows-1251) text, whatever the platform
	 * default is.
	 */
	public String getPkcs10Info(String data, int dataType, int infoType){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] bytes = pkcsFunctions.getPkcs10Info(data, dataType, infoType);				
			return new String(bytes, "Cp1251");
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Returns the parent directory of each file found, joined by the separator. Two matches in one
	 * folder give that folder twice.
	 */
	public String findFileAndGetPaths(String startPath, String fileName, String fileExt, String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			StringBuffer result = new StringBuffer();
			List<File> resultList = fileFinder.find(startPath, fileName, fileExt);
			for(File file : resultList){
				result.append(file.getParent()).append(separator);
			}
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());
			return result.toString();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
	}
	
	/**
	 * Joins the charset names in the iteration order of the map the helper returns.
	 */
	public String getAvailableCharsetNames(String separator){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			Map<String, Charset>availableCharsets = infoFunctions.getAvailableCharsets();
			StringBuffer result = new StringBuffer();
			for (Map.Entry<String, Charset> entry : availableCharsets.entrySet()) {
			    result.append(entry.getKey()).append(separator);
			}
			if(result.length() > 0)
				result = result.delete(result.length()-String.valueOf(separator).length(), result.length());
			return result.toString();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
	}
	
	/**
	 * Returns `null` rather than false when the provider check fails or the helper throws.
	 */
	public Boolean isFileExists(String path){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return fileSystemFunctions.isFileExists(path);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}	
	
	/**
	 * Returns the directory chosen through the file system helper.
	 */
	public String selectDirectory(){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			return fileSystemFunctions.selectDirectory();
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
	}	
	
	/**
	 * Kept for older callers; it opens dialog type 0 through `createDialog`.
	 */
	@Deprecated
	public String selectFile(String extensions, String description, String separator){
		try{
			return createDialog(extensions, description, separator, 0);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	 
	/**
	 * Splits `extensions` on `separator` into a list and hands it to the file system helper's
	 * dialog. `null` text arguments become "".
	 */
	public String createDialog(String extensions, String description, String separator, int type){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			extensions = extensions == null ? "" : extensions;
			description = description == null ? "" : description;
			separator = separator == null ? "" : separator;
			System.out.println("extensions: " + extensions);
			System.out.println("description: " + description);
			System.out.println("separator: " + separator);
			// Only the whole string is trimmed, so with "xml; p7s" and ";" the second entry keeps
			// its leading space as " p7s".
			StringBuffer stringBuffer = new StringBuffer(extensions.trim());
			List<String> linkedList = new LinkedList<String>();
			Integer index = -1;
			// split the extensions string by the separator
			if(extensions.trim().length() > 0 && separator.trim().length() > 0){
				// Cuts one entry per loop. For "xml;p7s" and ";", the index is 3, "xml" is added,
				// and 4 characters are removed, leaving "p7s" for the tail step. A blank separator
				// skips splitting entirely, and the list stays empty.
				while((index = stringBuffer.indexOf(separator)) != -1){				    
				    linkedList.add(stringBuffer.subSequence(0, index).toString());
				    stringBuffer.delete(0, index+separator.length());
				}
				// Adds the text after the last separator. A trailing separator leaves nothing
				// here, so no empty entry is added.
				if(stringBuffer.length() > 0){
					linkedList.add(stringBuffer.subSequence(0, stringBuffer.length()).toString());
					stringBuffer.delete(0, stringBuffer.length());
				}
			}
			System.out.println("array: " + linkedList.toString());
			return fileSystemFunctions.createDialog(linkedList, description, type);
		}catch(Throwable e){
			createMessage(e);
			return null;
		}	
	}
	
	/**
	 * Accepts only 0, 1 or 2 and does not require the provider. An invalid value leaves the locale
	 * unchanged and returns `null`, with the error message built in the old locale.
	 */
	public Boolean setAppletLocale(int appletLocale){
		try{
			switch(appletLocale){
				case 0:
					this.appletLocale = appletLocale;
					break;
				case 1:
					this.appletLocale = appletLocale;
					break;
				case 2:
					this.appletLocale = appletLocale;
					break; 
				default:	
					throw new IllegalArgumentException("Wrong locale type. " +
								                   	   "Illegal argument: " + appletLocale);		
				
			}
			return true;
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
		
	}
	
	/**
	 * Turns a failure into `lastError` in the current locale. If `getReadableInfo` throws, the raw
	 * exception message is used, which may be `null`. The stack trace is always printed.
	 */
	private void createMessage(Throwable e){
		try{
			lastError = infoFunctions.getReadableInfo(e.getMessage(), appletLocale);
		}catch(Throwable t){
			lastError = e.getMessage();
		}		
		e.printStackTrace();
	}
	
	/**
	 * Opens the profile's key store with a fixed type value of 2 and returns its entry count from
	 * `KeyStore.size`.
	 */
	public Integer getKeysCount(String profile, String password){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			password = password == null ? "" : password.trim();
			KeyStore keyStore = keyStoreFunctions.loadKeyStore(profile.getBytes(), 
				     											2, password);
			return keyStore.size();		
		}catch(Throwable e){
			createMessage(e);
			return null;
		}		
	}
	
	/**
	 * Writes `param` to `fileName`. The pair (`paramType`, `saveType`) decides whether bytes are
	 * written raw, Base64-decoded or Base64-encoded. Any other value throws and returns `null`.
	 */
	public Boolean saveData(String param,
								   int paramType,
								   String charsetName,
								   int saveType,								   
								   String fileName){
		try{
			if(!isProviderLoaded())
				return null;
			lastError = "";
			byte[] bytes = null;					
			// The text is always charset-encoded first, before either switch looks at it.
			if(charsetName != null && !charsetName.trim().equals("")){
				bytes = param.getBytes(charsetName);					
			}else{
				bytes = param.getBytes();					
			}				
			switch(paramType){
				// `paramType` 4: `saveType` 1 writes the bytes as they are, and 6 Base64-decodes
				// them first.
				case 4:
					switch (saveType) {
						case 1:
							fileSystemFunctions.saveData(bytes, fileName);
							return true;
						case 6:							
							fileSystemFunctions.saveData(Base64.decode(bytes), fileName);
							return true;
						default:
							throw new IllegalArgumentException("Illegal argument: " + saveType);
					}					
				// `paramType` 5: `saveType` 6 writes the bytes as they are, and 1 leaves the inner
				// switch to reach the encoding step below.
				case 5:
					switch (saveType) {
						case 1:
							// This `break` exits only the inner switch, so control goes on to the
							// Base64-encoded write.
							break;
						case 6:
							fileSystemFunctions.saveData(bytes, fileName);
							return true;
						default:
							throw new IllegalArgumentException("Illegal argument: " + saveType);
					}
					// Reached only for `paramType` 5 with `saveType` 1. For "ab" in UTF-8, the
					// file receives the text "YWI=".
					fileSystemFunctions.saveData(Base64.encode(bytes), fileName);
					break;
				default:
					throw new IllegalArgumentException("Illegal argument: " + paramType);
			}
			return true;
		}catch(Throwable e){
			createMessage(e);
			return null;
		}
	}
}
