/*
 * Decodes a byte stream of framed control messages (STX, class, id, 4-byte little-endian length,
 * payload, ETX) and passes each complete message to the handler for its class. Those handlers keep
 * a table of receivers and their measurements and reply through an Io. handleData is a resumable
 * state machine: the decode state, class, id, length and payload buffer live in fields, so one
 * message may span any number of calls. Device and measurement handlers read Int32 and double
 * fields from the flipped little-endian payload and check the length and the entries in _devices.
 * Failures go back as class 4 messages through sendError, and an end-of-data message disposes
 * every receiver and ends the Io.
 */
package sg.com.pellevio.mrxapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.common.ByteStream;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.StringResponse;
import sg.com.pellevio.mrxapi.measurements.CNNumber;
import sg.com.pellevio.mrxapi.measurements.Measurement;

// Message layout (all numbers little endian):
//
//    +-------+----------+----------+----------+----------------------+-----+
//    | Byte  |   Byte   |   Byte   |  4 Bytes |    Length Bytes      | Byte|
//    +-------+----------+----------+----------+----------------------+-----+
//    |  STX  |  Class   |    Id    |  Length  |       Payload        | ETX |
//    +-------+----------+----------+----------+----------------------+-----+
//
//    STX = 0x02, ETX = 0x03
//
//    Command Class (CLASS=0)
//    =======================
//       X    Description            Payload
//       -    -----------            -------
//       1    Query PC Resources     None
//       2    Query Version          None
//       3    Start processing       Int32 Processing type
//       4    Stop processing        Int32 Processing type
//
//
//    Device Command Class (CLASS=1)
//    ==============================
//       X    Description             Payload
//       -    -----------             -------
//       1    Add Device              Int32 Device number
//                                    Int32 Port Number
//
//       2    Add Measurement         Int32 Device number
//                                    Int32 Measurement Type
//                                    Int32 Measurement Number
//
//       3    Delete Measurement      Int32 Device number
//                                    Int32 Measurement Number
//
//       4    Start Measurements      Int32 Device number
//
//       5    Stop Measurements       Int32 Device number
//
//       6    Set Device Parameter    Int32 Device number
//                                    Int32 Property
//                                    Double Value
//
//       7    Query Device Parameter  Int32 Device number
//                                    Int32 Property ID
//
//       8    Update FPGA             Int32 Device number
//                                    Int32 CMD (0 Abort, 1 Next, 2 Reload)
//
//       9    Delete Device           Int32 Device number
//
//
//    X	Device Property description
//    -	--------------------------
//    1	Model
//    2	Option
//    3	Serial Number
//    4	Date code
//    5	Revision No. (Back Board)
//    6	Revision No. (Front Board)
//    7	Revision No. (loaded FPGA)
//    8	Bands
//
//
//    Measurement command Class (CLASS=2)
//    ===================================
//       X     Description              Payload
//       -     -----------              -------
//       1     Set Parameter Real(s)    Int32 Device number
//                                      Int32 Measurement number
//                                      Int32 Parameter number
//                                      Double Value(s)...
//
//       2     Send Command             Int32 Device number
//                                      Int32 Measurement number
//                                      Int32 Command type
//
//       3     Set Result Mask          Int32 Device number
//                                      Int32 Measurement number
//                                      Int32 Result Mask
//
//       4     Set String Parameter     Int32 Device number
//                                      Int32 Measurement number
//                                      Int32 Parameter number
//                                      String bytes
//
//
//    Error Class (CLASS=4)
//    =====================
//       X     Description              Payload
//       -     -----------              -------
//       1     Error                    Int32 Device number
//                                      Int32 Measurement number
//                                      Int32 Error code
//
//    Measurement Error types
//    =======================
//       X     Description
//       --    ------------------------------------------------------------
//       100   Measurement command payload size is incorrect
//       101   Device not defined
//       102   Measurement not defined
//
//
//    End Of Data (CLASS=5)
//       Empty payload

