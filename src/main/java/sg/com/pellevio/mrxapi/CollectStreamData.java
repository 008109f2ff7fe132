/*
 * Streams one bandwidth of a stream data set to a receiver as 32-bit little-endian samples drawn
 * from InputData. open() loads the stream header file, picks the data set by index and the
 * bandwidth whose Index equals the collect ID, and starts the input at time 0. Each send subtracts
 * the requested count from _fileLength. When fewer samples remain than requested, the reader is
 * closed and reopened, which restarts playback. InputData keeps the time itself, and each send
 * moves it advanceBy seconds on from the time the block started.
 */
package sg.com.pellevio.mrxapi;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.logging.Logger;

import sg.com.pellevio.common.InputData;
import sg.com.pellevio.common.StreamData;

public class CollectStreamData implements ICollectData {

    private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.CollectStreamData");

    //==========================================================================
    // protected members
    //==========================================================================
    
    protected String _fileName;
    protected ReceiverCom _receiver;
    protected int _requestingMeasId;
    /**
     * Samples left before a restart: set to the bandwidth's SampleCount on open, lowered by each
     * request, and 0 while closed.
     */
    protected long _fileLength;
    /**
     * Running count of samples sent; close() does not reset it.
     */
    protected long _position;
        
    //==========================================================================
    // private members
    //==========================================================================

    private final int _datasetIndex;
    private final int _collectId;
    private StreamData _streamData = null;
    private StreamData.DataSet _dataSet;
    private StreamData.Bandwidth _bandwidth;
    private InputData _inputData;


    //==========================================================================
    // public member functions
    //==========================================================================

    public CollectStreamData(String fileName,
                             int datasetIndex,
                             int measurementId,
                             int collectId,
                             ReceiverCom receiver) {
        _fileName = fileName;
        _datasetIndex = datasetIndex;
        _requestingMeasId = measurementId;
        _collectId = collectId;
        _receiver = receiver;
        _fileLength = 0;
    }
    
    @Override
    public boolean singleCollect() { return true; }
    
    @Override
    public double time() {
        open();
        return _inputData.time();
    }
    
    @Override
    public void time(double timeToSet) {
        open();
        _inputData.time(timeToSet);
    }
    
    @Override
    public void rewind() { close(); }
    
    @Override
    public void sendData(int requestedSamples, double advanceBy) {
        // A closed reader has a length of 0, so any positive request also takes this path, and the
        // open() below restarts playback at time 0.
        if (_fileLength < requestedSamples) {
            close();
        }
        
        if (_streamData == null)
            open();
        
        logger.info("Enter sendStreamData(), requested samples: " + requestedSamples);
        
        /* Update time stamp in Data message to match near the currently specified
         * time from rewind or advance performed in by previous call to takeStream.
         */
        double thisTimeStamp = _inputData.time();

        // convert gain back to VSA units
        double gainDb = -20.0 * Math.log10(_inputData.Gain);
        gainDb += 13.0103;  // hardcoded for now

        // send the data header
        _receiver.sendDataHeader(_requestingMeasId,
                _dataSet.Frequency, _bandwidth.SampleRate,
                gainDb, thisTimeStamp);

        double startTime = _inputData.time();
        
        // now send data in chunks suitable for network packets
        long samplesToSend = requestedSamples;
        // 4096 bytes hold one chunk of 1024 four-byte samples, and little-endian order sets the
        // byte layout of each int.
        ByteBuffer sendBuffer = ByteBuffer.allocate(4096); // 1024 complex samples
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
        while(samplesToSend > 0) {
            sendBuffer.clear();
            long numThisSend = samplesToSend > 1024 ? 1024 : samplesToSend;

            for (int i = 0; i < numThisSend; ++i) {
                // Get next sample from the input data
                int sample = _inputData.getSampleInt();                            
                sendBuffer.putInt(sample);
            }

            // Update file position counter
            this._position += numThisSend;

            // send the data to the requester
            _receiver.sendData(_requestingMeasId,
                               sendBuffer.array(),
                               sendBuffer.position());

            samplesToSend -= numThisSend;
        }
        
        sendBuffer.clear();

        // send the end of data reponse
        _receiver.sendDataEnd(_requestingMeasId);

        // compute remaining file length
        _fileLength -= requestedSamples;

        logger.info("File left: " + _fileLength);
        // The next block starts advanceBy seconds after this one began, so blocks overlap or leave
        // gaps depending on advanceBy and the block length.
        _inputData.time(startTime + advanceBy);
    }
    
    @Override
    public boolean haveData(int requestedSamples) {
        if (_fileLength >= requestedSamples) return true;
        else return false;
    }
    
    @Override
    public void close() {
        if (_streamData == null) return;
        _inputData.close();
        _inputData = null;
        _streamData = null;
        // Resetting to 0 makes haveData false for any positive request until the next open.
        _fileLength = 0;
    }
    
    private void open() {
        if (_streamData != null) return;
        _streamData = new StreamData();
        _streamData.loadFile(_fileName);
        _dataSet = _streamData.DataSets.get(_datasetIndex);
        Iterator<StreamData.Bandwidth> bandwidthIterator = _dataSet.Bandwidths.iterator();
        while (bandwidthIterator.hasNext()) {
            StreamData.Bandwidth bandwidth = bandwidthIterator.next();
            // The bandwidth is chosen by matching its Index against the collect ID.
            if (bandwidth.Index == this._collectId) {
                _bandwidth = bandwidth;
                break;
            }
        }
        
        File file = new File(_fileName);
        // StreamData is given the parent directory of the header file.
        _streamData.HeaderPath = file.getParent();
        _inputData = new InputData(_streamData, _dataSet, _bandwidth);
        // Every open starts playback at time 0.
        _inputData.time(0.0);
        _fileLength = _bandwidth.SampleCount;
    }
} /* end of class CollectStreamData */
