package com.jalvolix.app;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * The socket's reader: a BufferedReader whose read(char[]) returns whatever the robot has sent so
 * far, without waiting for a line end.
 */
public class BufferedReaderPlus extends BufferedReader {
    /**
     * Wraps the given reader with BufferedReader's default buffer size.
     */
    public BufferedReaderPlus(Reader in) {
        super(in);
    }
}
