/* Stand-in for the Windows DLLs the agent calls through JNA (kernel32, Advapi32, Pdh, psapi, Wtsapi32,
 * NtDll, Ole32, OleAut32, IPHlpAPI, wevtapi) on Linux: every function fails as a failing Windows API would.
 * JNA off Windows refuses the stdcall convention of StdCallLibrary interfaces before the call (an
 * IllegalArgumentException "Unrecognized calling convention: 63"); only plain Library interfaces
 * (IPHlpAPI) reach these bodies. The exports are still needed: JNA looks each one up first. */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

/* Windows types as JNA passes them on Linux: BOOL/LONG/DWORD are 32 bit, HRESULT is a NativeLong
 * (C long), W strings are wchar_t. */
typedef int BOOL;
typedef int LONG;
typedef unsigned int DWORD;
typedef long HRESULT;
typedef void *HANDLE;

#define FALSE 0
#define INVALID_HANDLE_VALUE ((HANDLE) (long) -1)

#define ERROR_FILE_NOT_FOUND 2
#define ERROR_INVALID_HANDLE 6
#define ERROR_NOT_SUPPORTED 50
#define ERROR_CALL_NOT_IMPLEMENTED 120
#define E_FAIL ((HRESULT) (int) 0x80004005)
#define STATUS_NOT_IMPLEMENTED ((LONG) 0xC0000002)
#define PDH_CSTATUS_NO_OBJECT ((LONG) 0xC0000BB8)
#define PDH_INVALID_HANDLE ((LONG) 0xC0000BBC)
#define PDH_CSTATUS_NO_MACHINE ((LONG) 0x800007D0)

#define FORMAT_MESSAGE_ALLOCATE_BUFFER 0x100

/* The thread's last error. All lib<Name>.so are links to one object, so kernel32's GetLastError sees
 * what any other DLL set. errno is set too: JNA keeps it as Native.getLastError() after each call. */
static __thread DWORD last_error;

static void set_error(DWORD code)
{
	last_error = code;
	errno = (int) code;
}

static BOOL fail_bool(void)
{
	set_error(ERROR_CALL_NOT_IMPLEMENTED);
	return FALSE;
}

static HANDLE fail_null(void)
{
	set_error(ERROR_CALL_NOT_IMPLEMENTED);
	return NULL;
}

/* ---- kernel32 ---- */

DWORD GetLastError(void)
{
	return last_error;
}

BOOL CloseHandle(HANDLE h)
{
	set_error(ERROR_INVALID_HANDLE);
	return FALSE;
}

HANDLE CreateToolhelp32Snapshot(DWORD flags, DWORD pid)
{
	set_error(ERROR_CALL_NOT_IMPLEMENTED);
	return INVALID_HANDLE_VALUE;
}

BOOL Process32FirstW(HANDLE snap, void *entry) { return fail_bool(); }
BOOL Process32NextW(HANDLE snap, void *entry) { return fail_bool(); }
HANDLE OpenProcess(DWORD access, BOOL inherit, DWORD pid) { return fail_null(); }

HANDLE FindFirstVolumeW(wchar_t *name, DWORD len)
{
	set_error(ERROR_CALL_NOT_IMPLEMENTED);
	return INVALID_HANDLE_VALUE;
}

BOOL FindNextVolumeW(HANDLE h, wchar_t *name, DWORD len) { return fail_bool(); }
BOOL FindVolumeClose(HANDLE h) { return fail_bool(); }
BOOL GetDiskFreeSpaceExW(const wchar_t *dir, void *avail, void *total, void *free) { return fail_bool(); }

/* DRIVE_UNKNOWN */
DWORD GetDriveTypeW(const wchar_t *root)
{
	return 0;
}

BOOL GetVolumeInformationW(const wchar_t *root, wchar_t *name, DWORD nameLen, DWORD *serial, DWORD *maxComp,
		DWORD *fsFlags, wchar_t *fsName, DWORD fsNameLen) { return fail_bool(); }
BOOL GetVolumePathNamesForVolumeNameW(const wchar_t *vol, wchar_t *names, DWORD len, DWORD *retLen) { return fail_bool(); }
BOOL GlobalMemoryStatusEx(void *status) { return fail_bool(); }

/* These cannot fail on Windows; 0 is LOCALE_NEUTRAL. */
DWORD GetSystemDefaultLCID(void) { return 0; }
DWORD GetUserDefaultLCID(void) { return 0; }

/* Gives the text of the codes these stand-ins set, so a Win32Exception can be built. The id may be a
 * Win32 code or an HRESULT. */
