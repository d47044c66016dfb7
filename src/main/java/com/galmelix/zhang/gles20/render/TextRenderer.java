/*
 * Builds one output frame per call on the current GL context by layering a blurred bitmap with a
 * darkening overlay, cropped image items with an optional filter pass, timed bitmap animations and
 * styled extras. Most layers are drawn into the framebuffer, copied into a slot texture, cleared,
 * and then blended back over a saved copy of what was underneath. The constructor fixes the
 * inherited texture unit numbers, and allocate sizes textureIds through an OffsetCounter.
 * drawSection and drawFrame re-run shader setup on every call, draw animated bitmaps through
 * short-lived texture names swapped into textureIds, and delete every slot texture name on a
 * section's last frame.
 */
package com.galmelix.zhang.gles20.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.RenderConfig;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.parent.LyricsRenderer;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.GLESException;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one section frame with GLES 2.0: background, image items, timed bitmap layouts and text
 * items, compositing through framebuffer copies kept in the slot textures. textureIds and
 * textureUniforms are indexed by the slot numbers below. Both arrays need more than 20 entries,
 * since initTextProgram writes textureUniforms[blendSlot].
 */
public class TextRenderer extends LyricsRenderer {

  /**
   * Replaced on every allocate. drawSection and drawFrame call countItems on it before drawing,
   * and withBase, withItems and withAll turn an item index into the slot index its texture uses.
   */
  private OffsetCounter textureAllocator;

  /**
   * Each slot number is an index into textureIds and textureUniforms. They avoid the values 9 to
   * 16, 18 and 21 that the constructor gives to the inherited unit fields, so no two roles share a
   * texture.
   */
  private int sourceSlot = 17;
  private int textSlot = 2;
  private int clearSlot = 3;
  private int filterSlot = 4;
  private int textureSlot = 5;
  private int maskSlot = 6;
  private int overlaySlot = 7;
  private int bufferSlot = 8;
  private int shadowSlot = 19;
  private int blendSlot = 20;

  /**
   * Set by initPictureProgram once it has deleted every texture name, and cleared by reset after
   * new names are generated.
   */
  protected boolean released = false;
  /**
   * Stays 0 until initTextProgram links the text program. Later calls reuse that program and only
   * look up its locations again.
   */
  private int programId = 0;

  /**
   * Attribute and uniform locations in the text program, filled by initTextProgram. They are kept
   * apart from the parent's positionLoc and texCoordLoc, which belong to a different program.
   */
  private int positionLocation2;
  private int textureCoordLocation;
  private int maskCoordLocation;
  private int colorLocation;
  private int redLocation;
  private int greenLocation;
  private int blueLocation;

  /**
   * The inherited unit fields are assigned before allocate runs, because allocate passes
   * spareHandle to computeOffset and would otherwise read the parent's value.
   */
  public TextRenderer(Context context, Rect viewport, SectionBean sectionInfo) {
    super(context, viewport);

    texUnit2 = 9;
    texUnit3 = 10;
    texUnit4 = 11;
    texUnit5 = 12;
    texUnit6 = 13;
    firstFrameTexture = 14;
    secondFrameTexture = 15;
    textureIndex2 = 16;
    spareIndex = 18;
    spareHandle = 21;

    allocate(sectionInfo);
  }

  /**
   * After the parent's setup, every name in textureIds is deleted. The array keeps its length, so
   * reset or allocate has to generate new names before slots are drawn into again.
   */
  @Override public void initPictureProgram() {
    super.initPictureProgram();

    GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    released = true;
  }

  public boolean isReleased() {
    return released;
  }

  /**
   * Rebuilds the counter, the arrays and the texture names for the given section, then clears the
   * released flag.
   */
  public void reset(Context context, Rect viewport, SectionBean sectionInfo) {
    allocate(sectionInfo);
    released = false;
  }

  /**
   * computeOffset returns the number of slots for this section. Both arrays get that length.
   * textureUniforms stays zero-filled until initTextProgram writes its entries, and glGenTextures
   * fills textureIds with new names.
   */
  public void allocate(SectionBean sectionInfo) {
    textureAllocator = new OffsetCounter();

    int count = textureAllocator.computeOffset(sectionInfo, spareHandle);
    textureIds = new int[count];
    textureUniforms = new int[count];

    GLES20.glGenTextures(count, textureIds, 0);
  }

  /**
   * Runs at the start of every drawSection and drawFrame call. The parent programs are set up
   * first, then the text program, which leaves the text program in use.
   */
  @Override protected void initShaders() throws GLESException {
    super.initShaders();
    initTextProgram();
  }

  /**
   * Locations are looked up again on every call, even when the program already exists. The
   * textTexture location is copied into the blendSlot entry so that a texture bound for blendSlot
   * feeds the same sampler as one bound for textureSlot. The final glUseProgram makes this program
   * current, which the uniform calls in drawSection need.
   */
  private void initTextProgram() throws GLESException {
    if (programId == 0) {
      programId = createProgram("gl/text/vertex_shader.glsl", "gl/text/fragment_shader.glsl");
    }

    positionLocation2 = GLES20.glGetAttribLocation(programId, "aPosition");
    textureCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
    maskCoordLocation = GLES20.glGetAttribLocation(programId, "bTextureCoord");
    textureUniforms[textureSlot] = GLES20.glGetUniformLocation(programId, "textTexture");
    textureUniforms[blendSlot] = textureUniforms[textureSlot];
    textureUniforms[maskSlot] = GLES20.glGetUniformLocation(programId, "maskTexture");
    colorLocation = GLES20.glGetUniformLocation(programId, "inputColor");
    redLocation = GLES20.glGetUniformLocation(programId, "inputRed");
    greenLocation = GLES20.glGetUniformLocation(programId, "inputGreen");
    blueLocation = GLES20.glGetUniformLocation(programId, "inputBlue");

    GLES20.glUseProgram(programId);
  }

