/*
 * Decodes length-prefixed words from a DataInputStream and groups them into sentences that are
 * handed to a shared queue. Each word's length prefix is decoded, then that many bytes are read
 * and appended to the current message after a newline. A zero length byte closes the sentence and
 * puts it into the queue. End of stream puts the pending message and stops the loop, and I/O
 * errors and interrupts also stop it.
 */
package ru.seltevo.bgbilling.server.util.mikrotik;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Reads words from the Mikrotik API input stream
 * and puts the collected sentences into the queue.
 */

public class ReadCommand extends BGLogger implements Runnable {

    // reading queue
    LinkedBlockingQueue queue = null;

    // data input stream
    private DataInputStream in = null;

    /**
     * Constructor
     *
     * @param in    stream
     * @param queue queue string
     */
    public ReadCommand(DataInputStream in, LinkedBlockingQueue queue) {
        this.in = in;
        this.queue = queue;
    }

    // thread run
    @Override
    public void run() {
        byte status = 0;
        // Holds the sentence being built and is reset after each put into the queue.
        String message = "";
        int value = 0;
        while (true) {
            int size = 0;
            try {
                value = in.read();
            } catch (IOException ex) {
                break;
            }
            // A zero byte is the empty word that ends a sentence, and -1 from read means end of
            // stream; both put the pending message, even when it is empty.
            if (value == 0 || value < 0) {
                if (status == -1) {
                    System.out.println("Error, it should not happen ever, or connected to wrong port");
                } else {
                    try {
                        queue.put(message);
                        message = "";
                        // End of stream: nothing more will arrive, so the reader stops.
                        if (value < 0) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        logError(ex);
                        System.out.println("exiting reader");
                        break;
                    }
                }
            } else {
                // decode the length prefix of the word
                if (value < 128) {
                    size = value;
                } else if (value < 192) {
                    // Two-byte length: bytes 0x81 0x00 give value 33024, and XOR with 32768 clears
                    // bit 15, leaving size 256.
                    value <<= 8;
                    try {
                        value += in.readUnsignedByte();
                        size = value ^ 32768;
                    } catch (IOException ex) {
                        break;
                    }
                } else if (value < 224) {
                    try {
                        for (int i = 0; i < 2; i++) {
                            value <<= 8;
                            value += in.readUnsignedByte();
                        }
                    } catch (IOException ex) {
                        logError(ex);
                        break;
                    }
                    size = value ^ 12582912;
                } else if (value < 240) {
                    try {
                        for (int i = 0; i < 3; i++) {
                            value <<= 8;
                            value += in.readUnsignedByte();
                        }
                    } catch (IOException ex) {
                        logError(ex);
                        break;
                    }
                    // Four-byte length: XOR clears the three marker bits, so a first byte of 0xE0
                    // followed by 0x00 0x01 0x00 gives size 256.
                    size = value ^ -536870912;
                } else if (value < 248) {
                    try {
                        int i;
                        value = 0;
                        for (i = 0; i < 5; i++) {
                            value <<= 8;
                            value += in.read();
                        }
                    } catch (IOException ex) {
                        logError(ex);
                        break;
                    }
                }
                // Every word, including the first, is preceded by a newline, so the words !re and
                // =a=1 become newline, !re, newline, =a=1.
                message = message + "\n";
                if (size < 0) {
                    break;
                }
                ByteArrayOutputStream word = new ByteArrayOutputStream();
                // The buffer is at most 8192 bytes and is reused across reads; a size of 0 gives
                // an empty buffer, skips the loop and adds only the newline.
                byte buffer[] = new byte[Math.min(size, 8192)];
                try {
                    int remaining = size;
                    // Stops once size bytes are collected or read returns 0 or -1, so a stream
                    // that ends mid-word leaves a shorter word.
                    while (remaining > 0
                            && (value = in.read(buffer, 0, Math.min(remaining, buffer.length))) > 0) {
                        word.write(buffer, 0, value);
                        remaining -= value;
                    }
                } catch (IOException ex) {
                    value = 0;
                    BGLogger.error(ex);
                    break;
                }
                if (word.size() > 0) {
                    // Bytes become text in the platform default charset.
                    message = message + new String(word.toByteArray());
                }
            }

        }
    }
}
