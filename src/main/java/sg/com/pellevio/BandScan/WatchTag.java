/*
 * Runs a loop that waits on a semaphore and latches Changed when a wait returns true; ClearChanged
 * resets both.
 */
package sg.com.pellevio.BandScan;

import sg.com.pellevio.common.BoolSem;

public class WatchTag implements Runnable
{

	public boolean Changed;
	public BoolSem _WaitForPropertyChange = new BoolSem();
	public boolean KeepRunning;
	
	public WatchTag ()
	{
		Changed = false;
	} // WatchTag()


	public void ClearChanged()
	{
		_WaitForPropertyChange.clear();
		Changed = false;
	} // ClearChanged
	
	public void run() 
	{
		// KeepRunning starts false, so it must be set before run begins or the loop ends at once.
		while (KeepRunning)
		{
			if (_WaitForPropertyChange.boolWait(200L))
				Changed = true;
		}
		
	}

}