public class StreamHandler
{
    private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.StreamHandler");

    /**
     * Values of the Class byte that handleData dispatches on; any other class is read in full and
     * then dropped without a reply.
     */
    private static final byte CMD         = (byte) 0;
    private static final byte DCMD        = (byte) 1;
    private static final byte MCMD        = (byte) 2;

    /**
     * Besides selecting handleEndOfData, this class value is what makes handleData return false
     * once its input is used up.
     */
    private static final byte EOD = (byte) 5;

    // The commands
    private static final byte ADD_DEVICE         = (byte) 1;
    /**
     * Ids are only unique within a class, so handleCommand switches on these same device-command
     * values for the command class, where id 1 lists ports and id 2 reports the version.
     */
    private static final byte ADD_MEASUREMENT    = (byte) 2;
    private static final byte DELETE_MEASUREMENT = (byte) 3;

    private static final byte START_MEASUREMENTS = (byte) 4;
    private static final byte STOP_MEASUREMENTS  = (byte) 5;

    private static final byte SET_DEVICE_PARAMETER = (byte) 6;
    private static final byte QUERY_DEVICE = (byte) 7;

    private static final byte FGPA_UPGRADE_COMMAND = (byte) 8;

    private static final byte DELETE_DEVICE = (byte) 9;

    // Measurement Commands
    private static final byte SET_MEASUREMENT_PARAMETER = (byte) 1;

    private static final byte MEASUREMENT_COMMAND = (byte) 2;

    // The FrameMask selects the result frames of the measurement.
    private static final byte SET_FRAMEMASK = (byte) 3;

    // The StringParameters Set a selected Meassurement Values to a string
    private static final byte SET_STRING_MEASUREMENT_PARAMETER = (byte) 4;

    /**
     * Framing bytes: a frame starts only after an STX, and its payload is only dispatched when an
     * ETX follows the announced number of bytes.
     */
    private static final byte STX = (byte) 2;
    private static final byte ETX = (byte) 3;

    /**
     * One state per field of the frame, with the 4-byte length split into four states so that a
     * length arriving across two buffers still assembles correctly.
     */
    private enum DecodeStates
    {
        START, CLASS, ID, LENGTH1, LENGTH2, LENGTH3, LENGTH4, PAYLOAD, END
    }

    /**
     * Kept between calls to handleData so that a partly received frame resumes where the previous
     * buffer ended.
     */
    private DecodeStates _state         = DecodeStates.START;
    /**
     * Static, so sendError, which is static, writes to the Io of whichever StreamHandler was
     * constructed last.
     */
    private static Io    _io;
    private byte         _class;
    private byte         _id;
    /**
     * Announced payload length, assembled from four little-endian bytes; the PAYLOAD state
     * compares the payload position against it to detect completion.
     */
    private int          _length;
    /**
     * Starts at 10 KiB and is replaced by a larger buffer in growPayload when a frame announces
     * more, so it keeps the largest capacity reached for later frames.
     */
    private ByteBuffer   _payload       = ByteBuffer
                                                .allocate(10 * 1024);

    /**
     * Created and disposed by command-class ids 3 and 4 when their payload carries device number
     * 9002; other device numbers leave it unchanged.
     */
    private CNNumber     cnNumber;

    SetFrameHandler      _setFrameHandler;

    /**
     * Pairs one receiver with its measurements keyed by measurement number; the map is what
     * rejects duplicate additions and finds measurements for delete and measurement commands.
     */
    protected class DeviceInfo
    {
        protected MrxReceiver           Receiver;
        protected Map<Integer,Measurement> Measurements = new HashMap<Integer,Measurement>(40);
    }

    /**
     * Forwards every frame reported to this listener to the client as a class 3, id 1 message
     * built from the frame's bytes; the measurement id is not sent.
     */
    protected class SetFrameHandler implements SetFrameEvent
    {
        Io _io;

