/* Stand-in for the Windows DLLs the agent calls through JNA (kernel32, Advapi32, Pdh, psapi, Wtsapi32,
 * NtDll, Ole32, OleAut32, IPHlpAPI, wevtapi) on Linux. JNA off Windows refuses the stdcall convention of
 * StdCallLibrary interfaces before the call (an IllegalArgumentException "Unrecognized calling
 * convention: 63"), so only the IPHlpAPI functions (a plain Library interface) are ever entered; they
 * fail as the failing Windows API would. The other bodies are never run and only give the plain
 * failing value; their exports are still needed, since JNA looks each function up first. */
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
#define E_FAIL ((HRESULT) (int) 0x80004005)
#define STATUS_NOT_IMPLEMENTED ((LONG) 0xC0000002)
#define PDH_CSTATUS_NO_OBJECT ((LONG) 0xC0000BB8)
#define PDH_INVALID_HANDLE ((LONG) 0xC0000BBC)
#define PDH_CSTATUS_NO_MACHINE ((LONG) 0x800007D0)

/* ---- kernel32 ---- */

DWORD GetLastError(void) { return 0; }
BOOL CloseHandle(HANDLE h) { return FALSE; }
HANDLE CreateToolhelp32Snapshot(DWORD flags, DWORD pid) { return INVALID_HANDLE_VALUE; }

BOOL Process32FirstW(HANDLE snap, void *entry) { return FALSE; }
BOOL Process32NextW(HANDLE snap, void *entry) { return FALSE; }
HANDLE OpenProcess(DWORD access, BOOL inherit, DWORD pid) { return NULL; }
BOOL QueryFullProcessImageNameW(HANDLE process, DWORD flags, wchar_t *name, DWORD *size) { return FALSE; }

HANDLE FindFirstVolumeW(wchar_t *name, DWORD len) { return INVALID_HANDLE_VALUE; }
BOOL FindNextVolumeW(HANDLE h, wchar_t *name, DWORD len) { return FALSE; }
BOOL FindVolumeClose(HANDLE h) { return FALSE; }
BOOL GetDiskFreeSpaceExW(const wchar_t *dir, void *avail, void *total, void *free) { return FALSE; }

/* DRIVE_UNKNOWN */
DWORD GetDriveTypeW(const wchar_t *root) { return 0; }
BOOL GetVolumeInformationW(const wchar_t *root, wchar_t *name, DWORD nameLen, DWORD *serial, DWORD *maxComp,
		DWORD *fsFlags, wchar_t *fsName, DWORD fsNameLen) { return FALSE; }
BOOL GetVolumePathNamesForVolumeNameW(const wchar_t *vol, wchar_t *names, DWORD len, DWORD *retLen) { return FALSE; }
BOOL GlobalMemoryStatusEx(void *status) { return FALSE; }

/* These cannot fail on Windows; 0 is LOCALE_NEUTRAL. */
DWORD GetSystemDefaultLCID(void) { return 0; }
DWORD GetUserDefaultLCID(void) { return 0; }

DWORD FormatMessageW(DWORD flags, const void *source, DWORD id, DWORD lang, void *buffer, DWORD size, void *args) { return 0; }
void *LocalFree(void *mem) { return mem; }

/* ---- Advapi32: the registry is empty, services and tokens cannot be opened ---- */

LONG RegOpenKeyExW(HANDLE key, const wchar_t *subKey, DWORD options, DWORD access, HANDLE *result) { return ERROR_FILE_NOT_FOUND; }
LONG RegQueryValueExW(HANDLE key, const wchar_t *name, DWORD *reserved, DWORD *type, void *data, DWORD *len) { return ERROR_FILE_NOT_FOUND; }
LONG RegEnumKeyExW(HANDLE key, DWORD index, wchar_t *name, DWORD *nameLen, DWORD *reserved, wchar_t *cls,
		DWORD *clsLen, void *lastWrite) { return ERROR_INVALID_HANDLE; }
