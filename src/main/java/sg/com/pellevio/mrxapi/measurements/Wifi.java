package sg.com.pellevio.mrxapi.measurements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.WifiFrame;

/**
 * The Wifi measurement.
 * <p>
 * Periodically scans for wireless networks using the operating system's tools.
 *
 */
public class Wifi extends Measurement
{
	private Thread  wifiThread;
	private boolean continueProcessing = true;
	
	/**
	 * Initializes a new instance of the Wifi class.
	 *
	 * @param receiver  The parent receiver instance.
	 * @param measNum   The measurement id assigned to this measurement.
	 */
	public Wifi(ReceiverCom receiver, int measNum)
    {
		super(receiver, measNum);
    }

	@Override
    public void run()
    {
		// The scan loop runs on its own thread, named after the measurement id.
		Thread.currentThread().setName("Wifi:" + measurementId);
		
        while (continueProcessing)
        {
        	// The scan period is re-read on every pass, so changes take effect on the next scan.
        	// Missing or non-positive values fall back to 1 second.
        	double timePeriod = 1.0;
        	
        	// Property 43 holds the scan period in seconds.
        	if (_measurementProperties.containsKey(TIME_PERIOD_KEY))
        	{
        		timePeriod = getPropertyDouble(TIME_PERIOD_KEY);
        		
        		if (timePeriod <= 0)
        		{
        			timePeriod = 1.0;
        		}
        	}
        	
        	LogWifiFrame();
        	
        	try
            {
        		// When a stop was requested during the scan, sleeping is skipped so that
        		// stopMeasurement's join returns sooner.
        		if (continueProcessing)
        		{
        			// The period is in seconds, e.g. 2.5 sleeps 2500 ms.
        			Thread.sleep((long)(timePeriod * 1000.0));
        		}
            }
            catch (InterruptedException e)
            {
	            // An interrupt only cuts the sleep short; the loop ends only when
	            // continueProcessing is cleared.
	            e.printStackTrace();
            }
        }
    }
	
	private void LogWifiFrame()
	{
		String os = System.getProperty("os.name");

		if (os.contains("Win"))
		{
			LogWinWifiFrame();
		}
		else
		{
			LogLinuxWifiFrame();
		}
	}

	private void LogLinuxWifiFrame()
    {
	    try
        {
	        // Scans interface wlan1 and parses the output line by line; lineValue is only the
	        // second space-separated token.
	        Process process = Runtime.getRuntime().exec("iw wlan1 scan");
	        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));	
	        
	        // read the output from the command
	        String line = stdInput.readLine();
	        WifiFrame wifiFrame = new WifiFrame(_receiver._deviceId, measurementId);
	        WifiFrame.Entry entry = wifiFrame.new Entry();
	        
	        while (line != null)
	        {
	        	String[] tokens = line.split(" ");

	        	String lineKey = tokens[0].trim();
	        	String lineValue = "";
	        	
	        	if (tokens.length > 1)
	        	{
	        		if (tokens[1] != null)
	        		{
	        			lineValue = tokens[1].trim();
	        		}
	        	}
	        	
	        	// A new BSS line closes the current entry, but only once a channel has been parsed
	        	// for it. The SSID is carried into the next entry.
	        	if ((entry.Channel >= 0) && lineKey.equals("BSS"))
	        	{
	        		wifiFrame.Entries.add(entry);
	        		String SsidSave = entry.Ssid;
	        		entry = wifiFrame.new Entry();
	        		entry.Ssid = SsidSave;
	        	}
	        	
	        	if (lineKey.equals("SSID:"))
	        	{
	        		entry.Ssid = (lineValue == null) ? "": lineValue;
	        	}
	        	else if (lineKey.equals("BSS"))
	        	{
	        		entry.MacAddress = lineValue;
	        	}
	        	else if (lineKey.equals("signal:"))
	        	{
	        		// sample format "-100.00 dBm"
	        		entry.SignalLevel = Double.parseDouble(lineValue);
	        		// Maps -100 dBm to 0 and -50 dBm to 1, e.g. -75 dBm gives 0.5; values outside
	        		// that range are clamped.
	        		entry.SignalPercent = (entry.SignalLevel + 100.0) / 50.0;
	        		
	        		// No way to get total number of bars or scale maximum so get a good representation.
	        		if (entry.SignalPercent > 1.0)
	        		{
	        			entry.SignalPercent = 1.0;
	        		}
	        		else if (entry.SignalPercent < 0.0)
	        		{
	        			entry.SignalPercent = 0.0;
	        		}
	        	}
	        	else if ((tokens.length == 5) && tokens[3].equals("channel:"))
	        	{
	        		// sample line "* primary channel: 44, HT"
	        		entry.Channel = Integer.parseInt(tokens[4]);
	        	}
	        	else if (lineKey.equalsIgnoreCase("freq:"))
	        	{
	        		entry.Frequency = Double.parseDouble(lineValue);
	        	}

	        	line = stdInput.readLine();
	        }
	        
