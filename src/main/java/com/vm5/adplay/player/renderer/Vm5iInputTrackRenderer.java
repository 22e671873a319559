/*
 * Turns touch events from a View into binary packets written to the data source. prepare builds 16
 * reusable packet templates, one for each pointer count from 1 to 16. Each touch picks the
 * template for the highest active pointer slot, fills in the action code and scaled coordinates,
 * and writes it out. The pressed and maxIndex fields carry pointer state from one event to the
 * next.
 */
package com.vm5.adplay.player.renderer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.vm5.adplay.player.datasource.DataSource;
import com.vm5.utils.AdLog;

import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
public class Vm5iInputTrackRenderer extends InputTrackRenderer
        implements View.OnTouchListener {
    private static final String TAG = "Vm5iInputTrackRenderer";
    private int width = 0;
    private int height = 0;

    /**
     * Slot i is true while pointer index i is down; maxIndex is the highest slot seen down. Both
     * are updated in onTouch.
     */
    boolean[] pressed = new boolean[16];
    int maxIndex = 0;
    /**
     * packets[i] carries i + 1 pointer records and is rewritten in place on each event that uses
     * it.
     */
    byte[][] packets = new byte[16][];

    private boolean touchStarted = false;

    public Vm5iInputTrackRenderer(DataSource source, int width, int height, Handler handler) {
        super(source, handler);
        this.width = width;
        this.height = height;
    }

    @Override
    public void prepare() {
        super.prepare();
        initPackets();
    }

    private void initPackets() {
        for (int i = 0; i < pressed.length; i++) {
            pressed[i] = false;
        }

        for (int i = 0; i < packets.length; i++) {
            // For i = 0 the length is 9 and the array holds 11 bytes: [9, 0x06, 0, 0, action hi,
            // action lo, 0, x hi, x lo, y hi, y lo]. Each extra pointer adds 5 bytes: an index
            // byte and then four coordinate bytes.
            int length = 5 * i + 9;  // Length: CMD1 + CMD2 + (Index + X + Y) * (i + 1) + Length2
            packets[i] = new byte[length + 2]; // Length: Length1 + (Index + X + Y) * (i + 1) + Length2
            packets[i][0] = (byte) length;  // Length1
            packets[i][1] = (byte) 0x06;
            for (int k = 0; k <= i; k++) {
                // Fixed pointer-index bytes at offsets 6, 11, 16 and so on; onTouch fills only the
                // four bytes after each one.
                packets[i][5 * k + 6] = (byte) k;
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void debug(boolean onOff) {
        // A 3-byte packet whose last byte carries the on/off flag.
        ByteBuffer packet = ByteBuffer.allocate(3);
        packet.put((byte) 0x01);
        packet.put((byte) 0xFF);
        if (onOff) {
            packet.put((byte) 0x01);
        } else {
            packet.put((byte) 0x00);
        }

        if (mSource != null) {
            mSource.writeData(packet);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // 1205 is posted once, on the first touch this renderer ever receives.
        if (!touchStarted) {
            touchStarted = true;
            notifyPlayerEvent(1205);
        }

        boolean processed = false;
        int action = event.getAction();
        int actionCode = event.getActionMasked();
        int actionIndex = event.getActionIndex();

        switch (actionCode) {
            case MotionEvent.ACTION_CANCEL:
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Marks the slot before the packet is built, so a new finger appears in the same
                // packet that reports its down event.
                pressed[actionIndex] = true;
                if (actionIndex > maxIndex) {
                    maxIndex = actionIndex;
                }
                break;
        }

        if (maxIndex >= 0) {
            byte[] output = packets[maxIndex];
            // The full action value, which includes the pointer index bits, is stored big-endian
            // in bytes 4 and 5.
            output[4] = (byte) ((action >> 8) & 0xFF);
            output[5] = (byte) (action & 0xFF);

            for (int i = 0, j = 0; i < maxIndex + 1; i++) {
                // j counts pressed slots, so the j-th pointer in the event fills the i-th pressed
                // slot in order.
                if (pressed[i] && j < event.getPointerCount()) {
                    int indexPos = i * 5 + 7;  // Fist: 6 bytes Command, then skip 1
                    // byte(eventType)
                    int x = (int) event.getX(j);
                    int y = (int) event.getY(j);

                    // Negative coordinates are clamped to 0 before scaling.
                    if (x < 0) x = 0;
                    if (y < 0) y = 0;

                    if (v.getWidth() != this.width) {
                        // Scales view pixels to the size given at construction: on a 1080-wide
                        // view with width 540, x = 300 becomes 150 and is sent as 0x00 0x96.
                        x = x * this.width / v.getWidth();
                    }

                    if (v.getHeight() != this.height) {
                        y = y * this.height / v.getHeight();
                    }

                    output[indexPos++] = (byte) ((x >> 8) & 0xFF);
                    output[indexPos++] = (byte) (x & 0xFF);
                    output[indexPos++] = (byte) ((y >> 8) & 0xFF);
                    output[indexPos++] = (byte) (y & 0xFF);
                    j++;
                }
            }

            // Up events take effect only after the packet is built, so the lifting pointer's last
            // position is still sent.
            if (actionCode == MotionEvent.ACTION_POINTER_UP) {
                pressed[actionIndex] = false;
                if (actionIndex == maxIndex) {
                    maxIndex--;
                }
            } else if (actionCode == MotionEvent.ACTION_UP ||
                    actionCode == MotionEvent.ACTION_CANCEL) {
                // A full release or a cancel returns to a single-pointer packet.
                maxIndex = 0;
            }

            if (this.mSource != null) {
                this.mSource.writeData(ByteBuffer.wrap(output));
            }

            processed = true;
        } else {
            // Reached only when maxIndex has dropped below zero; no packet is sent and the event
            // is reported as not handled.
            AdLog.e(TAG, "mMaxIndex = " + maxIndex);
        }

        return processed;
    }
}
