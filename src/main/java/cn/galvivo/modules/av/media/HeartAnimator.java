/*
 * Base for floating-heart animations: subclasses implement animate and can use nextJitter for a
 * random sway angle and buildPath for a random rising curve. buildPath draws two joined cubic
 * Bézier segments from config values, the view height and a gift count. It resets and returns the
 * instance's one Path each time, so a caller that keeps it sees it change on the next call.
 * HeartConfig.fromTypedArray fills the settings from layout attributes and falls back to resource
 * or fixed defaults.
 */
package cn.galvivo.modules.av.media;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class HeartAnimator {

    protected final HeartConfig config;
    protected Path path;
    private final Random random;

    public HeartAnimator(HeartConfig config) {
        this.config = config;
        this.random = new Random();
        this.path = new Path();
    }

    /**
     * 摇摆的角度
     */
    public float nextJitter() {
        // nextFloat is in [0, 1), so the angle lies in [-14.3, 14.3).
        return random.nextFloat() * 28.6F - 14.3F;//摇摆的角度
    }

    // 计算心心飘动关键帧动画的贝塞尔曲线：由两段相连的三次贝塞尔曲线组成
    public Path buildPath(final AtomicInteger gift, final View view, int count) {
        // nextInt throws on a bound of zero or less, so bezierXRand and lengthRand must be
        // positive; bezierDivisor must also not be zero.
        int xRand = random.nextInt(config.bezierXRand); //终点X方向的随机偏移

        int h1 = view.getHeight() - config.bottomMargin; //起点的y轴坐标
        //y轴方向的跨幅，设置成随着数量的增加会变大。
        int h2 = config.length * count + random.nextInt(config.lengthRand) + gift.intValue() * 15;
        // Example: height 1000 and bottomMargin 100 give h1 = 900. Length 20, count 3, a random 10
        // and gift 2 give h2 = 60 + 10 + 30 = 100. With divisor 6 that makes cp = 16, h3 = 800 and
        // h5 = 850.
        int cp = h2 / config.bezierDivisor; //cp是随着h2变大而变大的
        int h3 = h1 - h2; //大的贝塞尔曲线的结束点y轴坐标
        int h5 = h1 - h2 / 2; //第一段曲线的结束点和第二段曲线的起始点，位于h1与h3的中点
        int xRand2 = random.nextInt(config.bezierXRand);

        path.reset();
        path.moveTo(config.startX, h1);//小的贝塞尔曲线起始点
        // The parity of xRand2 puts the two control points on opposite sides of startX, so the
        // first segment swings one way and then back to (startX, h5).
        path.cubicTo(config.startX + (xRand2 % 2 == 0 ? xRand2 :
                -xRand2), h1 - cp, config.startX + (xRand2 % 2 == 0 ? -xRand2 : xRand2), h5 + cp,
                config.startX, h5);   //小的贝塞尔曲线
        // Starts a new contour at the end of the first segment. The second segment runs to (endX +
        // xRand, h3), with control points cp above its start and cp below its end.
        path.moveTo(config.startX, h5);
        path.cubicTo(config.startX, h5 - cp, config.endX + xRand, h3 + cp, config.endX + xRand, h3); //第二个小的贝塞尔曲线

        return path;
    }

    public abstract void animate(final View child, final ViewGroup parent);

    public static class HeartConfig {
        /**
         * 原始起点X
         */
        public int startX;

        /**
         * 结束点X
         */
        public int endX;

        /**
         * y轴上Margin
         */
        public int bottomMargin;

        /**
         * 贝塞尔曲线X轴方向随机值
         */
        public int bezierXRand;

        /**
         * 贝塞尔曲线Y轴方向跨幅
         */
        public int length;

        /**
         * 贝塞尔曲线Y轴方向跨幅随机值
         */
        public int lengthRand;

        /**
         * cp随h2变化的倍数
         */
        public int bezierDivisor;

        /**
         * 爱心大小
         */
        public int sizeLevel;

        /**
         * 速度快慢
         */
        public int speedLevel;

        /**
         * 动画总时长
         */
        public int duration;

        /**
         * 把TypedArray中的属性值取出来创建HeartConfig对象
         */
        public static HeartConfig fromTypedArray(TypedArray ta, float defStartX, float defY,
                                          int endX, int sizeLevel, int speedLevel) {
            HeartConfig config = new HeartConfig();

            Resources res = ta.getResources();

            // Dimensions come back in pixels and are truncated to int. endX, sizeLevel and
            // speedLevel come only from the arguments, and defY is the fallback for bottomMargin.
            config.startX = (int) ta.getDimension(R.styleable.HeartLayout_anim_x,
                    defStartX);
            config.bottomMargin = (int) ta.getDimension(R.styleable.HeartLayout_anim_bottom,
                    defY);
            config.bezierXRand = (int) ta.getDimension(R.styleable.HeartLayout_bezier_x_rand,
                    res.getDimensionPixelOffset(R.dimen.heart_anim_bezier_x_rand));
            config.length = (int) ta.getDimension(R.styleable.HeartLayout_length,
                    res.getDimensionPixelOffset(R.dimen.heart_anim_length));
            config.lengthRand = (int) ta.getDimension(R.styleable.HeartLayout_length_rand,
                    res.getDimensionPixelOffset(R.dimen.heart_anim_length_rand));
            // When the attributes are absent, bezierDivisor defaults to 6 and duration to 3000.
            config.bezierDivisor = ta.getInteger(R.styleable.HeartLayout_bezier_divisor,
                    6);
            config.endX = endX;
            config.sizeLevel = sizeLevel;
            config.speedLevel = speedLevel;
            config.duration = ta.getInteger(R.styleable.HeartLayout_anim_duration, 3000);

            return config;
        }
    }

}
