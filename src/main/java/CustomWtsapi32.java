/*
 * Declares three session functions and the structures they return. Both query functions allocate a
 * buffer that the caller must release with WTSFreeMemory. Each structure constructor reads its
 * buffer at once, so the Java copy has to be built before that buffer is freed. WTSINFOEX also
 * fixes its union member before reading, because the raw buffer does not say which member to read.
 */
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * wtsapi32.dll binding (wide-character functions) with the session structures read by
 * ClientUserDetails.
 */
public interface CustomWtsapi32 extends StdCallLibrary
{
	/**
	 * Under JNA's default Unicode setting, DEFAULT_OPTIONS maps each name to its W function and
	 * String to UTF-16.
	 */
	CustomWtsapi32 INSTANCE = Native.load("Wtsapi32", CustomWtsapi32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * The buffer returned in ppSessionInfo holds pCount consecutive WTS_SESSION_INFO entries.
	 */
	boolean WTSEnumerateSessions(WinNT.HANDLE hServer, int reserved, int version, PointerByReference ppSessionInfo, IntByReference pCount);

	boolean WTSQuerySessionInformation(WinNT.HANDLE hServer, int sessionId, int infoClass, PointerByReference ppBuffer, IntByReference pBytesReturned);

	void WTSFreeMemory(Pointer pMemory);

	/** WTS_SESSION_INFOW */
	@Structure.FieldOrder({ "sessionId", "pWinStationName", "state" })
	public static class WTS_SESSION_INFO extends Structure
	{
		public int sessionId;
		// read() copies this string from the pointer in the buffer, so it stays valid after
		// WTSFreeMemory.
		public String pWinStationName;
		public int state;

		public WTS_SESSION_INFO(Pointer p)
		{
			super(p);
			read();
		}
	}

	/** WTSCLIENTW */
	@Structure.FieldOrder({ "ClientName", "Domain", "UserName", "WorkDirectory", "InitialProgram", "EncryptionLevel",
			"ClientAddressFamily", "ClientAddress", "HRes", "VRes", "ColorDepth", "ClientDirectory", "ClientBuildNumber",
			"ClientHardwareId", "ClientProductId", "OutBufCountHost", "OutBufCountClient", "OutBufLength", "DeviceId" })
	public static class WTSCLIENT extends Structure
	{
		// Fixed-size buffers that leave room for a terminator; 21 chars hold a 20-character name.
		// With the W options, each char is two bytes.
		public char[] ClientName = new char[21];
		public char[] Domain = new char[18];
		public char[] UserName = new char[21];
		public char[] WorkDirectory = new char[261];
		public char[] InitialProgram = new char[261];
		public byte EncryptionLevel;
		public WinDef.ULONG ClientAddressFamily;
		public WinDef.USHORT[] ClientAddress = new WinDef.USHORT[31];
		public short HRes;
		public short VRes;
		public short ColorDepth;
		public char[] ClientDirectory = new char[261];
		public int ClientBuildNumber;
		public int ClientHardwareId;
		public short ClientProductId;
		public short OutBufCountHost;
		public short OutBufCountClient;
		public short OutBufLength;
		public char[] DeviceId = new char[261];

		public WTSCLIENT(Pointer p)
		{
			super(p);
			read();
		}
	}

	/** WTSINFOEX_LEVEL1_W */
	@Structure.FieldOrder({ "SessionId", "SessionState", "SessionFlags", "WinStationName", "UserName", "DomainName",
			"LogonTime", "ConnectTime", "DisconnectTime", "LastInputTime", "CurrentTime", "IncomingBytes", "OutgoingBytes",
			"IncomingFrames", "OutgoingFrames", "IncomingCompressedBytes", "OutgoingCompressedBytes" })
	public static class WTSINFOEX_LEVEL1_W extends Structure
	{
		public int SessionId;
		public int SessionState;
		public int SessionFlags;
		// 33 chars hold a 32-character name and its terminator.
		public char[] WinStationName = new char[33];
		public char[] UserName = new char[21];
		public char[] DomainName = new char[18];
		// These are FILETIME-style counts of 100-nanosecond units.
		public WinNT.LARGE_INTEGER LogonTime;
		public WinNT.LARGE_INTEGER ConnectTime;
		public WinNT.LARGE_INTEGER DisconnectTime;
		public WinNT.LARGE_INTEGER LastInputTime;
		public WinNT.LARGE_INTEGER CurrentTime;
		public int IncomingBytes;
		public int OutgoingBytes;
		public int IncomingFrames;
		public int OutgoingFrames;
		public int IncomingCompressedBytes;
		public int OutgoingCompressedBytes;
	}

	/** WTSINFOEX_LEVEL_W: only level 1 exists. */
	public static class WTSINFOEX_LEVEL_W extends Union
	{
		/**
		 * The union's only member makes its size equal to the level 1 structure.
		 */
		public WTSINFOEX_LEVEL1_W WTSInfoExLevel1;
	}

	/** WTSINFOEXW; the union is set to level 1 before it is read. */
	@Structure.FieldOrder({ "Level", "Data" })
	public static class WTSINFOEX extends Structure
	{
		public int Level;
		public WTSINFOEX_LEVEL_W Data;

		public WTSINFOEX(Pointer p)
		{
			super(p);
			// A JNA Union reads only its active member, so without this call Data would stay
			// unread.
			Data.setType(WTSINFOEX_LEVEL1_W.class);
			read();
		}
	}
}
