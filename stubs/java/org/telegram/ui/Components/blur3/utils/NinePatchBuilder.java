// Stand-in for the framework's nine-patch helper: writes the chunk that NinePatchDrawable reads, with one stretchable
// column range, one stretchable row range and the given padding.
package org.telegram.ui.Components.blur3.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchBuilder {
    private static final int NO_COLOR = 0x00000001;
    private static final int HEADER_SIZE = 32;

    public static ByteBuffer createNinePatchChunk(int stretchLeft, int stretchRight, int stretchTop, int stretchBottom,
                                                  int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        int regions = 9;
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + 2 * 4 + 2 * 4 + regions * 4).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) 2);
        buffer.put((byte) 2);
        buffer.put((byte) regions);
        buffer.putInt(HEADER_SIZE);
        buffer.putInt(HEADER_SIZE + 2 * 4);
        buffer.putInt(paddingLeft);
        buffer.putInt(paddingRight);
        buffer.putInt(paddingTop);
        buffer.putInt(paddingBottom);
        buffer.putInt(HEADER_SIZE + 4 * 4);
        buffer.putInt(stretchLeft);
        buffer.putInt(stretchRight);
        buffer.putInt(stretchTop);
        buffer.putInt(stretchBottom);
        for (int i = 0; i < regions; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer;
    }
}
