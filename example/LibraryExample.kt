// Example: the library pieces of package unnamed, which nothing in the app calls, each run on this
// file's own input, printing what it computes. It runs inside Robolectric as the start does:
//     mvn -q test-compile exec:java@example
package example

import android.app.Activity
import android.graphics.FontFamily
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.Bounds
import unnamed.CallbackExecutor
import unnamed.DataStoreImpl
import unnamed.DataStoreUpdateSuspend
import unnamed.DisplayFeatures
import unnamed.Entry
import unnamed.FeatureType
import unnamed.FoldingFeatureInfo
import unnamed.LineIterator
import unnamed.ReflectiveTypefaceFactory
import unnamed.RenderState
import unnamed.RenderStateSnapshot
import unnamed.WindowLayoutConsumer
import unnamed.WindowLayoutExtension
import unnamed.WindowLayoutProvider

@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        // The input mixes CRLF, LF, a lone CR and an empty line between two LFs, and each line is
        // printed in quotes so that empty ones stay visible.
        println("lines " + LineIterator("one\r\ntwo\n\nthree\rfour").asSequence().map { "\"$it\"" }.toList())

        // A folding screen (the WindowLayoutExtension stand-in) reports to the listener the provider registered.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The same device object backs the provider and receives the setLayout calls below.
        val device = WindowLayoutExtension()
        val provider = WindowLayoutProvider(device)
        val listener = WindowLayoutConsumer { println("layout " + it.displayFeatures.features) }
        // The executor runs each callback inline on the calling thread, so the listener prints
        // during the setLayout call below.
        provider.registerLayoutChangeCallback(activity, CallbackExecutor { it.run() }, listener)
        val fold = FoldingFeatureInfo(Bounds(0, 1200, 1080, 1200), FeatureType.FOLD, FeatureType.HALF_OPENED)
        device.setLayout(activity, DisplayFeatures(listOf(fold)))
        // The second setLayout comes after the removal, so its output shows whether the listener
        // still hears the device.
        provider.unregisterLayoutChangeCallback(listener)
        println("listener removed")
        device.setLayout(activity, DisplayFeatures.NONE)

        val typeface = ReflectiveTypefaceFactory().createTypeface(FontFamily())
        println("typeface " + typeface.javaClass.name + " bold " + typeface.isBold + " italic " + typeface.isItalic)

        val snapshot = RenderStateSnapshot()
        snapshot.zIndex = 2
        snapshot.entries["title"] = Entry(Entry.Node(1))
        snapshot.entries["icon"] = Entry(Entry.Node(2))
        val state = RenderState()
        state.copyFrom(snapshot)
        // The removal runs on the copy only, and printing both key sets shows whether the
        // snapshot's map was touched too.
        state.removeEntriesWithId(1)
        println("render state zIndex " + state.zIndex + " entries " + state.entries.keys +
            ", snapshot entries " + snapshot.entries.keys)

        val file = File.createTempFile("example", ".store")
        runBlocking {
            val store = DataStoreImpl(file)
            store.writeData(mapOf("theme" to "dark", "volume" to 3), true)
            @Suppress("UNCHECKED_CAST")
            DataStoreUpdateSuspend(store, Dispatchers.Default) { (it as Map<String, Any>) + ("volume" to 7) }
            // A second instance over the same file shows what reached the file, not what the first
            // store holds.
            println("datastore read back by a new store " + DataStoreImpl(file).readData())
        }
        // This runs after runBlocking returns, so every write and read above is finished.
        file.delete()
    }
}

fun main() {
    // JUnitCore runs the class under its Robolectric runner. Each failure's trace is printed, and
    // the process exits with 0 on success and 1 otherwise.
    val result = JUnitCore.runClasses(LibraryExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
