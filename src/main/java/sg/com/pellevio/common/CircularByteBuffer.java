package sg.com.pellevio.common;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * Fast Byte Circular Buffer Class
 */
public class CircularByteBuffer {

    /**
     * The array in which the data is stored
     */
    private byte[] buffer;

    /**
     * Current head and tail pointers
     */
    private int tail;
    /**
     * head is where the next byte is written and tail where the next is read; equal indices mean
     * empty.
     */
    private int head;

    /**
     * Construct a circular buffer of size n
     */
    public CircularByteBuffer(int n)
    {
        buffer = new byte[n];
        tail = 0;
        head = 0;
    }

    /**
     * Add an element to the buffer
     */
    public void add(byte toAdd)
    {
        if ((head + 1) % buffer.length != tail)
        {
            buffer[head++] = toAdd;
            head %= buffer.length;
        } else
        {
            throw new BufferOverflowException();
        }
    }
    
    /**
     * Add an array to the buffer
     */ 
    public void add(byte [] data)
    {
    	add(data, data.length);
    }
    
    /**
     * Add an array of specified length to the buffer
     */
    public void add(byte [] toAdd, int length)
    {
    	// Length is compared with free() before any byte is stored, and at most toAdd.length bytes
    	// are copied.
    	if (length > free()) {
    		throw new BufferOverflowException();
    	}
    	int count = Math.min(length, toAdd.length);
    	for(int i = 0; i < count; i++) {
    		add(toAdd[i]);
    	}
    }

    /**
     * Get the oldest element in the buffer
     * @return the oldest element
     */
    public byte get()
    {
        // A wrapped run (tail > head) has its tail moved below zero so adjTail < head still means
        // data is present, e.g. length 8, tail 5, head 1 gives -3 < 1.
        int adjTail = tail > head ? tail - buffer.length : tail;
        if (adjTail < head)
        {
            byte t = buffer[tail++];
            tail %= buffer.length;
            return t;
        } else
        {
            throw new BufferUnderflowException();
        }
    }
    
    /**
     * @return The number of free slots available in the buffer
     */
    public int free() {
    	// One slot stays empty to tell full from empty. Example: length 10, tail 7, head 3 means 3
    	// bytes are free.
    	if (tail < head) 
    		return buffer.length - 1 - (head - tail);
    	else if (tail > head)
    		return tail - head - 1;
    	else
    		return buffer.length - 1;
    }
    
    /**
     * @return The number of used slots in the buffer
     */
    public int size() {
    	return capacity() - free();
    }
    
    /**
     * @return The capacity of the circular buffer
     */
    public int capacity() {
    	return buffer.length - 1;
    }

    /**
     * @return The state of the circular buffer as a string
     */
    @Override
    public String toString()
    {
        return new StringBuilder().append("CircularBuffer(size=").append(buffer.length).append(", head=").append(head).append(", tail=").append(tail).append(")").toString();
    }
    
    /**
     * Copy the buffer content to the provided array
     */
    public void copyTo(byte[] dst) {
    	int bufferIndex = tail;
    	// Taken once, since size() is recomputed on every call.
    	int size = size();
    	for (int i = 0; i < size; i++) {
    		dst[i] = buffer[bufferIndex++ % buffer.length];
    	}
    }
    
    /**
     * Clear the buffer.
     */
    public void clear() {
    	head = 0;
    	tail = 0;
    }
}
