/*
 * Collects per-session client details and display mode from WMI and the Windows registry, and
 * formats each session as one semicolon-separated string. getClientEnum queries the client class
 * and calls getSessionInfo to gather session key, station, encryption level and UDP flag, keyed by
 * session ID string, then joins both per session. When WMI gives no usable address, it falls back
 * to registry values under the session's Connection key. getDiskplayMode queries a separate
 * virtual channel class. Each public method rebuilds the wmiQueryHandler field first, and each
 * returns a list whose first two entries are a title and an underline.
 */
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.util.ArrayList;
import java.util.Hashtable;

public class CitrixSessionsInfo {
    /**
     * Maps the ProductID, written as a decimal string, to a client platform label. getClientEnum
     * looks up productId + "", so 84 finds "Android", while an unlisted ID such as 2 gets null and
     * is then shown as "Unknown".
     */
    private static Hashtable productIdNameHash = new Hashtable();

    /**
     * Constant names must match the WMI property names, because the JNA query built from this enum
     * reads the properties with those names.
     */
    private enum Citrix_Client_Enum {
        Address, Name, Version, HardwareID, ProductID, SessionID
    };

    private enum Citrix_Sessions {
        SessionID, SessionKey, StationName, EncryptionLevel, IsHDXProtocolUDP
    }

    private enum Citrix_VirtualChannel_Thinwire_Enum {
        SessionID, SessionKey, isActive, isPresent
    }

    /**
     * Queries are built once per instance and reused; all three target classes are read from the
     * same WMI namespace passed to queryWMI.
     */
    private final WbemcliUtil.WmiQuery<Citrix_Client_Enum> ClientEnumQuery = new WbemcliUtil.WmiQuery<Citrix_Client_Enum>("Citrix_Client_Enum",
            Citrix_Client_Enum.class);
    private final WbemcliUtil.WmiQuery<Citrix_Sessions> CitrixSessionQuery = new WbemcliUtil.WmiQuery<Citrix_Sessions>("Citrix_Sessions",
            Citrix_Sessions.class);
    private final WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum> ThinwireEnumQuery = new WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum>(
            "Citrix_VirtualChannel_Thinwire_Enum", Citrix_VirtualChannel_Thinwire_Enum.class);
    /**
     * Reassigned by getClientEnum, getSessionInfo and getDiskplayMode. Because getSessionInfo
     * replaces it partway through getClientEnum, the remaining reads in that loop use the newer
     * handler.
     */
    private WmiQueryHandler wmiQueryHandler;

    static {
        productIdNameHash.put("0", "Unknown");
        productIdNameHash.put("1", "Windows");
        productIdNameHash.put("3", "Console");
        productIdNameHash.put("4", "Text Terminals");
        productIdNameHash.put("7", "MVGA Terminals");
        productIdNameHash.put("8", "Java");
        productIdNameHash.put("10", "EPOC");
        productIdNameHash.put("11", "OS/2");
        productIdNameHash.put("14", "DOS 32");
        productIdNameHash.put("81", "UNIX/LINUX");
        productIdNameHash.put("82", "MAC");
        productIdNameHash.put("83", "iPhone");
        productIdNameHash.put("84", "Android");
        productIdNameHash.put("85", "Blackberry");
        productIdNameHash.put("86", "Windows Metro");
        productIdNameHash.put("87", "Windows Mobile");
        productIdNameHash.put("88", "Blackberry Playbook");
        productIdNameHash.put("100", "OEM");
        productIdNameHash.put("257", "HTML5");
        productIdNameHash.put("261", "Java");
        productIdNameHash.put("7945", "Windows CE");
        productIdNameHash.put("32768", "Terminal Client");
        productIdNameHash.put("32940", "Windows CE - Wyse");
        productIdNameHash.put("32993", "Thin OS - Wyse");
    }