        protected SetFrameHandler(Io io)
        {
            _io = io;
            // Registration goes through a static MrxReceiver method, so this listener is
            // registered for frames from MrxReceiver rather than from one receiver instance.
            MrxReceiver.addSetFrameListener(this);
        }

        @Override
        public void setFrame(int measurementId, FrameBase frame)
        {
            _io.sendData(ByteStream.Message.make((byte) 3,1,frame.toBytes()));
        }
    }

    /**
     * Device number to DeviceInfo; entries are added by device command 1, removed by device
     * command 9, and every device and measurement command looks its device up here first.
     */
    private Map<Integer,DeviceInfo> _devices = new HashMap<Integer,DeviceInfo>(5);

    StreamHandler(Io io)
    {
        logger.info("StreamHandler created.");
        _io = io;
        // _io must be assigned first because the SetFrameHandler keeps its own reference to the Io
        // it is given.
        _setFrameHandler = new SetFrameHandler(_io);
    }

    // Will return true as long as the END message is not received.
    protected boolean handleData(ByteBuffer data)
    {
        // Returns true while more frames are expected; it returns false only when the buffer is
        // used up and the last Class byte read was EOD, which after an end-of-data message is the
        // case.
        logger.info("handleData()");
        while (true) {
            if (!data.hasRemaining()) {
                if (_class != EOD) {
                    return true;
                 }
                return false;
            }
            switch (_state) {
                case START:
                {
                    // Bytes before an STX are skipped one at a time, which resynchronises the
                    // decoder after garbage or a rejected frame.
                    if (data.get() == STX) {
                        _state = DecodeStates.CLASS;
                    }
                }
                break;
                case CLASS:
                    _class = data.get();
                    _state = DecodeStates.ID;
                    break;
                case ID:
                    _id = data.get();
                    _state = DecodeStates.LENGTH1;
                    break;
                case LENGTH1:
                    // Masking with 0xFF stops sign extension; e.g. length bytes 0x10 0x27 0x00
                    // 0x00 give 16 + (0x27 << 8) = 16 + 9984 = 10000.
                    _length = (data.get() & 0x000000FF);
                    _state = DecodeStates.LENGTH2;
                    break;
                case LENGTH2:
                    _length += ((data.get() & 0x000000FF) << 8);
                    _state = DecodeStates.LENGTH3;
                    break;
                case LENGTH3:
                    _length += ((data.get() & 0x000000FF) << 16);
                    _state = DecodeStates.LENGTH4;
                    break;
                case LENGTH4:
                    _length += ((data.get() & 0x000000FF) << 24);
                    // A fourth byte with its top bit set makes the int negative, so the frame is
                    // dropped and the decoder goes back to hunting for STX.
                    if (_length < 0) {
                        logger.warning("Invalid message, negative payload length.");
                        _state = DecodeStates.START;
                        break;
                    }
                    // Order is reset on each frame so later getInt and getDouble calls read little
                    // endian; the limit is capped at capacity, and growPayload raises it when more
                    // bytes are due.
                    _payload.order(ByteOrder.LITTLE_ENDIAN).clear().limit(Math.min(_length, _payload.capacity()));
                    _state = DecodeStates.PAYLOAD;
                    break;
                case PAYLOAD:
                {
                    // The buffer is full but fewer than _length bytes are in it, so it is enlarged
                    // before copying; e.g. a 10000-byte payload fits the initial 10240 bytes and
                    // never grows.
                    if (!_payload.hasRemaining() && _payload.position() < _length) {
                        growPayload();
                    }
                    int copyCount = Math.min(_payload.remaining(), data.remaining());
                    int savedLimit = data.limit();
                    // Narrowing the source limit copies at most what the payload still has room
                    // for, because ByteBuffer.put(ByteBuffer) throws BufferOverflowException if
                    // the source holds more; remaining bytes stay in data for the next frame.
                    data.limit(data.position() + copyCount);
                    _payload.put(data);
                    data.limit(savedLimit);
                    // With a zero length this is already true on entry, so an empty payload moves
                    // straight to END without copying.
                    if (_payload.position() == _length) {
                        _state = DecodeStates.END;
                    }
                }
                break;
                case END:
                    if (data.get() == ETX) {
                        // Got a valid message, so handle it
                        _payload.flip();
                        switch (_class) {
                            case CMD:
                                handleCommand();
                                break;
                            case DCMD:
                                handleDeviceCommand();
                                break;
                            case MCMD:
                                handleMeasurementCommand();
                                break;
                            case EOD:
                                handleEndOfData();
                                break;
                        }
                        // Only a matching ETX returns to START; otherwise the state stays END and
                        // each following byte is tested as the ETX.
                        _state = DecodeStates.START;
                    }
                    else {
                        logger.warning("Invalid message, ETX not found in correct place.");
                    }
                    break;

                default:
            }
        }
    }

