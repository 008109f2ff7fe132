package sg.com.pellevio.common;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * Generic Circular Buffer Class
 */
public class CircularBuffer<T> {

    /**
     * The array in which the data is stored
     */
    private T[] buffer;

    /**
     * Current head and tail pointers
     */
    private int tail;
    /**
     * head is the next slot to write and tail the next slot to read; head == tail means empty.
     */
    private int head;

    /**
     * Construct a circular buffer of size n
     */
    @SuppressWarnings("unchecked")
    public CircularBuffer(int n)
    {
        buffer = (T[]) new Object[n];
        tail = 0;
        head = 0;
    }

    /**
     * Add an element to the buffer
     */
    public void add(T toAdd)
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
    public void add(T [] data)
    {
    	add(data, data.length);
    }
    
    /**
     * Add an array of specified length to the buffer
     */
    public void add(T [] toAdd, int length)
    {
    	// The whole length is checked against free() before anything is stored, and only
    	// min(length, toAdd.length) elements are copied.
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
    public T get()
    {
        T t = null;
        // When the stored run wraps (tail > head), tail is shifted down by the length so one
        // comparison detects data. Length 8, tail 6, head 2 gives -2 < 2.
        int adjTail = tail > head ? tail - buffer.length : tail;
        if (adjTail < head)
        {
            t = buffer[tail++];
            tail %= buffer.length;
        } else
        {
            throw new BufferUnderflowException();
        }
        return t;
    }
    
    /**
     * @return The number of free slots available in the buffer
     */
    public int free() {
    	// One slot stays empty to tell full from empty. Example: length 8, tail 2, head 5 holds 3
    	// elements, so 4 are free.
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
    public void copyTo(T[] dst) {
    	int bufferIndex = tail;
    	for (int i = 0; i < size(); i++) {
    		dst[i] = buffer[bufferIndex++ % buffer.length];
    	}
    }
    
    /**
     * Clear the buffer.
     */
    public void clear() {
    	// Only the indices are reset; stored references stay in the array until overwritten.
    	head = 0;
    	tail = 0;
    }
}
