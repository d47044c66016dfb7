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

    fun register(key: String, activity: BaseActivity) {
        // Registering an existing key replaces its earlier reference.
        activityRefs.put(key, WeakReference(activity))
    }

    fun unregister(key: String) {
        activityRefs.remove(key)
    }

    fun finishActivity(key: String) {
        if (activityRefs[key] != null) {
            // get() returns null once the activity is collected; nothing is finished then.
            val activity = activityRefs[key]!!.get()
            activity?.finish()
        }
    }
}
