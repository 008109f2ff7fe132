/*
 * Connects to one measurement receiver on a serial port, or through ReceiverComLocal when the port
 * is "LOCALHOST", keeps the measurement objects in a table keyed by measurement id, and routes
 * incoming packets to them. The constructor finds or waits for the port, attaches a PacketHandler,
 * opens the link, then creates the command, GPS and message measurements. PacketHandler turns each
 * packet into frames and passes them to the static frame listeners, which all instances share.
 * Restart events, also static, start a background thread that closes the link, waits for the port
 * to return, reopens it, resends stored properties and restarts the measurements. Dispose undoes
 * the registration and closes the link.
 */
package sg.com.pellevio.mrxapi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import jssc.SerialPortList;

import sg.com.pellevio.common.Utils;
import sg.com.pellevio.common.WindowsRegistry;
import sg.com.pellevio.mrxapi.frames.ErrorFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.measurements.Cdma;
import sg.com.pellevio.mrxapi.measurements.ChannelPower;
import sg.com.pellevio.mrxapi.measurements.Command;
import sg.com.pellevio.mrxapi.measurements.Gps;
import sg.com.pellevio.mrxapi.measurements.Gsm;
import sg.com.pellevio.mrxapi.measurements.Iq;
import sg.com.pellevio.mrxapi.measurements.Lte;
import sg.com.pellevio.mrxapi.measurements.Measurement;
import sg.com.pellevio.mrxapi.measurements.Message;
import sg.com.pellevio.mrxapi.measurements.PulseCount;
import sg.com.pellevio.mrxapi.measurements.Spectrum;
import sg.com.pellevio.mrxapi.measurements.Test;
import sg.com.pellevio.mrxapi.measurements.Umts;
import sg.com.pellevio.mrxapi.measurements.Wifi;

public class MrxReceiver implements RestartEvent
{
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.MrxReceiver");
	public Integer K1DateCode;

	/**
	 * Type codes accepted by addMeasurement; the GPS, MESSAGE and COMMAND codes are protected
	 * because init creates those measurements itself. Codes without a case in addMeasurement's
	 * switch make it return null.
	 */
	public final class MeasurementTypes
	{
		public static final int WIFI = 20;
		public static final int SPECTRUM = 30;
		public static final int CDMA = 41;
		public static final int GSM_BCH = 350;
		public static final int UMTS = 4301;
		public static final int TD_S_CDMA = 4302;
		public static final int CHANNEL_POWER = 1024;
		public static final int LTE = 9000;
		public static final int LTE_TDD = 9001;
		public static final int LTE_CN = 9002;
		public static final int IQ = 31400;
		public static final int TEST = 31401;
		protected static final int GPS = 31402;
		protected static final int MESSAGE = 31403;
		protected static final int COMMAND = 31404;
		public static final int PULSE_COUNT = 31406;
	}

	/**
	 * Shared by all instances: the port-only constructor takes its current value and then
	 * increments it, so the first such receiver gets id 1 and the next gets 2. Explicit ids passed
	 * to the other constructor do not advance it.
	 */
	private static int _deviceIdGenerator = 1;
	public int deviceId;
	public boolean opened;
	public Command command;
	/**
	 * Hashtable, so null ids or values are rejected and a second measurement with an existing id
	 * replaces the first.
	 */
	private final Map<Integer, Measurement> _measurements = new Hashtable<Integer, Measurement>(40);
	/**
	 * Last value given to setProperty per property type, kept so the restart thread can send it
	 * again.
	 */
	protected Map<Integer, Double> _deviceProperties = new Hashtable<Integer, Double>(10);
	public ReceiverCom _receiver;
	private PacketHandler _packetHandler;
	protected DeviceIndoor _indoorDevice;
	public UpdateFirmware _updateFirmware;
	private boolean _restarting = false;
	/**
	 * Stays empty until a port is chosen; the AUTO search loops while it is empty.
	 */
	private String _portName = "";
	private Gps _gps;

	/**
	 * Lazily created on first add and shared by every receiver, so each listener gets frames and
	 * restarts from all devices.
	 */
	protected static Vector<SetFrameEvent> _setFrame_listeners;
	protected static Vector<RestartEvent> _restart_listeners;

