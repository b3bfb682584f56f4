#!/bin/sh
# Builds the stand-in for the Windows DLLs (windows.c) into build/libwinstub.so, and links it as
# lib<Name>.so under every name the agent's JNA bindings load, for -Djna.library.path=stubs/windows/build.
set -e
cd "$(dirname "$0")"
mkdir -p build
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -o build/libwinstub.so windows.c
# One object under all names.
for name in kernel32 Advapi32 Pdh psapi Wtsapi32 NtDll Ole32 OleAut32 IPHlpAPI IPHLPAPI wevtapi
do
	ln -sf libwinstub.so "build/lib$name.so"
done
