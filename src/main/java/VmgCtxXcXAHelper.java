/*
 * Queries the Windows Group Policy operational log with wevtutil, decides whether the newest 4001
 * event happened within the last 15 minutes, and if so returns the raw output of a second query
 * for every record from that event onward. getOutput drives the flow: raw lines go through
 * getFormattedOutput into per-event XML strings, getParsedGPQueryFirstTime reads the event's
 * creation time, getSystemTime and cvtDateToLong turn it into epoch milliseconds beside the
 * current time, and getParsedGPLogOutput with myTokenizer yields the record ID. Results live in
 * instance fields that persist between calls, and parsing 5312 events fills gpoIdHash as a side
 * effect.
 */
import com.egurkha.util.EgUtilities;

import java.io.StringReader;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class VmgCtxXcXAHelper {

	/**
	 * Holds the record ID of the newest 4001 event minus one, as text; only the success path of
	 * getOutput assigns it, so a later call whose checks fail still queries with the value left by
	 * an earlier call.
	 */
	String gp_evt_id = "";
	String gp_date="";
	String sys_time="";
	/**
	 * Both values are epoch milliseconds: vmSystemTime is the current time and gpLogTime the
	 * event's creation time, and getOutput compares them to get the event's age.
	 */
	long gpLogTime=0;
	long vmSystemTime=0;
	
	/**
	 * Only adds extra println output in getOutput; nothing else reads it.
	 */
	boolean isDebugOn = false;
	
	ArrayList gpOutPut = null;
	ArrayList systemTime = null;
	ArrayList GpolicyLogOut=null;
	ArrayList ddOutput=null;
	
	/**
	 * Maps GPO ID to GPO name from GPOInfoList data in 5312 events; getParsedGPLogOutput adds or
	 * overwrites entries and nothing here clears it, so it grows across calls.
	 */
	private Hashtable gpoIdHash = new Hashtable();
	
	//group policy event log and the query for its latest 4001 event
	private static String GP_policy = "Microsoft-Windows-GroupPolicy/Operational";
	/**
	 * /f:xml makes the single newest match come back as XML lines, which getOutput hands to both
	 * the time parser and the record parser.
	 */
	private static String GPScriptEndXPath = "wevtutil.exe qe "+GP_policy+" /c:1 /rd:true /f:xml /q:\"*[System[(EventID='4001')]] \"";
	
	/**
	 * Returns the two-element result of the follow-up wevtutil query as given by
	 * getExecOutputLines, or ddOutput when that query is not run or does not return two elements.
	 * Every check below that fails only prints a message and falls through to that end.
	 */
	public ArrayList getOutput() {
			EgUtilities egUtilities = EgUtilities.createInstance();
			
			ArrayList outs2 = null;
			ArrayList execOutput = egUtilities.getExecOutputLines(GPScriptEndXPath);
			
			// The result is used only when it has exactly two elements, the first being the list
			// of output lines; both fields point at that same list. When the check fails, both
			// fields keep whatever an earlier call stored.
			if (execOutput != null && execOutput.size() == 2) {
				gpOutPut = (ArrayList) execOutput.get(0);
				GpolicyLogOut = (ArrayList) execOutput.get(0);
			}
			
			// Empty output skips the age check, but the method still reaches the follow-up query
			// below.
			if (gpOutPut == null || gpOutPut.size() == 0) {
				System.out.println("[" + "entity "+ "] "	+ "there is no output from Group policy. So break the loop for the strVmName:reportingName =>");
			} else {
				// Yields the SystemTime attribute of TimeCreated, or null when no event chunk is
				// found.
				gp_date=getParsedGPQueryFirstTime(gpOutPut);
				System.out.println("[VmgCtxXcXAHelper] gp_date " + gp_date);
				if(gp_date == null || gp_date.trim().length() == 0){
					System.out.println("[" + "entity "+ "] "	+ "there is no group policy date available for the strVmName:reportingName =>");
				}else{
					gp_date=gp_date.trim();
					System.out.println("[" + "entity "+ "] "	+ "gp_date ---> " + gp_date + "  for the VM ->");	
					//current system time and GP log time, both in milliseconds
					ArrayList systemTimeOutputs = getSystemTime("SystemTime~!~"+gp_date); 
					if (systemTimeOutputs != null && systemTimeOutputs.size() == 2){
						systemTime= (ArrayList) systemTimeOutputs.get(0);
					}
					System.out.println("[" + "entity "+ "] "	+ "systemTime is " + systemTime + "  for the VM ->");
					// Element 0 is the current time and element 1 the event time, both as decimal
					// millisecond strings.
					if(systemTime != null && systemTime.size()>=2){
						String sysTime= (String)systemTime.get(0);
						if(sysTime != null && sysTime.length() > 0){
							vmSystemTime=Long.parseLong(sysTime.trim());
						}
						
						String gpTime= (String)systemTime.get(1);
						if(gpTime !=null && gpTime.trim().length() > 0){
							gpLogTime=Long.parseLong(gpTime.trim());
						}
					}
					System.out.println("[" + "entity "+ "] "	+ "vmSystemTime ---> " + vmSystemTime + ", gpLogTime--->"+gpLogTime+" for the strVmName:reportingName =>");
					// Negative values or an event time later than the current time leave gp_evt_id
					// untouched.
					if ( (gpLogTime < 0) ||  (vmSystemTime < 0) || (vmSystemTime < gpLogTime)) {
						System.out.println("[" + "entity "+ "] "	+ "GroupPolicy or System time is less than zero or system time is lesser then the GroupPolicy time for the strVmName:reportingName =>");
					}else {
						long diffValue =vmSystemTime - gpLogTime;
						System.out.println("[VmgCtxXcXAHelper] diffValue "+diffValue);
						if (diffValue <= 0) {
							System.out.println("[" + "entity "+ "] "	+ "diff value of system time and group policy time is lesser then zero for the strVmName:reportingName =>");
						}else{
							// Integer division truncates to whole minutes, e.g. 899,999 ms gives
							// 14 and 59,999 ms gives 0, so an event less than a minute old fails
							// the next check.
							diffValue = (diffValue/(60*1000));
							if(isDebugOn) {
								System.out.println("[" + "entity"+ "]" + "diffValue =>" + diffValue + " strVmName =>" + "for the strVmName:reportingName =>");
							}
							// Only an event between 1 and 15 whole minutes old goes on to the
							// record parse.
							if (diffValue > 0 && diffValue <= 15) {
								if (GpolicyLogOut == null || GpolicyLogOut.size() == 0) {
									System.out.println("[" + "entity "+ "] "	+ "there is no output from Group policy with XML. So break the loop for the strVmName:reportingName =>");
								} else {
									if(isDebugOn) {
										System.out.println("[" + "entity "+ "] "	+ "the gpolicy output with XML =>" + GpolicyLogOut + " for the strVmName:reportingName =>");
									}
									// Parses the same output again, now for all fields; element 0
									// is the record string of the first Event found.
									ArrayList groupPolicyRes= getParsedGPLogOutput(GpolicyLogOut);
									
									if(isDebugOn) {
										System.out.println("[" + "entity "+ "] "	+ "the the gpolicy parsed output =>" + groupPolicyRes + " for the strVmName:reportingName =>");
									}
									String tempLine = (String)groupPolicyRes.get(0);
									
									if (tempLine == null || tempLine.trim().length()==0) {
										System.out.println("[" + "entity "+ "] "	+ "there is no output from Group policy tempLine. So break the loop for the strVmName:reportingName =>");
									} else {
										tempLine =tempLine.trim();
										// A record string from getParsedGPLogOutput has at least
										// 30 fields, so the size check passes for it; field 0 is
										// EventRecordID.
										ArrayList tokenValues = myTokenizer(tempLine, "~!~");
										if (tokenValues != null && tokenValues.size() > 17) {
											gp_evt_id = (String) tokenValues.get(0);
											// Subtracting one lets the follow-up "EventRecordID >"
											// query include the 4001 record itself, e.g. record
											// 1200 becomes "1199" and the query returns 1200
											// onward.
											int val=Integer.parseInt(gp_evt_id)-1;
											gp_evt_id=""+val;
										}
									}
							    }
							
							}else {
								System.out.println("[" + "entity "+ "] "	+ "diff value of system time and group policy time is zero of greater then 15 sec for the strVmName:reportingName =>");
							}
						}
					}
				}
			}
			
			// Runs whenever gp_evt_id is non-empty, including a value kept from an earlier call.
			if (gp_evt_id != null && gp_evt_id.trim().length() > 0) {
				gp_evt_id = gp_evt_id.trim();
				// No /c limit, so every newer record is returned, newest first because of
				// /rd:true.
				String cmd1 = "wevtutil.exe qe  " + GP_policy
						+ " /rd:true /f:xml /q:\"*[System[(EventRecordID >" + gp_evt_id + ")]]\"";
				execOutput = egUtilities.getExecOutputLines(cmd1);
				if (execOutput != null && execOutput.size() == 2) {
					outs2 = execOutput;
					return outs2;
				}
			}
			
			// Fallback when no follow-up output was returned.
			if (outs2 == null || outs2.size() == 0) {
				outs2= ddOutput;
			}
			
			return outs2;
	}
	
	
	/**
	 * Splits on a literal delimiter, with no regex, and trims each piece; adjacent or trailing
	 * delimiters give empty strings, e.g. "a ~!~ b~!~" gives ["a", "b", ""]. Null or empty input
	 * gives an empty list.
	 */
	public ArrayList  myTokenizer(String line, String delim) {
		if (line == null || line.length() == 0) {
			return new ArrayList();
		}

		ArrayList list = new ArrayList();

		// for beginning
		int pastPos = 0;
		String rem = null;

		try {
			int delimPos = line.indexOf(delim);
			while (delimPos >= 0) {

				// Each piece runs from just after the previous delimiter up to the next one.
				list.add(line.substring(pastPos, delimPos).trim());
				pastPos = delimPos + delim.length();
				delimPos = line.indexOf(delim, pastPos);
			}
			// The text after the last delimiter, or the whole line when none is found, is added as
			// the final piece.
			list.add(line.substring(pastPos).trim());
		} catch (Exception e) {
			rem = e.getMessage(); 
		}
		return list;
	}
	
	
	/**
	 * Returns the TimeCreated SystemTime of the last Event element across all chunks, since each
	 * match overwrites the previous one; null when getFormattedOutput returns nothing. A chunk
	 * that fails to parse is logged and skipped.
	 */
	public String getParsedGPQueryFirstTime(ArrayList outs2 ){
		
		String timeCreated="";
		
		try{
			ArrayList xmlData = getFormattedOutput(outs2);
			
			if(xmlData == null || xmlData.size() == 0)
				return null;
			
			int len = xmlData.size();
	
			for (int i = 0; i < len; i++) {
				String tempXMLstring = (String) xmlData.get(i);
				
				if (tempXMLstring == null || tempXMLstring.trim().length() == 0)
					continue;
	
				tempXMLstring = tempXMLstring.trim();
				
				Document xmlDoc = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				
				try {
					// With this feature set, input carrying a DOCTYPE declaration fails to parse
					// and lands in the catch below.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder db = dbf.newDocumentBuilder();
					
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(tempXMLstring));
					
					xmlDoc = db.parse(is);
					
					NodeList eventRecords = xmlDoc.getElementsByTagName("Event");
					
					for (int j = 0; j < eventRecords.getLength(); j++) {
						Element eventObj = (Element) eventRecords.item(j);
						if (eventObj == null)
							continue;
						
						timeCreated = getElementValue(eventObj, "TimeCreated", "SystemTime");		
					}
					
				} catch (Exception e) {
					System.out.println("[" + this.getClass().getName() + "]  " + "Error in  readData() " + e);
					e.printStackTrace();
				}
			}	
		}catch(Exception ex){}
		
		return timeCreated;
	}
	
	 /**
	  * Searches all descendants named szEleName and returns the attribute of the last one found,
	  * an empty or absent attribute giving null; e.g. <TimeCreated SystemTime="x"/> yields "x".
	  */
	 private String getElementValue(Element parentElem, String szEleName, String szAttName){
		  String szValue = null;
		  try{
		   NodeList artNodeList = parentElem.getElementsByTagName(szEleName);
		   if(artNodeList == null)
		    return null;
		   for (int m=0; m < artNodeList.getLength(); m++){
		     Node attNode = artNodeList.item(m);
		     if ( (attNode!= null) && (attNode.getNodeType() == Node.ELEMENT_NODE)){
			      Element attElem = (Element)attNode;
			      if (attElem != null){
			       	szValue = attElem.getAttribute(szAttName);
			       	if (szValue != null && szValue.trim().length() == 0)
			       		szValue = null;
					}
	    		}
	   		}
		  }catch(Exception e){
				String rem = e.getMessage();
				System.err.println("[VmgCtxXcXAEuemTestHelper] [getElementValue] errMsg ->" + rem);
	  	  }
			return szValue;
	}
	
	 /**
	  * Cuts raw output lines into one string per event: each line starting with "<Event xmlns="
	  * opens a new chunk, lines before the first such line form a leading chunk, and lines in a
	  * chunk are joined with spaces. E.g. [h, <Event xmlns=.. a, x, <Event xmlns=.. b] gives "h",
	  * then a chunk of the a and x lines, then one of the b line. Null or empty input gives null.
	  */
	 private ArrayList getFormattedOutput(ArrayList outs2){
			ArrayList xmlData = new ArrayList();
			
			try{
				if(outs2 == null || outs2.size() == 0)
					return null;
			
		        int recCount = 0, eventRecPos = 0;;
		        String tempStr = null;
		        String eventStr;
		        // Sized to the line count, which is the most event starts there can be.
		        int recPos[] = new int[outs2.size()];
		        
		        for(int i=0; i<outs2.size(); i++){
		        	tempStr = (String)outs2.get(i);
		        	if(tempStr.startsWith("<Event xmlns=")){
		        		recCount++;
		        		recPos[recCount-1] = i;
		        	}
		        }
	        
		        eventStr = "";
		        // recPos[0] is 0 either when the first line opens an event, so there is no leading
		        // chunk, or when no line does, in which case nothing is collected and an empty
		        // list is returned.
		        if(recPos[0] != 0){
		        	for(int k=0; k<recPos[0]; k++){
		        		eventStr = eventStr + " " + (String)outs2.get(k);
		        	}
		        	xmlData.add(new String(eventStr));
		        	eventStr = null;
		        }
	        
		        eventRecPos = 1;
		        for(int j=0; j<recCount; j++){
		        	eventStr = " ";
		        	// eventRecPos is set to 1 and never changed, so this branch is the last event:
		        	// its chunk runs to the end of the output and the method returns at once.
		        	if((j+eventRecPos) == recCount){
				        for(int l=recPos[j]; l<outs2.size(); l++){
				        	eventStr = eventStr + " " + (String)outs2.get(l);
				        }
				        xmlData.add(new String(eventStr));
				        eventStr = null;
				        return xmlData;
		        	}
		        	else{
				        // Any earlier event's chunk ends just before the next event start.
				        for(int m=recPos[j]; m<recPos[(j+eventRecPos)]; m++){
				        	eventStr = eventStr + " " + (String)outs2.get(m);
				        }
				        xmlData.add(new String(eventStr));
				        eventStr = null;
		        	}
		        }
			}catch(Exception ex){
				String rem = ex.getMessage();
				System.err.println("[VmgCtxXcXAEuemTestHelper] [getFormattedOutput] errMsg ->" + rem);
			}
			return xmlData;
       }
	 
	 /**
	  * Turns each event chunk into one "~!~"-joined string of 30 fields in a fixed order,
	  * beginning with EventRecordID, TimeCreated, Level and EventID; absent fields appear as the
	  * text "null". Returns null when getFormattedOutput gives nothing; a chunk that fails to
	  * parse is logged and skipped.
	  */
	 public ArrayList getParsedGPLogOutput( ArrayList outs2 ){
		
		ArrayList results = new ArrayList();
		try{
			
			ArrayList xmlData = getFormattedOutput(outs2);
			
			if(xmlData == null || xmlData.size() == 0)
				return null;
			
			int len = xmlData.size();
			// The field variables are reset once per chunk, not per Event element inside a chunk.
			for (int i = 0; i < len; i++) {
				String tempRecId,timeCreated,level,eventId,activityId,policyElapsedTimeInSec;
				tempRecId = timeCreated = level = eventId = activityId = policyElapsedTimeInSec = null;
				
				String computer,principalSamName,notificationType,sessionId,operationDescription;
				computer = principalSamName = notificationType = sessionId = operationDescription = null;
				
				String operationElapsedTimeInMilliSeconds,dCDiscoveryTimeInMilliSeconds,cSEElaspedTimeInMilliSeconds;
				operationElapsedTimeInMilliSeconds = dCDiscoveryTimeInMilliSeconds = cSEElaspedTimeInMilliSeconds = null;
				
				String errorCode,cSEExtensionName,cSEExtensionId,session,descriptionString,isBackgroundProcessing,
				isAsyncProcessing;
				errorCode = cSEExtensionName = cSEExtensionId = session = descriptionString = isBackgroundProcessing = isAsyncProcessing = null;
				
				String principalCNName,principalDomainName,dCName,dCDomainName,parameter,bandwidthInkbps,isSlowLink,thresholdInkbps,linkDescription;
				principalCNName = principalDomainName = dCName = dCDomainName = parameter = bandwidthInkbps = isSlowLink = thresholdInkbps = linkDescription = null;
				
				String tempXMLstring = (String) xmlData.get(i);
				if (tempXMLstring == null || tempXMLstring.length() == 0)
					continue;
				tempXMLstring = tempXMLstring.trim();
				
				Document xmlDoc = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					
					// Escaped markup inside the record is turned into real elements before
					// parsing, so the GPO elements read for event 5312 can be found by tag name.
					// Only &lt; and &gt; are replaced.
					if (tempXMLstring.indexOf("&lt;") > -1
							|| tempXMLstring.indexOf("&gt;") > -1) {
						tempXMLstring = replace(tempXMLstring, "&lt;", "<");
						tempXMLstring = replace(tempXMLstring, "&gt;", ">");
					}
					
					is.setCharacterStream(new StringReader(tempXMLstring));
					xmlDoc = db.parse(is);
					NodeList eventRecords = xmlDoc.getElementsByTagName("Event");
					for (int j = 0; j < eventRecords.getLength(); j++) {
						Element eventObj = (Element) eventRecords.item(j);
						if (eventObj == null)
							continue;
						
						String tempStr = null;
						// getXmlParsing returns the trimmed text of the first matching element,
						// e.g. <EventID>4001</EventID> gives "4001".
						tempStr = getXmlParsing(eventObj, "EventID");
						eventId = tempStr;
						
						tempStr = null;
						tempStr = getXmlParsing(eventObj, "Level");
						level = tempStr;
						
						tempStr = null;
						tempStr = getXmlParsing(eventObj, "EventRecordID");
						tempRecId = tempStr;
						
						tempStr = null;
						tempStr = getElementValue(eventObj, "Correlation", "ActivityID");		
						activityId = tempStr;
						
						tempStr = null;
						tempStr = getXmlParsing(eventObj, "Computer");
						computer = tempStr;
						
						tempStr = null;
						tempStr = getElementValue(eventObj, "TimeCreated", "SystemTime");	
						timeCreated = tempStr;
						
						// Data elements are matched by their Name attribute, ignoring case; each
						// match takes the text of the element's first child, and a repeated name
						// keeps the last value.
						NodeList infoParams = eventObj.getElementsByTagName("Data");
						for (int k = 0; k < infoParams.getLength(); k++) {
							Element infoElem = (Element) infoParams.item(k);
							if (infoElem == null)
								continue;
							String szAttNameTmp = infoElem.getAttribute("Name");
							if ( szAttNameTmp == null || szAttNameTmp.trim().length() == 0)
								szAttNameTmp = null;
							szAttNameTmp = szAttNameTmp.trim();
			
							//Data Name="PrincipalSamName"
							if(szAttNameTmp.equalsIgnoreCase("PrincipalSamName")) {
								principalSamName = infoElem.getFirstChild().getNodeValue();
								principalSamName = principalSamName.toLowerCase();
								continue;
							}
							
							//Data Name="PolicyElaspedTimeInSeconds
							if(szAttNameTmp.equalsIgnoreCase("PolicyElaspedTimeInSeconds")) {
								policyElapsedTimeInSec = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="NotificationType"
							if(szAttNameTmp.equalsIgnoreCase("NotificationType")) {
								notificationType = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="SessionId"
							if(szAttNameTmp.equalsIgnoreCase("SessionId")) {
								sessionId = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="OperationDescription"
							if(szAttNameTmp.equalsIgnoreCase("OperationDescription")) {
								operationDescription = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="OperationElaspedTimeInMilliSeconds"
							if(szAttNameTmp.equalsIgnoreCase("OperationElaspedTimeInMilliSeconds")) {
								operationElapsedTimeInMilliSeconds = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="DCDiscoveryTimeInMilliSeconds"
							if(szAttNameTmp.equalsIgnoreCase("DCDiscoveryTimeInMilliSeconds")) {
								dCDiscoveryTimeInMilliSeconds = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="CSEElaspedTimeInMilliSeconds"
							if(szAttNameTmp.equalsIgnoreCase("CSEElaspedTimeInMilliSeconds")) {
								cSEElaspedTimeInMilliSeconds = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="ErrorCode"
							if(szAttNameTmp.equalsIgnoreCase("ErrorCode")) {
								errorCode = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="CSEExtensionName"
							if(szAttNameTmp.equalsIgnoreCase("CSEExtensionName")) {
								cSEExtensionName = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="CSEExtensionId"
							if(szAttNameTmp.equalsIgnoreCase("CSEExtensionId")) {
								cSEExtensionId = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="Session"
							if(szAttNameTmp.equalsIgnoreCase("Session")) {
								session = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="DescriptionString"
							if(szAttNameTmp.equalsIgnoreCase("DescriptionString")) {
								descriptionString = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="IsBackgroundProcessing"
							if(szAttNameTmp.equalsIgnoreCase("IsBackgroundProcessing")) {
								isBackgroundProcessing = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="IsAsyncProcessing"
							if(szAttNameTmp.equalsIgnoreCase("IsAsyncProcessing")) {
								isAsyncProcessing = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="PrincipalCNName"
							if(szAttNameTmp.equalsIgnoreCase("PrincipalCNName")) {
								principalCNName = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="PrincipalDomainName"
							if(szAttNameTmp.equalsIgnoreCase("PrincipalDomainName")) {
								principalDomainName = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="DCName"
							if(szAttNameTmp.equalsIgnoreCase("DCName")) {
								dCName = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="DCDomainName"
							if(szAttNameTmp.equalsIgnoreCase("DCDomainName")) {
								dCDomainName = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							// Parameter is read only for event 5017, LinkDescription only for 5314
							// and GPOInfoList only for 5312; the same names on other events are
							// ignored.
							if(eventId.equalsIgnoreCase("5017")) {
								//Data Name="Parameter"
								if(szAttNameTmp.equalsIgnoreCase("Parameter")) {
									parameter = infoElem.getFirstChild().getNodeValue();
									continue;
								}
							}
							
							//Data Name="BandwidthInkbps"
							if(szAttNameTmp.equalsIgnoreCase("BandwidthInkbps")) {
								bandwidthInkbps = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="IsSlowLink"
							if(szAttNameTmp.equalsIgnoreCase("IsSlowLink")) {
								isSlowLink = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							//Data Name="ThresholdInkbps"
							if(szAttNameTmp.equalsIgnoreCase("ThresholdInkbps")) {
								thresholdInkbps = infoElem.getFirstChild().getNodeValue();
								continue;
							}
							
							if(eventId.equalsIgnoreCase("5314")) {
								//Data Name="LinkDescription"
								if(szAttNameTmp.equalsIgnoreCase("LinkDescription")) {
									linkDescription = infoElem.getFirstChild().getNodeValue();
									continue;
								}
							}
							if(eventId.equalsIgnoreCase("5312")) {
								//Data Name="GPOInfoList"
								if(szAttNameTmp.equalsIgnoreCase("GPOInfoList")) {
									// Searches the whole Event for GPO elements, which exist as
									// elements only because escaped markup was turned into tags
									// before parsing.
									NodeList infoParams1 = eventObj.getElementsByTagName("GPO");
									if(infoParams1 != null ) {
										for (int l = 0; l < infoParams1.getLength(); l++) {
										   Node infoElem1 = infoParams1.item(l);
										   if (infoElem1 == null)
										        continue;
										   Element l_Elem = (Element)infoElem1;
										   String attName = l_Elem.getAttribute("ID");
										   String nameVal = getXmlParsing(l_Elem, "Name");
											// Entries missing an ID or a name are skipped; a
											// repeated ID replaces the earlier name.
											if(attName!=null && attName.trim().length() > 0 && nameVal!=null && nameVal.trim().length() > 0){
												String gpoId = attName.trim();
												String gpoName = nameVal.trim();
												gpoIdHash.put(gpoId, gpoName);
											}
											
										}
									}//end of if for infoParams1 != null
								}//end of if which is used for checking XMLData Name="GPOInfoList 
							}
						}
						
						// This field order is what readers of the split string index by; getOutput
						// reads index 0.
						results.add(tempRecId+"~!~"+timeCreated+"~!~"+level+"~!~"+eventId+"~!~"+activityId+"~!~"+
								policyElapsedTimeInSec+"~!~"+computer+"~!~"+principalSamName+"~!~"+notificationType+"~!~"+
								sessionId+"~!~"+operationDescription+"~!~"+operationElapsedTimeInMilliSeconds+"~!~"+
								dCDiscoveryTimeInMilliSeconds+"~!~"+cSEElaspedTimeInMilliSeconds+"~!~"+errorCode+"~!~"+
								cSEExtensionName+"~!~"+cSEExtensionId+"~!~"+session+"~!~"+descriptionString+"~!~"+
								isBackgroundProcessing+"~!~"+isAsyncProcessing+"~!~"+principalCNName+"~!~"+principalDomainName+"~!~"+
								dCName+"~!~"+dCDomainName+"~!~"+parameter+"~!~"+bandwidthInkbps+"~!~"+
								isSlowLink+"~!~"+thresholdInkbps+"~!~"+linkDescription);
					}
				} catch (Exception e) {
					System.out.println("[" + this.getClass().getName() + "]  " + "Error in  readData() " + e);
					e.printStackTrace();
				}
			}	
		}catch(Exception ex){
			String rem = ex.getMessage();
			System.err.println("[VmgCtxXcXAEuemTestHelper] [getParsedGPLogOutput] errMsg ->" + rem);
		}
		return results;
	}
	
	/**
	 * Returns the trimmed value of the first child node of the first matching descendant that has
	 * children, or null when no element matches.
	 */
	private String getXmlParsing(Element elem, String name) {

		String val = null;
		try {
			NodeList xmlNodeList = elem.getElementsByTagName(name);
			if (xmlNodeList != null && xmlNodeList.getLength() > 0) {

				int len = xmlNodeList.getLength();

				for (int i = 0; i < len; i++) {
					Element xElem = (Element) xmlNodeList.item(i);
					if (xElem == null) {
						continue;
					}
					NodeList xChildNodeList = xElem.getChildNodes();
					if (xChildNodeList == null || xChildNodeList.getLength() < 1) {
						continue;
					}
					int clen = xChildNodeList.getLength();

					for (int j = 0; j < clen; j++) {
						Node xChildElem = xChildNodeList.item(j);
						if (xChildElem == null) {
							continue;
						}
						val = xChildElem.getNodeValue();
						if (val == null || val.trim().length() == 0) {
							val = null;
						}
					
						val= val.trim();
						
						return val;
					}
				}
			}
		} catch (Exception e) {
			String rem = e.getMessage();
			System.err.println("[VmgCtxXcXAEuemTestHelper] [getXmlParsing] errMsg ->" + rem);

		}
		return val;
	}
	
	/**
	 * Returns [[current epoch ms, event epoch ms], []], each value a decimal string; the event
	 * value stays 0 when the line has no second token.
	 */
	private ArrayList getSystemTime(String line ){
		long eggurkhaTime=0;
		ArrayList tempValues;
		long timeInmilliSec=0;

		try{

			eggurkhaTime=System.currentTimeMillis();

		}catch(Exception ex){}
			
			tempValues=myTokenizer(line, "~!~");

			Date now = new Date(); 
			String timeZone=Calendar.getInstance().getTimeZone().getID();
			
			TimeZone tzAndDst = TimeZone.getTimeZone(timeZone);

		    // Offset of the default zone at this moment, daylight saving included, in
		    // milliseconds.
		    int offset = tzAndDst.getOffset(now.getTime());
		    
			String mill;
			if(tempValues !=null && tempValues.size()>=2){
				String sysTime= (String)tempValues.get(1);
				if(sysTime != null && sysTime.trim().length() > 0){
					sysTime=sysTime.trim().toUpperCase();
					// Keeps at most three fraction digits so the text fits the ".SSS" pattern;
					// e.g. a fraction "1234567Z" becomes "123".
					if(sysTime.indexOf(".") > -1){//Start of if
						mill= sysTime.substring(sysTime.indexOf(".")+1);
						if(mill.trim().length() > 4){
							mill= mill.substring(0,3);
						}
						sysTime= sysTime.substring(0,sysTime.indexOf(".")+1)+mill;
					}//End of if	
					// cvtDateToLong reads the text as local time; adding the offset gives the
					// epoch value of the same text read as UTC, e.g. with an offset of +60
					// minutes, 3,600,000 ms is added.
					timeInmilliSec=cvtDateToLong(sysTime, timeZone)+offset;
				}
			}
			
			ArrayList tempList = new ArrayList();
			tempList.add(""+eggurkhaTime);
			tempList.add(""+timeInmilliSec);
			
			
			ArrayList result = new ArrayList();
			result.add(tempList);
			ArrayList temp = new ArrayList();
			result.add(temp);
			
			
			return result;
	
	}
	
	/**
	 * Parses "yyyy-MM-dd'T'HH:mm:ss.SSS" text in the given zone and returns epoch milliseconds, or
	 * -1 when the text does not match.
	 */
	private long cvtDateToLong(String strDate, String timeZone){
			
			long fltime = -1;
			try {
			 	
				strDate = strDate.trim();
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			   	ParsePosition pos = new ParsePosition(0);
			    TimeZone tz2 = null;
			 	tz2 = TimeZone.getTimeZone(timeZone);
			    format.setTimeZone(tz2);
			    Date d1 = format.parse(strDate);
			   	fltime = d1.getTime();
				
			}catch (ParseException e) {
				System.out.println(e);
				return fltime;
			}
			return fltime;	
	}
	
	/**
	 * Replaces every literal occurrence, with no regex; for example, replace("a&lt;b&lt;", "&lt;",
	 * "<") gives "a<b<".
	 */
	public static String replace(String text, String queryString, String replaceValue) {
		StringBuffer outStringBuffer = new StringBuffer();
		int i = 0;
		// Scans left to right and drops each match from the remaining text, so inserted text is
		// never rescanned; replacing "a" with "aa" still ends.
		while ((i = text.indexOf(queryString)) > -1) {
			outStringBuffer.append(text.substring(0, text.indexOf(queryString))
					+ replaceValue);
			text = text.substring(text.indexOf(queryString)
					+ queryString.length(), text.length());
		}
		if (text.length() > 0)
			outStringBuffer.append(text);
		return outStringBuffer.toString();
	}//*** end of method *******************
}