	public MrxReceiver(String port)
	{
		init(port, _deviceIdGenerator++);
	}

	public MrxReceiver(String port, int id)
	{
		init(port, id);
	}

	private void init(String port, int id)
	{
		deviceId = id;
		// AUTO scans at most 60 times, one second apart, taking the first listed port where either
		// firmware probe answers. A port found on the first pass is used at once; one found on a
		// later pass gets a 10 second wait first.
		if (port.toUpperCase().equals("AUTO"))
		{
			int portFindCount = 0;
			while (_portName.isEmpty())
			{
				if (portFindCount++ >= 60)
				{
					logger.severe("No receiver port found!");
					fireSetFrameEvent(new ErrorFrame(deviceId, 0, Errors.NO_RECEIVER_FOUND));
					opened = false;
					return;
				}
				List<String> ports = findReceiverPorts();
				for (String portName : ports)
				{
					if (ReceiverCom.isK1Running(portName) || ReceiverCom.isK2Running(portName))
					{
						_portName = portName;
						break;
					}
				}
				if (_portName.isEmpty())
				{
					logger.info("No receiver found, trying again.");
					fireSetFrameEvent(new ErrorFrame(deviceId, 0, Errors.NO_RECEIVER_FOUND));
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						logger.severe("Sleep interrupted: " + e.getMessage());
					}
				}
				else
				{
					if (portFindCount > 1)
					{
						try
						{
							logger.info("Port found, waiting for loader to boot.");
							Thread.sleep(10000);
						}
						catch (InterruptedException e)
						{
							logger.severe("Sleep interrupted: " + e.getMessage());
						}
					}
				}
			}
		}
		else
		{
			_portName = port;
		}

		// Even a named or auto-found port must appear in the scan list. The first scan happens
		// before the loop; the check fails once the counter reaches 60. A 10 second wait follows
		// only if the loop ran at least twice.
		if (!_portName.toUpperCase().equals("LOCALHOST"))
		{
			List<String> ports = findReceiverPorts();
			int portFindCount = 0;
			while (!ports.contains(_portName))
			{
				logger.info("No receiver found on port " + _portName);
				fireSetFrameEvent(new ErrorFrame(deviceId, 0, Errors.NO_RECEIVER_FOUND_TRYING));
				ports = findReceiverPorts();
				if (portFindCount++ == 60)
				{
					logger.severe("No receiver port found!");
					fireSetFrameEvent(new ErrorFrame(deviceId, 0, Errors.NO_RECEIVER_FOUND));
					opened = false;
					return;
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					logger.severe("Sleep interrupted: " + e.getMessage());
				}
			}

			if (portFindCount > 1)
			{
				try
				{
					logger.info("Port found, waiting for loader to boot.");
					Thread.sleep(10000);
				}
				catch (InterruptedException e)
				{
					logger.severe("Sleep interrupted: " + e.getMessage());
				}
			}
			_receiver = new ReceiverCom(_portName, deviceId);
		}
		else
		{
			_receiver = new ReceiverComLocal(_portName, deviceId);
		}

		_packetHandler = new PacketHandler();
		// The handler is attached before open so that packets arriving right after the port opens
		// are already dispatched.
		_receiver._receiver.addListener(_packetHandler);

		// On failure, init returns with no measurements created and no restart listener
		// registered.
		opened = _receiver.open();

