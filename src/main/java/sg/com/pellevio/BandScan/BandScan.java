/*
 * Lets an outside caller run the application. The constructor stores the init file path for
 * MainForm, start runs MainForm.main on a new thread named runBandScan, and stop clears
 * MainForm.AppRunning, the flag that the running loops poll. The constructor must run before start
 * so that IniFile is set.
 */
package sg.com.pellevio.BandScan;

public class BandScan 
{
	public static boolean BandScanRunning = true;
	public static String LogDir = "";
	public static String MasterRX = null;
	
	public BandScan(String initFile)
	{
		// A null path is stored as an empty string.
		if (initFile == null) initFile = "";
		MainForm.IniFile = initFile;	}

	public  void start () {
		System.out.println("BandScan started from external source using file " + MainForm.IniFile);
		final RunBandScan runBandScan = new RunBandScan();
		// Returns at once; the scan continues on the new thread.
		runBandScan.start();	
		
	}
	
	public  void stop () {
		System.out.println("BandScan Stopping");
		MainForm.theStatus.StatusSetText("BandScan Stopping");
		// Only clears the flag; it neither interrupts nor waits for the scan thread.
		MainForm.AppRunning = false;
		System.out.println("AppRunning on stop "+MainForm.AppRunning);
	}
	
	private class RunBandScan extends Thread 
	{
		@Override
		public void run()
		{
			Thread.currentThread().setName("runBandScan");
			MainForm.main(null);
		}

 	}
	
}
