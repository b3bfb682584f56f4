/*
 * The structures trace the path from a process handle to its command line.
 * PROCESS_BASIC_INFORMATION yields PebBaseAddress, the PEB yields ProcessParameters, and
 * RTL_USER_PROCESS_PARAMETERS yields the CommandLine UNICODE_STRING. Each address belongs to the
 * other process, so it is read with ZwReadVirtualMemory.
 */
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * ntdll.dll binding used to read another process's command line through its PEB.
 */
public interface CustomNtDll extends StdCallLibrary
{
	/**
	 * No W32APIOptions are given, because neither function takes a String.
	 */
	CustomNtDll INSTANCE = Native.load("NtDll", CustomNtDll.class);

	/**
	 * Returns an NTSTATUS, where 0 means success.
	 */
	int ZwQueryInformationProcess(WinNT.HANDLE process, int infoClass, Pointer buf, int len, IntByReference retLen);

	/**
	 * The process is passed as a Pointer rather than a HANDLE, so callers pass the handle's
	 * pointer value.
	 */
	int ZwReadVirtualMemory(Pointer process, Pointer base, Pointer buf, int size, IntByReference bytesRead);

	@Structure.FieldOrder({ "Reserved1", "PebBaseAddress", "Reserved2", "UniqueProcessId", "Reserved3" })
	public static class PROCESS_BASIC_INFORMATION extends Structure
	{
		public Pointer Reserved1;
		public Pointer PebBaseAddress;
		public Pointer[] Reserved2 = new Pointer[2];
		public Pointer UniqueProcessId;
		public Pointer Reserved3;
	}

	/** The PEB up to ProcessParameters, with native pointer width and alignment. */
	@Structure.FieldOrder({ "Reserved1", "BeingDebugged", "Reserved2", "Reserved3", "Ldr", "ProcessParameters" })
	public static class PEB64 extends Structure
	{
		public byte[] Reserved1 = new byte[2];
		public byte BeingDebugged;
		public byte Reserved2;
		// With JNA's default alignment on 64-bit, the four bytes before this field pad to 8, which
		// puts Ldr at 0x18 and ProcessParameters at 0x20. On 32-bit the offsets are 0x0C and 0x10.
		public Pointer[] Reserved3 = new Pointer[2];
		public Pointer Ldr;
		public Pointer ProcessParameters;
	}

	@Structure.FieldOrder({ "Length", "MaximumLength", "Buffer" })
	public static class UNICODE_STRING extends Structure
	{
		// Counts bytes, not characters, and excludes any terminator.
		public short Length;
		public short MaximumLength;
		public Pointer Buffer;
	}

	@Structure.FieldOrder({ "Reserved1", "Reserved2", "ImagePathName", "CommandLine" })
	public static class RTL_USER_PROCESS_PARAMETERS extends Structure
	{
		// This padding puts ImagePathName at 16 + 10*8 = 96 bytes on 64-bit and at 16 + 10*4 = 56
		// on 32-bit.
		public byte[] Reserved1 = new byte[16];
		public Pointer[] Reserved2 = new Pointer[10];
		public UNICODE_STRING ImagePathName;
		public UNICODE_STRING CommandLine;
	}
}
