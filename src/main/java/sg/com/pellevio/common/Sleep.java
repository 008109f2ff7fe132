/*
 * Blocks the current thread for mS milliseconds; an interrupt just ends the wait early.
 */
package sg.com.pellevio.common;

public class Sleep {
	public static void sleep(int mS) { 
		try { Thread.sleep(mS); } catch (InterruptedException ex) {}
	}
}