    // Enlarges the payload buffer as payload bytes arrive, up to the announced length.
    private void growPayload()
    {
        // Doubles capacity but never past the announced length; e.g. capacity 10240 and length
        // 30000 give 20480, then 30000 on the next growth, the long arithmetic avoiding int
        // overflow when doubling.
        int newCapacity = (int) Math.min((long) _length, 2L * _payload.capacity());
        // The new buffer needs its order set again because ByteBuffer.allocate returns a
        // big-endian buffer.
        ByteBuffer larger = ByteBuffer.allocate(newCapacity).order(ByteOrder.LITTLE_ENDIAN);
        // Flipping before the copy moves exactly the bytes received so far; the new buffer's
        // position then sits after them and its limit is its full capacity.
        _payload.flip();
        larger.put(_payload);
        _payload = larger;
    }

    private void handleCommand()
    {
        // Only the port-list branch builds this string.
        String sPortNames = "";

        switch (_id) {

        // Find the ports.
            case ADD_DEVICE:
            {
                List<String> ports = MrxReceiver.findReceiverPorts();

                Iterator<String> i = ports.iterator();
                while (i.hasNext()) {
                    // Joins the port names with commas; e.g. ports COM1 and COM3 give "COM1,COM3,"
                    // and the trailing comma is cut below, while an empty list stays an empty
                    // string.
                    sPortNames += (i.next() + ",");
                }
                if (sPortNames.length() > 0) {
                    sPortNames = sPortNames.substring(0, sPortNames.length() - 1);
                }

                StringResponse sr = new StringResponse(sPortNames);

                // The reply is raised as a frame event instead of sent directly, so it reaches the
                // client through the registered SetFrameHandler as a class 3 message.
                CommandFrame cf = new CommandFrame(0, 0, sr);

                cf.Command = (byte) 'K';

                MrxReceiver.fireSetFrameEvent(0, cf);

            }
            break;

            case ADD_MEASUREMENT:
            {
                // Id 2 replies with a version string built from AppVersion, tagged with command
                // '=' instead of 'K'.
                String version = "Branch: "
                        + AppVersion.tagOrBranchName()
                        + " Verion: "
                        + AppVersion.svnRevision();
                StringResponse sr = new StringResponse(version);

                CommandFrame cf = new CommandFrame(0, 0, sr);

                cf.Command = (byte) '=';

                MrxReceiver.fireSetFrameEvent(0, cf);
            }
            break;

            case DELETE_MEASUREMENT:
            {
                // Ids 3 and 4 need a payload of at least 4 bytes, since getInt throws
                // BufferUnderflowException otherwise.
                int cnDeviceNumber = _payload.getInt();
                switch (cnDeviceNumber)
                {
                case 9002:
                    cnNumber = new CNNumber();
                    break;
                default:
                    break;
                }
            }
            break;

            case START_MEASUREMENTS:
            {
                int cnDeviceNumber = _payload.getInt();
                switch (cnDeviceNumber)
                {
                case 9002:
                    // Disposes before dropping the reference; with no CNNumber present only the
                    // field is cleared.
                    if (cnNumber != null) {
                        cnNumber.dispose();
                    }
                    cnNumber = null;
                    break;
                default:
                    break;
                }
            }
            break;
        }
    }

