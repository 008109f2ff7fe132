#!/usr/bin/env python3
"""Stand-in for the MRX receiver device (not the real firmware).

Plays the receiver on its serial link, speaking on stdin/stdout; start.sh puts it behind a raw
pty linked at /dev/ttyUSBn with socat. Everything it answers is computed from the scenario file
the user writes (identity, GPS position, carriers on the air) and from what the host sends.

    mrx_receiver.py [--loader] scenario.txt

--loader starts it in the K1 loader: it answers the loader probe and revision words, takes the
K2 upload (MRX.bin) and its boot, then runs as the main firmware; a boot command returns it to
the loader. Log lines go to stderr.
"""
import math
import os
import random
import struct
import sys
import threading
import time
import zlib

START, END, ESC = 0x45534302, 0x4553430D, 0x4553431B
GPS, MESSAGES, MEASUREMENTMGR, COMMANAGER, COMMAND = 0xF01, 0xF03, 0xF04, 0xF05, 0xF06


def log(*args):
    print('mrx_receiver:', *args, file=sys.stderr, flush=True)


def ints(*values):
    return struct.pack('<%di' % len(values), *values)


class Scenario:
    """The receiver's identity, its GPS position and the carriers on the air."""

    def __init__(self, path):
        self.identity = {'serial': 'MRX00001', 'model': 'W1314B', 'option': '', 'datecode': 2015010100,
                         'loaderdate': 2014010100, 'k1datecode': 2012010100, 'fpgasize': 1,
                         'fpgarev': 1, 'backrev': 1, 'frontrev': 1, 'runtype': 0, 'maxpacket': 1024,
                         'temperature': 40.0, 'frontendtemperature': 40.0, 'noise': -110.0,
                         'bands': '', 'playback': 0, 'sweep': 0.25}
        self.position = (0.0, 0.0, 0.0)
        self.speed, self.heading, self.satellites = 0.0, 0.0, 8
        self.carriers = []
        for line in open(path):
            fields = line.split('#')[0].split()
            if not fields:
                continue
            key, values = fields[0].lower(), fields[1:]
            if key == 'position':
                self.position = tuple(float(v) for v in values[:3]) + (0.0,) * (3 - len(values[:3]))
            elif key in ('speed', 'heading'):
                setattr(self, key, float(values[0]))
            elif key == 'satellites':
                self.satellites = int(values[0])
            elif key == 'carrier':
                self.carriers.append(Carrier(values))
            elif key in self.identity:
                default = self.identity[key]
                text = ' '.join(values)
                self.identity[key] = type(default)(int(text, 0) if type(default) is int else text)

    def carrier_at(self, hz, techs=None, within=None):
        """The strongest carrier whose channel holds the frequency; a cell's codes decode only when
        tuned within half the technology's channel raster of its centre (within, in Hz)."""
        hits = [c for c in self.carriers if abs(c.centre - hz) <= (within or c.bandwidth / 2)
                and (techs is None or c.tech in techs)]
        return max(hits, key=lambda c: c.power, default=None)

    def power_at(self, hz, resolution):
        """Power in dBm seen in a bin of the given width: carriers spread over their bandwidth."""
        mw = 10 ** (self.identity['noise'] / 10) * resolution / 1e6
        for c in self.carriers:
            overlap = min(hz + resolution / 2, c.centre + c.bandwidth / 2) - max(hz - resolution / 2, c.centre - c.bandwidth / 2)
            if overlap > 0:
                mw += 10 ** (c.power / 10) * overlap / c.bandwidth
        return 10 * math.log10(mw)


class Carrier:
    """carrier TECH centreMHz bandwidthMHz powerdBm id [antennas]"""

    def __init__(self, values):
        self.tech = values[0].upper()
        self.centre, self.bandwidth = float(values[1]) * 1e6, float(values[2]) * 1e6
        self.power = float(values[3])
        self.id = int(values[4]) if len(values) > 4 else 0
        self.antennas = int(values[5]) if len(values) > 5 else 1


