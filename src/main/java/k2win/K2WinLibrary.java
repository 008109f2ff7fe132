/*
 * Binds Java calls to the native K2Win library through BridJ, with the C runtime and the stdcall
 * convention on every function. Measurements are created, started, paused, stopped and deleted by
 * an integer identifier. Parameters go in either as a raw pointer or as a double. Each public
 * method that takes a Pointer unwraps it with Pointer.getPeer and forwards the bare address to a
 * protected native overload of the same name that takes a long.
 */
package k2win;

import org.bridj.BridJ;
import org.bridj.CRuntime;
import org.bridj.Callback;
import org.bridj.Pointer;
import org.bridj.ann.Convention;
import org.bridj.ann.Library;
import org.bridj.ann.Ptr;

@Library("K2Win") 
@org.bridj.ann.Runtime(CRuntime.class)
public class K2WinLibrary {
	static{
		// Called with no arguments, BridJ.register binds the native methods of the enclosing class
		// to the library named in @Library. Being a static initializer, it runs once, before the
		// first call to any method here.
		BridJ.register();
	}
	
	/**
	 * Not referenced by any member of this class.
	 */
	public static final int MAX_PATH = 260;
	/**
	 * Native code calls back into Java through apply, using stdcall to match the exported
	 * functions. A Pointer to an instance is handed over by vdSetPacket, and the int that apply
	 * returns goes back to the native caller.
	 */
	public static abstract class SetPacket_t extends Callback<SetPacket_t > {
		@Convention(Convention.Style.StdCall)
		public abstract int apply(int msgType, Pointer<Integer > data);
	};
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static void vdOpenDriver();
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static void vdCloseDriver();
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static double vdDateCode();
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdStartMeasurement(int measurementIdentifier);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdSingleSweepMeasurement(int measurementIdentifier);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdStopMeasurement(int measurementIdentifier);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdPauseMeasurement(int measurementIdentifier);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdAddMeasurement(int measurementIdentifier, int valueIndex);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdDeleteMeasurement(int measurementIdentifier);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public static void vdSetMeasurementParameter(int measurementIdentifier, int parameterIdentifier, int valueIndex, Pointer value) {
		// Only the numeric address reaches the native function; the Pointer's type and bounds stay
		// on the Java side. Every Pointer wrapper below has this same unwrap-and-forward shape.
		vdSetMeasurementParameter(measurementIdentifier, parameterIdentifier, valueIndex, Pointer.getPeer(value));
	}
	/// Library: K2Win
	@Convention(Convention.Style.StdCall)
    protected native static void vdSetMeasurementParameter(int measurementIdentifier, int parameterIdentifier, int valueIndex, @org.bridj.ann.Ptr long value);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static void vdSetMeasurementParameter2(int measurementIdentifier, int parameterIdentifier, int valueIndex, double value);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdSetFrameMask(int frameIdentifier, int filterFlag);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public static boolean vdSetDriverParameter(int parameterIdentifier, Pointer value) {
		return vdSetDriverParameter(parameterIdentifier, Pointer.getPeer(value));
	}
	/// Library: K2Win
	@Convention(Convention.Style.StdCall)
    protected native static boolean vdSetDriverParameter(int parameterIdentifier, @org.bridj.ann.Ptr long value);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static boolean vdSetDriverParameter2(int parameterIdentifier, double value);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public static int vdGetSerialNumber(Pointer<Byte > szBuff, int iStrMaxLen) {
		// The native side receives only the buffer's address, so the length it works with comes
		// solely from iStrMaxLen and not from the size of szBuff. vdGetModel and vdGetOption
		// follow the same contract.
		return vdGetSerialNumber(Pointer.getPeer(szBuff), iStrMaxLen);
	}
	/// Library: K2Win
	@Convention(Convention.Style.StdCall)
    protected native static int vdGetSerialNumber(@org.bridj.ann.Ptr long szBuff, int iStrMaxLen);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public static int vdGetModel(Pointer<Byte > szBuff, int iStrMaxLen) {
		return vdGetModel(Pointer.getPeer(szBuff), iStrMaxLen);
	}
	/// Library: K2Win
	@Convention(Convention.Style.StdCall)
    protected native static int vdGetModel(@org.bridj.ann.Ptr long szBuff, int iStrMaxLen);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public static int vdGetOption(Pointer<Byte > szBuff, int iStrMaxLen) {
		return vdGetOption(Pointer.getPeer(szBuff), iStrMaxLen);
	}
	/// Library: K2Win
	@Convention(Convention.Style.StdCall)
    protected native static int vdGetOption(@org.bridj.ann.Ptr long szBuff, int iStrMaxLen);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static void vdReceiveDataHeader(int measurementIdentifier, double value, double value2, double value3, double value4);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public static void vdReceiveData(int measurementIdentifier, Pointer<Integer > pData, int iArrLen) {
		// As with the string getters, the only length passed on is iArrLen; pData's own extent is
		// not sent.
		vdReceiveData(measurementIdentifier, Pointer.getPeer(pData), iArrLen);
	}
	/// Library: K2Win
	@Convention(Convention.Style.StdCall)
    protected native static void vdReceiveData(int measurementIdentifier, @org.bridj.ann.Ptr long pData, int iArrLen);
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public native static void vdReceiveDataEnd();
	/// Library: K2Win
	@Convention(Convention.Style.StdCall) 
	public static void vdSetPacket(Pointer<K2WinLibrary.SetPacket_t > SetPacket) {
		// Passes the address held by SetPacket, a Pointer to a SetPacket_t callback, to the native
		// registration function.
		vdSetPacket(Pointer.getPeer(SetPacket));
	}
	/// Library: K2Win
	@Convention(Convention.Style.StdCall)
    protected native static void vdSetPacket(@org.bridj.ann.Ptr long SetPacket);
}
