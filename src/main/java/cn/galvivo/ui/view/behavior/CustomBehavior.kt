/*
 * Slides a LinearLayout child onto and off the bottom of the screen as a sibling RecyclerView
 * scrolls vertically. Each overridden callback casts the child to LinearLayout and forwards to a
 * public helper. onStartNestedScroll accepts only vertical scrolls, and onNestedScroll then uses
 * the sign of the consumed vertical distance to pick a shown or hidden y. No state is kept between
 * calls, so each scroll event starts a fresh 1000 ms animation.
 */
package cn.galvivo.ui.view.behavior

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils

/**
 * Every override casts child to LinearLayout, so attaching this behavior to any other view type
 * throws ClassCastException.
 */
class CustomBehavior : CoordinatorLayout.Behavior<View> {
    
    constructor() : super()
    /**
     * CoordinatorLayout uses this two-argument constructor when the behavior is declared in layout
     * XML.
     */
    constructor(context: Context, set: AttributeSet): super(context, set)
    /**
     * Only an axes value exactly equal to SCROLL_AXIS_VERTICAL is accepted; a value carrying both
     * axis bits compares unequal and is refused.
     */
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int): Boolean = acceptsButtonScroll(coordinatorLayout, child as LinearLayout, directTargetChild, target, axes) // 第五个参数判断是纵向还是横向
    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dx: Int, dy: Int, consumed: IntArray) = preScrollLayout(coordinatorLayout, child as LinearLayout, target, dx, dy, consumed)
    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) = animateOnNestedScroll(coordinatorLayout, child as LinearLayout, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
    override fun layoutDependsOn(coordinatorLayout: CoordinatorLayout, child: View, dependency: View) = acceptsRecyclerChild(coordinatorLayout, child as LinearLayout, dependency)
    /**
     * Returning true tells CoordinatorLayout the child's position changed, although nothing is
     * moved here.
     */
    override fun onDependentViewChanged(coordinatorLayout: CoordinatorLayout, child: View, dependency: View) = allowFlingLayout(coordinatorLayout, child as LinearLayout, dependency)
    
    /**
     * 关联view的class为RecyclerView，依赖recyclerview滚动
     */
    fun acceptsRecyclerChild(coordinatorLayout: CoordinatorLayout, child: LinearLayout, dependency: View): Boolean{
        return dependency is RecyclerView
    }
    
    /**
     * 开始滑动时执行，要求为垂直滚动
     * @param axes  滚动方向，一种为垂直方向  ，一种为水平方向
     */
    fun acceptsButtonScroll(coordinatorLayout: CoordinatorLayout, child: LinearLayout, directTargetChild: View, target: View, axes: Int) : Boolean{
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL //依赖垂直方向的滚动
    }
    
    /**
     * 在滚动之前调用，交给父类默认处理
     */
    fun preScrollLayout(coordinatorLayout: CoordinatorLayout, child: LinearLayout, target: View, dx: Int, dy: Int, consumed: IntArray) {
        // The base Behavior leaves consumed untouched, so the RecyclerView keeps the whole dy.
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed)
    }
    
    /**
     * 关联的子view滚动后调用，根据滚动方向显示或隐藏child
     */
    fun animateOnNestedScroll(coordinatorLayout: CoordinatorLayout, child: LinearLayout, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
        // Screen height in pixels is the bottom reference, while animate().y sets a position in
        // the parent's coordinates.
        val llHeight = ScreenUtils.getScreenHeight()
        
        // A negative dyConsumed brings the child up to llHeight minus its height minus ConvertUtils.dp2px(20f);
        // if those were 1920, 150 and 60, y = 1710. When dyConsumed is 0, nothing is animated.
        if (dyConsumed < 0){ //consumed有滚动时有值
            
            child.animate()
                    .y(llHeight.toFloat() - child.height - ConvertUtils.dp2px(20f))
                    .setDuration(1000)
                    .start()
        } else if (dyConsumed  > 0) {
            
            // Positive dyConsumed sets the child's top at the screen height, pushing it past the
            // visible bottom; repeated events in one direction retarget the same y.
            child.animate()
                    .y(llHeight.toFloat() )
                    .setDuration(1000)
                    .start()
        }
    }
    
    /**
     * 依赖的view变化时调用，始终返回true
     */
    fun allowFlingLayout(coordinatorLayout: CoordinatorLayout, child: LinearLayout, dependency: View): Boolean= true
    
    
    
}