class Link:
    """Framing both ways: START, header, escaped payload, END, CRC-32 of header and payload."""

    def __init__(self, out_fd):
        self.out_fd, self.lock, self.sequence = out_fd, threading.Lock(), 0
        self.register, self.count, self.delimiter = 0, 0, None

    def send(self, arg, payload=b'', packet_layer=False):
        payload += b'\0' * (-len(payload) % 4)
        with self.lock:
            header = (self.sequence & 0xFFFF) | (arg << 16) | (0x10000000 if packet_layer else 0)
            self.sequence += 1
            body = struct.pack('<I', header) + payload
            data = struct.pack('<I', START) + self.escape(body) + struct.pack('<II', END, zlib.crc32(body))
            try:
                os.write(self.out_fd, data)
            except OSError:
                pass

    @staticmethod
    def escape(body):
        """Puts ESC before each word whose bytes would show a delimiter to the host's parser,
        which tests every 4-byte window once it holds 4 bytes of the packet."""
        out, count = bytearray(), 0
        for i in range(0, len(body), 4):
            word, held, hit = body[i:i + 4], count, False
            for j in range(4):
                held += 1
                window = (bytes(out[-3:]) + word[:j + 1])[-4:]
                if held >= 4 and len(window) == 4 and struct.unpack('<I', window)[0] in (START, END, ESC):
                    hit = True
                if held == 7:
                    held -= 4
            if hit:
                out += struct.pack('<I', ESC) + word
                count = 0
            else:
                out += word
                count = held
        return bytes(out)

    def words(self, data, checksum_next):
        """Feeds received bytes to the same word parser the host uses; yields (word, delimiter).
        The checksum word is taken whole as soon as its 4 bytes are in."""
        escaped = False
        for b in data:
            self.register = (self.register >> 8) | (b << 56)
            self.count += 1
            if self.count < 4:
                continue
            upper = self.register >> 32
            if not escaped and upper in (START, END, ESC):
                if upper == ESC:
                    escaped = True
                    self.register = (self.register << 32) & 0xFFFFFFFFFFFFFFFF
                    self.count -= 4
                    continue
                self.count = 0
                yield 0, upper
            elif escaped or self.count == 7 or checksum_next():
                whole = escaped or self.count == 4
                self.count = 0 if whole else 3
                yield (upper if whole else (self.register >> 8) & 0xFFFFFFFF), None
                escaped = False


