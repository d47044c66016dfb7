/*
 * Pairs one lyric text with a float time value; no behavior.
 */
package cn.galvivo.modules.video_drama.model;

public class LrcLine {
    public float time;
    public String text;
}
