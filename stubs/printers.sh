#!/bin/sh
# Stand-in printers: one Debian snmpd per printerN.conf in this folder, printerN on udp 127.0.0.(N+1):161,
# and the SNMP emulator of the data injector (emulator.conf) on udp 127.0.0.9:161.
# Only the overridden Printer-MIB / Host-Resources / RFC1213 values are served (the host's own tables are left out).
# Usage: stubs/printers.sh start|stop        (needs the snmpd package and root for port 161)
cd "$(dirname "$0")" || exit 1
RUN=${PRINTERS_RUN:-/tmp/pelsavel-printers}
case "$1" in
start)
    mkdir -p "$RUN"
    for conf in printer*.conf emulator.conf; do
        name=${conf%.conf}; n=${name#printer}
        [ "$name" = emulator ] && addr=127.0.0.9 || addr=127.0.0.$((n + 1))
        snmpd -C -c "$PWD/$conf" -M /dev/null -Lf "$RUN/$name.log" -p "$RUN/$name.pid" \
            -I -ifTable,interfaces,hr_device,hr_system,hr_storage,hr_network,hr_proc,hr_disk,hr_partition,hr_filesys,hr_swrun,hr_swinst \
            "udp:$addr:161" && echo "$name on $addr"
    done
    ;;
stop)
    for pid in "$RUN"/*.pid; do
        [ -f "$pid" ] && kill "$(cat "$pid")" && rm -f "$pid"
    done
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 1
    ;;
esac
