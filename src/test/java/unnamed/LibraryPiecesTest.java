package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.FontFamily;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void lineIteratorSplitsAtEachBreak() {
        LineIterator it = new LineIterator("a\r\nb\n");
        List<Object> lines = new ArrayList<>();
        while (it.hasNext()) {
            lines.add(it.next());
        }
        assertEquals(Arrays.asList("a", "b", ""), lines);
        assertThrows(NoSuchElementException.class, it::next);
    }

    @Test
    public void foldingFeatureRefusesBadBounds() {
        Bounds line = new Bounds(0, 500, 1000, 500);
        FoldingFeatureInfo fold = new FoldingFeatureInfo(line, FeatureType.FOLD, FeatureType.FLAT);
        assertEquals(fold, new FoldingFeatureInfo(new Bounds(0, 500, 1000, 500), FeatureType.FOLD, FeatureType.FLAT));
        assertThrows(IllegalArgumentException.class,
                () -> new FoldingFeatureInfo(new Bounds(10, 10, 10, 10), FeatureType.FOLD, FeatureType.FLAT));
        assertThrows(IllegalArgumentException.class,
                () -> new FoldingFeatureInfo(new Bounds(10, 500, 1000, 500), FeatureType.HINGE, FeatureType.FLAT));
    }

    @Test
    public void renderStateCopiesIntoFreshCollectionsAndRemovesById() {
        RenderStateSnapshot snapshot = new RenderStateSnapshot();
        Entry.Node node = new Entry.Node(7);
        snapshot.entries.put("a", new Entry(node));
        snapshot.entries.put("b", new Entry(node));
        snapshot.entries.put("c", new Entry(new Entry.Node(8)));
        snapshot.tags.add("tag");
        snapshot.zIndex = 3;
        snapshot.shape = ShapeType.DEFAULT;
        snapshot.disabledStyle = DefaultStyle.INSTANCE;

        RenderState state = new RenderState();
        assertSame(DefaultStyle.INSTANCE, state.borderStyle);
        state.copyFrom(snapshot);
        assertEquals(3, state.zIndex);
        assertFalse(state.clipped);
        assertNotSame(snapshot.entries, state.entries);
        assertNotSame(snapshot.tags, state.tags);
        assertEquals(snapshot.entries, state.entries);
        assertEquals(snapshot.tags, state.tags);

        state.removeEntriesWithId(7);
        assertEquals(Collections.singleton("c"), state.entries.keySet());
        assertEquals(3, snapshot.entries.size());
    }

    @Test
    public void windowLayoutReachesTheConsumersOfItsActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowLayoutExtension backend = new WindowLayoutExtension();
        WindowLayoutProvider provider = new WindowLayoutProvider(backend);
        DisplayFeatures folded = new DisplayFeatures(Collections.singletonList(
                new FoldingFeatureInfo(new Bounds(0, 500, 1000, 500), FeatureType.FOLD, FeatureType.HALF_OPENED)));
        backend.setLayout(activity, folded);

        List<WindowLayoutResult> first = new ArrayList<>();
        List<WindowLayoutResult> second = new ArrayList<>();
        WindowLayoutConsumer firstConsumer = first::add;
        WindowLayoutConsumer secondConsumer = second::add;
        provider.registerLayoutChangeCallback(activity, Runnable::run, firstConsumer);
        assertEquals(1, first.size());
        assertSame(folded, first.get(0).displayFeatures);

        // The second consumer of the same activity gets the last layout replayed.
        provider.registerLayoutChangeCallback(activity, Runnable::run, secondConsumer);
        assertEquals(1, second.size());
        assertSame(first.get(0), second.get(0));

        backend.setLayout(activity, DisplayFeatures.NONE);
        assertSame(DisplayFeatures.NONE, first.get(1).displayFeatures);
        assertSame(DisplayFeatures.NONE, second.get(1).displayFeatures);

        provider.unregisterLayoutChangeCallback(firstConsumer);
        assertTrue(backend.registered.contains(activity));
        // A removal waits for the lock that a registration holds.
        WindowLayoutProvider.lock.lock();
        Thread removal = new Thread(() -> provider.unregisterLayoutChangeCallback(secondConsumer));
        removal.start();
        removal.join(300);
        assertTrue(removal.isAlive());
        WindowLayoutProvider.lock.unlock();
        removal.join();
        assertFalse(backend.registered.contains(activity));

        // A context that is no Activity gets the empty layout at once.
        List<WindowLayoutResult> other = new ArrayList<>();
        provider.registerLayoutChangeCallback(RuntimeEnvironment.getApplication(), Runnable::run, other::add);
        assertSame(DisplayFeatures.NONE, other.get(0).displayFeatures);
    }

    @Test
    public void windowLayoutWaitsForTheDecorViewToAttach() {
        var controller = Robolectric.buildActivity(Activity.class).create();
        WindowLayoutExtension backend = new WindowLayoutExtension();
        WindowLayoutProvider provider = new WindowLayoutProvider(backend);
        List<WindowLayoutResult> results = new ArrayList<>();
        provider.registerLayoutChangeCallback(controller.get(), Runnable::run, results::add);
        assertTrue(results.isEmpty());
        controller.start().resume().visible();
        assertEquals(1, results.size());
        assertSame(DisplayFeatures.NONE, results.get(0).displayFeatures);
    }

    @Test
    public void typefaceFactoryCallsCreateMethodAndReportsFailures() throws Exception {
        ReflectiveTypefaceFactory factory = new ReflectiveTypefaceFactory();
        assertSame(FontFamily.class, factory.familyClass);
        assertEquals("createFromFamiliesWithDefault", factory.createMethod.getName());
        assertTrue(factory.createTypeface(new FontFamily()) instanceof Typeface);

        // A create method that throws is reported and yields null.
        Field field = TypefaceLoader.class.getField("createMethod");
        field.setAccessible(true);
        field.set(factory, LibraryPiecesTest.class.getMethod("failingCreate", Object.class, String.class, int.class, int.class));
        assertNull(factory.createTypeface(new FontFamily()));
    }

    public static Typeface failingCreate(Object families, String fallbackName, int weight, int italic) {
        throw new IllegalStateException("no font");
    }
}
