/*
 * Streams a file of raw 32-bit float sample pairs to a receiver as 16-bit integer pairs, and wraps
 * back to the start of the file when too few samples remain. open() opens the file lazily, resets
 * the sample index and derives the sample count from the file length. close() and rewind() drop
 * the file, so the next call reopens it from the start. Header values come only from
 * setHeaderInfo. time(), time(double), sendData and position all share the sample index _position,
 * which maps to byte offset _dataStart plus eight bytes per sample.
 */
package sg.com.pellevio.mrxapi;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Logger;

public class Collect32bitData implements ICollectData {
    private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.CollectIqData");
    
    //==========================================================================
    // protected members
    //==========================================================================
    
    protected String _fileName;
    protected ReceiverCom _receiver;
    protected int _requestingMeasId;
    /**
     * Byte offset of the first sample; this class never assigns it, so it stays 0 unless set
     * elsewhere.
     */
    protected long _dataStart;
    /**
     * Number of complete samples, set on open as file length divided by 8; for example, 80,004
     * bytes gives 10,000 samples.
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

    private RandomAccessFile _raf;
    /**
     * Holds one chunk of up to 1024 samples, each two little-endian floats.
     */
    private byte[] _readBuffer = new byte[8192];
    private ByteBuffer _rBuf = ByteBuffer.wrap(_readBuffer);
    private byte[] _sendBuffer = new byte[4096];
    /**
     * Receives the converted 16-bit values and is half the size of the read buffer; it keeps
     * ByteBuffer's default big-endian order.
     */
    private ByteBuffer _wBuf = ByteBuffer.wrap(_sendBuffer);

    //==========================================================================
    // public member functions
    //==========================================================================

    public Collect32bitData(String fileName,
                            int measurementId,
                            ReceiverCom receiver) {
        _fileName = fileName;
        _requestingMeasId = measurementId;
        _receiver = receiver;        
        _rBuf.order(ByteOrder.LITTLE_ENDIAN);
    }
    
    /**
     * Set header information recorded with associated FXBlk file.  Not
     * required when the associated IQ file is in CF2 format, since CF2
     * can contain its own timestamp and sampling rate.
     * @param centerFrequency
     * @param samplingRate
     * @param hardwareGain
     * @param timeStamp
     */
    public void setHeaderInfo(double centerFrequency, double samplingRate,
                              double hardwareGain, double timeStamp ) {
        _centerFrequency = centerFrequency;
        _samplingRate = samplingRate;
        _hardwareGain = hardwareGain;
        _timeStamp = timeStamp;
    }
    
    @Override
    public boolean singleCollect() { return false; }
    
    @Override
    public double time() {
        open();
        // Example: a timestamp of 10.0, position 5000 and a rate of 1000 give 15.0 seconds.
        return _timeStamp + _position / _samplingRate;
    }
    
    @Override
    public void time(double value) {
        open();
        // Converts an absolute time back to a sample index; for example, timestamp 10.0, value
        // 10.5 and rate 2000 give position 1000 and a seek to byte 8000 past _dataStart.
        _position = Math.round((value - _timeStamp) * _samplingRate);
        try {
            _raf.seek(_dataStart + _position * 8);
        } catch(IOException e) {
            logger.severe("IOException: " + e.getMessage());
        }
    }
    
    @Override
    public void rewind() { close(); }

    @Override
    public void sendData(int requestedSamples, double advanceBy) {
        logger.info("Enter sendIqData().");
        
        try {
            // check for time wrap and adjust appropriately
            long samplesRemaining = _dataLength - _position;
            // If too few samples are left for this request, closing here makes the open() below
            // restart from sample 0, so the data loops instead of running short.
            if (samplesRemaining < requestedSamples) {
                logger.info("close()");               
                close();
            }

            // make sure we are open
            open();

            /* Update time stamp in stream header to match rewind or advance
             * executed by previous takeStream call.
             */
            double thisTimeStamp = _timeStamp + _position / _samplingRate;
            // Wraps the header time into [0, 2) seconds for non-negative times; for example, 15.25
            // becomes 1.25.
            thisTimeStamp = thisTimeStamp % 2.0;

            // send the data header
            _receiver.sendDataHeader( _requestingMeasId,
                                      _centerFrequency, _samplingRate,
                                      _hardwareGain, thisTimeStamp);

            // Saved so that the advance after sending is measured from the start of this block,
            // not from where reading stopped.
            long startPosition = _position;
            
            // now send data in chunks suitable for network packets
            int samplesToSend = requestedSamples;
            while(samplesToSend > 0) {
                // Example: a request for 2500 samples goes out in chunks of 1024, 1024 and 452.
                int numThisSend = samplesToSend > 1024 ? 1024 : samplesToSend;
                int bytesThisSend = numThisSend * 4;

                // read IQ samples to file buffer
                _raf.read(_readBuffer, 0, bytesThisSend * 2);
                _position += numThisSend;
                
                _rBuf.position(0);
                _wBuf.position(0);
                // The conversion walks the whole 8192-byte read buffer, but only the first
                // bytesThisSend bytes of the send buffer are sent.
                while( _rBuf.hasRemaining() ) {
                    // Save them into the send buffer
                    _wBuf.putShort((short)(_rBuf.getFloat() * 32768.0f));
                    _wBuf.putShort((short)(_rBuf.getFloat() * 32768.0f));
                }
                
                // send the data to the requester
                _receiver.sendData(_requestingMeasId,
                                   _sendBuffer,
                                   bytesThisSend);
             
                samplesToSend -= numThisSend;
            }

            // send the end of data reponse
            _receiver.sendDataEnd(_requestingMeasId);

            logger.info("Samples left: " + (_dataLength - _position));
            
            // Example: an advanceBy of 0.01 s at 1,000,000 samples per second moves the position
            // to 10,000 samples after the start of this block, whatever count was sent; a zero
            // request leaves the position unchanged.
            if(requestedSamples > 0) {
                long newPosition = startPosition + Math.round(advanceBy * _samplingRate);
                this.position(newPosition);
            }
            
        } catch( Exception ex ) {
            // Any failure, including a file that could not be opened and left _raf null, closes
            // the file so the next call starts again from sample 0.
            close();
            logger.severe("Exception: " + ex.getMessage());
        }
    }
    
    /**
     * Needs an open file, since only IOException is caught here.
     */
    public void position(long value) {
        _position = value;
        try {
            _raf.seek(_dataStart + _position * 8);
        } catch(IOException e) {
            logger.severe("IOException: " + e.getMessage());
        }
    }
    
    @Override
    public boolean haveData(int requestedSamples) {
        // Example: 10,000 samples, position 8000 and a request for 2500 leave 2000 remaining, so
        // the result is false.
        long samplesRemaining = _dataLength - _position;
        if (samplesRemaining >= requestedSamples)
           return true;
        else
            return false;

    }
    
    @Override
    public void close() {
        if(_raf != null) {
            try {
                _raf.close();
            } catch(IOException e) {
                logger.severe("IOException: " + e.getMessage());
            }
            _raf = null;
        }
    }
    
    private void open() {
        // If the file is already open, the current position is kept, so repeated calls from time()
        // and sendData do not rewind.
        if(_raf != null) return;
        try {
            _raf = new RandomAccessFile(_fileName, "r");
            // A reopened file reads from its start again.
            _position = 0;
            _dataLength = _raf.length() / 8;
        } catch(IOException e) {
            logger.severe("IOException: " + e.getMessage());
        }
    }
} /* end of class Collect32bitData */
