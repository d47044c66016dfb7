/*
 * Plain data holder: four float edges plus count, index and tag, with no behavior.
 */
package cn.galvivo.modules.studio.util.render.encoder;

public class ClipRegion {
    public int count;
    public int index;

    public float left;
    public float top;
    public float right;
    public float bottom;

    public String tag;
}
