#!/bin/sh
# Stand-in IPP printer for the device icons (DeviceIcon asks ipp://<printer>:631/ipp/print for its icon):
# Debian cups-ipp-utils' ippeveprinter on port 631 with its built-in icons, DNS-SD off. It needs a D-Bus,
# so a private one is started beside it.  Usage: stubs/ipp-printer.sh start|stop   (root for port 631)
RUN=${IPP_RUN:-/tmp/pelsavel-ipp}
case "$1" in
start)
    mkdir -p "$RUN/spool" "$RUN/keys"
    dbus-daemon --session --fork --address="unix:path=$RUN/bus.sock" --print-pid > "$RUN/bus.pid"
    DBUS_SYSTEM_BUS_ADDRESS="unix:path=$RUN/bus.sock" ippeveprinter -p 631 -r off -K "$RUN/keys" -d "$RUN/spool" \
        TestPrinter > "$RUN/log" 2>&1 &
    echo $! > "$RUN/pid"
    echo "ippeveprinter on port 631"
    ;;
stop)
    for pid in "$RUN/pid" "$RUN/bus.pid"; do
        [ -f "$pid" ] && kill "$(cat "$pid")" && rm -f "$pid"
    done
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 1
    ;;
esac
