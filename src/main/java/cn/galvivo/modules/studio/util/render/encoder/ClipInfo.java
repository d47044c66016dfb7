package cn.galvivo.modules.studio.util.render.encoder;

/**
 * One section's foreground sound in the encoded film: tag is the extracted audio file (null when
 * the section is silent), left its volume, top its start and right its length in seconds, bottom
 * its end; index and count are the start and end converted to audio frames by the mixer.
 */
public class ClipInfo {
    public String tag;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public int index;
    public int count;
}