	        // Keep the last network of the output as well.
	        if (entry.Channel >= 0)
	        {
	        	wifiFrame.Entries.add(entry);
	        }
	        
	        // Tell listeners we have updated data.
			MrxReceiver.fireSetFrameEvent(wifiFrame);
        }
        catch (IOException e)
        {
	        e.printStackTrace();
        }
    }
	
	private void LogWinWifiFrame()
	{
	    try
        {
	        // Lines are split on ':', so lineValue is only the text between the first and second
	        // colon.
	        Process process = Runtime.getRuntime().exec("netsh wlan show networks mode=Bssid");
	        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));	
	        
	        // read the output from the command
	        String line = stdInput.readLine();
	        WifiFrame wifiFrame = new WifiFrame(_receiver._deviceId, measurementId);
	        WifiFrame.Entry entry = wifiFrame.new Entry();
	        
	        while (line != null)
	        {
	        	String[] tokens = line.split(":");

	        	String lineKey = tokens[0].trim();
	        	String lineValue = "";
	        	
	        	if (tokens.length > 1)
	        	{
	        		if (tokens[1] != null)
	        		{
	        			lineValue = tokens[1].trim();
	        		}
	        	}
	        	
	        	// A new SSID or BSSID line closes the current entry once it has a channel. The
	        	// SSID is copied forward, so each BSSID listed under one SSID gets that name.
	        	if ((entry.Channel >= 0) && (lineKey.startsWith("SSID ") || lineKey.startsWith("BSSID ")))
	        	{
	        		wifiFrame.Entries.add(entry);
	        		String SsidSave = entry.Ssid;
	        		entry = wifiFrame.new Entry();
	        		entry.Ssid = SsidSave;
	        	}
	        	
	        	// check on startswith "ssid" and "bssid" because there is a the totals of SSID and BSSID found at top.
	        	if (lineKey.startsWith("SSID "))
	        	{
	        		entry.Ssid = (lineValue == null) ? "": lineValue;
	        	}
	        	else if (lineKey.startsWith("BSSID"))
	        	{
	        		// MAC addresses contain colons, so the value is rebuilt from everything after
	        		// the first colon rather than taken from tokens[1].
	        		int firstColon = line.indexOf(":");
	        		lineValue = line.substring(firstColon + 1).trim();
	        		entry.MacAddress = lineValue;
	        	}
	        	else if (lineKey.equals("Signal"))
	        	{
	        		// sample format "100%" - truncate the '%'
	        		lineValue = lineValue.substring(0, lineValue.length() - 1);
	        		// Inverse of the Linux mapping, e.g. "80%" gives 0.8 and a level of -100 + 40
	        		// = -60 dBm.
	        		entry.SignalPercent = Double.parseDouble(lineValue) / 100.0;
	        		entry.SignalLevel = -100.0 + (entry.SignalPercent * 50.0); // No way to get dBm from Windows
	        	}
	        	else if (lineKey.equals("Channel"))
	        	{
	        		// sample line "Channel      : 1"
	        		entry.Channel = Integer.parseInt(lineValue);
	        	}

	        	line = stdInput.readLine();
	        }
	        
	        // Keep the last network of the output as well.
	        if (entry.Channel >= 0)
	        {
	        	wifiFrame.Entries.add(entry);
	        }
	        
	        // Tell listeners we have updated data.
			MrxReceiver.fireSetFrameEvent(wifiFrame);
        }
        catch (IOException e)
        {
	        e.printStackTrace();
        }
	}

	/**
	 * Scanning runs locally with operating system tools, so no measurement is created on the
	 * receiver.
	 */
	@Override
    protected void createMeasurement(int type)
    {
		
    }
	
	@Override
    public void resetMeasurement()
    {
    	
    }

	@Override
    public void startMeasurement()
    {
		// Starts only one scan thread; further calls while it runs do nothing.
		if (wifiThread == null)
		{
			wifiThread = new Thread(this);
			continueProcessing = true;
			wifiThread.start();
		}
    }

	@Override
    public void stopMeasurement()
    {
		if (wifiThread != null)
		{
			// Clearing the flag lets the loop finish its current pass. The join can wait up to one
			// scan plus one period.
			continueProcessing = false;
			try
            {
	            wifiThread.join();
            }
            catch (InterruptedException e)
            {
	            e.printStackTrace();
            }
			// Cleared so a later startMeasurement can create a new thread.
			wifiThread = null;
		}
    }

	@Override
    public void sendCommand(int command)
    {
	    
    }

	@Override
    public List<FrameBase> handlePacket(Packet packet)
    {
	    return null;
    }

	@Override
    public void setResultMask(int resultMask)
    {
	    
    }

	@Override
    public void setProperty(int type, double value)
    {
	    _measurementProperties.put(type, value);		// kept here only: run() reads the scan period (43)
    }

	@Override
    public void setProperty(int type, double[] value)
    {
	    
    }

	@Override
    public void setProperty(int type, boolean value)
    {
	    
    }

	@Override
    public void setProperty(int type, String value)
    {
	    
    }
	
}
