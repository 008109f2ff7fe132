/*
 * Answers data requests for one measurement by replaying recorded files through the receiver. On
 * its first request, each collect ID gets its own reader, chosen by file type and then cached. A
 * small reset state machine keyed to collect 0 rewinds all collects together after any of them
 * runs short. The constructor registers the object as a Message data listener, and close() removes
 * it.
 */
package sg.com.pellevio.mrxapi;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.mrxapi.measurements.Message;

public class CollectDataSource implements Message.DataEvent {

    private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.CollectDataSource");
    
    enum ResetState {
        ResetNext,
        Reset,
        Continue
    }

    /**
     * These settings must be filled in before the first request; header values for 32-bit files
     * are copied only when a reader is created, so later changes do not reach cached readers.
     */
    public String FileName1;
    public String FileName2;
    public int FileType;
    public int DataSetIndex;
    public double Frequency;
    public double SamplingRate;
    public double Gain;
    public double Timestamp;
    
    public double Frequency2;
    public double SamplingRate2;
    public double Gain2;
    public double Timestamp2;

    private int _measId;
    private final Map<Integer, ICollectData> _dataSets = new HashMap<>(2);
    private final ReceiverCom _receiver;
    
    ResetState resetState = ResetState.ResetNext;
    
    protected CollectDataSource(ReceiverCom receiver, int measurementId) {
        _receiver = receiver;
        _measId = measurementId;
        Message.addDataListener(this);
    }

    public void close() { Message.deleteDataListener(this); }
        
    @Override
    public void sendData(int measId, int collectId, long samples) {
       
        if (FileName1 == null || FileName1.isEmpty() ) {
            logger.severe("Data source file name empty!");
            return;
        }
        
        if (measId != _measId) return;
        
        
        // open data set associated with collectId if necessary
        ICollectData collectData;
        
        if (_dataSets.containsKey(collectId))
            collectData = _dataSets.get(collectId);
        else {
            // FileType 0 reads CF2 files, 1 reads a stream data set from FileName1 for every
            // collect, and any other value reads raw 32-bit files; collect 0 uses the first file
            // and settings, and every other collect uses the second.
            if (FileType == 0)
                collectData = new CollectIqData((collectId == 0) ? FileName1 : FileName2, measId, _receiver);
            else if (FileType == 1) {
                collectData = new CollectStreamData(FileName1, DataSetIndex, measId, collectId, _receiver);                
            } else {
                collectData = new Collect32bitData((collectId == 0) ? FileName1 : FileName2, measId, _receiver);
                Collect32bitData collect32bitData = (Collect32bitData)collectData;
                collect32bitData.setHeaderInfo((collectId == 0) ? Frequency : Frequency2,
                                               (collectId == 0) ? SamplingRate : SamplingRate2,
                                               (collectId == 0) ? Gain : Gain2,
                                               (collectId == 0) ? Timestamp : Timestamp2);
            }
            
            _dataSets.put(collectId, collectData);
        }
        
        
        // Logic to handle rewind when at end of data.
        if (collectId == 0) {
            // Each collect-0 request starts a round: ResetNext becomes Reset, and Reset becomes
            // Continue. Every collect requested in a Reset round is rewound. Example: after a
            // shortfall, the requests 0, 1, 0, 1 rewind both collects on the first pair and
            // neither on the second.
            if (resetState == ResetState.ResetNext)
               resetState = ResetState.Reset;
            else if (resetState == ResetState.Reset)   
               resetState = ResetState.Continue;
        }
        
        if (resetState == ResetState.Reset)
            collectData.rewind();
        
        
        // Send the data for this collect ID
        collectData.sendData((int)samples, 0.01);
        
        // Once this reader cannot serve another request of the same size, the next collect-0
        // request starts a rewind round.
        if (!collectData.haveData((int)samples))
            resetState = ResetState.ResetNext;
        
        return;
    }
    
} /* end of class CollectDataSource */