class Receiver:
    def __init__(self, scenario, loader, in_fd=0, out_fd=1):
        self.scenario, self.in_fd = scenario, in_fd
        self.link = Link(out_fd)
        self.in_loader = loader
        self.loader_mode = loader
        self.measurements = {}
        self.driver_parameters = {}
        self.eeprom = bytearray(b'\xff' * 8192)
        self.ifs = {}
        self.flash = {}
        self.buffers = {}
        self.packet, self.state = [], 'START'
        self.gps_running = False
        self.gps_started = 0
        self.dac = 0
        self.lock_control = 0
        self.upload = None
        self.k2_image = bytearray()

    # ---------------------------------------------------------------- host to device
    def run(self):
        threading.Thread(target=self.unprompted, daemon=True).start()
        pending = b''
        while True:
            try:
                data = os.read(self.in_fd, 8192)
            except OSError:
                data = b''
            if not data:
                log('link closed')
                os._exit(0)
            if self.in_loader:
                pending = self.loader(pending + data)
                if not self.in_loader:      # booted: the rest is the main link
                    self.receive(pending)
                    pending = b''
            else:
                self.receive(data)

    def receive(self, data):
        for word, delimiter in self.link.words(data, lambda: self.state == 'CHECKSUM'):
            if delimiter == START:
                self.state, self.packet = 'DATA', []
            elif self.state == 'DATA':
                if delimiter == END:
                    self.state = 'CHECKSUM'
                else:
                    self.packet.append(word)
            elif self.state == 'CHECKSUM':
                self.state = 'START'
                body = struct.pack('<%dI' % len(self.packet), *self.packet)
                if self.packet and zlib.crc32(body) == word:
                    self.handle(self.packet[0], body[4:])
                else:
                    log('bad checksum')

    def handle(self, header, payload):
        sequence, arg = header & 0xFFFF, (header >> 16) & 0xFFF
        if header & 0x80000000:       # AckMe: acknowledge everything up to this packet
            self.link.send(1, ints((sequence + 1) & 0xFFFF), packet_layer=True)
        if header & 0x10000000:
            return
        words = list(struct.unpack('<%di' % (len(payload) // 4), payload[:len(payload) // 4 * 4]))
        if arg == COMMAND:
            self.command(words[0], words[1:], payload[4:])
        elif arg == MEASUREMENTMGR:
            self.measurement_command(words, payload)
        elif arg == COMMANAGER:
            self.comm_manager(words, payload)
        elif arg == GPS:
            if words[0] == 12:
                self.gps_running, self.gps_started = True, time.time()
            elif words[0] == 13:
                self.gps_running = False

    def comm_manager(self, words, payload):
        if words[0] == 15:
            self.driver_parameters[words[1]] = payload[8:]
        elif words[0] == 16:
            log('boot')
            self.measurements.clear()
            self.in_loader = self.loader_mode
        elif words[0] == 18:        # GPS time of the last 1PPS, seconds since the GPS epoch
            log('1pps time %.0f' % struct.unpack_from('<d', payload, 8)[0])
        elif words[0] == 26:
            self.dac = words[1]
        elif words[0] == 27:
            self.lock_control = words[1]

    def command(self, cmd, args, raw):
        identity = self.scenario.identity
        reply = None
        if cmd == 0x07:             # stop all
            for m in list(self.measurements.values()):
                m.running = False
        elif cmd == 0x15:
            reply = identity['serial'].encode()
        elif cmd == 0x16:
            reply = ints(identity['datecode'])
        elif cmd == 0x18:
            reply = identity['model'].encode()
        elif cmd == 0x19:
            reply = identity['option'].encode() or b' '
        elif cmd == 0x1C:
            reply = ints(identity['maxpacket'])
        elif cmd == 0x1D:           # read flash [addr][offset][size]
            reply = bytes(self.flash_area(args[0], args[1], args[2]))
        elif cmd == 0x1E:           # erase flash
            self.flash_area(args[0], args[1], args[2])[:] = b'\xff' * args[2]
            reply = ints(0)
        elif cmd == 0x1F:           # program flash [addr][offset][words]
            data = raw[8:]
            self.flash_area(args[0], args[1], len(data))[:] = data
            reply = ints(0)
        elif cmd == 0x20:           # checksum flash
            reply = struct.pack('<I', zlib.crc32(bytes(self.flash_area(args[0], args[1], args[2]))))
        elif cmd == 0x21:           # write IFS file [id][area][flags][words]
            self.ifs[args[0]] = raw[4:]
            reply = ints(0)
        elif cmd == 0x22:           # read IFS file [id][index]
            reply = self.ifs.get(args[0], b'')[args[1] * 4:] or ints(-1)
        elif cmd == 0x23:
            reply = ints(identity['fpgasize'], identity['fpgarev'])
        elif cmd == 0x24:
            bands = [float(b) * 1e6 for b in identity['bands'].replace(',', ' ').split()]
            reply = struct.pack('<32f', *(bands + [0.0] * 32)[:32])
        elif cmd == 0x25:
            reply = ints(identity['runtype'])
        elif cmd == 0x26:
            reply = ints(identity['loaderdate'])
        elif cmd == 0x35:           # read EEPROM [address][bytes]
            reply = bytes(self.eeprom[args[0]:args[0] + args[1]])
        elif cmd == 0x36:           # write EEPROM [address][bytes][words]
            self.eeprom[args[0]:args[0] + args[1]] = raw[8:8 + args[1]]
            reply = ints(0)
        elif cmd == 0x3B:
            reply = ints(identity['frontrev'])
        elif cmd == 0x3C:
            reply = ints(identity['backrev'])
        elif cmd == 0x46:           # open buffer [words]
            buffer_id = len(self.buffers) + 1
            self.buffers[buffer_id] = bytearray()
            reply = ints(buffer_id)
        elif cmd == 0x47:           # write buffer [id][data]
            self.buffers.setdefault(args[0], bytearray()).extend(raw[4:])
            reply = ints(len(self.buffers[args[0]]))
        elif cmd == 0x4A:           # checksum buffer
            reply = struct.pack('<I', zlib.crc32(bytes(self.buffers.get(args[0], b''))))
        elif cmd in (0x48, 0x4D):   # program flash from buffer [id][address]
            image = bytes(self.buffers.get(args[0], b''))
            ok = True
            if args[1] & 0xFFFFFFFF in (0x84008000, 0x84030000):    # loader and MRX images carry a header
                size, _, crc, date = struct.unpack_from('<IIIi', image)
                ok = len(image) - 16 == size * 4 and zlib.crc32(image[16:]) == crc
            self.flash[args[1]] = bytearray(image)
            log('programmed %#x: %d bytes, crc %s' % (args[1] & 0xFFFFFFFF, len(image), 'ok' if ok else 'wrong'))
            reply = ints(args[0], 0 if ok else 1)
        elif cmd == 0x49:
            self.buffers.pop(args[0], None)
        elif cmd == 0x4C:           # process the image in a buffer and boot it
            log('boot from buffer %d: %d bytes' % (args[0], len(self.buffers.pop(args[0], b''))))
            self.measurements.clear()
        elif cmd == 0x5A:           # a licence: [serial, NUL-padded to words][licence]...
            serial = raw[:raw.index(b'\0')].decode()
            log('licence for %s: %08x' % (serial, struct.unpack_from('<I', raw, (len(serial) // 4 + 1) * 4)[0]))
        elif cmd == 0x5B:
            reply = ints(0)
        elif cmd == 0x5C:           # FE command [length][bytes]: echoed back
            reply = raw[4:4 + args[0]]
        if reply is not None:
            self.link.send(COMMAND, ints(cmd) + reply)

    def flash_area(self, address, offset, size):
        area = self.flash.setdefault(address, bytearray())
        if len(area) < offset + size:
            area.extend(b'\xff' * (offset + size - len(area)))
        return memoryview(area)[offset:offset + size]

    def measurement_command(self, words, payload):
        meas_id, cmd = words[0], words[1]
        m = self.measurements.get(meas_id)
        if cmd == 0:
            self.measurements[meas_id] = Measurement(self, meas_id, words[2])
        elif m is None:
            log('no measurement', meas_id)
        elif cmd == 1:
            m.running = True
        elif cmd == 2:
            m.running = False
            self.link.send(MESSAGES, ints(8, 0, meas_id))
        elif cmd == 3:              # [param][index][type][value]
            param, index, kind = words[2], words[3], words[4]
            value = struct.unpack_from('<' + 'ifd'[kind], payload, 20)[0]
            m.parameters[(param, index)] = value
        elif cmd == 4:
            m.running = False
        elif cmd == 5:
            m.single = True
        elif cmd == 6:
            del self.measurements[meas_id]
        elif cmd == 8:
            m.mask = words[2]
        elif cmd == 40:             # playback header [f64 frequency, rate, gain, time]
            m.playback = bytearray()
            log('playback %d header %s' % (meas_id, ' '.join('%g' % v for v in struct.unpack_from('<4d', payload, 8))))
        elif cmd == 41:
            m.playback += payload[8:]
        elif cmd == 42:
            log('playback %d received %d samples, crc %08x' % (meas_id, len(m.playback) // 4, zlib.crc32(m.playback)))

    # ---------------------------------------------------------------- K1 loader
    LOADER_REPLIES = {0x00160000: 'probe', 0x005A0000: 'fpgarev', 0x00391000: 'backrev',
                      0x00390000: 'frontrev', 0x00350000: 'k1datecode'}

    def loader(self, data):
        """Raw little-endian words: probe, revision queries and the K2 upload. Returns what is left."""
        while True:
            if self.upload is not None and self.upload[0] > 0:     # image bytes of a chunk
                take = min(self.upload[0], len(data))
                self.k2_image += data[:take]
                self.upload[0] -= take
                data = data[take:]
                if self.upload[0] > 0:
                    return data
            if len(data) < 4:
                return data
            word, data = struct.unpack('<I', data[:4])[0], data[4:]
            what = self.LOADER_REPLIES.get(word)
            if what == 'probe':
                os.write(self.link.out_fd, struct.pack('<I', 0x005F0002))
            elif what:
                os.write(self.link.out_fd, ints(0, self.scenario.identity[what]))
            elif word == 0x8E0000:
                self.k2_image = bytearray()
            elif word >> 20 == 0x8:
                self.upload = [-1, word & 0xFFFFF]      # table word, then the chunk bytes
            elif word == 0x140000 and self.upload is not None and self.upload[0] == -1:
                self.upload[0] = self.upload[1]
            elif word == 0x61407E:
                log('K2 uploaded, %d bytes, crc %08x: booting' % (len(self.k2_image), zlib.crc32(self.k2_image)))
                self.upload = None
                self.in_loader = False
                return data

    # ---------------------------------------------------------------- device to host
    def unprompted(self):
        """Status every 0.5 s, GPS every second, results of the running measurements every sweep
        (0.25 s unless the scenario says otherwise)."""
        tick, last = 0, 0
        while True:
            identity = self.scenario.identity
            time.sleep(identity['sweep'])
            if self.in_loader:
                continue
            new_tick = time.time() - last >= 0.25
            if new_tick:
                tick, last = tick + 1, time.time()
            if new_tick and tick % 2 == 0:
                self.link.send(MESSAGES, ints(3) + struct.pack('<f', identity['temperature']))
                self.link.send(MESSAGES, ints(24) + struct.pack('<f', identity['frontendtemperature']))
                # locked to the GPS 1PPS (2) once a fix has been running for 2 s
                locked = self.gps_running and time.time() - self.gps_started > 2 and self.scenario.satellites >= 4
                self.link.send(MESSAGES, ints(12, 2 if locked else 0))
                # frequency-lock status: the indoor track follows the host's lock control
                track = {1: 16, 2: 24}.get(self.lock_control, 0)
                self.link.send(MESSAGES, ints(14) + struct.pack('<8f', track, 0, 0, 0, 0, 0, 0, 0)
                               + struct.pack('<4f', 0.5, 1.0, 0, self.dac))
            if new_tick and tick % 4 == 0:
                if identity['playback']:                                    # ask for playback samples
                    for m in list(self.measurements.values()):
                        if m.running:
                            self.link.send(MESSAGES, ints(13, m.id, 0, identity['playback']))
                self.send_gps(tick)
            for m in list(self.measurements.values()):
                if m.running or m.single:
                    m.single = False
                    for result_type, payload in m.results():
                        self.link.send((m.id << 4) | result_type, payload)

    def send_gps(self, tick):
        lat, lon, alt = self.scenario.position
        gps_seconds = time.time() - 315964800 + 18
        week, tow = int(gps_seconds // 604800), int(gps_seconds % 604800 * 1000)
        sats = self.scenario.satellites
        ubx = b''.join([
            ubx_message(0x01, 0x02, struct.pack('<Iiiiiii', tow, round(lon * 1e7), round(lat * 1e7),
                                                  round(alt * 1000), round(alt * 1000), 1000, 1500)),
            ubx_message(0x01, 0x04, struct.pack('<IHHHHHHH', tow, 150, 180, 110, 140, 120, 80, 90)),
            ubx_message(0x01, 0x06, struct.pack('<IihBB', tow, 0, week, 3 if sats >= 4 else 1, 0x0D)
                        + bytes(34) + struct.pack('<BB', 0, sats) + bytes(4)),
            ubx_message(0x01, 0x30, struct.pack('<IBBH', tow, sats, 0, 0) + b''.join(
                struct.pack('<BBBBbbhi', i, 2 + 3 * i, 0x0D, 7, 30 + i, 20 + 5 * i, 45 * i, 0)
                for i in range(sats))),
            ubx_message(0x01, 0x12, struct.pack('<IiiiIIiII', tow, 0, 0, 0, round(self.scenario.speed * 100),
                                                 round(self.scenario.speed * 100),
                                                 round(self.scenario.heading * 1e5), 50, 100000)),
            ubx_message(0x0A, 0x09, bytes(20) + bytes([2]) + bytes(47)),
        ])
        if self.gps_running:
            self.link.send(GPS, ints(tick, len(ubx)) + ubx)


def ubx_message(cls, ident, payload):
    body = struct.pack('<BBH', cls, ident, len(payload)) + payload
    a = b = 0
    for byte in body:
        a = (a + byte) & 0xFF
        b = (b + a) & 0xFF
    return b'\xb5\x62' + body + bytes([a, b])


def packed16(value):
    """The receiver's 16-bit float: sign, 4-bit exponent (bias 7), 11-bit fraction."""
    bits = struct.unpack('<I', struct.pack('<f', value))[0]
    code = min(max(((bits >> 23) & 0xFF) - 120, 0), 15)
    return (bits >> 31) << 15 | code << 11 | (bits >> 12) & 0x7FF


def db(mw):
    return 10 * math.log10(mw)


def mw(dbm):
    return 10 ** (dbm / 10)


LTE_BANDWIDTH_CODES = {1.4e6: 0, 3e6: 2, 5e6: 4, 10e6: 6, 15e6: 8, 20e6: 10}


class Measurement:
    """One measurement the host created: its type, parameters and result mask. Each sweep's
    results are computed from the scenario's carriers and the parameters the host set.
    IQ capture and the test measurement take their centre from parameter 13, their span from 14
    and the sample count from 31400."""

    def __init__(self, receiver, meas_id, meas_type):
        self.receiver, self.id, self.type = receiver, meas_id, meas_type
        self.parameters, self.mask, self.running, self.single = {}, -1, False, False
        self.sweeps, self.started, self.playback = 0, time.time(), bytearray()

    def p(self, param, default=0.0, index=0):
        return self.parameters.get((param, index), default)

    def values(self, param):
        return [v for (k, i), v in sorted(self.parameters.items()) if k == param]

    # Result types each bit of the result mask asks for; bit 16 asks for the tag (type 15).
    MASKS = {1024: {1: (0, 1), 2: (0, 2), 4: (0, 4), 8: (0, 8)},
             350: {1: (0,), 2: (1,), 8: (2, 3, 4, 5), 64: (6, 7), 256: (8, 9), 1024: (10, 11)},
             4301: {1: (0,), 2: (1,), 4: (2, 3), 8: (7, 8), 16: (4, 5), 32: (10, 11), 64: (6,), 128: (9,),
                    256: (12,)},
             41: {1: (0,), 2: (1,), 4: (9, 2), 16: (9, 3, 4), 256: (10,)},
             9000: {1 << (t + 1): (t,) for t in range(15)}}

    def wanted(self, result_type):
        if self.mask == -1:
            return True
        if result_type == 15:
            return bool(self.mask & 1 << 16)
        if self.type == 9000 and result_type == 3 and self.p(9004):     # MIB/SIB decoding asked for
            return True
        table = self.MASKS.get(self.type)
        return table is None or any(self.mask & bit and result_type in types for bit, types in table.items())

    def results(self):
        if self.type == 30 and time.time() - self.started < self.p(502, 1) * 0.01 * self.sweeps:
            return []                          # a spectrum sweep takes 10 ms an average (parameter 502)
        self.sweeps += 1
        scenario = self.receiver.scenario
        out = []
        if (200, 0) in self.parameters and self.wanted(15):    # the tag the host waits for
            out.append((15, ints(3, int(self.p(200)))))
        make = {30: self.spectrum, 1024: self.channel_power, 350: self.gsm, 4301: self.umts,
                41: self.cdma, 9000: self.lte, 31400: self.iq, 31401: self.test,
                31406: self.pulse_count}.get(self.type)
        if self.type == 31400:                 # one capture for each start
            self.running = False
        if make:
            out += [(t, payload) for t, payload in make(scenario) if self.type == 31400 or self.wanted(t)]
        return out

    def noise(self, spread):
        """Measurement noise that shrinks with the number of averages (parameter 502)."""
        return random.gauss(0, spread / math.sqrt(max(self.p(502, 1), 1)))

    def spectrum(self, scenario):
        cf, span = self.p(13, 1e9), self.p(14, 20e6)
        bins = [scenario.power_at(cf - span / 2 + (i + 0.5) * span / 512, span / 512) + self.noise(1.0)
                for i in range(512)]
        words = [packed16(bins[i]) | packed16(bins[i + 1]) << 16 for i in range(0, 512, 2)]
        return [(0, struct.pack('<256I', *words))]

    def channel_power(self, scenario):
        count = int(self.p(18, len(self.values(3))))
        freqs = [self.p(3, 0.0, i) for i in range(count)]
        powers = []
        for f in freqs:
            c = scenario.carrier_at(f)
            powers.append((c.power if c else scenario.power_at(f, 1e6)) + self.noise(0.5))
        return [(0, struct.pack('<%dd' % count, *freqs))] + [
            (t, struct.pack('<%df' % count, *powers)) for t in (1, 2, 4, 8)]

    def gsm(self, scenario):
        start, stop = self.p(552), self.p(553)
        cells = sorted((c for c in scenario.carriers if c.tech == 'GSM' and start <= c.centre <= stop),
                       key=lambda c: -c.power)[:int(self.p(555, 10))]
        bch = b''.join(struct.pack('<dfi', c.centre, c.power, 0) for c in cells)
        bsic = b''.join(struct.pack('<dfifi', c.centre, c.power, (c.id // 10) << 3 | c.id % 10, 0.0, 0)
                        for c in cells) or struct.pack('<dfifi', start, scenario.power_at(start, 200e3), -1, 0.0, 0)
        return [(0, struct.pack('<f', self.sweeps)), (3, bch), (2, bch), (5, bsic), (4, bsic)]

    def umts(self, scenario):
        cf = self.p(13)
        io = scenario.power_at(cf, 3.84e6)
        out = [(0, struct.pack('<f', self.sweeps))]
        c = scenario.carrier_at(cf, ('UMTS',), 100e3)
        if c:
            ecio = db(0.1 * mw(c.power) * 3.84e6 / c.bandwidth) - io
            out.append((1, struct.pack('<f', self.noise(50.0))))
            out += [(t, struct.pack('<f', io)) for t in (2, 4, 7, 10)]
            out.append((5, struct.pack('<8f', ecio + 2, c.id // 8, ecio - 1, c.id, ecio, 0.0, ecio + 0.5, 0.2)))
            out.append((8, struct.pack('<i4f', c.id, ecio, 0.0, ecio + 0.5, 0.2)))
        else:
            out.append((5, struct.pack('<8f', -25, -1, -25, -1, -25, 0, -25, 0)))    # no code decoded (-1)
        return out

    def cdma(self, scenario):
        cf = self.p(13)
        tech = 'EVDO' if self.p(238) else 'CDMA'
        io = scenario.power_at(cf, 1.2288e6)
        out = [(0, struct.pack('<f', self.sweeps)), (9, struct.pack('<f', io))]
        c = scenario.carrier_at(cf, (tech,), 15e3)
        if c:
            ecio = db(0.15 * mw(c.power) * 1.2288e6 / c.bandwidth) - io
            out.append((1, struct.pack('<dd', c.centre, self.noise(20.0))))
            pilot = struct.pack('<5f', c.id, ecio, 1.0, 0.5, ecio + 0.5)
            out += [(3, pilot), (4, pilot)]
        else:
            out += [(3, struct.pack('<5f', -1, -25, 0, 0, -25))] * 2     # no pilot decoded (PN -1)
        return out

    def lte(self, scenario):
        cf = self.p(552)
        out = [(14, struct.pack('<d', cf))]
        c = scenario.carrier_at(cf, ('LTE',), 50e3)
        if not c:
            return out
        rb = c.bandwidth * 0.9 / 180e3
        rsrp = c.power - db(12 * rb)
        rssi = scenario.power_at(cf, c.bandwidth * 0.9)
        rsrq = db(rb) + rsrp - rssi
        cinr = rsrp - scenario.identity['noise'] - db(0.015)
        ants = b''.join(struct.pack('<5f', rsrp - 3 * a, rsrq, cinr - 3 * a, 0.3, 1.0) if a < c.antennas
                        else struct.pack('<5f', -999, -999, -999, 0, 0) for a in range(4))
        item = struct.pack('<dffifif', cf, c.power, 0.5, c.id % 3, c.power - 3, c.id, c.power - 4) + ants + bytes(16)
        out += [(1, item), (2, item)]
        out.append((6, struct.pack('<dif6f', cf, c.id, 0.5, rsrp, rsrp - 3, rsrq, rsrq, cinr, cinr - 3)))
        ports = bin(int(self.p(9003, 1))).count('1')     # RS power of each antenna port asked for
        out.append((4, struct.pack('<%df' % ports, *(rsrp - 3 * a if a < c.antennas else -999 for a in range(ports)))))
        if self.p(9004):                       # MIB/SIB decoding on
            mib = LTE_BANDWIDTH_CODES.get(c.bandwidth, 6) << 28 | 1 << 24 | (self.sweeps & 0x3FF) << 12
            out.append((3, ints(0, c.antennas, c.id, self.sweeps & 0x3FF) + struct.pack('<Ii', mib, 0)))
        stamp = float(int(time.time()) % 100000)
        serial = sum(scenario.identity['serial'].encode())
        for port in range(c.antennas):
            phase = (c.id + 29 * port * serial) % 360 * math.pi / 180     # differs by receiver and port
            amplitude = 10 ** ((cinr - 3 * port) / 20)                      # relative to the noise
            estimates = []
            for k in range(48):
                angle = phase + 0.05 * k * (port + 1)
                estimates += [amplitude * math.cos(angle), amplitude * math.sin(angle)]
            out.append((11, struct.pack('<fii', stamp, c.id, port) + struct.pack('<96f', *estimates)))
        return out

    def iq(self, scenario):
        cf, span, count = self.p(13, 1e9), self.p(14, 5e6), int(self.p(31400, 4096))
        rate = span * 1.28
        floor = mw(scenario.identity['noise']) * span / 1e6
        tones = [(c.centre - cf, mw(c.power) ** 0.5) for c in scenario.carriers if abs(c.centre - cf) < span / 2]
        scale = 16000 / max(sum(a for f, a in tones) + 3 * floor ** 0.5, 1e-12)
        samples = []
        for n in range(count):
            i = sum(a * math.cos(2 * math.pi * f * n / rate) for f, a in tones) + random.gauss(0, floor ** 0.5)
            q = sum(a * math.sin(2 * math.pi * f * n / rate) for f, a in tones) + random.gauss(0, floor ** 0.5)
            samples.append((int(i * scale) & 0xFFFF) | (int(q * scale) & 0xFFFF) << 16)
        out = [(15, ints(0) + struct.pack('<dffiiff', cf, span, rate, count, 0, 0.0, time.time() % 1000))]
        for start in range(0, count, 1000):
            chunk = samples[start:start + 1000]
            out.append((15, ints(1) + struct.pack('<%dI' % len(chunk), *chunk)))
        return out + [(15, ints(2))]

    def test(self, scenario):
        cf, span = self.p(13, 1e9), self.p(14, 10e6)
        in_span = [c for c in scenario.carriers if abs(c.centre - cf) < span / 2]
        strongest = max(in_span, key=lambda c: c.power, default=None)
        power = db(sum(mw(c.power) for c in in_span) + mw(scenario.identity['noise']) * span / 1e6)
        out = [(0, ints(1, 0, 0) + struct.pack('<dif', cf, int(span), power))]
        if strongest:
            out.append((0, ints(20) + struct.pack('<df', strongest.centre, strongest.power)))
        points = [scenario.power_at(cf - span / 2 + (i + 0.5) * span / 256, span / 256) for i in range(256)]
        return out + [(1, struct.pack('<256f', *points))]

    def pulse_count(self, scenario):
        """Pulses of the wheel sensor: one a metre travelled at the scenario's speed."""
        return [(1, struct.pack('<q', int(scenario.speed * (time.time() - self.started))))]


if __name__ == '__main__':
    args = sys.argv[1:]
    loader = '--loader' in args
    args = [a for a in args if a != '--loader']
    Receiver(Scenario(args[0]), loader).run()
