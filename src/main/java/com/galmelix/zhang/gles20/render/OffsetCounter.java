/*
 * Works out frame offsets for a section group and shifts offsets by stored counts.
 */
package com.galmelix.zhang.gles20.render;

import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class OffsetCounter {
  private int baseOffset;
  private int itemCount = 0;
  private int textCount = 0;

  /**
   * A null or empty list leaves the matching count at its earlier value rather than resetting it
   * to zero.
   */
  public void countItems(SectionDataBean section) {
    if(CollectionUtil.isNotEmpty(section.getItems())){
      itemCount = section.getItems().size();
    }
    if(CollectionUtil.isNotEmpty(section.getExtras())){
      textCount = section.getExtras().size();
    }
  }

  /**
   * Each section's width is one slot per item plus two per extra, and the widest section wins.
   * Example: offset 10, sections with 3 items and 1 extra (5) and with 4 items (4) give 10 + 5 =
   * 15.
   */
  public int computeOffset(SectionBean group,int offset){
    baseOffset = offset;

    int maxkey = 0;
    for (SectionDataBean section : group.getSections()) {
      int count = 0;
      if(CollectionUtil.isNotEmpty(section.getItems())){
        count += section.getItems().size();
      }

      if(CollectionUtil.isNotEmpty(section.getExtras())){
        count += 2 * section.getExtras().size();
      }

      maxkey = Math.max(maxkey,count);
    }

    return offset+maxkey;
  }

  public int withBase(int offset){
    return offset + baseOffset;
  }

  /**
   * baseOffset stays 0 until computeOffset runs, and the counts come from countItems, so both
   * should run before these helpers.
   */
  public int withItems(int offset){
    return offset + baseOffset + itemCount;
  }

  public int withAll(int offset){
    return offset + baseOffset + itemCount + textCount;
  }
}
