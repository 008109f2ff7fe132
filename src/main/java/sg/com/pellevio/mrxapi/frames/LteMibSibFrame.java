/*
 * Holds a MIB value and a list of SIB blocks for one cell and frame. createInstance parses the
 * packet: each block starts with one packed header word, and a zero word ends the list. toBytes
 * and fromBytes use a different, unpacked layout with an explicit block count and three separate
 * ints per block header, and the two mirror each other. toString writes one CSV row with every
 * block flattened after the fixed fields.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LteMibSibFrame extends FrameBase {
    public int AntennaeNum;
    public int CellId;
    public int FrameNum;
    public int Mib;

    /**
     * Sibs is null until createInstance or fromBytes sets it. toString and toBytes read its length
     * directly.
     */
    public SibBlock[] Sibs;

    /**
     * SibBlock is an inner, non-static class, so each block is created through an enclosing frame
     * instance, as in mibSibFrame.new SibBlock().
     */
    public final class SibBlock {
        public int SubFrameNum;
        public int NumSibBits;
        public int NumSibBitWords;
        public int[] SibBits;
    }

    public LteMibSibFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    /**
     * Creates a new frame instance from packet data. The SIB list ends with a
     * zero header. Returns null if the data runs out before that.
     */
    public static LteMibSibFrame createInstance(int deviceId, int measId,
            ByteBuffer data) {
        LteMibSibFrame mibSibFrame = new LteMibSibFrame(deviceId, measId);
        mibSibFrame.AntennaeNum = data.getInt();
        mibSibFrame.CellId = data.getInt();
        mibSibFrame.FrameNum = data.getInt();
        mibSibFrame.Mib = data.getInt();
        List<SibBlock> sibList = new ArrayList<LteMibSibFrame.SibBlock>(5);

        int sibHeader = data.getInt();
        while (sibHeader != 0) {
            // The header holds the subframe in the top 8 bits, the bit count in the middle 16 and
            // the word count in the low 8. For example, 0x0300A005 gives subframe 3, 160 bits and
            // 5 words.
            int subFramNum = sibHeader >>> 24;
            int numSibBits = (sibHeader >>> 8) & 0xFFFF;
            int numWords = sibHeader & 0xFF;

            SibBlock sibBlock = mibSibFrame.new SibBlock();
            sibBlock.SubFrameNum = subFramNum;
            sibBlock.NumSibBits = numSibBits;
            sibBlock.NumSibBitWords = numWords;

            sibBlock.SibBits = new int[numWords];
            for (int i = 0; i < numWords; i++) {
                // Running out inside a block, or before the next header, returns null. The four
                // fixed ints read before the loop throw BufferUnderflowException instead.
                if (data.hasRemaining()) {
                    sibBlock.SibBits[i] = data.getInt();
                } else {
                    return null;
                }
            }

            sibList.add(sibBlock);
            if (data.hasRemaining()) {
                sibHeader = data.getInt();
            } else {
                return null;
            }
        }
        mibSibFrame.Sibs = new SibBlock[sibList.size()];
        int i = 0;
        for (SibBlock s : sibList) {
            mibSibFrame.Sibs[i++] = s;
        }
        return mibSibFrame;
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("An Num");
        sb.append(",CellId");
        sb.append(",Frame Num");
        sb.append(",Mib");
        sb.append(",NumSibs");
        sb.append(",SubFrameNum[0]");
        sb.append(",NumSibBits[0]");
        sb.append(",NumSibBitWords[0]");
        sb.append(",SibBits[0]");
        sb.append(",...");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.AntennaeNum).append(",");
        sb.append(this.CellId).append(",");
        sb.append(this.FrameNum).append(",");
        // Mib is printed as at least six hex digits, and each block's words are joined as 8-digit
        // hex with no separator.
        sb.append(String.format("%06x", this.Mib)).append(",");
        sb.append(this.Sibs.length).append(",");
        for (int i = 0; i < this.Sibs.length; i++) {
            SibBlock sibBlock = this.Sibs[i];
            sb.append(sibBlock.SubFrameNum).append(",");
            sb.append(sibBlock.NumSibBits).append(",");
            sb.append(sibBlock.NumSibBitWords).append(",");
            for (int index = 0; index < sibBlock.SibBits.length; index++) {
                sb.append(String.format("%08x", sibBlock.SibBits[index]));
            }
            // A literal 00000000 field follows each block's words.
            sb.append(",00000000").append(",");
        }
        // This drops the trailing comma; with no blocks, that is the comma after the block count.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        int messageLength = (4 * 4);
        messageLength += 4; // NumSibs
        int numSibs = this.Sibs.length;

        for (int i = 0; i < numSibs; i++) {
            SibBlock sibBlock = this.Sibs[i];
            // Each block needs 12 header bytes plus 4 per word, so one block of 5 words gives 20 +
            // 12 + 20 = 52 bytes. NumSibBitWords, not SibBits.length, sets both the size and the
            // write loop, so the two must agree.
            messageLength += 3 * 4 + sibBlock.NumSibBitWords * 4;
        }

        ByteBuffer buf = getBuffer(messageLength);

        buf.putInt(this.AntennaeNum);
        buf.putInt(this.CellId);
        buf.putInt(this.FrameNum);
        buf.putInt(this.Mib);
        buf.putInt(numSibs);
        for (int i = 0; i < numSibs; i++) {
            SibBlock sibBlock = this.Sibs[i];
            buf.putInt(sibBlock.SubFrameNum);
            buf.putInt(sibBlock.NumSibBits);
            buf.putInt(sibBlock.NumSibBitWords);
            for (int y = 0; y < sibBlock.NumSibBitWords; y++) {
                buf.putInt(sibBlock.SibBits[y]);
            }
        }
        buf.flip();
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        this.AntennaeNum = data.getInt();
        this.CellId = data.getInt();
        this.FrameNum = data.getInt();
        this.Mib = data.getInt();
        int numSibs = data.getInt();
        // Each block needs at least 12 bytes, so a count larger than remaining/12 cannot fit and
        // throws before the array is allocated.
        if (numSibs > data.remaining() / 12) {
            throw new BufferUnderflowException();
        }
        this.Sibs = new SibBlock[numSibs];
        for (int i = 0; i < numSibs; i++) {
            SibBlock sibBlock = new SibBlock();
            sibBlock.SubFrameNum = data.getInt();
            sibBlock.NumSibBits = data.getInt();
            sibBlock.NumSibBitWords = data.getInt();
            // The word count is checked against the bytes left before the word array is allocated.
            if (sibBlock.NumSibBitWords > data.remaining() / 4) {
                throw new BufferUnderflowException();
            }
            sibBlock.SibBits = new int[sibBlock.NumSibBitWords];
            for (int y = 0; y < sibBlock.NumSibBitWords; y++) {
                sibBlock.SibBits[y] = data.getInt();
            }
            this.Sibs[i] = sibBlock;
        }
    }

    @Override
    public int frameType() {
        return FRAME_LTE_MIB_SIB;
    }

}