DWORD FormatMessageW(DWORD flags, const void *source, DWORD id, DWORD lang, void *buffer, DWORD size, void *args)
{
	const wchar_t *text;
	wchar_t other[64];
	DWORD code = ((id & 0xFFFF0000u) == 0x80070000u) ? (id & 0xFFFFu) : id;
	size_t len;

	switch (code)
	{
	case 0: text = L"The operation completed successfully."; break;
	case ERROR_FILE_NOT_FOUND: text = L"The system cannot find the file specified."; break;
	case ERROR_INVALID_HANDLE: text = L"The handle is invalid."; break;
	case ERROR_NOT_SUPPORTED: text = L"The request is not supported."; break;
	case ERROR_CALL_NOT_IMPLEMENTED: text = L"This function is not supported on this system."; break;
	case 0x80004005u: text = L"Unspecified error"; break;
	default:
		swprintf(other, 64, L"Unknown error 0x%08X.", id);
		text = other;
	}
	len = wcslen(text);
	if (flags & FORMAT_MESSAGE_ALLOCATE_BUFFER)
	{
		wchar_t *copy = malloc((len + 1) * sizeof(wchar_t));
		if (copy == NULL)
			return fail_bool();
		wcscpy(copy, text);
		*(wchar_t **) buffer = copy;
	}
	else
	{
		if (size <= len)
		{
			set_error(122); /* ERROR_INSUFFICIENT_BUFFER */
			return 0;
		}
		wcscpy((wchar_t *) buffer, text);
	}
	return (DWORD) len;
}

/* Frees what FormatMessageW allocated; NULL means success. */
void *LocalFree(void *mem)
{
	free(mem);
	return NULL;
}

/* ---- Advapi32: the registry is empty, services and tokens cannot be opened ---- */

LONG RegOpenKeyExW(HANDLE key, const wchar_t *subKey, DWORD options, DWORD access, HANDLE *result)
{
	if (result != NULL)
		*result = NULL;
	return ERROR_FILE_NOT_FOUND;
}

LONG RegQueryValueExW(HANDLE key, const wchar_t *name, DWORD *reserved, DWORD *type, void *data, DWORD *len)
{
	return ERROR_FILE_NOT_FOUND;
}

LONG RegEnumKeyExW(HANDLE key, DWORD index, wchar_t *name, DWORD *nameLen, DWORD *reserved, wchar_t *cls,
		DWORD *clsLen, void *lastWrite) { return ERROR_INVALID_HANDLE; }
LONG RegQueryInfoKeyW(HANDLE key, wchar_t *cls, DWORD *clsLen, DWORD *reserved, DWORD *subKeys, DWORD *maxSubKeyLen,
		DWORD *maxClassLen, DWORD *values, DWORD *maxValueNameLen, DWORD *maxValueLen, DWORD *secDescLen,
		void *lastWrite) { return ERROR_INVALID_HANDLE; }
LONG RegCloseKey(HANDLE key) { return ERROR_INVALID_HANDLE; }

HANDLE OpenSCManagerW(const wchar_t *machine, const wchar_t *db, DWORD access) { return fail_null(); }
BOOL EnumServicesStatusExW(HANDLE scm, int level, DWORD type, DWORD state, void *buf, DWORD bufSize, DWORD *needed,
		DWORD *count, DWORD *resume, const wchar_t *group) { return fail_bool(); }
BOOL CloseServiceHandle(HANDLE h) { return fail_bool(); }
BOOL OpenProcessToken(HANDLE process, DWORD access, HANDLE *token) { return fail_bool(); }
BOOL GetTokenInformation(HANDLE token, int cls, void *info, DWORD len, DWORD *retLen) { return fail_bool(); }
BOOL LookupAccountSidW(const wchar_t *system, void *sid, wchar_t *name, DWORD *nameLen, wchar_t *domain,
		DWORD *domainLen, int *use) { return fail_bool(); }
BOOL ConvertSidToStringSidW(void *sid, wchar_t **str) { return fail_bool(); }
BOOL ConvertStringSidToSidW(const wchar_t *str, void **sid) { return fail_bool(); }

/* 0 for an invalid SID */
DWORD GetLengthSid(void *sid)
{
	return 0;
}

/* ---- psapi ---- */

BOOL GetPerformanceInfo(void *info, DWORD size) { return fail_bool(); }

/* ---- Pdh ---- */