  /**
   * enabled is stored into the inherited initialized field. simple is passed through unchanged to
   * every upload and draw helper, and it is forced true on frame 0. The method draws its layers in
   * a fixed order: background, image items, the timed videonew layout, then extras. On the
   * section's last frame it deletes the slot textures.
   */
  public void drawSection(SectionBean section, SectionDataBean info,
      boolean enabled, boolean simple) throws GLESException {
    this.initialized = enabled;
    FrameLayout2 frameLayout = info.getContent();

    textureAllocator.countItems(info);
    initShaders();

    if (!simple) {
      // A caller's true is kept. A caller's false turns into true only on frame 0, so the first
      // frame of a section always takes the simple path in the helpers.
      simple = info.getCurrentFrame() == 0;
    }

    // The blur pass needs a blur bitmap. The bitmap is uploaded into sourceSlot on unit 0 and
    // drawn as a full-screen strip of 4 vertices with the blur program.
    if (frameLayout.blurBitmap != null) {
      GLES20.glUseProgram(blurProgram);
      bindTextureUnit(sourceSlot, 0);
      uploadBitmap(frameLayout.blurBitmap, simple);
      // The blur radius stays 0 for frames 0 to 25, grows by 0.1 per frame after that, and caps at
      // 1.8. For example, frame 35 gives 1.0 and frame 43 onwards gives 1.8.
      float temp = info.getCurrentFrame() - 25;
      if (temp < 0) {
        temp = 0;
      }
      float animateValue = temp * 0.1f;
      if (animateValue > 1.8f) {
        animateValue = 1.8f;
      }
      // The radius is divided by the viewport size, so the step per texel is given in texture
      // coordinates. With a viewport 1000 wide, a radius of 1.0 gives a step of 0.001.
      GLES20.glUniform1f(blurTexelWidthLoc, animateValue / viewport.width());
      GLES20.glUniform1f(blurTexelHeightLoc, animateValue / viewport.height());
      bindVertexAttrib3(blurPositionLoc, vertexBuffer);
      bindVertexAttrib2(blurTexCoordLoc, texCoordBuffer);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

      // The overlay alpha rises linearly from 0 towards 0.8 over the section. For example, frame
      // 50 of 100 gives 0.4.
      animateValue = info.getCurrentFrame() * 0.8f / info.getFrameCount();

      // With no overlay set, a 1x1 opaque black ARGB_8888 bitmap is created and stored on info.
      // Later frames reuse it, and drawing it into textSlot darkens the blurred background more
      // and more.
      if (info.getOverlayBitmap() == null) {
        int[] pixels = new int[1];
        pixels[0] = Color.BLACK;
        Bitmap bitmap = Bitmap.createBitmap(pixels, 1, 1, Bitmap.Config.ARGB_8888);
        info.setOverlayBitmap(bitmap);
      }
      drawAlphaBitmap(info.getOverlayBitmap(), textSlot, null, animateValue, simple);
    } else {
      // Without a blur bitmap, the only call made is init followed by getMatrix, and only when
      // info's flag is set. Nothing is drawn in this branch.
      if (info.getFlag()) {
        info.init();
        info.getMatrix();
      } else {
        if (info.getSectionType() != RenderConst.SECTION_TYPE.frame) {
          if (info.getFilterId() != null) {
            RenderConst.FILTER_ID indexCode = info.getFilterId();
            if (indexCode != RenderConst.FILTER_ID.Origin) {
            }
          }
        }
      }
    }

    // Cropped image items are skipped entirely when the list is empty. Their positions for the
    // current frame come from buildTextCoords, one coordinate set per item in list order.
    if (CollectionUtil.isNotEmpty(info.getItems())) {
      // When info is ready, each item's bitmap is drawn straight into the framebuffer in its
      // withBase slot, with the extra true argument and no compositing.
      if (info.getReady()) {
        frameLayout.buildTextCoords(info.getItems(), info.getCurrentFrame());
        for (int i = 0; i < info.getItems().size(); i++) {
          drawTexture(((CropParams) info.getItems().get(i)).getBitmap(),
              textureAllocator.withBase(i), true,
              frameLayout.textCoords.get(i), simple);
        }
      } else {

        // The current framebuffer is saved into clearSlot before clearing, so it can be drawn back
        // underneath once the items have been isolated on an empty buffer.
        copyFrameToTexture(clearSlot);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        frameLayout.buildTextCoords(info.getItems(), info.getCurrentFrame());
        for (int i = 0; i < info.getItems().size(); i++) {
          drawTexture(((CropParams) info.getItems().get(i)).getBitmap(),
              textureAllocator.withBase(i),
              frameLayout.textCoords.get(i), simple);
        }
        // filterSlot now holds only the items drawn on the cleared buffer.
        copyFrameToTexture(filterSlot);
        // The filter pass runs only for a set filter other than Origin. The items are redrawn from
        // filterSlot and copied again, then the buffer is cleared and drawFilter renders
        // filterSlot with the filter id. The result is copied back, so filterSlot ends up holding
        // the filtered items.
        if (info.getFilterId() != null && info.getFilterId() != RenderConst.FILTER_ID.Origin) {
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
          drawTexture(filterSlot, false);
          copyFrameToTexture(filterSlot);
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
          drawFilter(null, filterSlot, null, info.getFilterId(), simple);
          copyFrameToTexture(filterSlot);
        }
        // Restores the background saved at the start of this path before the items are blended
        // over it.
        drawTexture(clearSlot, true);

        // Standard source-alpha blending, so the composite drawn next mixes with the restored
        // background instead of replacing it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);

        // The white-to-alpha program takes textSlot on unit 0 and the item composite in filterSlot
        // on unit 1.
        initWhiteToAlphaProgram();
        bindTextureUnit(textSlot, 0);
        bindTextureUnit(filterSlot, 1);

        // The second input is sampled with flippedTexCoordBuffer while the first uses
        // texCoordBuffer, so the two inputs line up in different vertical orientations over the
        // same full-screen strip.
        bindVertexAttrib3(positionLoc, vertexBuffer);
        bindVertexAttrib2(texCoordLoc, texCoordBuffer);
        bindVertexAttrib2(maskTexCoordLoc, flippedTexCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
      }
    }

    // The timed bitmap layouts run only for a normal section with text type videonew that carries
    // info.info. Its offset value, 0 to 3, selects the layout, and any other value draws nothing.
    if (info.info != null
        && info.getSectionType() == RenderConst.SECTION_TYPE.normal
        && info.getTextType() == RenderConst.TextType.videonew) {
      int current = info.getCurrentFrame();
      if (info.info.offset == 0) {
        // One frame fades in and out; several frames scroll from right to left
        List frames = new ArrayList<>();
        List xs = new ArrayList<>();
        float alpha;
        // A single bitmap is shown for total = min(65, frame count) frames, centered at x = (1704
        // - width) / 2 - 10. For example, a width of 704 gives x = 490.
        if (info.info.frames.size() == 1) {
          int total = 65;
          if (65 > info.getFrameCount()) {
            total = info.getFrameCount();
          }
          if (current < total) {
            Bitmap bitmap = info.info.frames.get(0);
            int x = (1704 - bitmap.getWidth()) / 2 - 10;
            frames.add(bitmap);
            xs.add(x);
            // The fade-out test comes first. With total 65, alpha is (64 - frame) / 15 from frame
            // 49 on, so frame 60 gives 0.267 and frame 64 gives 0. Frames 0 to 15 fade in, so
            // frame 5 gives 0.333. When total is 31 or less the two ranges overlap and the
            // fade-out wins.
            if (current >= total - 16) {
              alpha = (total - 1 - current) / 15.0F;
            } else if (current <= 15) {
              alpha = current * 1.0F / 15.0F;
            } else {
              alpha = 1.0F;
            }
          } else {
            // Past the end nothing is added to frames, so this alpha is never used to draw.
            alpha = 1.0F;
          }
        } else if (info.info.frames.size() > 1) {
          // Several bitmaps scroll for total = (380 + duration) / 10 frames, capped at the frame
          // count. For example, a duration of 620 gives 100 frames.
          int total = (380 + info.info.duration) / 10;
          if (total > info.getFrameCount()) {
            total = info.getFrameCount();
          }
          if (current < total) {
            // The first bitmap's left edge starts at 1020 on frame 0 and moves 10 units left each
            // frame. For example, frame 30 puts it at 720.
            int x = 1030 - current * 10 - 10;
            for (Bitmap bitmap : info.info.frames) {
              // Each next bitmap starts at right - 5, which is 15 units before the previous
              // bitmap's full width ends, so neighbours overlap by 15.
              int right = x + bitmap.getWidth() - 10;
              // A bitmap is drawn when either its left edge or its computed right edge lies within
              // 0 to 1704. Positions are still advanced for bitmaps that are skipped, so the
              // spacing does not change.
              if (x >= 0 && x <= 1704 || right >= 0 && right <= 1704) {
                frames.add(bitmap);
                xs.add(x);
              }
              x = right - 5;
            }
            // Only the last 16 frames fade out, using the same formula as the single-bitmap case.
            // There is no fade-in here.
            if (current >= total - 16) {
              alpha = (total - 1 - current) / 15.0F;
            } else {
              alpha = 1.0F;
            }
          } else {
            alpha = 1.0F;
          }
        } else {
          alpha = 1.0F;
        }
        // Nothing is drawn when no bitmap is visible. That covers frames past the end and an empty
        // frame list.
        int frameCount = frames.size();
        if (frameCount > 0) {
          // Draw the frames with temporary texture ids
          int[] newIds = new int[frameCount];
          GLES20.glGenTextures(frameCount, newIds, 0);
          // textureIds is swapped for the temporary names while drawing, so the index given to
          // drawAlphaBitmap selects one of these new names and leaves the slot textures alone. The
          // original array is put back after the temporary names are deleted.
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          for (int index = 0; index < frameCount; index++) {
            Bitmap bitmap = (Bitmap) frames.get(index);
            int x = (Integer) xs.get(index);
            float[] coordinates = new float[12];
            // The 12 floats are four x, y, z vertices in strip order: top-left, bottom-left,
            // top-right, bottom-right. x is mapped from 0 to 1704 onto -1 to 1, so x = 852 gives
            // 0.
            coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
            // -0.6458334 equals 1 - 790 / 960 * 2, the clip-space y of a top edge at 790 in a
            // 960-high space measured downward. The bitmap then extends its own height below that
            // line.
            coordinates[1] = -0.6458334F;
            coordinates[2] = 0.0F;
            coordinates[3] = coordinates[0];
            coordinates[4] = 1.0F - (790 + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[5] = 0.0F;
            coordinates[6] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[7] = -0.6458334F;
            coordinates[8] = 0.0F;
            coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[10] = 1.0F - (790 + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[11] = 0.0F;
            drawAlphaBitmap(bitmap, index, coordinates, alpha, true);
          }
          GLES20.glDeleteTextures(frameCount, newIds, 0);
          this.textureIds = originIds;
        }
      } else if (info.info.offset == 1) {
        // Rows appear one after another, then scroll upwards
        List frames = new ArrayList<>();
        List ys = new ArrayList<>();
        List floats = new ArrayList<>();
        // Up to 5 rows stack vertically, 120 units apart. offset is the hold time after all rows
        // are visible: 15 for one bitmap, 23 for two, 45 for three to five, and 0 above five.
        int frameCount = info.info.frames.size();
        int offset;
        if (frameCount <= 5) {
          offset = 45;
        } else {
          offset = 0;
        }
        if (frameCount == 1) {
          offset = 15;
        } else if (frameCount == 2) {
          offset = 23;
        }

        int maxWidth = 0;
        for (int index = 0; index < frameCount; index++) {
          int width = info.info.frames.get(index).getWidth();
          if (width > maxWidth) {
            maxWidth = width;
          }
        }

        // These are static RenderConfig fields, written again on every frame. defaultSpacing
        // centers the widest bitmap horizontally. defaultSize is the top of a block of at most 5
        // rows centered in 960. For example, 3 rows give (960 - 360) / 2 = 300.
        RenderConfig.defaultSpacing = (1704 - maxWidth) / 2;
        RenderConfig.defaultSize = (960 - Math.min(5, frameCount) * 120) / 2;

        // With 5 rows or fewer, row k appears at frame 30k and fades in over its first 15 frames.
        // After all rows are shown they hold for offset frames, then everything fades out over 15.
        // For 3 rows: reveal on frames 0 to 89, hold on 90 to 134, fade on 135 to 149.
        if (frameCount <= 5) {
          int showTime = frameCount * 30;
          int holdTime = showTime + offset;
          int endTime = holdTime + 15;
          // The cycle ends at endTime or at the frame count, whichever is smaller. After that,
          // frames stays empty.
          if (current < (endTime > info.getFrameCount() ? info.getFrameCount() : endTime)) {
            for (int index = 0; index < frameCount; index++) {
              Bitmap bitmap = info.info.frames.get(index);
              if (current < showTime) {
                // sort is the newest row visible so far. For example, at frame 40 sort is 1, row 0
                // is fully opaque, and row 1 is 10 frames in, giving alpha 0.667.
                int sort = current / 30;
                if (index <= sort) {
                  frames.add(bitmap);
                  ys.add(RenderConfig.defaultSize + index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression = current % 30;
                    if (progression < 15) {
                      floats.add(progression * 1.0F / 15.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              } else if (current < holdTime) {
                frames.add(bitmap);
                ys.add(RenderConfig.defaultSize + index * 120);
                floats.add(1.0F);
              } else {
                frames.add(bitmap);
                ys.add(RenderConfig.defaultSize + index * 120);
                // For 3 rows at frame 140, alpha is 1 - (140 - 90 - 45) / 15 = 0.667 for every
                // row.
                floats.add(1.0F - (current - showTime - offset) * 1.0F / 15.0F);
              }
            }
          }
        } else {
          // With more than 5 rows, the first 150 frames reveal rows 0 to 4 as above, and then all
          // rows scroll upward 3 units per frame. The cycle lasts rows * 40 + 150 frames. For
          // example, 7 rows give 430.
          int progression = frameCount * 120 / 3;
          int holdTime = 150 + offset;
          int endTime = progression + holdTime;
          if (current < (endTime > info.getFrameCount() ? info.getFrameCount() : endTime)) {
            if (current < 150) {
              for (int index = 0; index < 5; index++) {
                Bitmap bitmap = info.info.frames.get(index);
                int sort = current / 30;
                if (index <= sort) {
                  frames.add(bitmap);
                  ys.add(RenderConfig.defaultSize + index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression2 = current % 30;
                    if (progression2 < 15) {
                      floats.add(progression2 * 1.0F / 15.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              }
            } else if (current < holdTime) {
              for (int index = 0; index < 5; index++) {
                Bitmap bitmap = info.info.frames.get(index);
                if (index <= current / 30) {
                  frames.add(bitmap);
                  ys.add(RenderConfig.defaultSize + index * 120);
                  floats.add(1.0F);
                }
              }
            } else {
              // In the scrolling phase offsetX holds a row's vertical position. Rows within 480
              // below defaultSize stay opaque. Rows in the next 120 fade in as they rise, and rows
              // within 120 above defaultSize fade out. Rows outside that 720-unit band are
              // skipped.
              for (int index = 0; index < frameCount; index++) {
                Bitmap bitmap = info.info.frames.get(index);
                // For example, 7 rows give defaultSize 180. At frame 180 the shift is 90, so row 0
                // sits at 90 with alpha (90 - 60) / 120 = 0.25, and row 5 sits at 690 with alpha
                // (780 - 690) / 120 = 0.75.
                int offsetX = RenderConfig.defaultSize + index * 120 - (current - 150 - offset) * 3;
                if (offsetX > RenderConfig.defaultSize - 120) {
                  if (offsetX < RenderConfig.defaultSize) {
                    frames.add(bitmap);
                    ys.add(offsetX);
                    floats.add((offsetX - RenderConfig.defaultSize + 120) * 1.0F / 120.0F);
                  } else if (offsetX < RenderConfig.defaultSize + 480) {
                    frames.add(bitmap);
                    ys.add(offsetX);
                    floats.add(1.0F);
                  } else if (offsetX < RenderConfig.defaultSize + 600) {
                    frames.add(bitmap);
                    ys.add(offsetX);
                    floats.add((RenderConfig.defaultSize + 600 - offsetX) * 1.0F / 120.0F);
                  }
                }
              }
            }
          }
        }

        // Every row shares the left edge defaultSpacing - 10. Each row's top is its stored y minus
        // 20, mapped from 0 to 960 onto 1 to -1, so y = 300 gives 0.375.
        int drawCount = frames.size();
        if (drawCount > 0) {
          int[] newIds = new int[drawCount];
          GLES20.glGenTextures(drawCount, newIds, 0);
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          for (int index = 0; index < drawCount; index++) {
            Bitmap bitmap = (Bitmap) frames.get(index);
            int x = RenderConfig.defaultSpacing - 10;
            int y = ((Integer) ys.get(index)).intValue() - 20;
            float alpha = (Float) floats.get(index);
            float[] coordinates = new float[12];
            coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
            coordinates[1] = 1.0F - y * 1.0F / 960.0F * 2.0F;
            coordinates[2] = 0.0F;
            coordinates[3] = coordinates[0];
            coordinates[4] = 1.0F - (bitmap.getHeight() + y) * 1.0F / 960.0F * 2.0F;
            coordinates[5] = 0.0F;
            coordinates[6] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[7] = coordinates[1];
            coordinates[8] = 0.0F;
            coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[10] = 1.0F - (y + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[11] = 0.0F;
            drawAlphaBitmap(bitmap, index, coordinates, alpha, true);
          }
          GLES20.glDeleteTextures(drawCount, newIds, 0);
          this.textureIds = originIds;
        }
      } else if (info.info.offset == 2) {
        // Columns appear from right to left, then scroll to the right
        List frames = new ArrayList<>();
        List xs = new ArrayList<>();
        List floats = new ArrayList<>();
        // The column layout mirrors the row layout along x. Columns sit 120 apart, appear every 20
        // frames, fade over 10, and at most 10 are revealed at first. offset is 10 for one bitmap,
        // 20 for two, 30 for three to ten, and 0 above ten.
        int frameCount = info.info.frames.size();
        int offset;
        if (frameCount <= 10) {
          offset = 30;
        } else {
          offset = 0;
        }
        if (frameCount == 1) {
          offset = 10;
        } else if (frameCount == 2) {
          offset = 20;
        }

        int maxHeight = 0;
        for (int index = 0; index < frameCount; index++) {
          int height = info.info.frames.get(index).getHeight();
          if (height > maxHeight) {
            maxHeight = height;
          }
        }

        // Static RenderConfig fields again. canvasPadding puts the tallest bitmap at the vertical
        // center and then adds 30. canvasWidth is the x of column 0, the rightmost one. For
        // example, 4 columns give (1704 + 480) / 2 - 120 = 972, with later columns at 852, 732 and
        // 612.
        RenderConfig.canvasPadding = (960 - maxHeight) / 2 + 30;
        RenderConfig.canvasWidth = (1704 + Math.min(10, frameCount) * 120) / 2 - 120;

        // For 4 columns: reveal on frames 0 to 79, hold on 80 to 109, and fade out on 110 to 119
        // at 0.1 per frame.
        if (frameCount <= 10) {
          int showTime = frameCount * 20;
          int holdTime = showTime + offset;
          int endTime = holdTime + 10;
          if (current < (endTime > info.getFrameCount() ? info.getFrameCount() : endTime)) {
            for (int index = 0; index < frameCount; index++) {
              Bitmap bitmap = info.info.frames.get(index);
              if (current < showTime) {
                int sort = current / 20;
                if (index <= sort) {
                  frames.add(bitmap);
                  xs.add(RenderConfig.canvasWidth - index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression = current % 20;
                    if (progression < 10) {
                      floats.add(progression * 1.0F / 10.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              } else if (current < holdTime) {
                frames.add(bitmap);
                xs.add(RenderConfig.canvasWidth - index * 120);
                floats.add(1.0F);
              } else {
                frames.add(bitmap);
                xs.add(RenderConfig.canvasWidth - index * 120);
                floats.add(1.0F - (current - showTime - offset) * 1.0F / 10.0F);
              }
            }
          }
        } else {
          // With more than 10 columns, the first 200 frames reveal columns 0 to 9, and then all
          // columns move right 4 units per frame. The cycle lasts columns * 30 + 200 frames.
          int progression = frameCount * 120 / 4;
          int holdTime = 200 + offset;
          int endTime = progression + holdTime;
          if (current < (endTime > info.getFrameCount() ? info.getFrameCount() : endTime)) {
            if (current < 200) {
              for (int index = 0; index < 10; index++) {
                Bitmap bitmap = info.info.frames.get(index);
                int sort = current / 20;
                if (index <= sort) {
                  frames.add(bitmap);
                  xs.add(RenderConfig.canvasWidth - index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression2 = current % 20;
                    if (progression2 < 10) {
                      floats.add(progression2 * 1.0F / 10.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              }
            } else if (current < holdTime) {
              for (int index = 0; index < 10; index++) {
                Bitmap bitmap = info.info.frames.get(index);
                if (index <= current / 20) {
                  frames.add(bitmap);
                  xs.add(RenderConfig.canvasWidth - index * 120);
                  floats.add(1.0F);
                }
              }
            } else {
              for (int index = 0; index < frameCount; index++) {
                Bitmap bitmap = info.info.frames.get(index);
                // Here offsetX is a column's x. Columns between canvasWidth - 1080 and canvasWidth
                // are opaque, columns in the 120 to their left fade in, and columns in the 120 to
                // their right fade out. For example, 12 columns give canvasWidth 1332. At frame
                // 215 the shift is 60, so column 0 at 1392 has alpha 0.5 and column 10 at 192 has
                // alpha 0.5.
                int offsetX = RenderConfig.canvasWidth - index * 120 + (current - 200 - offset) * 4;
                if (offsetX < RenderConfig.canvasWidth + 120) {
                  if (offsetX > RenderConfig.canvasWidth) {
                    frames.add(bitmap);
                    xs.add(offsetX);
                    floats.add((RenderConfig.canvasWidth + 120 - offsetX) * 1.0F / 120.0F);
                  } else if (offsetX > RenderConfig.canvasWidth - 1080) {
                    frames.add(bitmap);
                    xs.add(offsetX);
                    floats.add(1.0F);
                  } else if (offsetX > RenderConfig.canvasWidth - 1200) {
                    frames.add(bitmap);
                    xs.add(offsetX);
                    floats.add((offsetX - RenderConfig.canvasWidth + 1200) * 1.0F / 120.0F);
                  }
                }
              }
            }
          }
        }

        // Every column shares the top edge canvasPadding - 20, and each column's left edge is its
        // stored x minus 10.
        int drawCount = frames.size();
        if (drawCount > 0) {
          int[] newIds = new int[drawCount];
          GLES20.glGenTextures(drawCount, newIds, 0);
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          for (int index = 0; index < drawCount; index++) {
            Bitmap bitmap = (Bitmap) frames.get(index);
            int y = RenderConfig.canvasPadding - 20;
            int x = ((Integer) xs.get(index)).intValue() - 10;
            float alpha = (Float) floats.get(index);
            float[] coordinates = new float[12];
            coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
            coordinates[1] = 1.0F - y * 1.0F / 960.0F * 2.0F;
            coordinates[2] = 0.0F;
            coordinates[3] = coordinates[0];
            coordinates[4] = 1.0F - (bitmap.getHeight() + y) * 1.0F / 960.0F * 2.0F;
            coordinates[5] = 0.0F;
            coordinates[6] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[7] = coordinates[1];
            coordinates[8] = 0.0F;
            coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[10] = 1.0F - (y + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[11] = 0.0F;
            drawAlphaBitmap(bitmap, index, coordinates, alpha, true);
          }
          GLES20.glDeleteTextures(drawCount, newIds, 0);
          this.textureIds = originIds;
        }
      } else if (info.info.offset == 3) {
        // One frame after another, each fading in and out
        int frameCount = info.info.frames.size() * 105;
        int index = current / 105;
        if (index < info.info.frames.size()) {
          Bitmap bitmap = info.info.frames.get(index);
          float alpha;
          // Within a block, alpha rises over frames 0 to 14, stays at 1 through frame 90, and
          // falls from 91 on. For example, frame 200 is in block 1 at position 95, which gives 1 -
          // 5 / 15 = 0.667.
          if (current < (frameCount > info.getFrameCount() ? info.getFrameCount() : frameCount)) {
            int progression = current % 105;
            if (progression < 15) {
              alpha = 1.0F * progression / 15.0F;
            } else if (progression > 90) {
              alpha = 1.0F - 1.0F * (progression - 15 - 75) / 15.0F;
            } else {
              alpha = 1.0F;
            }
          } else {
            // When the frame count ends before the bitmaps' blocks do, the current bitmap is still
            // drawn, but fully transparent.
            alpha = 0.0F;
          }

          // A single temporary name is swapped in, so index 0 in drawAlphaBitmap refers to it. The
          // bitmap is centered horizontally with its top edge at 340 in the 960-high space.
          int[] newIds = new int[1];
          GLES20.glGenTextures(1, newIds, 0);
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          int x = (1704 - bitmap.getWidth()) / 2 - 10;
          float[] coordinates = new float[12];
          coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
          coordinates[1] = 1.0F - 340 * 1.0F / 960.0F * 2.0F;
          coordinates[2] = 0.0F;
          coordinates[3] = coordinates[0];
          coordinates[4] = 1.0F - (bitmap.getHeight() + 340) * 1.0F / 960.0F * 2.0F;
          coordinates[5] = 0.0F;
          coordinates[6] = -1.0F + (bitmap.getWidth() + x) * 1.0F / 1704.0F * 2.0F;
          coordinates[7] = coordinates[1];
          coordinates[8] = 0.0F;
          coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
          coordinates[10] = 1.0F - (340 + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
          coordinates[11] = 0.0F;
          drawAlphaBitmap(bitmap, 0, coordinates, alpha, true);
          GLES20.glDeleteTextures(1, newIds, 0);
          this.textureIds = originIds;
        }
      }
    }

    // Extras are handled by text type. Fullscreen composites backgrounds, borders and tints.
    // Partscreen and normal draw each item only inside its own frame window. Any other type draws
    // nothing here.
    if (CollectionUtil.isNotEmpty(info.getExtras()))
    {
      if (info.getTextType() == RenderConst.TextType.fullscreen)
      {

        // The frame so far is saved to clearSlot and the buffer is cleared, so the extras'
        // backgrounds can be captured on their own.
        copyFrameToTexture(clearSlot);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Positions are built once for the current frame and shared by both the background loop
        // and the border loop.
        frameLayout.buildPositionCoords(info.getExtras(), info.getCurrentFrame());

        for (int i = 0; i < info.getExtras().size(); ++i) {
          drawTexture(info.getExtras().get(i).getBackgroundImage(),
              textureAllocator.withItems(i),
              frameLayout.positionCoords.get(i), simple);
        }

        // textureSlot now holds only the extras' backgrounds. The buffer is cleared again so that
        // the borders can be captured on their own as well.
        copyFrameToTexture(textureSlot);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // drewShadow becomes true once any item has a border. borderColor takes the left value of
        // the first bordered item only, and later borders do not change it.
        boolean drewShadow = false;
        Integer borderColor = null;
        for (int i = 0; i < info.getExtras().size(); i ++ ) {
          TextStyle2 item = info.getExtras().get(i);
          if (item.getBorder() != null) {
            // Border thumbnails use withAll slots, so they do not collide with the withItems slots
            // that the backgrounds used.
            drawTexture(item.getBorder().getThumbnail(), textureAllocator.withAll(i), frameLayout.positionCoords.get(i), simple);
            if (!drewShadow) {
              borderColor = item.getBorder().getLeft();
            }
            drewShadow = true;
          }
        }

        // blendSlot is copied only when a border was drawn. Without borders it keeps whatever it
        // held before.
        if (drewShadow) {
          copyFrameToTexture(blendSlot);
        }
        // Restores the saved frame, so the border and text composites are blended over it rather
        // than over the isolated layers.
        drawTexture(clearSlot, true);

        if (drewShadow){
          GLES20.glEnable(GLES20.GL_BLEND);
          GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
          GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);

          // The text program is made current again because the draws in between may have switched
          // programs. The uniform calls below affect only the current program.
          initTextProgram();
          // The border composite goes on unit 0 through the textTexture sampler, since blendSlot
          // shares that location, and maskSlot goes on unit 1.
          bindTextureUnit(blendSlot, 0);
          bindTextureUnit(maskSlot, 1);

          bindVertexAttrib3(positionLocation2, vertexBuffer);
          bindVertexAttrib2(textureCoordLocation, texCoordBuffer);
          bindVertexAttrib2(maskCoordLocation, flippedTexCoordBuffer);

          // The tint comes from the border of the first item that has one.
          Integer shadowColor = borderColor;
          // colorLocation set to 1 switches on the tint. Each channel is the color's component
          // divided by 255, so a border color of 0xFFFF8000 gives 1.0, about 0.502 and 0.0.
          GLES20.glUniform1i(colorLocation, 1);
          GLES20.glUniform1f(redLocation, Color.red(shadowColor) / 255.0f);
          GLES20.glUniform1f(greenLocation, Color.green(shadowColor) / 255.0f);
          GLES20.glUniform1f(blueLocation, Color.blue(shadowColor) / 255.0f);

          GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
          GLES20.glDisable(GLES20.GL_BLEND);
        }

        // The background composite from textureSlot is always blended last, on top of any tinted
        // borders.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);

        initTextProgram();
        bindTextureUnit(textureSlot, 0);
        bindTextureUnit(maskSlot, 1);

        bindVertexAttrib3(positionLocation2, vertexBuffer);
        bindVertexAttrib2(textureCoordLocation, texCoordBuffer);
        bindVertexAttrib2(maskCoordLocation, flippedTexCoordBuffer);

        // Only the first extra's shadow color is used, and it applies to the whole composite. A
        // null color sets colorLocation to 0, so no tint is applied.
        Integer shadowColor = info.getExtras().get(0).getShadowColor();
        if (shadowColor != null) {
          GLES20.glUniform1i(colorLocation, 1);
          GLES20.glUniform1f(redLocation, Color.red(shadowColor) / 255.0f);
          GLES20.glUniform1f(greenLocation, Color.green(shadowColor) / 255.0f);
          GLES20.glUniform1f(blueLocation, Color.blue(shadowColor) / 255.0f);
        } else  {
          GLES20.glUniform1i(colorLocation, 0);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisable(GLES20.GL_BLEND);
      }
      else if (info.getTextType() == RenderConst.TextType.partscreen)
      {
        // Each item is drawn only for current frames from its min to before its max. The frame
        // passed to buildPositionCoords is counted from the item's own start. For example, min 30
        // at frame 45 gives 15.
        if (CollectionUtil.isNotEmpty(info.getExtras()))
        {
            for (int i = 0; i < info.getExtras().size(); ++i)
            {
                TextStyle2 item = info.getExtras().get(i);
                if ((info.getCurrentFrame() < item.getMinLines()) || (info.getCurrentFrame() >= item.getMaxLines()))
                    continue;

                info.getCurrentFrame();
                item.getMinLines();
                // Positions are rebuilt for every visible item because each item uses a different
                // relative frame, and only entry i is used. The item is drawn directly with no
                // compositing.
                frameLayout.buildPositionCoords(info.getExtras(), info.getCurrentFrame() - item.getMinLines());
                drawTexture(item.getBackgroundImage(), textureAllocator.withItems(i), true, frameLayout.positionCoords.get(i), simple);
            }
        }
      }
      else if (info.getTextType() == RenderConst.TextType.normal)
      {
        if (CollectionUtil.isNotEmpty(info.getExtras()))
        {
            for (int i = 0; i < info.getExtras().size(); ++i)
            {
                TextStyle2 item = info.getExtras().get(i);
                // Same frame window and relative frame as partscreen, but drawn through drawQuad
                // with its three extra flags set to false, false and true.
                if ((info.getCurrentFrame() < item.getMinLines()) || (info.getCurrentFrame() >= item.getMaxLines()))
                    continue;

                frameLayout.buildPositionCoords(info.getExtras(), info.getCurrentFrame() - item.getMinLines());
                drawQuad(item.getBackgroundImage(), textureAllocator.withItems(i), true,
                        frameLayout.positionCoords.get(i), false, false, true);
            }
        }
      }
    }

    // On the section's last frame every slot texture name is deleted. textureIds keeps the old
    // values, and reset or allocate generates new ones.
    if (info.getCurrentFrame() == info.getFrameCount() - 1) {
      GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }
  }

  /**
   * Runs the same four timed layouts as drawSection's videonew block, driven by config with an
   * explicit frame index and frame count instead of SectionDataBean fields. A null config draws
   * nothing, though shader setup and the last-frame check still run.
   */
  public void drawFrame(SectionDataBean info, boolean enabled, RenderConfig config,
      int frameIndex, int frameCount) throws GLESException {
    this.initialized = enabled;
    textureAllocator.countItems(info);
    initShaders();
    if (config != null) {
      if (config.offset == 0) {
        // One frame fades in and out; several frames scroll from right to left
        List frames = new ArrayList<>();
        List xs = new ArrayList<>();
        float alpha;
        // One bitmap is visible for min(65, frameCount) frames. The alpha starts at 1 and is
        // overridden by the fade-out test first, then by the fade-in test, which gives the same
        // result as drawSection.
        if (config.frames.size() == 1) {
          int total = 65;
          if (65 > frameCount) {
            total = frameCount;
          }
          if (frameIndex < total) {
            Bitmap bitmap = config.frames.get(0);
            int x = (1704 - bitmap.getWidth()) / 2 - 10;
            frames.add(bitmap);
            xs.add(x);
            alpha = 1.0f;
            if (frameIndex >= (total - 16)) {
              alpha = (total - 1 - frameIndex) / 15.0F;
            } else if (frameIndex <= 15) {
              alpha = frameIndex * 1.0F / 15.0F;
            }
          } else {
            alpha = 1.0F;
          }
        } else if (config.frames.size() > 1) {
          // The frameCount parameter itself is lowered to total when total fits. The visibility
          // check and the fade-out below both use the lowered value.
          int total = (380 + config.duration) / 10;
          if (total <= frameCount) {
            frameCount = total;
          }
          if (frameIndex < frameCount) {
            // For example, frameIndex 50 puts the first bitmap's left edge at 520, moving 10 units
            // left per frame.
            int x = 1030 - frameIndex * 10 - 10;
            for (Bitmap bitmap : config.frames) {
              int right = x + bitmap.getWidth() - 10;
              if (x >= 0 && x <= 1704 || right >= 0 && right <= 1704) {
                frames.add(bitmap);
                xs.add(x);
              }
              x = right - 5;
            }
            if (frameIndex >= frameCount - 16) {
              alpha = (frameCount - 1 - frameIndex) / 15.0F;
            } else {
              alpha = 1.0F;
            }
          } else {
            alpha = 1.0F;
          }
        } else {
          alpha = 1.0F;
        }
        // The temporary names are swapped into textureIds exactly as in drawSection, and the
        // original array is restored after they are deleted.
        int drawCount = frames.size();
        if (drawCount > 0) {
          int[] newIds = new int[drawCount];
          GLES20.glGenTextures(drawCount, newIds, 0);
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          for (int index = 0; index < drawCount; index++) {
            Bitmap bitmap = (Bitmap) frames.get(index);
            int x = (Integer) xs.get(index);
            float[] coordinates = new float[12];
            coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
            coordinates[1] = -0.6458334F;
            coordinates[2] = 0.0F;
            coordinates[3] = coordinates[0];
            coordinates[4] = 1.0F - (790 + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[5] = 0.0F;
            coordinates[6] = -1.0F + (bitmap.getWidth() + x) * 1.0F / 1704.0F * 2.0F;
            coordinates[7] = -0.6458334F;
            coordinates[8] = 0.0F;
            coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[10] = 1.0F - (790 + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[11] = 0.0F;
            drawAlphaBitmap(bitmap, index, coordinates, alpha, true);
          }
          GLES20.glDeleteTextures(drawCount, newIds, 0);
          this.textureIds = originIds;
        }
      } else if (config.offset == 1) {
        // Rows appear one after another, then scroll upwards
        List frames = new ArrayList<>();
        List ys = new ArrayList<>();
        List floats = new ArrayList<>();
        int bitmapCount = config.frames.size();
        int offset;
        if (bitmapCount <= 5) {
          offset = 45;
        } else {
          offset = 0;
        }
        if (bitmapCount == 1) {
          offset = 15;
        } else if (bitmapCount == 2) {
          offset = 23;
        }
        int maxWidth = 0;
        for (int index = 0; index < bitmapCount; index++) {
          int width = config.frames.get(index).getWidth();
          if (width > maxWidth) {
            maxWidth = width;
          }
        }

        // With 5 bitmaps, defaultSize is (960 - 600) / 2 = 180, and rows sit at 180, 300, 420, 540
        // and 660.
        RenderConfig.defaultSpacing = (1704 - maxWidth) / 2;
        RenderConfig.defaultSize = (960 - Math.min(5, bitmapCount) * 120) / 2;

        // For 5 rows: reveal on frames 0 to 149, hold for 45 frames until 194, and fade out by
        // 1/15 per frame until 209, capped by frameCount.
        if (bitmapCount <= 5) {
          int showTime = bitmapCount * 30;
          int holdTime = showTime + offset;
          int endTime = holdTime + 15;
          if (frameIndex < (endTime > frameCount ? frameCount : endTime)) {
            for (int index = 0; index < bitmapCount; index++) {
              Bitmap bitmap = config.frames.get(index);
              if (frameIndex < showTime) {
                int sort = frameIndex / 30;
                if (index <= sort) {
                  frames.add(bitmap);
                  ys.add(RenderConfig.defaultSize + index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression = frameIndex % 30;
                    if (progression < 15) {
                      floats.add(progression * 1.0F / 15.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              } else if (frameIndex < holdTime) {
                frames.add(bitmap);
                ys.add(RenderConfig.defaultSize + index * 120);
                floats.add(1.0F);
              } else {
                frames.add(bitmap);
                ys.add(RenderConfig.defaultSize + index * 120);
                floats.add(1.0F - (frameIndex - showTime - offset) * 1.0F / 15.0F);
              }
            }
          }
        } else {
          // Above 5 bitmaps offset is 0, so holdTime is 150 and scrolling starts right after the
          // reveal phase.
          int progression = bitmapCount * 120 / 3;
          int holdTime = 150 + offset;
          int endTime = progression + holdTime;
          if (frameIndex < (endTime > frameCount ? frameCount : endTime)) {
            if (frameIndex < 150) {
              for (int index = 0; index < 5; index++) {
                Bitmap bitmap = config.frames.get(index);
                int sort = frameIndex / 30;
                if (index <= sort) {
                  frames.add(bitmap);
                  ys.add(RenderConfig.defaultSize + index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression2 = frameIndex % 30;
                    if (progression2 < 15) {
                      floats.add(progression2 * 1.0F / 15.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              }
            } else if (frameIndex < holdTime) {
              for (int index = 0; index < 5; index++) {
                Bitmap bitmap = config.frames.get(index);
                if (index <= frameIndex / 30) {
                  frames.add(bitmap);
                  ys.add(RenderConfig.defaultSize + index * 120);
                  floats.add(1.0F);
                }
              }
            } else {
              for (int index = 0; index < bitmapCount; index++) {
                Bitmap bitmap = config.frames.get(index);
                // The row shift is (frameIndex - 150 - offset) * 3. For example, at frameIndex 160
                // each row has moved up 30 units.
                int offsetX = RenderConfig.defaultSize + index * 120 - (frameIndex - 150 - offset) * 3;
                if (offsetX > RenderConfig.defaultSize - 120) {
                  if (offsetX < RenderConfig.defaultSize) {
                    frames.add(bitmap);
                    ys.add(offsetX);
                    floats.add((offsetX - RenderConfig.defaultSize + 120) * 1.0F / 120.0F);
                  } else if (offsetX < RenderConfig.defaultSize + 480) {
                    frames.add(bitmap);
                    ys.add(offsetX);
                    floats.add(1.0F);
                  } else if (offsetX < RenderConfig.defaultSize + 600) {
                    frames.add(bitmap);
                    ys.add(offsetX);
                    floats.add((RenderConfig.defaultSize + 600 - offsetX) * 1.0F / 120.0F);
                  }
                }
              }
            }
          }
        }

        // Rows are placed at the shared left edge defaultSpacing - 10, and each top is its stored
        // y minus 20.
        int drawCount = frames.size();
        if (drawCount > 0) {
          int[] newIds = new int[drawCount];
          GLES20.glGenTextures(drawCount, newIds, 0);
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          for (int index = 0; index < drawCount; index++) {
            Bitmap bitmap = (Bitmap) frames.get(index);
            int x = RenderConfig.defaultSpacing - 10;
            int y = ((Integer) ys.get(index)).intValue() - 20;
            float alpha = (Float) floats.get(index);
            float[] coordinates = new float[12];
            coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
            coordinates[1] = 1.0F - y * 1.0F / 960.0F * 2.0F;
            coordinates[2] = 0.0F;
            coordinates[3] = coordinates[0];
            coordinates[4] = 1.0F - (y + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[5] = 0.0F;
            coordinates[6] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[7] = coordinates[1];
            coordinates[8] = 0.0F;
            coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[10] = 1.0F - (y + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[11] = 0.0F;
            drawAlphaBitmap(bitmap, index, coordinates, alpha, true);
          }
          GLES20.glDeleteTextures(drawCount, newIds, 0);
          this.textureIds = originIds;
        }
      } else if (config.offset == 2) {
        // Columns appear from right to left, then scroll to the right
        List frames = new ArrayList<>();
        List xs = new ArrayList<>();
        List floats = new ArrayList<>();
        int bitmapCount = config.frames.size();
        int offset;
        if (bitmapCount <= 10) {
          offset = 30;
        } else {
          offset = 0;
        }
        if (bitmapCount == 1) {
          offset = 10;
        } else if (bitmapCount == 2) {
          offset = 20;
        }
        int maxHeight = 0;
        for (int index = 0; index < bitmapCount; index++) {
          int height = config.frames.get(index).getHeight();
          if (height > maxHeight) {
            maxHeight = height;
          }
        }

        // With 2 columns, canvasWidth is (1704 + 240) / 2 - 120 = 852, and column 1 sits at 732.
        RenderConfig.canvasPadding = (960 - maxHeight) / 2 + 30;
        RenderConfig.canvasWidth = (1704 + Math.min(10, bitmapCount) * 120) / 2 - 120;

        // For 2 columns: reveal on frames 0 to 39, hold for 20 frames until 59, and fade out on
        // frames 60 to 69.
        if (bitmapCount <= 10) {
          int showTime = bitmapCount * 20;
          int holdTime = showTime + offset;
          int endTime = holdTime + 10;
          if (frameIndex < (endTime > frameCount ? frameCount : endTime)) {
            for (int index = 0; index < bitmapCount; index++) {
              Bitmap bitmap = config.frames.get(index);
              if (frameIndex < showTime) {
                int sort = frameIndex / 20;
                if (index <= sort) {
                  frames.add(bitmap);
                  xs.add(RenderConfig.canvasWidth - index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression = frameIndex % 20;
                    if (progression < 10) {
                      floats.add(progression * 1.0F / 10.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              } else if (frameIndex < holdTime) {
                frames.add(bitmap);
                xs.add(RenderConfig.canvasWidth - index * 120);
                floats.add(1.0F);
              } else {
                frames.add(bitmap);
                xs.add(RenderConfig.canvasWidth - index * 120);
                floats.add(1.0F - (frameIndex - showTime - offset) * 1.0F / 10.0F);
              }
            }
          }
        } else {
          int progression = bitmapCount * 120 / 4;
          int holdTime = 200 + offset;
          int endTime = progression + holdTime;
          // The end is the smaller of endTime and frameCount, written with the comparison reversed
          // from drawSection but with the same result.
          if (frameIndex < (endTime <= frameCount ? endTime : frameCount)) {
            if (frameIndex < 200) {
              for (int index = 0; index < 10; index++) {
                Bitmap bitmap = config.frames.get(index);
                int sort = frameIndex / 20;
                if (index <= sort) {
                  frames.add(bitmap);
                  xs.add(RenderConfig.canvasWidth - index * 120);
                  if (index < sort) {
                    floats.add(1.0F);
                  } else {
                    int progression2 = frameIndex % 20;
                    if (progression2 < 10) {
                      floats.add(progression2 * 1.0F / 10.0F);
                    } else {
                      floats.add(1.0F);
                    }
                  }
                }
              }
            } else if (frameIndex < holdTime) {
              for (int index = 0; index < 10; index++) {
                Bitmap bitmap = config.frames.get(index);
                if (index <= frameIndex / 20) {
                  frames.add(bitmap);
                  xs.add(RenderConfig.canvasWidth - index * 120);
                  floats.add(1.0F);
                }
              }
            } else {
              for (int index = 0; index < bitmapCount; index++) {
                Bitmap bitmap = config.frames.get(index);
                // Columns shift right by (frameIndex - 200 - offset) * 4. For example, at
                // frameIndex 230 each column has moved 120 units.
                int offsetX = RenderConfig.canvasWidth - index * 120 + (frameIndex - 200 - offset) * 4;
                if (offsetX < RenderConfig.canvasWidth + 120) {
                  if (offsetX > RenderConfig.canvasWidth) {
                    frames.add(bitmap);
                    xs.add(offsetX);
                    floats.add((RenderConfig.canvasWidth + 120 - offsetX) * 1.0F / 120.0F);
                  } else if (offsetX > RenderConfig.canvasWidth - 1080) {
                    frames.add(bitmap);
                    xs.add(offsetX);
                    floats.add(1.0F);
                  } else if (offsetX > RenderConfig.canvasWidth - 1200) {
                    frames.add(bitmap);
                    xs.add(offsetX);
                    floats.add((offsetX - RenderConfig.canvasWidth + 1200) * 1.0F / 120.0F);
                  }
                }
              }
            }
          }
        }

        // Columns share the top edge canvasPadding - 20, and each left edge is its stored x minus
        // 10.
        int drawCount = frames.size();
        if (drawCount > 0) {
          int[] newIds = new int[drawCount];
          GLES20.glGenTextures(drawCount, newIds, 0);
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          for (int index = 0; index < drawCount; index++) {
            Bitmap bitmap = (Bitmap) frames.get(index);
            int y = RenderConfig.canvasPadding - 20;
            int x = ((Integer) xs.get(index)).intValue() - 10;
            float alpha = (Float) floats.get(index);
            float[] coordinates = new float[12];
            coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
            coordinates[1] = 1.0F - y * 1.0F / 960.0F * 2.0F;
            coordinates[2] = 0.0F;
            coordinates[3] = coordinates[0];
            coordinates[4] = 1.0F - (y + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[5] = 0.0F;
            coordinates[6] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[7] = coordinates[1];
            coordinates[8] = 0.0F;
            coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
            coordinates[10] = 1.0F - (y + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
            coordinates[11] = 0.0F;
            drawAlphaBitmap(bitmap, index, coordinates, alpha, true);
          }
          GLES20.glDeleteTextures(drawCount, newIds, 0);
          this.textureIds = originIds;
        }
      } else if (config.offset == 3) {
        // One frame after another, each fading in and out
        int total = config.frames.size() * 105;
        int index = frameIndex / 105;
        if (index < config.frames.size()) {
          Bitmap bitmap = config.frames.get(index);
          float alpha;
          if (frameIndex < (total > frameCount ? frameCount : total)) {
            int progression = frameIndex % 105;
            if (progression < 15) {
              alpha = 1.0f * progression / 15.0F;
            } else if (progression > 90) {
              alpha = 1.0F - 1.0F * (progression - 15 - 75) / 15.0F;
            } else {
              alpha = 1.0F;
            }
          } else {
            alpha = 0.0F;
          }

          // One temporary name is swapped in for index 0, and the bitmap is centered with its top
          // edge at 340.
          int[] newIds = new int[1];
          GLES20.glGenTextures(1, newIds, 0);
          int[] originIds = this.textureIds;
          this.textureIds = newIds;
          int x = (1704 - bitmap.getWidth()) / 2 - 10;
          float[] coordinates = new float[12];
          coordinates[0] = -1.0F + x * 1.0F / 1704.0F * 2.0F;
          coordinates[1] = 1.0F - 340 * 1.0F / 960.0F * 2.0F;
          coordinates[2] = 0.0F;
          coordinates[3] = coordinates[0];
          coordinates[4] = 1.0F - (bitmap.getHeight() + 340) * 1.0F / 960.0F * 2.0F;
          coordinates[5] = 0.0F;
          coordinates[6] = -1.0F + (bitmap.getWidth() + x) * 1.0F / 1704.0F * 2.0F;
          coordinates[7] = coordinates[1];
          coordinates[8] = 0.0F;
          coordinates[9] = -1.0F + (x + bitmap.getWidth()) * 1.0F / 1704.0F * 2.0F;
          coordinates[10] = 1.0F - (340 + bitmap.getHeight()) * 1.0F / 960.0F * 2.0F;
          coordinates[11] = 0.0F;
          drawAlphaBitmap(bitmap, 0, coordinates, alpha, true);
          GLES20.glDeleteTextures(1, newIds, 0);
          this.textureIds = originIds;
        }
      }
    }

    // The last-frame deletion uses info's current frame and frame count, not frameIndex and
    // frameCount.
    if (info.getCurrentFrame() == info.getFrameCount() - 1) {
      GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }
  }

  /**
   * These overrides tell the parent which slot indices to use for its front texture, front mask,
   * mask, picture and background textures.
   */
  @Override protected int frontTextureUnit() { return textSlot; }
  @Override protected int frontMaskTextureUnit() { return bufferSlot; }
  @Override protected int getMaskTextureUnit() { return shadowSlot; }
  @Override protected int getPictureTextureUnit() { return filterSlot; }
  @Override protected int bgTextureUnit() { return clearSlot; }
  /**
   * The parent receives RenderConst.sizeLandscape as the rectangle from initInkwell.
   */
  @Override protected Rect initInkwell() { return RenderConst.sizeLandscape; }
}