LONG RegQueryInfoKeyW(HANDLE key, wchar_t *cls, DWORD *clsLen, DWORD *reserved, DWORD *subKeys, DWORD *maxSubKeyLen,
		DWORD *maxClassLen, DWORD *values, DWORD *maxValueNameLen, DWORD *maxValueLen, DWORD *secDescLen,
		void *lastWrite) { return ERROR_INVALID_HANDLE; }
LONG RegCloseKey(HANDLE key) { return ERROR_INVALID_HANDLE; }

HANDLE OpenSCManagerW(const wchar_t *machine, const wchar_t *db, DWORD access) { return NULL; }
BOOL EnumServicesStatusExW(HANDLE scm, int level, DWORD type, DWORD state, void *buf, DWORD bufSize, DWORD *needed,
		DWORD *count, DWORD *resume, const wchar_t *group) { return FALSE; }
BOOL CloseServiceHandle(HANDLE h) { return FALSE; }
BOOL OpenProcessToken(HANDLE process, DWORD access, HANDLE *token) { return FALSE; }
BOOL GetTokenInformation(HANDLE token, int cls, void *info, DWORD len, DWORD *retLen) { return FALSE; }
BOOL LookupAccountSidW(const wchar_t *system, void *sid, wchar_t *name, DWORD *nameLen, wchar_t *domain,
		DWORD *domainLen, int *use) { return FALSE; }
BOOL ConvertSidToStringSidW(void *sid, wchar_t **str) { return FALSE; }
BOOL ConvertStringSidToSidW(const wchar_t *str, void **sid) { return FALSE; }

/* 0 for an invalid SID */
DWORD GetLengthSid(void *sid) { return 0; }

/* ---- psapi ---- */

BOOL GetPerformanceInfo(void *info, DWORD size) { return FALSE; }

/* ---- Pdh ---- */

LONG PdhOpenQueryW(const wchar_t *source, void *userData, HANDLE *query) { return PDH_CSTATUS_NO_MACHINE; }
LONG PdhAddCounterW(HANDLE query, const wchar_t *path, void *userData, HANDLE *counter) { return PDH_CSTATUS_NO_OBJECT; }
LONG PdhAddEnglishCounterW(HANDLE query, const wchar_t *path, void *userData, HANDLE *counter) { return PDH_CSTATUS_NO_OBJECT; }
LONG PdhCollectQueryData(HANDLE query) { return PDH_INVALID_HANDLE; }
LONG PdhGetFormattedCounterValue(HANDLE counter, DWORD format, DWORD *type, void *value) { return PDH_INVALID_HANDLE; }
LONG PdhRemoveCounter(HANDLE counter) { return PDH_INVALID_HANDLE; }
LONG PdhCloseQuery(HANDLE query) { return PDH_INVALID_HANDLE; }

/* ---- Wtsapi32 ---- */

BOOL WTSEnumerateSessionsW(HANDLE server, DWORD reserved, DWORD version, void **sessions, DWORD *count) { return FALSE; }
BOOL WTSQuerySessionInformationW(HANDLE server, DWORD session, int cls, void **buf, DWORD *len) { return FALSE; }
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

HRESULT CoCreateInstance(void *clsid, void *outer, DWORD ctx, void *iid, void **ppv) { return E_FAIL; }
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

HANDLE EvtQuery(HANDLE session, const wchar_t *path, const wchar_t *query, DWORD flags) { return NULL; }
HANDLE EvtCreateRenderContext(DWORD count, const wchar_t **paths, DWORD flags) { return NULL; }
BOOL EvtNext(HANDLE results, DWORD size, HANDLE *events, DWORD timeout, DWORD flags, DWORD *returned) { return FALSE; }
BOOL EvtRender(HANDLE context, HANDLE fragment, DWORD flags, DWORD bufSize, void *buf, DWORD *used, DWORD *props) { return FALSE; }
BOOL EvtClose(HANDLE object) { return FALSE; }