		if (opened)
		{
			fireSetFrameEvent(new ErrorFrame(deviceId, 0, Errors.NO_ERROR));

			command = (Command) addMeasurement(MeasurementTypes.COMMAND);
			// GPS must exist before either Message is built, because both Message constructions
			// take _gps.
			_gps = (Gps) addMeasurement(MeasurementTypes.GPS);
			Measurement measurement = new Message(_receiver, -1, _gps);
			_measurements.put(measurement.measurementId, measurement);
			addMeasurement(MeasurementTypes.MESSAGE);
			_indoorDevice = new DeviceIndoor(this);

			Iterator<Integer> i = _deviceProperties.keySet().iterator();
			while (i.hasNext())
			{
				int type = i.next();
				double value = _deviceProperties.get(type);
				_receiver.sendDriverParameter(type, value);
			}

			// Local connections get no firmware updater, no GPS initialisation and no restart
			// handling.
			if (!_portName.toUpperCase().equals("LOCALHOST"))
			{
				_updateFirmware = new UpdateFirmware(this);
				_gps.initGps();

				// Registered only after a successful open on a port the restart can find again in
				// the port scan. Dispose removes it again.
				addRestartListener(this);
			}
		}
		else
		{
			return;
		}
	}

	public void Dispose()
	{
		deleteRestartListener(this);
		// Works on a copy of the values because deleteMeasurement removes entries from the table
		// during the loop.
		Measurement[] measurementArray = new Measurement[_measurements.size()];
		measurementArray = _measurements.values().toArray(measurementArray);
		for (int i = 0; i < measurementArray.length; i++)
		{
			measurementArray[i].stopMeasurement();
			deleteMeasurement(measurementArray[i]);
		}
		// _receiver stays null when the AUTO search gives up, so this check keeps Dispose usable
		// after a failed init.
		if (_receiver != null)
		{
			_receiver._receiver.deleteListener(_packetHandler);
			_receiver.close();
		}
	}

	public static List<String> findReceiverPorts()
	{
		// Chooses the scan by whether the os.name property contains "Win"; every other system uses
		// the /dev/ttyUSB scan.
		String os = System.getProperty("os.name");
		if (os.contains("Win"))
		{
			return findWindowsPorts();
		}
		else
		{
			return findUxPorts();
		}
	}

	private static List<String> findUxPorts()
	{
		// Checks only whether /dev/ttyUSB0 to /dev/ttyUSB4 exist, in that order, so at most five
		// names come back.
		ArrayList<String> ports = new ArrayList<String>(5);
		String uxDev = "/dev/ttyUSB";
		for (int i = 0; i < 5; i++)
		{
			String uxPort = uxDev + i;
			File uxFile = new File(uxPort);
			if (uxFile.exists())
			{
				ports.add(uxPort);
			}
		}
		return ports;
	}

	private static List<String> findWindowsPorts()
	{
		// Reads the FTDIBUS registry key, whose output lines are treated as subkey paths. It walks
		// each device key and each instance under it, then reads the instance's PortName. A name
		// is kept only if jssc also lists it, and only once; for example, if jssc lists COM3 and
		// COM4 and two instances report COM4, the result is [COM4].
		ArrayList<String> ftdiPorts = new ArrayList<String>(8);
		String[] portArray = SerialPortList.getPortNames();
		ArrayList<String> ports = new ArrayList<String>(Arrays.asList(portArray));
		String location = "HKLM\\SYSTEM\\CurrentControlSet\\Enum\\FTDIBUS";
		String key = "";
		String result = WindowsRegistry.readRegistry(location, key);
		String[] results = result.split("\r\n");
		for (String s : results)
		{
			if (!s.isEmpty())
			{
				location = s;
				key = "";
				result = WindowsRegistry.readRegistry(location, key);
				String[] results2 = result.split("\r\n");
				for (String s2 : results2)
				{
					if (!s2.isEmpty())
					{
						location = s2 + "\\Device Parameters";
						key = "PortName";
						result = WindowsRegistry.readRegistry(location, key);
						if (ports.contains(result) && !ftdiPorts.contains(result))
						{
							ftdiPorts.add(result);
						}
					}
				}
			}
		}
		return ftdiPorts;
	}

	public Measurement addMeasurement(int measType)
	{
		// Measurement number -1 is passed through to the measurement constructor.
		return addMeasurement(measType, -1);
	}

	public Measurement addMeasurement(int measType, int measNum)
	{
		Measurement measurement = null;
		switch (measType)
		{
		case MeasurementTypes.WIFI:
			measurement = new Wifi(_receiver, measNum);
			break;
		case MeasurementTypes.SPECTRUM:
			measurement = new Spectrum(_receiver, measNum);
			break;
		case MeasurementTypes.CDMA:
			measurement = new Cdma(_receiver, measNum);
			break;
		case MeasurementTypes.GSM_BCH:
			measurement = new Gsm(_receiver, measNum);
			break;
		case MeasurementTypes.UMTS:
			measurement = new Umts(_receiver, measNum);
			break;
		case MeasurementTypes.CHANNEL_POWER:
			measurement = new ChannelPower(_receiver, measNum);
			break;
		case MeasurementTypes.LTE:
			measurement = new Lte(_receiver, measNum);
			break;
		case MeasurementTypes.IQ:
			measurement = new Iq(_receiver, measNum);
			break;
		case MeasurementTypes.TEST:
			measurement = new Test(_receiver, measNum);
			break;
		case MeasurementTypes.GPS:
			measurement = new Gps(_receiver, measNum);
			break;
		case MeasurementTypes.MESSAGE:
			measurement = new Message(_receiver, measNum, _gps);
			break;
		case MeasurementTypes.COMMAND:
			measurement = new Command(_receiver, measNum);
			break;
		case MeasurementTypes.PULSE_COUNT:
			measurement = new PulseCount(_receiver, measNum);
			break;
		}
		// For an unknown type nothing is stored and null is returned, so callers must check the
		// result.
		if (measurement == null)
		{
			logger.severe("Invalid measurement asked for!");
		}
		else
		{
			_measurements.put(measurement.measurementId, measurement);
		}
		return measurement;
	}

	public void deleteMeasurement(Measurement meas)
	{
		_measurements.remove(meas.measurementId);
		// Gps, Message and Command exist only in this table, so no delete is sent to the device
		// for them; Gps also has its own stop.
		if (!(meas instanceof Gps) && !(meas instanceof Message) && !(meas instanceof Command))
		{
			_receiver.deleteMeasurement(meas.MeasurementId());
		}
		if (meas instanceof Gps)
		{
			Gps gps = (Gps) meas;
			gps.stop();
		}
	}

	public void startMeasurements()
	{
		// Iterates every entry, including the command, GPS and message measurements created in
		// init.
		Iterator<Measurement> mi = _measurements.values().iterator();
		while (mi.hasNext())
		{
			mi.next().startMeasurement();
		}
	}

	public void stopMeasurements()
	{
		Iterator<Measurement> mi = _measurements.values().iterator();
		while (mi.hasNext())
		{
			mi.next().stopMeasurement();
		}
	}

	public void setProperty(int type, double value)
	{
		// The raw value is stored before any cast, so a restart resends the same value; for
		// example, type 5 with 2.7 sends 2 but keeps 2.7.
		_deviceProperties.put(type, value);

		// Property 263 is sent as a double, all others as integers
		if (type == 263)
		{
			_receiver.sendDriverParameter(type, value);
		}
		else
		{
			_receiver.sendDriverParameter(type, (int) value);
		}
	}

	private class PacketHandler implements PacketEvent
	{
		@Override
		public void setPacket(Packet packet)
		{
			// Args with 0xf00 set carry the full id, others carry it above the low nibble
			int measurementId = ((packet.Arg & 0xf00) == 0xf00) ? packet.Arg : packet.Arg >>> 4;
			// Packets for ids not in the table are dropped without a log entry.
			if (_measurements.keySet().contains(measurementId))
			{
				Measurement measurement = _measurements.get(measurementId);
				if (measurement != null)
				{
					List<FrameBase> frames = measurement.handlePacket(packet);
					// A null list means the packet produced no frames; null entries inside the
					// list are skipped as well.
					if (frames == null)
					{
						return;
					}
					Iterator<FrameBase> i = frames.iterator();
					while (i.hasNext())
					{
						FrameBase frame = i.next();
						if (frame != null)
						{
							MrxReceiver.fireSetFrameEvent(frame);
						}
					}
					return;
				}
				logger.warning("GetPackets: Measurement: " + packet.Arg + " not found.");
			}
		}
	}

	public static void addSetFrameListener(SetFrameEvent listener)
	{
		if (_setFrame_listeners == null)
		{
			_setFrame_listeners = new Vector<SetFrameEvent>();
		}
		// Adding the same listener twice makes it receive each frame twice; a delete removes one
		// occurrence.
		_setFrame_listeners.addElement(listener);
	}

	public static void deleteSetFrameListener(SetFrameEvent listener)
	{
		if (_setFrame_listeners != null && _setFrame_listeners.contains(listener))
		{
			_setFrame_listeners.remove(listener);
		}
	}

	public static void fireSetFrameEvent(FrameBase frame)
	{
		if (_setFrame_listeners != null && !_setFrame_listeners.isEmpty())
		{
			Enumeration<SetFrameEvent> listeners = _setFrame_listeners.elements();
			while (listeners.hasMoreElements())
			{
				SetFrameEvent e = listeners.nextElement();
				e.setFrame(frame);
			}
		}
	}

	protected static void addRestartListener(RestartEvent listener)
	{
		if (_restart_listeners == null)
		{
			_restart_listeners = new Vector<RestartEvent>();
		}
		_restart_listeners.addElement(listener);
	}

	protected static void deleteRestartListener(RestartEvent listener)
	{
		if (_restart_listeners != null && _restart_listeners.contains(listener))
		{
			_restart_listeners.remove(listener);
		}
	}

	/**
	 * Calls restart on every registered receiver, not only on the device that triggered the event.
	 */
	protected static void fireRestartEvent()
	{
		if (_restart_listeners != null && !_restart_listeners.isEmpty())
		{
			Enumeration<RestartEvent> listeners = _restart_listeners.elements();
			while (listeners.hasMoreElements())
			{
				RestartEvent e = listeners.nextElement();
				e.restart();
			}
		}
	}

	@Override
	public void restart()
	{
		// The flag stays set until the restart thread finishes a reopen, so overlapping events
		// start only one thread.
		if (_restarting)
		{
			logger.info("Skipping multiple restarts.");
			return;
		}
		_restarting = true;

		(new RestartThread()).start();
	}

	private class RestartThread extends Thread
	{
		@Override
		public void run()
		{
			logger.info("Restart thread started.");
			Thread.currentThread().setName("Restart");
			// Tells the frame listeners the device is down, then stops GPS and closes the link
			// before polling.
			fireSetFrameEvent(new ErrorFrame(deviceId, 0, Errors.RECEIVER_INTERRUPTED));
			logger.info("Restart: close");
			_gps.stop();
			_receiver.close();

			logger.info("Restart: wait for port");
			// Polls once a second with no limit. _restarting is cleared only after a successful
			// reopen, so while the port stays absent or fails to open every later restart() is
			// skipped.
			while (true)
			{
				List<String> ports = findReceiverPorts();
				if (ports.contains(_portName))
				{
					logger.info("Found port: " + ports.get(0));
					Utils.pause(10.0);
					logger.info("Restart: open");
					if (!_receiver.open())
					{
						// A failed open goes straight back to scanning without the one second
						// sleep, so each retry waits only for the pause above.
						continue;
					}
					// Stops whatever the device was running before GPS, the properties and the
					// measurements are sent again.
					_receiver.stopAll();

					try
					{
						Thread.sleep(2000L);
					}
					catch (InterruptedException e)
					{
					}

					logger.info("Restart: initGps");
					_gps.initGps();

					logger.info("Restart: resend device properties");
					Iterator<Integer> i = _deviceProperties.keySet().iterator();
					while (i.hasNext())
					{
						int type = i.next();
						double value = _deviceProperties.get(type);
						// Goes through setProperty so each type gets the same double or integer
						// handling as the original call; putting an existing key does not change
						// the table's structure, so the iteration continues.
						setProperty(type, value);
					}

					command.getDateCode();

					logger.info("Restart: restart measurements");
					Iterator<Measurement> measIter = _measurements.values().iterator();
					while (measIter.hasNext())
					{
						Measurement measurement = measIter.next();
						// Every other measurement in the table is reset and started on the device,
						// whether or not it was running before the restart.
						if (!(measurement instanceof Message) && !(measurement instanceof Gps)
								&& !(measurement instanceof Command))
						{
							logger.info("Restart: Reset measurement " + measurement.MeasurementId());
							measurement.resetMeasurement();
							_receiver.startMeasurement(measurement.MeasurementId());
						}
					}

					_restarting = false;
					return;
				}
				try
				{
					Thread.sleep(1000);
					logger.info("Waiting for Port: " + _portName);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
