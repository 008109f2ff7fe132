/*
 * Stand-in for the receiver's local driver library (libK2Win), not the real driver.
 *
 * vdOpenDriver starts the receiver stand-in (stubs/receiver/mrx_receiver.py, or $MRX_RECEIVER)
 * as a child process on the scenario in $MRX_SCENARIO. Each call becomes a framed packet on the
 * child's stdin, as the serial link would carry it, and everything the child sends comes back
 * through the vdSetPacket callback in whole 32-bit words: one receiver simulation, not two.
 *
 * Build: gcc -shared -fPIC -o libK2Win.so K2Win.c -lpthread (stubs/k2win/build.sh)
 */
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define START 0x45534302u
#define END 0x4553430Du
#define ESC 0x4553431Bu
#define MEASUREMENTMGR 0xF04
#define COMMANAGER 0xF05

typedef int (*SetPacket_t)(int nWords, int32_t *data);

static SetPacket_t callback;
static pid_t child;
static int to_child = -1, from_child = -1;
static pthread_t reader;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static uint16_t sequence;
static int data_measurement;

static uint32_t crc32(const uint8_t *p, size_t n) {
	uint32_t crc = 0xFFFFFFFFu;
	while (n--) {
		crc ^= *p++;
		for (int k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xEDB88320u & -(crc & 1));
	}
	return ~crc;
}

