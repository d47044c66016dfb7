/*
 * Event extending NewMessageEvent that adds a public subtitle string, null by default.
 */
package cn.galvivo.bean.eventbus;

public class VideoSubtitleEvent extends NewMessageEvent{
    public String subtitle;
    public VideoSubtitleEvent(String tag) {
        super(tag);
    }
}
