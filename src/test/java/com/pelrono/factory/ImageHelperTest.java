/*
 * Exercises ImageHelper's loading, display, caching and Fresco setup under Robolectric, with
 * images written to a temporary folder or served by a loopback HTTP server that answers every path
 * with the same 24×12 PNG. setUp initializes the shared helper, starts the server and gives each
 * test a FrameLayout inside a set-up activity, so Drawee views added to it sit in a window.
 * Results are observed through a Recorder listener. idleUntil runs the main looper's queued tasks
 * between polls, so results posted to the main thread can arrive; waitUntil only sleeps, for
 * conditions that background threads reach. Cache state is checked directly on Fresco's image
 * pipeline.
 */
package com.pelrono.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfigInterface;
import com.facebook.imagepipeline.decoder.ProgressiveJpegConfig;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pelrono.android.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application context, used for initialization, plain ImageViews and display
     * metrics.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared by every test, so setUp initializes it again before each one.
     */
    private final ImageHelper helper = ImageHelper.getInstance();
    /**
     * JUnit builds a new test instance per test, so each test starts with a fresh Recorder at zero
     * counts.
     */
    private final Recorder recorder = new Recorder();
    private HttpServer server;
    private FrameLayout root;

    /**
     * Counts success and failure callbacks and keeps the URL and bitmap of the last success, so a
     * test can wait for any answer and then check which one came.
     */
    private static class Recorder implements ImageHelper.OnImageCallBackListener {
        int successes;
        int failures;
        String url;
        Bitmap bitmap;

        @Override
        public void onGifAnimationEnd(SimpleDraweeView simpleDraweeView) {
        }

        @Override
        public void onImageFail() {
            failures++;
        }

        @Override
        public void onImageSuccess(String url, Bitmap bitmap) {
            successes++;
            this.url = url;
            this.bitmap = bitmap;
        }

        /**
         * True once either callback has fired, which is the usual wait condition.
         */
        boolean heard() {
            return successes + failures > 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        helper.initialize(context);
        // Port 0 lets the system pick a free loopback port; httpUrl reads the bound port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path returns the same 24×12 PNG, so a path only serves as a distinct cache key.
        server.createContext("/", exchange -> {
            byte[] body = encode(Bitmap.CompressFormat.PNG, 24, 12);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The activity is built through setup so the root layout belongs to a resumed activity's
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        // Stops with no delay so each test's server goes before the next one starts.
        server.stop(0);
    }

    /**
     * Draws a bitmap of the given size filled with one color and compresses it at quality 90,
     * which the PNG format ignores.
     */
    private static byte[] encode(Bitmap.CompressFormat format, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * The file lives in the rule's temporary folder, which is removed after the test; the absolute
     * path is what the tests pass as an image URL.
     */
    private String writeImage(String name, Bitmap.CompressFormat format, int width, int height) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encode(format, width, height));
        }
        return file.getAbsolutePath();
    }

    private String httpUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Width and height may also be MATCH_PARENT or WRAP_CONTENT, which is how the unsized case is
     * built.
     */
    private SimpleDraweeView attachedDraweeView(int width, int height) {
        SimpleDraweeView view = new SimpleDraweeView(root.getContext());
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        return view;
    }

    /**
     * The condition is checked before each idle, so a condition that already holds returns at once
     * without running queued tasks.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        waitUntil(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        });
    }

    /**
     * Polls every 10 ms and fails with "timed out" once 10 seconds have passed.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void imageViewLoadSetsBitmapAndTellsListenerOrFails() throws Exception {
        String path = writeImage("local.png", Bitmap.CompressFormat.PNG, 20, 10);
        ImageView imageView = new ImageView(context);
        // A local path with a plain ImageView; the listener must get the path back and the same
        // bitmap the view now draws.
        helper.loadImageWork(imageView, path, recorder);
        idleUntil(recorder::heard);
        assertEquals(path, recorder.url);
        assertEquals(20, recorder.bitmap.getWidth());
        assertSame(recorder.bitmap, ((BitmapDrawable) imageView.getDrawable()).getBitmap());

        Recorder missing = new Recorder();
        // A path with no file behind it must give exactly one failure callback.
        helper.loadImageWork(new ImageView(context), folder.getRoot() + "/missing.png", missing);
        idleUntil(missing::heard);
        assertEquals(1, missing.failures);
    }

    @Test
    public void urlLoadWithoutViewTellsListener() throws Exception {
        String url = httpUrl("/remote.png");
        helper.loadImageWork(url, recorder);
        // The caches let go of the image before the result reaches the listener, and Fresco
        // closes its own reference just after its callback.
        waitUntil(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url)));
        // Clearing the caches here drops the cache's hold while the result is still on its way to
        // the main thread.
        helper.clearCache();
        idleUntil(recorder::heard);
        // The pause gives Fresco time to release its reference; the unrecycled bitmap shows the
        // listener's bitmap stays usable after both holds are gone.
        Thread.sleep(100);
        assertFalse(recorder.bitmap.isRecycled());
        assertEquals(url, recorder.url);
        assertEquals(24, recorder.bitmap.getWidth());
        assertEquals(12, recorder.bitmap.getHeight());
    }

    @Test
    public void draweeLoadIsSizedFromLayoutOrScreenAndTellsListener() throws Exception {
        String path = writeImage("photo.jpg", Bitmap.CompressFormat.JPEG, 400, 300);
        SimpleDraweeView sized = attachedDraweeView(300, 100);
        helper.loadImageWork(sized, path, recorder);
        idleUntil(recorder::heard);
        // A Drawee load reports success without a URL or bitmap, unlike the ImageView and
        // view-less loads.
        assertEquals(1, recorder.successes);
        assertNull(recorder.url);
        assertNull(recorder.bitmap);
        assertTrue(sized.getHierarchy().hasImage());
        // 300px is over 144dp (144px at the default density) and halved; 100px is kept.
        assertTrue(isCachedAt("file:///" + path, 150, 100));

        Recorder screen = new Recorder();
        SimpleDraweeView unsized = attachedDraweeView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT and WRAP_CONTENT give no fixed size, so the resize falls back to the screen
        // size, halved in each dimension as the next check expects.
        helper.loadImageWork(unsized, path, screen);
        idleUntil(screen::heard);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        assertTrue(isCachedAt("file:///" + path, screenWidth / 2, screenHeight / 2));
    }

    /**
     * Builds a request with the same source, resize and auto-rotation; the bitmap cache key
     * includes the resize and rotation options, so a hit proves which size the helper requested.
     */
    private static boolean isCachedAt(String url, int width, int height) {
        return Fresco.getImagePipeline().isInBitmapMemoryCache(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height)).setRotationOptions(RotationOptions.autoRotate()).build());
    }

    @Test
    public void draweeScaleTypeAndRounding() {
        String url = httpUrl("/round.png");
        SimpleDraweeView plain = attachedDraweeView(50, 50);
        // The scale type and rounding are checked straight after the call, without idling, so the
        // helper sets them on the hierarchy synchronously.
        helper.loadImageWork(plain, url, -1);
        // With -1 the default CENTER_CROP is used and no rounding params are set.
        assertEquals(ScalingUtils.ScaleType.CENTER_CROP, plain.getHierarchy().getActualImageScaleType());
        assertNull(plain.getHierarchy().getRoundingParams());

        SimpleDraweeView corners = attachedDraweeView(50, 50);
        // A scale type set beforehand must survive the load, as the FIT_CENTER check below shows.
        corners.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        helper.loadImageWork(corners, url, 12);
        GenericDraweeHierarchy hierarchy = corners.getHierarchy();
        assertEquals(ScalingUtils.ScaleType.FIT_CENTER, hierarchy.getActualImageScaleType());
        assertFalse(hierarchy.getRoundingParams().getRoundAsCircle());
        // A radius of 12 rounds the corners, read here from the first corner radius, without
        // turning the image into a circle.
        assertEquals(12f, hierarchy.getRoundingParams().getCornersRadii()[0], 0f);

        SimpleDraweeView circle = attachedDraweeView(50, 50);
        helper.loadImageWork(circle, url, true);
        assertTrue(circle.getHierarchy().getRoundingParams().getRoundAsCircle());
    }

    @Test
    public void draweeFailureTellsListenerAndEmptyUrlClearsView() throws Exception {
        SimpleDraweeView view = attachedDraweeView(50, 50);
        helper.loadImageWork(view, folder.getRoot() + "/missing.png", recorder);
        idleUntil(recorder::heard);
        assertEquals(1, recorder.failures);

        Recorder loaded = new Recorder();
        helper.loadImageWork(view, httpUrl("/shown.png"), loaded);
        idleUntil(loaded::heard);
        assertTrue(view.getHierarchy().hasImage());
        // An empty URL must leave the view without an image once the main looper has run.
        helper.loadImageWork(view, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.getHierarchy().hasImage());
    }

    @Test
    public void resourceLoadShowsDrawable() throws Exception {
        SimpleDraweeView view = attachedDraweeView(48, 48);
        // Loads a mipmap resource id, passing false, and waits until the hierarchy shows an image.
        helper.loadImageWork(view, R.mipmap.default_place_image_holder, false);
        idleUntil(view.getHierarchy()::hasImage);
    }

    @Test
    public void assetLoadShowsImage() throws Exception {
        SimpleDraweeView view = attachedDraweeView(16, 16);
        // The name is a file in the app's assets.
        helper.loadImageWorkAssets(view, "asset_image.png");
        idleUntil(view.getHierarchy()::hasImage);
    }

    @Test
    public void clearCacheEmptiesMemoryAndDisk() throws Exception {
        Uri uri = Uri.parse(httpUrl("/cached.png"));
        ImagePipeline pipeline = Fresco.getImagePipeline();
        helper.loadImageWork(uri.toString(), recorder);
        // The disk write can finish after the listener is told, so the wait covers both.
        idleUntil(() -> recorder.heard() && pipeline.isInDiskCacheSync(uri));
        assertTrue(pipeline.isInBitmapMemoryCache(uri));
        // Memory eviction is checked at once, while the disk eviction is waited for.
        helper.clearCache();
        assertFalse(pipeline.isInBitmapMemoryCache(uri));
        idleUntil(() -> !pipeline.isInDiskCacheSync(uri));
    }

    @Test
    public void clearCacheOfUrlEvictsOnlyThatUrl() throws Exception {
        Uri evicted = Uri.parse(httpUrl("/evicted.png"));
        Uri kept = Uri.parse(httpUrl("/kept.png"));
        ImagePipeline pipeline = Fresco.getImagePipeline();
        Recorder other = new Recorder();
        helper.loadImageWork(evicted.toString(), recorder);
        // Waiting for the disk copy first makes the later disk check prove removal rather than a
        // write that never happened.
        idleUntil(() -> recorder.heard() && pipeline.isInDiskCacheSync(evicted));
        helper.loadImageWork(kept.toString(), other);
        idleUntil(other::heard);
        helper.clearCache(evicted.toString());
        assertFalse(pipeline.isInBitmapMemoryCache(evicted));
        assertTrue(pipeline.isInBitmapMemoryCache(kept));
        idleUntil(() -> !pipeline.isInDiskCacheSync(evicted));
    }

    @Test
    public void initializeRunsPipelineOnHelperConfig() {
        ImagePipelineConfigInterface config = Fresco.getImagePipeline().getConfig();
        DiskCacheConfig disk = config.getMainDiskCacheConfig();
        assertEquals(context.getCacheDir(), disk.getBaseDirectoryPathSupplier().get());
        assertEquals("imagepipeline_cache", disk.getBaseDirectoryName());
        // 41943040 bytes is 40 MiB for the main disk cache and 10485760 bytes is 10 MiB when disk
        // space is low.
        assertEquals(41943040, disk.getDefaultSizeLimit());
        assertEquals(10485760, disk.getLowDiskSpaceSizeLimit());
        ProgressiveJpegConfig progressive = config.getProgressiveJpegConfig();
        // After scan 1 the next scan to decode is 3; quality counts as good enough at scan 5 but
        // not at scan 3.
        assertEquals(3, progressive.getNextScanNumberToDecode(1));
        assertFalse(progressive.getQualityInfo(3).isOfGoodEnoughQuality());
        assertTrue(progressive.getQualityInfo(5).isOfGoodEnoughQuality());
        // The bitmap cache budget follows the memory class: 4 MiB under 32 MB, 6 MiB under 64 MB, else a quarter.
        Supplier<MemoryCacheParams> bitmapCache = config.getBitmapMemoryCacheParamsSupplier();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Pairs of memory class in MB and expected cache size in bytes; for 256 MB, 268435456
        // bytes divided by 4 gives 67108864.
        int[][] expected = {{31, 4194304}, {63, 6291456}, {256, 67108864}};
        for (int[] memoryClassAndSize : expected) {
            shadowOf(activityManager).setMemoryClass(memoryClassAndSize[0]);
            // The supplier is read again after each memory-class change, so its result follows the
            // current memory class; the entry limit stays 56 in every case.
            assertEquals(memoryClassAndSize[1], bitmapCache.get().maxCacheSize);
            assertEquals(56, bitmapCache.get().maxCacheEntries);
        }
    }

    @Test
    public void draweePlaceholderIsTheProjectsUnlessMinusOne() throws Exception {
        SimpleDraweeView placeheld = attachedDraweeView(50, 50);
        helper.loadImageWork(placeheld, httpUrl("/placeheld.png"));
        // Checked before idling: the two-argument overload sets the placeholder synchronously and
        // the image has not arrived yet.
        assertTrue(placeheld.getHierarchy().hasPlaceholderImage());
        assertFalse(placeheld.getHierarchy().hasImage());

        SimpleDraweeView bare = attachedDraweeView(50, 50);
        helper.loadImageWork(bare, httpUrl("/bare.png"), recorder);
        // The overload taking a listener sets no placeholder.
        assertFalse(bare.getHierarchy().hasPlaceholderImage());
        // Also waits for the placeheld view's image before the test ends.
        idleUntil(() -> recorder.heard() && placeheld.getHierarchy().hasImage());
    }
}
