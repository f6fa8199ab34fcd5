#!/usr/bin/env python3
"""Stand-in for a serial scale: opens a pseudo-terminal, links DIR/ttyUSB0 to its slave side, and
streams frames of PROTOCOL (P00, P01, P02, P03, XS, as ScaleProtocols.kt documents them) every
50 ms. Standard input sets the load: "weight KG stable|unstable"; "quit" ends it. Tare and zero
commands from the app change what it sends; every chunk it receives is printed as "rx HEX"."""
import os, select, sys, time, tty

folder, protocol = sys.argv[1], sys.argv[2]
master, slave = os.openpty()
tty.setraw(slave)  # a scale's line echoes nothing back
link = os.path.join(folder, "ttyUSB0")
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
load, stable, tare, zero = 0.0, True, None, 0.0
print("ready " + link, flush=True)


def frame():
    gross = load - zero
    net = tare is not None
    kg = gross - (tare or 0.0)
    s = "%+08.3f" % kg
    if protocol == "P00":
        return ("%s,%s,%skg\r\n" % ("ST" if stable else "US", "NT" if net else "GS", s)).encode()
    if protocol == "P01":
        return ("\x02%skg%s%s\x03" % (s, "S" if stable else "U", "N" if net else "G")).encode()
    if protocol == "P02":
        return ("=" + ("%07.3f" % abs(kg))[::-1]).encode()
    if protocol == "P03":
        return ("W %s %s %+.3f kg\r\n" % ("S" if stable else "U", "N" if net else "G", kg)).encode()
    body = bytes([(1 if stable else 0) | (2 if net else 0)]) + int(round(kg * 1000)).to_bytes(4, "big", signed=True)
    check = 0
    for b in body:
        check ^= b
    return b"XS" + body + bytes([check])


pending = b""
while True:
    ready, _, _ = select.select([sys.stdin, master], [], [], 0.05)
    if sys.stdin in ready:
        words = sys.stdin.readline().split()
        if not words or words[0] == "quit":
            break
        load, stable = float(words[1]), words[2] == "stable"
    if master in ready:
        data = os.read(master, 256)
        print("rx " + data.hex(), flush=True)
        pending += data
        for cmd, is_zero in ((b"ZERO", True), (b"TARE", False), (b"Z", True), (b"T", False)):
            if cmd in pending:
                if is_zero:
                    zero, tare = load, None
                else:
                    tare = load - zero
                pending = b""
                break
    os.write(master, frame())
    time.sleep(0.05)
os.remove(link)