static uint32_t word_at(const uint8_t *p) {
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static void put_word(uint8_t *p, uint32_t w) {
	for (int i = 0; i < 4; i++)
		p[i] = w >> (8 * i);
}

static int delimiter(const uint8_t *p) {
	uint32_t w = word_at(p);
	return w == START || w == END || w == ESC;
}

/* Puts ESC before each word whose bytes would show a delimiter to the receiving parser, which
   tests every 4-byte window once it holds 4 bytes of the packet (as mrx_receiver.py does). */
static size_t escape(const uint8_t *body, size_t len, uint8_t *out) {
	size_t n = 0, count = 0;
	for (size_t i = 0; i < len; i += 4) {
		size_t held = count;
		int hit = 0;
		for (int j = 0; j < 4; j++) {
			uint8_t seq[7];
			int m = 0;
			for (size_t k = n >= 3 ? n - 3 : 0; k < n; k++)
				seq[m++] = out[k];
			for (int k = 0; k <= j; k++)
				seq[m++] = body[i + k];
			if (++held >= 4 && m >= 4 && delimiter(seq + m - 4))
				hit = 1;
			if (held == 7)
				held -= 4;
		}
		if (hit) {
			put_word(out + n, ESC);
			n += 4;
		}
		memcpy(out + n, body + i, 4);
		n += 4;
		count = hit ? 0 : held;
	}
	return n;
}

/* START, header, payload, END, CRC-32 of header and payload. */
static void send_packet(int arg, const void *payload, size_t len) {
	size_t size = 4 + (len + 3) / 4 * 4;
	uint8_t *body = calloc(size, 1), *out = malloc(8 + size * 2 + 8);
	pthread_mutex_lock(&lock);
	put_word(body, sequence++ | (uint32_t) arg << 16);
	memcpy(body + 4, payload, len);
	put_word(out, START);
	size_t n = 4 + escape(body, size, out + 4);
	put_word(out + n, END);
	put_word(out + n + 4, crc32(body, size));
	n += 8;
	if (to_child >= 0 && write(to_child, out, n) < 0)
		to_child = -1;
	pthread_mutex_unlock(&lock);
	free(body);
	free(out);
}

static void measurement_command(int id, int32_t command) {
	int32_t payload[2] = {id, command};
	send_packet(MEASUREMENTMGR, payload, sizeof payload);
}

/* Hands the child's bytes to the callback in whole words, keeping any remainder. */
static void *read_child(void *unused) {
	uint8_t buffer[8192];
	size_t kept = 0;
	ssize_t got;
	(void) unused;
	while ((got = read(from_child, buffer + kept, sizeof buffer - kept)) > 0) {
		kept += got;
		size_t words = kept / 4;
		if (words && callback)
			callback((int) words, (int32_t *) buffer);
		memmove(buffer, buffer + words * 4, kept - words * 4);
		kept -= words * 4;
	}
	return NULL;
}

void vdSetPacket(SetPacket_t setPacket) {
	callback = setPacket;
}

void vdOpenDriver(void) {
	int in[2], out[2];
	const char *receiver = getenv("MRX_RECEIVER") ? getenv("MRX_RECEIVER") : "stubs/receiver/mrx_receiver.py";
	const char *scenario = getenv("MRX_SCENARIO") ? getenv("MRX_SCENARIO") : "stubs/receiver/scenario.txt";
	if (child > 0 || pipe(in) || pipe(out))
		return;
	child = fork();
	if (child == 0) {
		dup2(in[0], 0);
		dup2(out[1], 1);
		close(in[1]);
		close(out[0]);
		execlp("python3", "python3", "-u", receiver, scenario, (char *) NULL);
		_exit(127);
	}
	close(in[0]);
	close(out[1]);
	to_child = in[1];
	from_child = out[0];
	sequence = 0;
	pthread_create(&reader, NULL, read_child, NULL);
}

void vdCloseDriver(void) {
	if (child <= 0)
		return;
	close(to_child);
	to_child = -1;
	kill(child, SIGTERM);
	waitpid(child, NULL, 0);
	pthread_join(reader, NULL);
	close(from_child);
	child = 0;
}

double vdDateCode(void) { return 0; }
int vdAddMeasurement(int type, int id) {
	int32_t payload[3] = {id, 0, type};
	send_packet(MEASUREMENTMGR, payload, sizeof payload);
	return 1;
}
int vdStartMeasurement(int id) { measurement_command(id, 1); return 1; }
int vdStopMeasurement(int id) { measurement_command(id, 2); return 1; }
int vdPauseMeasurement(int id) { measurement_command(id, 4); return 1; }
int vdSingleSweepMeasurement(int id) { measurement_command(id, 5); return 1; }
int vdDeleteMeasurement(int id) { measurement_command(id, 6); return 1; }

int vdSetFrameMask(int id, int mask) {
	int32_t payload[3] = {id, 8, mask};
	send_packet(MEASUREMENTMGR, payload, sizeof payload);
	return 1;
}

void vdSetMeasurementParameter2(int id, int parameter, int index, double value) {
	uint8_t payload[28];
	int32_t head[5] = {id, 3, parameter, index, 2};
	memcpy(payload, head, sizeof head);
	memcpy(payload + 20, &value, 8);
	send_packet(MEASUREMENTMGR, payload, sizeof payload);
}

void vdSetMeasurementParameter(int id, int parameter, int index, const double *value) {
	vdSetMeasurementParameter2(id, parameter, index, *value);
}

int vdSetDriverParameter2(int parameter, double value) {
	uint8_t payload[16];
	int32_t head[2] = {15, parameter};
	memcpy(payload, head, sizeof head);
	memcpy(payload + 8, &value, 8);
	send_packet(COMMANAGER, payload, sizeof payload);
	return 1;
}

int vdSetDriverParameter(int parameter, const double *value) {
	return vdSetDriverParameter2(parameter, *value);
}

/* The identity reaches the host as command replies through the callback, not here. */
int vdGetSerialNumber(char *buffer, int length) { if (length > 0) buffer[0] = 0; return 0; }
int vdGetModel(char *buffer, int length) { if (length > 0) buffer[0] = 0; return 0; }
int vdGetOption(char *buffer, int length) { if (length > 0) buffer[0] = 0; return 0; }

void vdReceiveDataHeader(int id, double frequency, double rate, double gain, double time) {
	uint8_t payload[40];
	int32_t head[2] = {id, 40};
	double values[4] = {frequency, rate, gain, time};
	data_measurement = id;
	memcpy(payload, head, sizeof head);
	memcpy(payload + 8, values, sizeof values);
	send_packet(MEASUREMENTMGR, payload, sizeof payload);
}

void vdReceiveData(int id, const int32_t *data, int count) {
	int32_t *payload = malloc((2 + count) * 4);
	payload[0] = id;
	payload[1] = 41;
	memcpy(payload + 2, data, count * 4);
	send_packet(MEASUREMENTMGR, payload, (2 + count) * 4);
	free(payload);
}

void vdReceiveDataEnd(void) {
	measurement_command(data_measurement, 42);
}
