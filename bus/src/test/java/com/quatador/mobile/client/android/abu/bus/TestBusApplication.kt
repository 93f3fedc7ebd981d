/*
 * Resets process-wide singletons before each Robolectric test's application starts, so the next
 * test does not inherit state from an earlier test's app. onCreate clears the androidx view model
 * factory, the push library's singletons and the cookie provider by reflection. It also stops the
 * threads of the analytics SDK object. Only then does it call the base onCreate, so the app builds
 * all of these anew for itself. stopThreads walks the SDK's objects through their instance fields,
 * shutting down each executor and cancelling each timer it meets.
 */
package com.quatador.mobile.client.android.abu.bus

import androidx.lifecycle.ViewModelProvider
import bcookie.BCookieProviderFactory
import com.yahoo.uda.yi13n.impl.YI13NImpl
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor

/**
 * The app as each test runs it (robolectric.properties). androidx keeps the first application its
 * view model factory is given (AndroidViewModelFactory's instance) for the whole JVM, so the view
 * models of a later test would read an earlier test's files; each test's app clears it first.
 */
class TestBusApplication : BusApplication() {

    override fun onCreate() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        // The push library's singletons keep the app and the filters that the account library's
        // push side adds when its store starts: each test's app starts them anew.
        ShadowfaxFCM.sInstance = null
        SFXFCMNotification::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The analytics SDK starts one instance per app, and each test's app starts its own; the
        // earlier one's threads (its actors, flush timer and batch file watcher, 16 a screen test)
        // would run on with its retried uploads to the servers of its test, whose freed ports a
        // later test's stand-in may get (an upload with TLS there holds that stand-in 10 s, the
        // upload's read timeout). Each test's app stops the one before, and starts anew the cookie
        // provider, which would keep the first app and tell the stopped SDKs of its changes.
        (X9.PhoenixAccount.getInstance() as? YI13NImpl)?.let { stopThreads(it, java.util.Collections.newSetFromMap(java.util.IdentityHashMap())) }
        BCookieProviderFactory::class.java.getDeclaredField("provider").apply { isAccessible = true }.set(null, null)
        // This runs after every reset above, so the singletons the base app's startup creates are
        // this test's own and not left over from an earlier test.
        super.onCreate()
    }

    /** Stops the executors and timers of an analytics SDK object and of the SDK's objects it holds. */
    private fun stopThreads(sdkObject: Any, seen: MutableSet<Any>) {
        // The identity set ends the walk at objects already visited, so cycles in the SDK's object
        // graph stop instead of recursing forever. Identity rather than equals means distinct
        // objects that compare equal are each walked.
        if (!seen.add(sdkObject)) return
        // This reads every non-static, non-primitive field declared by the object's class and its
        // superclasses. It stops at the first class outside the SDK's packages, so fields of
        // platform or library base classes are never touched. Null fields are dropped by
        // mapNotNull.
        generateSequence<Class<*>>(sdkObject.javaClass) { it.superclass }.takeWhile(::isSdk).flatMap { it.declaredFields.asSequence() }
            .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
            .mapNotNull { it.apply { isAccessible = true }.get(sdkObject) }
            .forEach {
                // Executors and timers are tested before isSdk, so an SDK class that is itself an
                // executor or timer is stopped rather than walked further.
                when {
                    it is ExecutorService -> {
                        // Tasks that the earlier app's callbacks (its location client's, on the main looper) still hand its actors are dropped.
                        (it as? ThreadPoolExecutor)?.rejectedExecutionHandler = ThreadPoolExecutor.DiscardPolicy()
                        // shutdownNow interrupts running tasks and drops queued ones. The discard
                        // policy set just before makes later submissions vanish instead of
                        // throwing RejectedExecutionException in their callers.
                        it.shutdownNow()
                    }
                    it is Timer -> it.cancel()
                    isSdk(it.javaClass) -> stopThreads(it, seen)
                }
            }
    }

    /**
     * Matching on the class name's package prefix covers both the analytics SDK and its actor
     * library.
     */
    private fun isSdk(type: Class<*>) = type.name.startsWith("com.yahoo.uda.") || type.name.startsWith("com.yahoo.actorkit.")
}
