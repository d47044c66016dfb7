package cn.galvivo.react_native

import cn.galvivo.application.BaseActivity
import java.lang.ref.WeakReference

/**
 * Keeps weak references to activities by key so they can be finished later.
 */
object ActivityRegistry {
    /**
     * Weak references let activities be garbage-collected while their entries remain until
     * unregister.
     */
    private val activityRefs: HashMap<String, WeakReference<BaseActivity>> = HashMap()

    fun register(value: String, activity: BaseActivity) {
        // Registering an existing key replaces its earlier reference.
        activityRefs.put(value, WeakReference(activity))
    }

    fun unregister(value: String) {
        activityRefs.remove(value)
    }

    fun finishActivity(value: String) {
        if (activityRefs[value] != null) {
            // get() returns null once the activity is collected; nothing is finished then.
            val activity = activityRefs[value]!!.get()
            activity?.finish()
        }
    }
}
