/*
 * Collects details of the interactive sessions on the local Windows server through the Terminal
 * Services calls declared on CustomWtsapi32, with registry reads and a WMI lookup as fallbacks.
 * getTSUsersInfo enumerates sessions, drops session 0 and any session whose state is not 0, and
 * gathers protocol, user, domain, client address, display name and connect time into one
 * '#*#'-separated string per session. getTSClientUserNames walks the same enumeration and returns
 * shorter 'id;station;owner' lines for sessions in state 0 or 4. The static fields act as a
 * display-name cache and as registry-probe results shared by every instance and every call, with
 * no locking. main polls both methods in an endless loop with a 30-second pause.
 */
import com.egurkha.util.EgUtilities;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.Wtsapi32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Hashtable;

public class ClientUserDetails
  {
	/**
	 * Display names keyed by 'domain#~#user'. The whole table is swapped for an empty one once 24
	 * hours have passed since lastUserDisplayCheckTime, so each account is looked up again at most
	 * about once a day.
	 */
	private static Hashtable userDisplayNameHash = new Hashtable();
	/**
	 * Start of the current cache period; it is set at class load and again whenever the table is
	 * replaced.
	 */
	private static long lastUserDisplayCheckTime= System.currentTimeMillis();
	
	private static int AF_INET = 2; // IPv4

	private static int AF_INET6 = 23; // IPv6
    
	/**
	 * Becomes true after a per-session client-address registry read finishes without an exception,
	 * and is never set back to false. Together with isAWSWorkSpaceRegFound it decides whether a
	 * console session that has no client address is skipped.
	 */
	private static boolean isCitrixRegFound = false;
	private static boolean isAWSWorkSpaceRegFound = false;
	/**
	 * -1 makes the first probe run at once, because the time elapsed since -1 is far above 30
	 * minutes; after that the probe runs at most once per 30 minutes.
	 */
	private static long awsWorkSpaceLastCheckTime = -1;
	
	
	public ArrayList getTSUsersInfo()
		{
		    PointerByReference sessionInfoPtr = new PointerByReference();
		    IntByReference sessionCount = new IntByReference();
		    Pointer sessionInfo = null;
		    ArrayList usersInfoList = new ArrayList();
		    CustomWtsapi32.WTS_SESSION_INFO[] sessions = null;
		    String username =  "";
		    String domainname = "";
		    String ipaddress =  "0.0.0.0";
		    String protocoltype =  "unknown";
		    try {
		        // The arguments are reserved 0 and version 1. The array the system allocates is
		        // returned through sessionInfoPtr and freed in the finally block.
		        if (!CustomWtsapi32.INSTANCE.WTSEnumerateSessions(
		        		Wtsapi32.WTS_CURRENT_SERVER_HANDLE, 0, 1, sessionInfoPtr, sessionCount)) {
		            return usersInfoList;
		        }

		        sessionInfo = sessionInfoPtr.getValue();
		        if(sessionInfo == null) {
		        	return usersInfoList;
		        }
		        int count = sessionCount.getValue();

		        if (count > 0) {
		        	
		        	CustomWtsapi32.WTS_SESSION_INFO arrRef = new CustomWtsapi32.WTS_SESSION_INFO(sessionInfo);
		            // toArray maps count consecutive WTS_SESSION_INFO structures, starting at the
		            // returned pointer.
		            sessions = (CustomWtsapi32.WTS_SESSION_INFO[]) arrRef.toArray(count);
		            int sessionLength = sessions.length;
		        	for(int i = 0; i < sessionLength; i++) {
		        		// Defaults are reset for every session so values from one session never
		        		// carry over into the next.
		        		username = "";
		        		domainname = "";
		        		ipaddress = "0.0.0.0";
		        		protocoltype = "unknown";
		        		int sessionId = sessions[i].sessionId;
		        		// Session 0 and any session whose state is not 0 produce no line.
		        		if(sessionId == 0)
		        			continue; 
		        		if(sessions[i].state != 0)
		        			continue;
		        		
		        		Pointer pBuffer = null;
		        		PointerByReference ppBuffer = new PointerByReference();
		        		IntByReference pBytesReturned = new IntByReference();

		        		int ClientProtocolType =-1;
		        		
		        		// The buffer holds an integer. The values 0, 1 and 2 map to console, ica
		        		// and rdp; any other value, or a null buffer, leaves the protocol as
		        		// unknown.
		        		if (CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(
		        							Wtsapi32.WTS_CURRENT_SERVER_HANDLE
		        		        			, sessionId
		        		        			, Wtsapi32.WTS_INFO_CLASS.WTSClientProtocolType
		        		        			, ppBuffer
		        		        			, pBytesReturned)){
		        			
		        			pBuffer = ppBuffer.getValue();
		        			if(pBuffer != null) {
		        				ClientProtocolType = pBuffer.getInt(0);
		        			}
		        			if(ClientProtocolType == 0) {
		        				protocoltype = "console";
		        			}else if(ClientProtocolType == 1) {
		        				protocoltype = "ica";
		        			}else if(ClientProtocolType == 2){
		        				protocoltype = "rdp";
		        			}else {
		        				protocoltype = "unknown";
		        			}
		        			if(pBuffer != null) {
		        				CustomWtsapi32.INSTANCE.WTSFreeMemory(pBuffer);
		        			}
		        		}
		        		// When the protocol is still unknown, it is read from a per-session
		        		// registry key in the 64-bit view. A missing key, an empty value or
		        		// an exception leaves it "unknown".
		        		if(protocoltype.equalsIgnoreCase("unknown")) {
			        		String registrykey = new StringBuilder("SOFTWARE\\Vmware, inc.\\VMware VDM\\SessionData\\").append(sessionId).toString();
			        		String registryvalue = "ViewClient_Protocol";
			        		try {
				        		if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, registrykey, WinNT.KEY_WOW64_64KEY))
				        		{			        			
				        			String value = com.sun.jna.platform.win32.Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registrykey, registryvalue, WinNT.KEY_WOW64_64KEY);
				        			
				        			if(value != null && value.length() != 0) {
				        			}else {
				        				protocoltype = "unknown";
				        			}			        			
				        			
				        			// A non-empty value is lowercased and becomes the protocol, so
				        			// 'ABC' becomes 'abc'.
				        			if(value != null && value.length() > 0) {
				        				protocoltype = value.toLowerCase();
				        			}						        						        			
				        		}else {
				        			protocoltype = "unknown";
				        		}
			        		}catch (Exception e1) {
			        			protocoltype = "unknown";
							}
		        		}
		        		if (CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(
		        							Wtsapi32.WTS_CURRENT_SERVER_HANDLE
		        		        			, sessionId
		        		        			, Wtsapi32.WTS_INFO_CLASS.WTSUserName
		        		        			, ppBuffer
		        		        			, pBytesReturned)){
		        			
		        			pBuffer = ppBuffer.getValue();
		        			if(pBuffer != null) {
		        				username = pBuffer.getWideString(0);
		        				CustomWtsapi32.INSTANCE.WTSFreeMemory(pBuffer);
		        			}
		        		}	        		
		        		
		        		if (CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(
		        							Wtsapi32.WTS_CURRENT_SERVER_HANDLE
		        		        			, sessionId
		        		        			, Wtsapi32.WTS_INFO_CLASS.WTSDomainName
		        		        			, ppBuffer
		        		        			, pBytesReturned)){        			
		        			pBuffer = ppBuffer.getValue();
		        			if(pBuffer != null) {
		        				domainname = pBuffer.getWideString(0);
		        				CustomWtsapi32.INSTANCE.WTSFreeMemory(pBuffer);
		        			}
		        		}
		        		// Fresh out-parameters for the client-info query, whose buffer is read as
		        		// a WTSCLIENT structure.
		        		ppBuffer = new PointerByReference();
		        		pBytesReturned = new IntByReference();
		        		if (CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(
		        							Wtsapi32.WTS_CURRENT_SERVER_HANDLE
		        		        			, sessionId
		        		        			, Wtsapi32.WTS_INFO_CLASS.WTSClientInfo
		        		        			, ppBuffer
		        		        			, pBytesReturned)){
		        			
		        			pBuffer = ppBuffer.getValue();
		        			if(pBuffer != null) {
		        				CustomWtsapi32.WTSCLIENT clientAddr = new CustomWtsapi32.WTSCLIENT(pBuffer);
		        				if(clientAddr.ClientAddressFamily.longValue() == AF_INET) {
		        					WinDef.USHORT[] address = clientAddr.ClientAddress;
		        					ipaddress = address[0].shortValue() + "."
		        							+ address[1].shortValue() + "."
		        							+ address[2].shortValue() + "."
		        							+ address[3].shortValue();
		        				}else if(clientAddr.ClientAddressFamily.longValue() == 0) {
		        					
		        					// Per-session Connection key under HKLM, built from sessionId.
		        					String registrykey = new StringBuilder("SOFTWARE\\Citrix\\ICA\\Session\\").append(sessionId).append("\\Connection").toString();
					        		String registryvalue = "ClientAddress";
					        		try {
					        			// The default registry view is read first. If the value is
					        			// missing or empty, the 64-bit view is read. An exception
					        			// there, such as a missing key, resets the address to
					        			// 0.0.0.0.
					        			String value = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, registrykey, registryvalue) ? Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registrykey, registryvalue) : null;
					        			
					        			if(value != null && value.length() != 0) {
					        				ipaddress = value;
					        			}else {
					        				value = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registrykey, registryvalue, WinNT.KEY_WOW64_64KEY);
						        			
						        			if(value != null && value.length() != 0) {
						        				ipaddress = value;
						        			}else {
						        				ipaddress = "0.0.0.0";
						        			}
					        			}						        			
					        			// Reached whenever no exception was thrown, even if both
					        			// reads came back empty.
					        			isCitrixRegFound = true;
					        		}catch (Exception e1){
					        			ipaddress = "0.0.0.0";
									}
					        		
					        		if(ipaddress.equalsIgnoreCase("0.0.0.0")) {
					        			// Fall back to the address the client connected through
					        			String connectedViaIpAddress = "ConnectedViaIpAddress";
 					        			try {
						        			String value = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, registrykey, connectedViaIpAddress) ? Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registrykey, connectedViaIpAddress) : null;
						        			
						        			if(value != null && value.length() != 0) {
						        				ipaddress = value;
						        			}else {
						        				value = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registrykey, connectedViaIpAddress, WinNT.KEY_WOW64_64KEY);
							        			
							        			if(value != null && value.length() != 0) {
							        				ipaddress = value;
							        			}else {
							        				ipaddress = "0.0.0.0";
							        			}
						        			}						        			
						        			isCitrixRegFound = true;
						        		}catch (Exception e1){
						        			ipaddress = "0.0.0.0";
										}
		        					}
		        				}
		        				// Freed only after the address has been copied into a String.
		        				CustomWtsapi32.INSTANCE.WTSFreeMemory(pBuffer);

	        					// Console sessions without a client address are filtered here. The
	        					// registry probe refreshes isAWSWorkSpaceRegFound at most every 30
	        					// minutes, and the session is skipped when isCitrixRegFound is
	        					// true and isAWSWorkSpaceRegFound is false.
	        					if(protocoltype.equalsIgnoreCase("console") && ipaddress.equalsIgnoreCase("0.0.0.0")) {
	        						
	        						long currentTime = System.currentTimeMillis();
	        			        	long diffTime = currentTime - awsWorkSpaceLastCheckTime;
	        			        	// 1800*1000 ms is 30 minutes. The timestamp is updated before
	        			        	// the read, so a failed read is not retried until the next
	        			        	// period.
	        			        	if(diffTime >= 1800*1000) {
	        			        		awsWorkSpaceLastCheckTime = currentTime;
	        			        		String awsRegistrykey = "SOFTWARE\\Amazon\\WorkSpacesConfig";
		        			        	String awsRegistryvalue = "UpdateServerIp"; 
		        			        		try {
		        			        			String value = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, awsRegistrykey, awsRegistryvalue);
		        			        			if(value != null && value.length() > 0) {
		        			        				isAWSWorkSpaceRegFound = true;
		        			        			}
		        			        		}catch(Exception e2) {
		        			        			isAWSWorkSpaceRegFound = false;
		        			        		}
	        			        	}
					        		
					        		if(isCitrixRegFound) {
					        			if(!isAWSWorkSpaceRegFound) {
					        				continue; // Console session without a client address: skip it
					        			}
					        		}else {
					        			if(isAWSWorkSpaceRegFound) {
					        				
					        			}
					        		}		        					
		        				}
		        			}
		        		}
		        		
		        		// The user name is used unless a cached or looked-up full name is found.
		        		String displayName = username;
		        		
		        		String key = new StringBuilder(domainname).append("#~#").append(username).toString();
		        		String tempDisplayName = (String)userDisplayNameHash.get(key);
		        		
		        		if(tempDisplayName != null && tempDisplayName.length() > 0) {
		        			displayName = tempDisplayName;
		        		}else {
		        			// On a cache miss, WMI is asked for the account's full name. User and
		        			// domain are escaped so that quotes or backslashes in them stay inside
		        			// the WQL string literals.
		        			EgUtilities egutil = EgUtilities.createInstance();
							String  cmd = new StringBuilder("wmic useraccount where \"name='").append(escapeWqlString(username)).append("' and domain='").append(escapeWqlString(domainname)).append("'\" get fullname").toString(); 
							ArrayList output = egutil.getExecOutputLines(cmd);
							
							// The result is used only when at least two lists come back, and
							// element 0 holds the output lines.
							if(output != null && output.size() >= 2 ) {
								output = (ArrayList) output.get(0);
						        if(output != null){
						        	ArrayList dataList = new ArrayList();
						        	for(int k = 0; k < output.size(); k++){
						        		String line = (String)output.get(k);
						        		if(line == null || line.trim().length() == 0)
						        			continue;
						        		
						        		line = line.trim();
						        		dataList.add(line);
						        	}
						        	
						        	if(dataList != null && dataList.size() >= 2){
						        		String dName = (String)dataList.get(1);
						        		if(dName != null && dName.trim().length()>0){
						        			displayName = dName.trim();
						        		}
						        		else{
						        			displayName = username;
						        		}
						        	}
						        }
								
							}											
		        		}
		        		
		        		//Put User into the hashtable and expire after every 24 hrs.
		        	
		        		userDisplayNameHash.put(key, displayName);
		        		
		        		long currentTime = System.currentTimeMillis();
		        		long diffTime = currentTime - lastUserDisplayCheckTime;
		        		// 86400*1000 ms is 24 hours. The name just stored is dropped along with
		        		// all the others when the table is replaced.
		        		if(diffTime >= 86400*1000) {
		        			userDisplayNameHash = new Hashtable();
		        			lastUserDisplayCheckTime = currentTime;
		        		}
		        		
		        		// -1 is reported when the extended-info query fails or returns no buffer.
		        		long connectTime = -1;
		        		
		        		if (CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(
                                Wtsapi32.WTS_CURRENT_SERVER_HANDLE, 
                                sessionId, Wtsapi32.WTS_INFO_CLASS.WTSSessionInfoEx, ppBuffer, pBytesReturned
                            ))
                {
                    pBuffer = ppBuffer.getValue();
                    if(pBuffer != null) {
                    	CustomWtsapi32.WTSINFOEX infoEx = new CustomWtsapi32.WTSINFOEX(pBuffer);
                    	
                    	// Only the level-1 member of the union is read.
                    	CustomWtsapi32.WTSINFOEX_LEVEL1_W wtsInfo = infoEx.Data.WTSInfoExLevel1;

                    	long time = wtsInfo.ConnectTime.getValue();
                		
                		// FILETIME (100 ns ticks since 1601) to milliseconds since 1970
                		connectTime = time;
                		// Worked example: 116444736000010000 ticks minus the offset leaves 10000,
                		// and dividing by 10000 ticks per millisecond gives 1.
                		connectTime -= 116444736000000000L;
                	    connectTime /= 10000;
                	    time = 0;
                	    CustomWtsapi32.INSTANCE.WTSFreeMemory(pBuffer);
                    }
		         }
		        
		        	// The last two fields, display name and connect time, carry no key names, so
		        	// readers must rely on their position.
		        	String line = new StringBuilder("ProtocolType=").append(protocoltype)
		        				.append("#*#DomainName=").append(domainname)
		        				.append("#*#UserName=").append(username)
		        				.append("#*#IpAddress=").append(ipaddress)
		        				.append("#*#").append(displayName)
		        				.append("#*#").append(connectTime)
		        				.toString(); 
		        	usersInfoList.add(line);
		        }

		    } else {
		            System.out.println("[ClientUserDetails] getTSUsersInfo No sessions found");
		    }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    } finally {
		        // Frees the enumeration array once the try block has run, including when it exits
		        // through an exception.
		        CustomWtsapi32.INSTANCE.WTSFreeMemory(sessionInfo);
		    }

		    return usersInfoList;
		}
	
	/**
	 * Backslashes are doubled first, so the backslashes added before quotes are not doubled again;
	 * for example a'b becomes a\'b. null is returned unchanged.
	 */
	private static String escapeWqlString(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}
	
	/**
	 * Unlike getTSUsersInfo, sessions in state 4 are listed too, and user and domain stay null
	 * when their queries fail.
	 */
	public ArrayList getTSClientUserNames()
	{
	    PointerByReference sessionInfoPtr = new PointerByReference();
	    IntByReference sessionCount = new IntByReference();
	    Pointer sessionInfo = null;
	    ArrayList rdsSessionsList = new ArrayList();
	    String username =  null;
		String domainname =  null;
	    try {
	        if (!CustomWtsapi32.INSTANCE.WTSEnumerateSessions(
	               Wtsapi32.WTS_CURRENT_SERVER_HANDLE, 0, 1, sessionInfoPtr, sessionCount)) {
	            return rdsSessionsList;
	        }

	        sessionInfo = sessionInfoPtr.getValue();
	        if(sessionInfo == null) {
	        	return rdsSessionsList;
	        }
	        int count = sessionCount.getValue();

	        if (count > 0) {
	        	CustomWtsapi32.WTS_SESSION_INFO arrRef = new CustomWtsapi32.WTS_SESSION_INFO(sessionInfo);
	            CustomWtsapi32.WTS_SESSION_INFO[] sessions = (CustomWtsapi32.WTS_SESSION_INFO[]) arrRef.toArray(count);
	        	
	            int sessionLength = sessions.length;
	        	for(int i = 0; i < sessionLength; i++) {
	        		username =  null;
	        		domainname =  null;
	        		int sessionId = sessions[i].sessionId;
	        		if(sessionId == 0)
	        			continue;
	        		
	        		Pointer pBuffer = null;
	        		PointerByReference ppBuffer = new PointerByReference();
	        		IntByReference pBytesReturned = new IntByReference();
	        		if (CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(
	        							Wtsapi32.WTS_CURRENT_SERVER_HANDLE
	        		        			, sessionId
	        		        			, Wtsapi32.WTS_INFO_CLASS.WTSUserName
	        		        			, ppBuffer
	        		        			, pBytesReturned)){
	        			pBuffer = ppBuffer.getValue();
	        			if(pBuffer != null) {
	        				username = pBuffer.getWideString(0);
	        				CustomWtsapi32.INSTANCE.WTSFreeMemory(pBuffer);
	        			}
	        		}	        		
	        		
	        		if (CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(
	        							Wtsapi32.WTS_CURRENT_SERVER_HANDLE
	        		        			, sessionId
	        		        			, Wtsapi32.WTS_INFO_CLASS.WTSDomainName
	        		        			, ppBuffer
	        		        			, pBytesReturned)){        			
	        			pBuffer = ppBuffer.getValue();
	        			if(pBuffer != null) {
	        				domainname = pBuffer.getWideString(0);
	        				CustomWtsapi32.INSTANCE.WTSFreeMemory(pBuffer);
	        			}
	        		}
	        		String owner = "";
	        		if(username != null && username.length() >0 )
	        			owner = username;
	        		if(domainname != null && domainname.length() > 0)
	        			owner = domainname + "\\" + owner;
	        		
	        		String line = null;
	        		if(sessions[i].state == 0)
	        			line = new StringBuilder("")
			        		.append(sessionId).append(";")
			        		.append(sessions[i].pWinStationName).append(";")
			        		.append(owner)
			        		.toString();
	        		else if(sessions[i].state == 4)
	        			line = new StringBuilder("")
			        		.append(sessionId).append(";")
			        		.append("-").append(";")
			        		.append(owner)
			        		.toString();
	        		if(line != null)
	        			rdsSessionsList.add(line);
	        	}

	        } else {
	            System.out.println("[ClientUserDetails] getTSClientUserNames No sessions found");
	            // The finally block still runs before this return and frees the array.
	            return rdsSessionsList;
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	        CustomWtsapi32.INSTANCE.WTSFreeMemory(sessionInfo);
	    }
	    return rdsSessionsList;
	}

	/**
	 * Each pass creates a new instance, but the static cache and probe flags persist across
	 * passes.
	 */
	public static void main(String a[]) {
		while(true) {
			ClientUserDetails obj = new ClientUserDetails();
			System.out.println("getTSUsersInfo "+obj.getTSUsersInfo());
			System.out.println("getTSClientUserNames "+obj.getTSClientUserNames());
			try {
				Thread.sleep(30*1000);
			}catch(Exception e) {}
		}
	}
  }