    /**
     * Returns the header lines followed by one string per client row:
     * sessionId;address;name;version;hardwareId;product, then four session fields, or four dashes
     * when the session map has no entry for that ID. Returns just the header if the query fails or
     * finds no rows; an exception mid-loop is printed and the rows built so far are returned.
     */
    public ArrayList getClientEnum() {
        wmiQueryHandler = new WmiQueryHandler();
        ArrayList outList = new ArrayList();
        outList.add("Session Info");
        outList.add("------------");

        try {
            WbemcliUtil.WmiResult<Citrix_Client_Enum> clientEnumResult = wmiQueryHandler.queryWMI("Root\\Citrix\\HDX",
                    ClientEnumQuery);

            // if error return
            if (clientEnumResult == null) {
                return outList;
            }

            int resultCount = clientEnumResult.getResultCount();

            // if there are no sessions
            if (resultCount == 0) {
                return outList;
            }

            // if there are one or more sessions
            Hashtable sessionInfoHash = getSessionInfo();
            // getSessionInfo returns an empty map rather than null on failure; either way, every
            // row then takes the dash form.
            if (sessionInfoHash == null) {
                sessionInfoHash = new Hashtable();
            }

            for (int i = 0; i < resultCount; i++) {
                String address = wmiQueryHandler.getString(clientEnumResult, Citrix_Client_Enum.Address, i);
                String name = wmiQueryHandler.getString(clientEnumResult, Citrix_Client_Enum.Name, i);
                String version = wmiQueryHandler.getString(clientEnumResult, Citrix_Client_Enum.Version, i);
                String id = wmiQueryHandler.getString(clientEnumResult, Citrix_Client_Enum.HardwareID, i);
                int productId = wmiQueryHandler.getInt(clientEnumResult, Citrix_Client_Enum.ProductID, i);
                int sessionId = wmiQueryHandler.getInt(clientEnumResult, Citrix_Client_Enum.SessionID, i);

                // Only blank, non-null strings become "-"; a null address is left for the registry
                // fallback below.
                if (address != null && address.trim().length() == 0) {
                    address = "-";
                }

                if (name != null && name.trim().length() == 0) {
                    name = "-";
                }

                if (version != null && version.trim().length() == 0) {
                    version = "-";
                }

                if (id != null && id.trim().length() == 0) {
                    id = "-";
                }

                String product = (String) productIdNameHash.get(productId + "");
                if (product == null || product.trim().length() == 0) {
                    product = "Unknown";
                }

                // WMI gives no usable address when it returns null or 0.0.0.0. The address is then
                // read from the per-session Connection key built below, for example
                // ...\Session\3\Connection for session 3: first ClientAddress, and if that yields
                // nothing, ConnectedViaIpAddress.
                if (address == null || address.equals("0.0.0.0")) {
                    String key = "SOFTWARE\\Citrix\\ICA\\Session\\" + sessionId + "\\Connection";
                    String valueNameClientAddr = "ClientAddress";
                    String valueNameConnectedViaIpAddr = "ConnectedViaIpAddress";
                    String tempAddr = null;
                    try {
                        // The existence check avoids an exception in the default view. The 64-bit
                        // retry has no such check, so a missing value there throws, and the catch
                        // sets 0.0.0.0.
                        tempAddr = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, key, valueNameClientAddr)
                                ? Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, valueNameClientAddr) : null;
                        if (tempAddr == null || tempAddr.length() == 0) {
                            // An empty or missing value in the default registry view is retried in
                            // the 64-bit view, which differs from the default view when the JVM is
                            // 32-bit.
                            tempAddr = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key,
                                    valueNameClientAddr, WinNT.KEY_WOW64_64KEY);
                            if (tempAddr == null || tempAddr.length() == 0) {
                                tempAddr = "0.0.0.0";
                            }
                        }
                    } catch (Exception e) {
                        tempAddr = "0.0.0.0";
                    }
                    if (tempAddr.equalsIgnoreCase("0.0.0.0")) {
                        try {
                            tempAddr = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, key, valueNameConnectedViaIpAddr)
                                ? Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, valueNameConnectedViaIpAddr) : null;
                            if (tempAddr == null || tempAddr.length() == 0) {
                                tempAddr = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key,
                                        valueNameConnectedViaIpAddr, WinNT.KEY_WOW64_64KEY);
                                if (tempAddr == null || tempAddr.length() == 0) {
                                    tempAddr = "0.0.0.0";
                                }
                            }
                        } catch (Exception e) {
                            tempAddr = "0.0.0.0";
                        }
                    }
                    address = tempAddr;
                }

                // append session related info from the session hashtable
                String outStr = "";

                // Session IDs are matched as decimal strings, the same form getSessionInfo uses
                // for its keys.
                ArrayList sessionInfo = (ArrayList) sessionInfoHash.get(sessionId + "");
                // The four elements are read by position, in the order getSessionInfo adds them:
                // key, station name, encryption level, UDP flag; a shorter list falls back to
                // dashes.
                if (sessionInfo != null && sessionInfo.size() >= 4) {
                    String key = (String) sessionInfo.get(0);
                    String stationName = (String) sessionInfo.get(1);
                    Integer encryption = (Integer) sessionInfo.get(2);
                    Boolean isHDXProtocol = (Boolean) sessionInfo.get(3);
                    // Null wrappers default to 0 and false, so the row still has ten fields.
                    int encryptionLevel = 0;
                    if (encryption != null) {
                        encryptionLevel = encryption.intValue();
                    }
                    boolean udp = false;
                    if (isHDXProtocol != null) {
                        udp = isHDXProtocol.booleanValue();
                    }
                    // C008ADF767D44B0E;IE091CC;64;false
                    outStr = sessionId + ";" + address + ";" + name + ";" + version + ";" + id + ";" + product + ";"
                            + key + ";" + stationName + ";" + encryptionLevel + ";" + udp;
                } else {
                    // sessionId;address;name;version;hardwareId;product;-;-;-;-
                    outStr = sessionId + ";" + address + ";" + name + ";" + version + ";" + id + ";" + product
                            + ";-;-;-;-";
                }

                outList.add(outStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outList;
    }

    /**
     * Builds a map from session ID string to a four-element list [key, stationName, Integer
     * encryptionLevel, Boolean isHDXProtocolUDP]. It never returns null: query failure, zero rows
     * or an exception yield the map as filled so far, possibly empty. A repeated session ID keeps
     * only the last row's values.
     */
    private Hashtable getSessionInfo() {
        Hashtable sessionHash = new Hashtable();

        wmiQueryHandler = new WmiQueryHandler();

        try {
            WbemcliUtil.WmiResult<Citrix_Sessions> sessionResult = wmiQueryHandler.queryWMI("Root\\Citrix\\HDX",
                    CitrixSessionQuery);

            // if error return
            if (sessionResult == null) {
                return sessionHash;
            }

            int resultCount = sessionResult.getResultCount();

            // if there are no sessions
            if (resultCount == 0) {
                return sessionHash;
            }

            // if there are one or more sessions

            for (int i = 0; i < resultCount; i++) {
                int sessionId = wmiQueryHandler.getInt(sessionResult, Citrix_Sessions.SessionID, i);
                String key = wmiQueryHandler.getString(sessionResult, Citrix_Sessions.SessionKey, i);
                String stationName = wmiQueryHandler.getString(sessionResult, Citrix_Sessions.StationName, i);
                int encryptionLevel = wmiQueryHandler.getInt(sessionResult, Citrix_Sessions.EncryptionLevel, i);
                boolean isHDXProtocolUDP = wmiQueryHandler.getBoolean(sessionResult,
                        Citrix_Sessions.IsHDXProtocolUDP, i);

                ArrayList temp = new ArrayList();
                temp.add(key);
                temp.add(stationName);
                temp.add(new Integer(encryptionLevel));
                temp.add(new Boolean(isHDXProtocolUDP));
                sessionHash.put(sessionId + "", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sessionHash;
    }

    /**
     * Returns the header lines plus one entry per row: sessionId;key;Thinwire;- when isActive
     * equals "Active" ignoring case and isPresent is true, otherwise sessionId;key;-;-. For
     * example, session 2 with key K, isActive "active" and present gives 2;K;Thinwire;-. Query
     * failure or no rows return only the header.
     */
    public ArrayList getDiskplayMode() {
        wmiQueryHandler = new WmiQueryHandler();
        ArrayList outList = new ArrayList();
        outList.add("Display Mode");
        outList.add("------------");

        try {
            WbemcliUtil.WmiResult<Citrix_VirtualChannel_Thinwire_Enum> virtualChannelThinwireEnumResult = wmiQueryHandler
                    .queryWMI("Root\\Citrix\\HDX", ThinwireEnumQuery);

            // if error return
            if (virtualChannelThinwireEnumResult == null) {
                return outList;
            }

            int resultCount = virtualChannelThinwireEnumResult.getResultCount();

            // if there are no sessions
            if (resultCount == 0) {
                return outList;
            }

            // if there are one or more sessions

            for (int i = 0; i < resultCount; i++) {
                int sessionId = wmiQueryHandler.getInt(virtualChannelThinwireEnumResult,
                        Citrix_VirtualChannel_Thinwire_Enum.SessionID, i);
                String key = wmiQueryHandler.getString(virtualChannelThinwireEnumResult,
                        Citrix_VirtualChannel_Thinwire_Enum.SessionKey, i);
                String isActive = wmiQueryHandler.getString(virtualChannelThinwireEnumResult,
                        Citrix_VirtualChannel_Thinwire_Enum.isActive, i);
                boolean isPresent = wmiQueryHandler.getBoolean(virtualChannelThinwireEnumResult,
                        Citrix_VirtualChannel_Thinwire_Enum.isPresent, i);

                String outStr = sessionId + ";" + key;

                if (isActive != null && isActive.equalsIgnoreCase("Active") && isPresent) {
                    outStr = outStr + ";Thinwire;-";
                } else {
                    outStr = outStr + ";-;-";
                }

                outList.add(outStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outList;
    }

    /**
     * Runs both queries on one instance and prints each list with a label.
     */
    public static void main(String args[]) {
        CitrixSessionsInfo info = new CitrixSessionsInfo();
        ArrayList outList = info.getClientEnum();
        System.out.println("ClientEuem " + outList);

        outList = info.getDiskplayMode();

        System.out.println("DisplayMode " + outList);
    }
}
