#!/usr/bin/env python3
"""Stand-in for the power board (not its firmware), speaking its serial packets on stdin/stdout;
start.sh puts it behind a raw pty linked at /dev/ttyUSBn with socat.

    powerboard.py [--battery STATE_A/MINUTES_A/STATE_B/MINUTES_B] [--shutdown-after SECONDS]
                  [--record FILE]

Each second it sends the power state (01 s: bit 0 set = keep running, clear = shut down, which
it asks for once --shutdown-after seconds have passed) and the battery status (02 stA minA stB
minB) from the values given. Packets: AA len 255-len body ckA ckB, Fletcher-8 over the body.
The status codes the host sends back (AA 02 FD 01 code ckA ckB) are appended to --record.
"""
import argparse
import os
import struct
import sys
import threading
import time


def packet(body):
    a = b = 0
    for byte in body:
        a = (a + byte) & 0xFF
        b = (b + a) & 0xFF
    return bytes([0xAA, len(body), 255 - len(body)]) + body + bytes([a, b])


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--battery', default='2/120/2/90')
    parser.add_argument('--shutdown-after', type=float, default=0)
    parser.add_argument('--record', default=os.devnull)
    args = parser.parse_args()
    state_a, minutes_a, state_b, minutes_b = (int(v) for v in args.battery.split('/'))
    started = time.time()

    def report():
        while True:
            running = not args.shutdown_after or time.time() - started < args.shutdown_after
            os.write(1, packet(bytes([1, 1 if running else 0])))
            os.write(1, packet(struct.pack('<BBhBh', 2, state_a, minutes_a, state_b, minutes_b)))
            time.sleep(1)

    threading.Thread(target=report, daemon=True).start()
    pending = b''
    while True:
        data = os.read(0, 256)
        if not data:
            return
        pending += data
        while len(pending) >= 7:
            if pending[0] != 0xAA:
                pending = pending[1:]
                continue
            if pending[1:4] == b'\x02\xfd\x01':
                with open(args.record, 'a') as record:
                    record.write('%d\n' % pending[4])
            pending = pending[7:]


if __name__ == '__main__':
    main()