    /**
     * Stops and disposes every receiver in _devices, then sends an empty EOD message and ends the
     * Io, so no further replies can follow on this Io.
     */
    public void handleEndOfData()
    {
        // Stop all measurements and dispose all receivers
        for (DeviceInfo deviceInfo : _devices.values()) {
            deviceInfo.Receiver.stopMeasurements();
            deviceInfo.Receiver.Dispose();
        }

        // Response with end of data
        _io.sendData(ByteStream.Message.make(EOD, 0, ByteBuffer.allocate(0)));
        _io.sendEnd();
    }

    private void handleDeviceCommand()
    {
        logger.info("handleDevicdCommand()");

        int errorCode = 0;
        // Every device command starts with the device number, read before any length check, so a
        // payload under 4 bytes makes getInt throw instead of producing an error reply.
        int deviceNum = _payload.getInt();
        // Stays -1 unless the command carries a measurement number, so errors from device-only
        // commands report measurement -1.
        int measNum = -1;

        switch (_id) {

            case ADD_DEVICE:
            {
                // Error codes follow one pattern: the tens digit is the command id, units 0 means
                // wrong payload length, 1 means unknown device, and 2 means a measurement that is
                // duplicated or missing.
                if (_length != 8) {
                    errorCode = 10;
                    break;
                }
                // Find the ports.
                int portNum = _payload.getInt();
                String portStr;
                // Negative port numbers select named ports (-1 automatic, -2 /dev/ttyUSB0, -3
                // LocalHost); any other value becomes a COM name, e.g. 4 gives "COM4".
                if (portNum == -1) {
                    portStr = "AUTO";
                }
                else if (portNum == -2) {
                    portStr = "/dev/ttyUSB0";
                }
                else if (portNum == -3) {
                    portStr = "LocalHost";
                }
                else {
                    portStr = "COM" + portNum;
                }

                // Checked after the port is decoded but before a receiver is built, so a duplicate
                // device number creates no second MrxReceiver.
                if (_devices.containsKey(deviceNum)) {
                    errorCode = 11;
                    break;
                }

                DeviceInfo device = new DeviceInfo();
                device.Receiver = new MrxReceiver(portStr, deviceNum);
                _devices.put(deviceNum, device);
            }
            break;

            case ADD_MEASUREMENT:
            {
                // Twelve bytes is three Int32 fields: device number, measurement type and
                // measurement number.
                if (_length != 12) {
                    errorCode = 20;
                    break;
                }
                // Both fields are read before the device check, so error 21 still reports the
                // requested measurement number.
                int measType = _payload.getInt();
                measNum = _payload.getInt();
                if (!_devices.containsKey(deviceNum)) {
                    errorCode = 21;
                    break;
                }
                DeviceInfo device = _devices.get(deviceNum);
                if (device.Measurements.containsKey(measNum)) {
                    errorCode = 22;
                    break;
                }
                // The receiver creates the measurement; it is recorded in the map only after
                // creation returns.
                Measurement meas = device.Receiver.addMeasurement(measType, measNum);
                device.Measurements.put(measNum, meas);
            }
            break;

            case DELETE_MEASUREMENT:
            {
                if (_length != 8)
                {
                    errorCode = 30;
                    break;
                }
                measNum = _payload.getInt();
                if (!_devices.containsKey(deviceNum))
                {
                    errorCode = 31;
                    break;
                }
                DeviceInfo device = _devices.get(deviceNum);
                if (!device.Measurements.containsKey(measNum))
                {
                    errorCode = 32;
                    break;
                }
                // Deleted from the receiver first and then from the map, so the map entry is still
                // present if the receiver call throws.
                Measurement meas = device.Measurements.get(measNum);
                device.Receiver.deleteMeasurement(meas);
                device.Measurements.remove(measNum);
            }
            break;

            case START_MEASUREMENTS:
            {
                if (_length != 4)
                {
                    errorCode = 40;
                    break;
                }
                if (!_devices.containsKey(deviceNum))
                {
                    errorCode = 41;
                    break;
                }
                DeviceInfo device = _devices.get(deviceNum);
                device.Receiver.startMeasurements();
            }
            break;

            case STOP_MEASUREMENTS:
            {
                if (_length != 4)
                {
                    errorCode = 50;
                    break;
                }
                if (!_devices.containsKey(deviceNum))
                {
                    errorCode = 51;
                    break;
                }
                DeviceInfo device = _devices.get(deviceNum);
                device.Receiver.stopMeasurements();
            }
            break;

            case SET_DEVICE_PARAMETER:
            {
                // Sixteen bytes is device number, property id (Int32 each) and an 8-byte double
                // value.
                if (_length != 16) {
                    errorCode = 60;
                    break;
                }
                if (!_devices.containsKey(deviceNum)) {
                    errorCode = 61;
                    break;
                }
                DeviceInfo device = _devices.get(deviceNum);
                int propertyType = _payload.getInt();
                double propertyValue = _payload.getDouble();
                device.Receiver.setProperty(propertyType, propertyValue);
            }
            break;

            case QUERY_DEVICE:
            {
                // There is no length check here; the property id is read directly, so a payload
                // shorter than 8 bytes throws.
                if (!_devices.containsKey(deviceNum)) {
                    errorCode = 71;
                    break;
                }
                int queryType = _payload.getInt();
                DeviceInfo device = _devices.get(deviceNum);
                int count = 0;
                // Wait for the receiver's command interface to become available
                while ((null == device.Receiver.command)) {
                    // An interrupt is only printed and the wait goes on, so interruption does not
                    // shorten the timeout.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (count++ > 10) {
                        return;
                    }
                }
                // Property ids 1 to 8 map to receiver queries whose return values are not used
                // here; any other id does nothing.
                switch (queryType)
                {
                case 1: /* Model */
                    device.Receiver.command.getModel();
                    break;
                case 2: /* Option */
                    device.Receiver.command.getOption();
                    break;
                case 3: /* SN */
                    device.Receiver.command.getSerialNumber();
                    break;
                case 4: /* Date code */
                    device.Receiver.command.getDateCode();
                    break;
                case 5: /* Revision no. (Backboard) */
                    device.Receiver.command.getBackRevision();
                    break;
                case 6: /* Revision no. (Frontboard) */
                    device.Receiver.command.getFronRevision();
                    break;
                case 7: /* Revision no. (loaded FPGA) */
                    device.Receiver.command.getFpgaRevision();
                    break;
                case 8:
                    device.Receiver.command.getBands();
                    break;
                }
            }
            break;

            case FGPA_UPGRADE_COMMAND:
            {
                if (!_devices.containsKey(deviceNum)) {
                    errorCode = 81;
                    break;
                }
                DeviceInfo device = _devices.get(deviceNum);
                int fpgaCommand = _payload.getInt();
                // Command 0 sets the abort flag and then sets the wait event, command 1 clears the
                // event and command 2 sets it; other values are ignored.
                switch (fpgaCommand) {
                    case 0: // Abort
                        device.Receiver._updateFpga._abort = true;
                        device.Receiver._updateFpga._waitForAnswer.set();
                        break;

                    case 1: // Next
                        device.Receiver._updateFpga._waitForAnswer.clear();
                        break;
                    case 2: // Reload
                        device.Receiver._updateFpga._waitForAnswer.set();
                        break;
                }
            }
            break;

            case DELETE_DEVICE:
            {
                if (_length != 4)
                {
                    errorCode = 70;
                    break;
                }
                if (!_devices.containsKey(deviceNum))
                {
                    errorCode = 71;
                    break;
                }
                // Removed from the table before disposal, so later commands for this number fail
                // with "device not defined" codes.
                DeviceInfo device = _devices.remove(deviceNum);
                device.Receiver.Dispose();

            }
            break;
            default:
                break;
        }
        // Successful commands send no reply from this method; only a nonzero code produces a class
        // 4 message.
        if (errorCode != 0 ) {
            sendError(deviceNum, measNum, errorCode);
        }

    }

    private void handleMeasurementCommand()
    {
        int errorCode = 0;
        // Device and measurement number come first in every measurement command and are checked
        // before the id is examined.
        int deviceNum = _payload.getInt();

        if (!_devices.containsKey(deviceNum)) {
            errorCode = 101;
            sendError(deviceNum,-1,errorCode);
            return;
        }
        DeviceInfo device = _devices.get(deviceNum);

        int measNum = _payload.getInt();
        if (!device.Measurements.containsKey(measNum)) {
            errorCode = 102;
            // An unknown measurement is reported with measurement number -1 rather than the number
            // received.
            sendError(deviceNum,-1,errorCode);
            return;
        }
        Measurement meas = device.Measurements.get(measNum);

        switch (_id) {
            case SET_MEASUREMENT_PARAMETER:
            {
                int paramType = _payload.getInt();
                // Counts what follows the 12 header bytes; it must be a positive multiple of 8,
                // e.g. a 28-byte payload leaves 16 bytes, which is two doubles.
                int paramLength = _payload.remaining();
                if (paramLength < 8) {
                    errorCode = 120;
                    logger.severe("Parameter error: " +
                                  deviceNum + " " +
                                  measNum + " " +
                                  paramType + " " +
                                  paramLength);
                    break;
                }
                if (paramLength % 8 != 0) {
                    errorCode = 121;
                    break;
                }
                int numParams = paramLength / 8;
                // A single value goes to the scalar setProperty overload; two or more are passed
                // together as an array.
                if (numParams == 1) {
                    double paramValue = _payload.getDouble();
                    meas.setProperty(paramType, paramValue);
                }
                else {
                    double[] paramValueList = new double[numParams];
                    for (int i = 0; i < numParams; i++) {
                        paramValueList[i] = _payload.getDouble();
                    }
                    meas.setProperty(paramType, paramValueList);
                }
            }
            break;

            case MEASUREMENT_COMMAND:
            {
                // Twelve bytes is device number, measurement number and command, each an Int32.
                if (_length != 12) {
                    errorCode = 100;
                    break;
                }
                int command = _payload.getInt();
                meas.sendCommand(command);
            }
            break;

            case SET_FRAMEMASK:
            {
                // Same layout as a measurement command, with the Int32 mask selecting which result
                // frames the measurement produces.
                if (_length != 12) {
                    errorCode = 110;
                    break;
                }
                int mask = _payload.getInt();
                meas.setResultMask(mask);
            }
            break;
            case SET_STRING_MEASUREMENT_PARAMETER:
            {
                int paramType = _payload.getInt();
                int paramLength = _payload.remaining();
                // At least one byte must follow the parameter number; the failure reuses error 120
                // from the real-valued case.
                if (paramLength < 1) {
                    errorCode = 120;
                    logger.severe("Parameter error: " +
                                  deviceNum + " " +
                                  measNum + " " +
                                  paramType + " " +
                                  paramLength);
                    break;
                }
                byte[] bytearr = new byte[_payload.remaining()];
                _payload.get(bytearr);
                // All remaining bytes are decoded with the platform's default charset; no
                // terminator is stripped.
                String s = new String(bytearr);
                meas.setProperty(paramType, s);
            }
            default:
        }
        if (errorCode != 0) {
            sendError(deviceNum, measNum, errorCode);
        }
    }

    protected static void sendError(int deviceNumber, int measNum, int errorCode)
    {
        // Payload is device number, measurement number and error code as little-endian Int32s;
        // flip sets position 0 and limit 12 before it is framed as a class 4, id 1 message.
        ByteBuffer payload = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        payload.putInt(deviceNumber).putInt(measNum).putInt(errorCode).flip();
        _io.sendData(ByteStream.Message.make((byte) 4, 1, payload));
    }
}