LONG PdhOpenQueryW(const wchar_t *source, void *userData, HANDLE *query) { return PDH_CSTATUS_NO_MACHINE; }
LONG PdhAddCounterW(HANDLE query, const wchar_t *path, void *userData, HANDLE *counter) { return PDH_CSTATUS_NO_OBJECT; }
LONG PdhAddEnglishCounterW(HANDLE query, const wchar_t *path, void *userData, HANDLE *counter) { return PDH_CSTATUS_NO_OBJECT; }
LONG PdhCollectQueryData(HANDLE query) { return PDH_INVALID_HANDLE; }
LONG PdhGetFormattedCounterValue(HANDLE counter, DWORD format, DWORD *type, void *value) { return PDH_INVALID_HANDLE; }
LONG PdhRemoveCounter(HANDLE counter) { return PDH_INVALID_HANDLE; }
LONG PdhCloseQuery(HANDLE query) { return PDH_INVALID_HANDLE; }

/* ---- Wtsapi32 ---- */

BOOL WTSEnumerateSessionsW(HANDLE server, DWORD reserved, DWORD version, void **sessions, DWORD *count) { return fail_bool(); }
BOOL WTSQuerySessionInformationW(HANDLE server, DWORD session, int cls, void **buf, DWORD *len) { return fail_bool(); }
void WTSFreeMemory(void *mem) { }

/* ---- NtDll ---- */

LONG ZwQueryInformationProcess(HANDLE process, int cls, void *info, DWORD len, DWORD *retLen) { return STATUS_NOT_IMPLEMENTED; }
LONG ZwReadVirtualMemory(HANDLE process, void *base, void *buf, DWORD size, DWORD *read) { return STATUS_NOT_IMPLEMENTED; }

/* ---- IPHlpAPI ---- */

DWORD GetExtendedTcpTable(void *table, DWORD *size, BOOL order, DWORD af, int cls, DWORD reserved) { return ERROR_NOT_SUPPORTED; }
DWORD GetTcpStatisticsEx(void *stats, DWORD af) { return ERROR_NOT_SUPPORTED; }
DWORD GetUdpStatisticsEx(void *stats, DWORD af) { return ERROR_NOT_SUPPORTED; }
DWORD GetPerTcpConnectionEStats(void *row, int type, void *rw, DWORD rwVer, DWORD rwSize, void *ros, DWORD rosVer,
		DWORD rosSize, void *rod, DWORD rodVer, DWORD rodSize) { return ERROR_NOT_SUPPORTED; }
DWORD SetPerTcpConnectionEStats(void *row, int type, void *rw, DWORD rwVer, DWORD rwSize, DWORD offset) { return ERROR_NOT_SUPPORTED; }

/* ---- Ole32: COM cannot start ---- */

HRESULT CoInitializeEx(void *reserved, DWORD coInit) { return E_FAIL; }
HRESULT CoInitializeSecurity(void *sd, LONG authSvcCount, void *authSvc, void *reserved1, DWORD authnLevel,
		DWORD impLevel, void *authList, DWORD capabilities, void *reserved3) { return E_FAIL; }

HRESULT CoCreateInstance(void *clsid, void *outer, DWORD ctx, void *iid, void **ppv)
{
	if (ppv != NULL)
		*ppv = NULL;
	return E_FAIL;
}

HRESULT CoSetProxyBlanket(void *proxy, DWORD authn, DWORD authz, wchar_t *principal, DWORD authnLevel,
		DWORD impLevel, void *authInfo, DWORD capabilities) { return E_FAIL; }
void CoUninitialize(void) { }

/* ---- OleAut32 ---- */

void *SysAllocString(const wchar_t *s) { return NULL; }
void SysFreeString(void *bstr) { }
HRESULT VariantClear(void *v) { return E_FAIL; }
HRESULT SafeArrayGetVartype(void *sa, unsigned short *vt) { return E_FAIL; }
int SystemTimeToVariantTime(void *st, double *vtime) { return 0; }

/* ---- wevtapi: no event log can be opened ---- */

HANDLE EvtQuery(HANDLE session, const wchar_t *path, const wchar_t *query, DWORD flags) { return fail_null(); }
HANDLE EvtCreateRenderContext(DWORD count, const wchar_t **paths, DWORD flags) { return fail_null(); }
BOOL EvtNext(HANDLE results, DWORD size, HANDLE *events, DWORD timeout, DWORD flags, DWORD *returned) { return fail_bool(); }
BOOL EvtRender(HANDLE context, HANDLE fragment, DWORD flags, DWORD bufSize, void *buf, DWORD *used, DWORD *props) { return fail_bool(); }
BOOL EvtClose(HANDLE object) { return fail_bool(); }
