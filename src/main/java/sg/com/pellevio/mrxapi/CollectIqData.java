/*
 * Streams 32-bit complex samples from a CF2 file to a receiver without changing them, and loops
 * back to the start when too few remain. open() walks the file's sections in order: it logs the
 * description and takes frequency, sampling rate, timestamp and gain from the snapshot info. It
 * stops at the data section, leaving the reader at the first sample. rewind() and close() drop the
 * reader, so the next call parses the file again from the start. time(), sendData and position
 * share the sample index _position, which maps to byte _dataStart plus four bytes per sample.
 */
package sg.com.pellevio.mrxapi;

import java.io.IOException;
import java.util.logging.Logger;

import sg.com.pellevio.common.CF2Reader;

public class CollectIqData implements ICollectData {

    private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.CollectIqData");
    //==========================================================================
    // protected members
    //==========================================================================
    
    protected String _fileName;
    protected ReceiverCom _receiver;
    protected int _requestingMeasId;
    /**
     * Byte offset of sample 0, which is the reader position just after the data section's format
     * and length fields.
     */
    protected long _dataStart;
    /**
     * Sample count: the data section's byte length divided by 4.
     */
    protected long _dataLength;
    protected long _position;
        
    protected double _centerFrequency;
    protected double _samplingRate;
    protected double _hardwareGain;
    protected double _timeStamp;
    
    //==========================================================================
    // private members
    //==========================================================================

    private CF2Reader _cf2;
    /**
     * Holds exactly one chunk of 1024 four-byte samples.
     */
    private byte[] _sendBuffer = new byte[4096];

    //==========================================================================
    // public member functions
    //==========================================================================

    public CollectIqData(String fileName,
                         int measurementId,
                         ReceiverCom receiver) {
        _fileName = fileName;
        _requestingMeasId = measurementId;
        _receiver = receiver;        
    }
    
    @Override
    public boolean singleCollect() { return false; }
    
    @Override
    public double time() {
        open();
        // Example: timestamp 2.0, position 4000 and rate 2000 give 4.0 seconds.
        return _timeStamp + _position / _samplingRate;
    }
    
    @Override
    public void time(double value) {
        open();
        // Example: timestamp 2.0, value 2.5 and rate 2000 give position 1000 and a reader offset
        // of _dataStart plus 4000.
        _position = Math.round((value - _timeStamp) * _samplingRate);
        _cf2.position(_dataStart + _position * 4);
    }
    
    @Override
    public void rewind() { close(); }    
    
    @Override
    public void sendData(int requestedSamples, double advanceBy) {
        logger.info("Enter sendIqData().");
        
        try {
            // check for time wrap and adjust appropriately
            long samplesRemaining = _dataLength - _position;
            // Closing when short makes the open() below restart at sample 0, so playback loops.
            if (samplesRemaining < requestedSamples) {
                logger.info("close()");               
                close();
            }

            // make sure we are open
            open();

            /* Update time stamp in sample data message to match rewind or advance
             * executed by previous takeStream call.
             */
            double thisTimeStamp = _timeStamp + _position / _samplingRate;
            // Wraps the header time into [0, 2) seconds for non-negative times; for example, 5.25
            // becomes 1.25.
            thisTimeStamp = thisTimeStamp % 2.0;

            // send the data header
            _receiver.sendDataHeader( _requestingMeasId,
                                      _centerFrequency, _samplingRate,
                                      _hardwareGain, thisTimeStamp);

            // The advance below is measured from this point, not from the end of the block.
            long startPosition = _position;
            
            // now send data in chunks suitable for network packets
            int samplesToSend = requestedSamples;
            while(samplesToSend > 0) {
                int numThisSend = samplesToSend > 1024 ? 1024 : samplesToSend;
                int bytesThisSend = numThisSend * 4;

                // read IQ samples to file buffer
                _cf2.raf.read(_sendBuffer, 0, bytesThisSend);
                _position += numThisSend;
                
                // send the data to the requester
                _receiver.sendData(_requestingMeasId,
                                   _sendBuffer,
                                   bytesThisSend);
             
                samplesToSend -= numThisSend;
            }

            // send the end of data reponse
            _receiver.sendDataEnd(_requestingMeasId);

            logger.info("Samples left: " + (_dataLength - _position));
                
            // This always repositions, even for a zero request; with a rate of 1,000,000 and
            // advanceBy 0.01, the next block starts 10,000 samples after this one began.
            long newPosition = startPosition + Math.round(advanceBy * _samplingRate);
            this.position(newPosition);
            
        } catch( Exception ex ) {
            // On any failure, for example a reader left null by a failed open, the reader is
            // dropped so the next request starts over from the file.
            close();
            logger.severe("Exception: " + ex.getMessage());
        }
    }
    
