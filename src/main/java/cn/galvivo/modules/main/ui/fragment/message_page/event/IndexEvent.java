/*
 * Carries a public index and offset pair, both set by its single constructor.
 */
package cn.galvivo.modules.main.ui.fragment.message_page.event;

import org.greenrobot.eventbus.EventBus;

public class IndexEvent extends EventBus {

    public int index;
    public int offset;

    public IndexEvent(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }
}
