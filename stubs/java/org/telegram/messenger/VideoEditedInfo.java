// Stand-in for the framework's description of a video edit: the source, the cut and the output format.
package org.telegram.messenger;

public class VideoEditedInfo {
    public String originalPath;
    public long originalDuration;
    public long startTime;
    public long endTime;
    public int resultWidth;
    public int resultHeight;
    public int bitrate;
    public int framerate;
    public boolean muted;
}
