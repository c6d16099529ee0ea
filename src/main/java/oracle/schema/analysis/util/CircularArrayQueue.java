/*
 * Holds ReaderRow objects in a fixed ring buffer with first-in, first-out add and get, plus a
 * cursor for stepping through stored rows and a scan that gathers one column's distinct values.
 * start is the oldest slot, end the next free one and usedSize the count. peek sets currentPeek,
 * which peekNext and peekPrev then move.
 */
package oracle.schema.analysis.util;

import java.util.HashSet;
import java.util.Set;

import oracle.schema.analysis.readers.ReaderRow;

public class CircularArrayQueue {

    private int size = 0;
    private ReaderRow[] buffer = null;
    private int end = 0;
    private int usedSize = 0;
    private int currentPeek = 0;
    private int start = 0;
    
    public CircularArrayQueue(int size) {
        this.buffer = new ReaderRow[size];
        this.size = size;
        this.usedSize = 0;
        this.end = 0;
        this.start = 0;
    }
    
    public boolean full() {
        // One slot always stays empty, so a queue built with size n holds at most n - 1 rows.
        if (usedSize == size - 1) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean empty() {
        if (usedSize == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public int size() {
        return usedSize;
    }
    
    public boolean add(ReaderRow obj) {
        if (full()) {
            return false;
        }
        
        buffer[end] = obj;
        if ((++end) >= size) {
            end = 0;
        }
        
        usedSize++;
        
        return true;
    }
    
    public ReaderRow get() {
        if (empty()) {
            return null;
        }
            
        ReaderRow result = buffer[start];  
        // Clearing the slot drops the queue's reference to the removed row.
        buffer[start++] = null;
        if (start == size) {
            start = 0;
        }
        
        usedSize--;
        return result;
    }
    
    public ReaderRow peek(int index) {
        // When the contents do not wrap, only indices in [start, end) are returned; the peeked
        // index becomes the cursor for peekNext and peekPrev.
        if ((end > start)  == ((index < end) && (index >= start))) {
            currentPeek = index;
            return buffer[index];
        } else {
            return null;
        }
    }
    
    public ReaderRow peekStart() {
        return peek(start);
    }

    public ReaderRow peekEnd() {
        // Index of the newest row; e.g. size 8, start 6 and 3 rows give (6 + 2 + 8) % 8 = 0.
        return peek((start + usedSize - 1 + size ) % size);
    }

    public ReaderRow peekNext() {
        // Moves forward with wrap-around and keeps the slot only if it lies in the occupied run,
        // including its part wrapped to the front; e.g. size 8, start 6, 3 rows: moving from 7
        // lands on 0, kept since 0 < 9 % 8. On a miss the cursor steps back.
        if (++currentPeek >= size) {
            currentPeek -= size;
        }
        // only indices inside the occupied region, including the wrapped part
        if ((currentPeek >= start && currentPeek < start + usedSize)
          || (currentPeek < start && start + usedSize > size && currentPeek < (start + usedSize) % size) ){
            return buffer[currentPeek];
        } else {
            currentPeek--;
            return null;
        }
    }
    
    public ReaderRow peekPrev() {
        if (--currentPeek < 0) {
            currentPeek += size;
        }
        // only indices inside the occupied region, including the wrapped part
        if ((currentPeek >= start && currentPeek < start + usedSize)
          || (currentPeek < start && start + usedSize > size && currentPeek < (start + usedSize) % size) ){
            return buffer[currentPeek];
        } else {
            currentPeek++;
            return null;
        }
    }    

    public Set<String> getColumnSet(int column, long firstValidRow, long lastValidRow ){
        Set<String> columnMembers = new HashSet<>();
        long rowNum = 0;
        int index = start;
        // Walks slots from start until the next index equals end, visiting start at least once;
        // the Set drops repeated values.
        do {
            ReaderRow row = buffer[index % size];
            if (row != null && row.cells != null && row.getCell(column)!=null) {
                rowNum = row.getRowNum();
                // keep only rows within the valid row range that are still in the queue
                if (rowNum >= firstValidRow && rowNum <= lastValidRow){
                    // index is never reduced modulo size, so it only grows from start, and this
                    // bound limits collection to the usedSize occupied slots.
                    if (index >= start && index <start + usedSize)
                        columnMembers.add(row.getCell(column).toString());
                }
            }
        } while (++index % size != end);
        return columnMembers;
    }
        
}
