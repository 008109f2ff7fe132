package sg.com.pellevio.common;

import java.nio.ByteBuffer;

/**
 * Expands 16-bit packed floats (1 sign bit, 4 exponent bits, 11 fraction bits) into IEEE 754
 * single-precision floats.
 */
public class AdsFpunpack {
  // AdsFpPackedToFloatConstants:
  private final static int PackedSignBitMask                = 0x8000;
  private final static int UnpackedSignBitEquals0           = 0;
  private final static int UnpackedSignBitEquals1           = 0x80000000;
  private final static int PackedExpMask                    = 0x7800;
  private final static int PackedExpShift                   = 11;
  private final static int NumUnpackedFracBits              = 23;
  private final static int PackedFracMask                   = 0x07FF;
  private final static int PackedToUnpackedSignBitShift     = 16;
  private final static int PackedToUnpackedFracMsbShift     = 12;
  private final static int PackedLowerFloatMask             = 0xFFFF;


  /**
   * <pre>
   * //  Converts a 16 bit packed floating point number into a 32 bit float.
   * //  The sign bit is the MSB, the next 4 bits are the exponent and the
   * //  remaining 11 bits are the fraction.
   * </pre>
   */

  private static float adsPfunpack(int packedFloat) {
    int x = (packedFloat & PackedSignBitMask) != 0 ? UnpackedSignBitEquals1: UnpackedSignBitEquals0; // insert sign bit into unpacked number

    // Process unsigned exponent and fraction fields
    if ((packedFloat & ~PackedSignBitMask) != 0) { // move exponent and fraction if NOT all zeros
      int unpackedFraction = (packedFloat & PackedFracMask) << PackedToUnpackedFracMsbShift; // convert 11 bit fraction into MSB at b22
      int unpackedExponent = (packedFloat & PackedExpMask) >>> PackedExpShift; // exponent field at b0
      // Adding 120 maps a packed exponent bias of 7 onto the float bias of 127. Example: 0x3C00
      // has exponent 7 and fraction 0x400, which become 127 and 0x400000, giving 1.5f.
      unpackedExponent += 120;                // rebias exponent for the 32 bit format
      unpackedExponent <<= NumUnpackedFracBits; // Move to b23
      x |= unpackedExponent | unpackedFraction;
    }

    // The int bits are reinterpreted as a float, not converted numerically.
    ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / 8);
    buffer.putInt(x);
    return buffer.getFloat(0);
  }


  /**
   * Each 4-byte int carries two packed values, low half first. packedFloats is consumed from its
   * position in its own byte order. unpackedFloats needs two slots per int, and the remaining
   * bytes must be a multiple of 4.
   */
  public static void adsPfunpack(ByteBuffer packedFloats, float[] unpackedFloats) {
    int i = 0;
    while (packedFloats.hasRemaining()) {
      int packedFloatPair = packedFloats.getInt();
      unpackedFloats[i++] = adsPfunpack(packedFloatPair & PackedLowerFloatMask);
      // The unsigned shift keeps sign-extension bits out, which would otherwise make the nonzero
      // test in adsPfunpack fire for a zero value.
      unpackedFloats[i++] = adsPfunpack(packedFloatPair >>> PackedToUnpackedSignBitShift);
    }
  }
}
