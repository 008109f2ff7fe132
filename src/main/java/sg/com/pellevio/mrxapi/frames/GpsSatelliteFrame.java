/*
 * Holds a variable-length list of per-satellite triples (Svid, Cno, Quality) in three parallel
 * byte arrays indexed 0..N-1, and renders it as CSV headers, a CSV row, or a compact binary
 * record. The binary layout is a short count followed by three bytes per satellite, in the order
 * fromBytes reads them back. N drives every loop, so each array must hold at least N entries
 * before headers, toString or toBytes is called.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class GpsSatelliteFrame extends FrameBase
    {
        public short N;
        public byte[] Svid;
        public byte[] Cno;
        public byte[] Quality;

        public GpsSatelliteFrame(int deviceId, int measurementId) {
            super(deviceId, measurementId);
        }

        public String headers() {
            CsvString csv = new CsvString();
            csv.append("N");
            String iStr;
            for (int i=0; i<N; i++) {
                iStr = "[" + Integer.toString(i) + "]";
                csv.append("Svid", iStr).append("Cno", iStr).append("Quality", iStr);
            }
            return csv.toString();
        }

        public String toString() {
            CsvString csv = new CsvString();
            csv.separator(", ");
            csv.append(N);
            for (int i=0; i<N; i++) {
                csv.append(Svid[i]).append(Cno[i]).append(Quality[i]);
            }
            return csv.toString();
        }
        public ByteBuffer toBytes() {
            // Two bytes for the count plus three per satellite, so N = 4 needs 14 bytes.
            ByteBuffer byteArray = getBuffer(2 + 3*N);
            byteArray.putShort(N);
            for (int i=0; i<N; i++) {
                byteArray.put(Svid[i]);
                byteArray.put(Cno[i]);
                byteArray.put(Quality[i]);
            }
            // Flip so the caller reads from position 0 up to the last byte written.
            byteArray.flip();
            return byteArray;
        }

        public void fromBytes(ByteBuffer data) {
            // All three arrays are replaced with arrays sized from the stored count, and a
            // negative count makes the allocation throw NegativeArraySizeException.
            N = data.getShort();
            Svid = new byte[N];
            Cno = new byte[N];
            Quality = new byte[N];
            for(int i = 0; i < N; i++) {
                Svid[i] = data.get();
                Cno[i] = data.get();
                Quality[i] = data.get();
            }
        }

        @Override
        public int frameType() {
            return FRAME_GPS_SATELLITE;
        }
    }