    public void position(long value) {
        _position = value;
        _cf2.position(_dataStart + _position * 4);
    }
    
    @Override
    public boolean haveData(int requestedSamples) {
        long samplesRemaining = _dataLength - _position;
        // Example: with 10,000 samples and the position at 9000, a request for 1024 cannot be
        // served.
        if (samplesRemaining >= requestedSamples)
           return true;
        else
            return false;

    }
    
    @Override
    public void close() {
        if(_cf2 != null) {
            _cf2.close();
            _cf2 = null;
        }
    }
    
    private void open() {
        // If the reader is already open, the current position is kept.
        if(_cf2 != null) return;
        _cf2 = new CF2Reader();
        if (!_cf2.open(_fileName)) {
            logger.severe("Unable to open file " + _fileName);
            _cf2 = null;
            return;
        }
        
        // walk the CF2 sections until the data section is reached
        while (_cf2.getSection()) {
            int sectionId = _cf2.sectionId();
            switch (sectionId) {
                case 144556250: // file description section
                    processFileDescription();
                    break;
                case -871056485: // snapshot info section
                    processSnapshotInfo();
                    break;
                case -1392471346: // data section
                    processData();
                    return;
                default:
                    logger.severe("Invalid section Id: " + String.format("%8X", sectionId));
                    return;
            }
        } 
            
    }
    
    private void processFileDescription() {
        long size = _cf2.sectionDataRemaining();
        String fileDescStr = readString((int)size);
        logger.info("File Description: " + fileDescStr);
    }
    
    private void processSnapshotInfo() {
        try {
            // Fields are read back to back in the section's layout, so reordering or dropping any
            // skip read shifts every later field.
            _centerFrequency = _cf2.raf.readDouble();
            _cf2.raf.readDouble(); // skip min frequency
            _samplingRate = _cf2.raf.readDouble();
            // Timestamp and gain are stored as 4-byte floats and widened to double.
            _timeStamp = _cf2.raf.readFloat();
            _hardwareGain = _cf2.raf.readFloat();
            _cf2.raf.readDouble(); // skip location latitude
            _cf2.raf.readDouble(); // skip location longitude
            _cf2.raf.readFloat(); // skip pitch
            _cf2.raf.readFloat(); // skip roll
            readString(16); // skip project
            readString(16); // skip mission
            readString(128); // skip snapshot description
            // The three trailing doubles are read only when at least 16 bytes of the section
            // remain.
            if (_cf2.sectionDataRemaining() >= 16) {
                _cf2.raf.readDouble(); // skip snapshot location latitude
                _cf2.raf.readDouble(); // skip snapshot location longitude
                _cf2.raf.readDouble(); // skip snapshot altitude
            }
        } catch (IOException e) {
            logger.severe("IO Error: " + e.getMessage());
        }
    }
    
    private void processData() {
        try {
            int dataFormat = _cf2.raf.readInt();
            // Only format 1 is handled; any other value leaves length, start and position
            // unchanged.
            switch (dataFormat) {
                case 1:
                    _dataLength = _cf2.raf.readLong() / 4;
                    _dataStart = _cf2.position();
                    _position = 0;
                    break;
                default:
                    logger.severe("Unknown data format: " + dataFormat);
                    break;
            }
        } catch (IOException e) {
            logger.severe("IO Error: " + e.getMessage());
        }
    }
    
    /**
     * Reads a fixed-width field, cuts it at the first NUL character and trims it; for example,
     * "Mission A" followed by NUL padding gives "Mission A".
     */
    private String readString(int size) {
        String str = _cf2.readStr(size);
        int indx = str.indexOf(0);
        if (indx >= 0)
            str = str.substring(0, indx);
        return str.trim();
    }
    
} /* end of class CollectIqData */
