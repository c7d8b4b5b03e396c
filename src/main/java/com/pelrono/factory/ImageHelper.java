/*
 * Sets up the Fresco image pipeline and loads images through it in two ways. initialize builds the
 * pipeline config: a bitmap memory cache sized from the device memory class, a disk cache in the
 * app cache directory, a memory-trim hook and a progressive JPEG scan policy. It is where Fresco
 * is initialized and where the resize limits are set, so it runs before any load. The ImageView
 * and view-less loaders fetch a decoded bitmap, copy it and post it to this Handler, whose
 * handleMessage sets the view and calls the listener held in a shared field. The SimpleDraweeView
 * overloads all funnel into one method that styles the hierarchy, builds a resized request and
 * attaches a controller whose listener reports success or failure directly.
 */
package com.pelrono.factory;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.decoder.ProgressiveJpegConfig;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.work.util.ScreenUtils;
import com.work.util.SizeUtils;
import com.pelrono.android.R;

import java.io.File;

/**
 * As a Handler created with the no-argument constructor, it delivers messages on the Looper of the
 * thread that first calls getInstance, so that thread needs a Looper, normally the main thread.
 */
public class ImageHelper extends Handler {
    private static final String IMAGE_PIPELINE_CACHE_DIR = "imagepipeline_cache";
    private static final int MAX_DISK_CACHE_SIZE = 41943040;
    /**
     * Read once when the class loads; a quarter of it becomes the memory cache size constant
     * below.
     */
    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
    private static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;
    public static ImageHelper Instance = null;
    private int mMaxHeight;
    private int mMaxWidth;
    private OnImageCallBackListener mOnImageCallBackListener;
    /**
     * Decodes every second progressive JPEG scan: from scan n the next decoded is n + 2. A result
     * counts as good enough from scan 5 on but is never marked full quality.
     */
    private ProgressiveJpegConfig mProgressiveJpegConfig = new ProgressiveJpegConfig() {
        @Override
        public QualityInfo getQualityInfo(int scanNumber) {
            return ImmutableQualityInfo.of(scanNumber, scanNumber >= 5, false);
        }

        @Override
        public int getNextScanNumberToDecode(int scanNumber) {
            return scanNumber + 2;
        }
    };

    /**
     * Receives results of both loading paths. The drawee path calls onImageSuccess with null url
     * and bitmap, while the bitmap path passes the source string and the copied bitmap.
     */
    public interface OnImageCallBackListener {
        void onGifAnimationEnd(SimpleDraweeView simpleDraweeView);

        void onImageFail();

        void onImageSuccess(String url, Bitmap bitmap);
    }

    /**
     * Payload of a success message: the copied bitmap, the source string as the caller gave it,
     * and the target view, which is null for the view-less overload.
     */
    private class ImageViewFresco {
        Bitmap mBitmap;
        String mImageUrlPath;
        ImageView mImageView;

        private ImageViewFresco() {
        }
    }

    /**
     * Supplies the bitmap memory cache limits Fresco uses. The byte limit comes from the device
     * memory class, and the entry limit depends on the Android version.
     */
    private class LollipopBitmapMemoryCacheSupplier implements Supplier<MemoryCacheParams> {
        private ActivityManager activityManager = null;

        public LollipopBitmapMemoryCacheSupplier(ActivityManager activityManager) {
            this.activityManager = activityManager;
        }

        @Override
        public MemoryCacheParams get() {
            // The second argument is the maximum number of cached entries: 56 from Lollipop on,
            // 256 before; the remaining limits are left unbounded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new MemoryCacheParams(getMaxCacheSize(), 56, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            return new MemoryCacheParams(getMaxCacheSize(), 256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        /**
         * Converts the memory class from megabytes to bytes and picks a tier. Class 48 gives
         * 50331648 bytes, which is under 64 MiB, so the limit is 6 MiB. Class 192 gives 201326592
         * bytes, so a quarter, 48 MiB. Anything below 32 MiB gets 4 MiB.
         */
        private int getMaxCacheSize() {
            int memoryClassBytes = Math.min(this.activityManager.getMemoryClass() * 1048576, Integer.MAX_VALUE);
            if (memoryClassBytes < 33554432) {
                return 4194304;
            }
            if (memoryClassBytes < 67108864) {
                return 6291456;
            }
            return memoryClassBytes / 4;
        }
    }

    /**
     * Installs the memory cache supplier and a 40 MiB disk cache in the app cache directory under
     * imagepipeline_cache. The disk cache shrinks to 10 MiB when disk space is low and to 5 MiB
     * when it is very low.
     */
    private void configureCaches(ImagePipelineConfig.Builder builder, Context context) {
        MemoryCacheParams memoryCacheParams = new MemoryCacheParams(MAX_MEMORY_CACHE_SIZE, Integer.MAX_VALUE, MAX_MEMORY_CACHE_SIZE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        builder.setBitmapMemoryCacheParamsSupplier(new LollipopBitmapMemoryCacheSupplier(activityManager)).setMainDiskCacheConfig(DiskCacheConfig.newBuilder(context).setBaseDirectoryPath(context.getApplicationContext().getCacheDir()).setBaseDirectoryName(IMAGE_PIPELINE_CACHE_DIR).setMaxCacheSize(MAX_DISK_CACHE_SIZE).setMaxCacheSizeOnLowDiskSpace(10485760).setMaxCacheSizeOnVeryLowDiskSpace(5242880).build());
    }

    private void configureMemory(ImagePipelineConfig.Builder builder) {
        MemoryTrimmableRegistry instance = NoOpMemoryTrimmableRegistry.getInstance();
        // Clears all memory caches when asked to trim for the three listed cases. Matching is by
        // suggested trim ratio, so any trim type sharing one of those ratios also clears them;
        // other types leave the caches as they are.
        instance.registerMemoryTrimmable(new MemoryTrimmable() {
            @Override
            public void trim(MemoryTrimType memoryTrimType) {
                double suggestedTrimRatio = memoryTrimType.getSuggestedTrimRatio();
                if (MemoryTrimType.OnCloseToDalvikHeapLimit.getSuggestedTrimRatio() == suggestedTrimRatio || MemoryTrimType.OnSystemLowMemoryWhileAppInBackground.getSuggestedTrimRatio() == suggestedTrimRatio || MemoryTrimType.OnSystemLowMemoryWhileAppInForeground.getSuggestedTrimRatio() == suggestedTrimRatio) {
                    Fresco.getImagePipeline().clearMemoryCaches();
                }
            }
        });
        builder.setMemoryTrimmableRegistry(instance);
    }

    private ImageHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ImageHelper getInstance() {
        if (Instance == null) {
            Instance = new ImageHelper();
        }
        return Instance;
    }

    /**
     * Must be called with a Context before the load methods, since they use Fresco's pipeline or
     * controller builder. The drawee path also compares sizes against mMaxWidth and mMaxHeight,
     * which stay 0 until this runs.
     */
    public void initialize(Context context) {
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context);
        configureCaches(builder, context);
        configureMemory(builder);
        Fresco.initialize(context, builder.setProgressiveJpegConfig(this.mProgressiveJpegConfig).build());
        // 144 dp in pixels, for example 432 px at density 3; target sizes larger than this are
        // halved in the drawee path.
        this.mMaxWidth = SizeUtils.dp2px(context,144.0f);
        this.mMaxHeight = SizeUtils.dp2px(context,144.0f);
    }

    /**
     * url must not be null. Any string starting with "http", including https, is parsed as a URI;
     * anything else is taken as a file path, so "/sdcard/a.png" becomes a file URI.
     */
    public void loadImageWork(final ImageView imageView, final String url, OnImageCallBackListener onImageCallBackListener) {
        Uri uri;
        if (url.startsWith("http")) {
            uri = Uri.parse(url);
        } else {
            uri = Uri.fromFile(new File(url));
        }
        imagePipelineDataSource(imageView, url, uri, onImageCallBackListener);
    }

    /**
     * Same source handling as the ImageView overload, but no view is set; the result only reaches
     * the listener.
     */
    public void loadImageWork(final String url, OnImageCallBackListener onImageCallBackListener) {
        Uri uri;
        if (url.startsWith("http")) {
            uri = Uri.parse(url);
        } else {
            uri = Uri.fromFile(new File(url));
        }
        imagePipelineDataSource(null, url, uri, onImageCallBackListener);
    }

    /**
     * The decoded bitmap arrives on a pipeline thread, because of the caller-thread executor. A
     * copy is handed to this Handler so that views and listeners are touched on the Handler's
     * thread, as Fresco releases the decoded bitmap once the callback returns.
     */
    private void imagePipelineDataSource(final ImageView imageView, final String url, Uri uri, OnImageCallBackListener onImageCallBackListener) {
        // One field holds the listener for all bitmap requests. A later call replaces it, and
        // results of earlier requests still in flight are reported to the newer listener.
        this.mOnImageCallBackListener = onImageCallBackListener;
        // The request enables progressive rendering and passes this instance as caller context;
        // the subscriber turns the outcome into message 0 or 1.
        Fresco.getImagePipeline().fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).build(), this).subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                Message message = new Message();
                message.what = 0;
                ImageViewFresco imageViewFresco = new ImageViewFresco();
                // The copy is created immutable, with the same config as the decoded bitmap.
                imageViewFresco.mBitmap = bitmap.copy(bitmap.getConfig(), false);
                imageViewFresco.mImageUrlPath = url;
                imageViewFresco.mImageView = imageView;
                message.obj = imageViewFresco;
                sendMessage(message);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Failure carries no payload; handleMessage only needs what = 1 to call
                // onImageFail.
                Message message = new Message();
                message.what = 1;
                sendMessage(message);
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Delegates to the boolean overload with false, which means no rounding and the default
     * placeholder.
     */
    public void loadImageWork(SimpleDraweeView simpleDraweeView, String url) {
        loadImageWork(simpleDraweeView, url, false);
    }

    public void loadImageWork(SimpleDraweeView simpleDraweeView, String url, OnImageCallBackListener onImageCallBackListener) {
        loadImageWork(simpleDraweeView, url, -1, -1, false, onImageCallBackListener);
    }

    public void loadImageWork(SimpleDraweeView simpleDraweeView, String url, boolean gifWebpLoop, OnImageCallBackListener onImageCallBackListener) {
        loadImageWork(simpleDraweeView, url, -1, -1, gifWebpLoop, onImageCallBackListener);
    }

    /**
     * true maps to Integer.MAX_VALUE and false to -1; the placeholder is
     * R.mipmap.default_place_image_holder.
     */
    public void loadImageWork(SimpleDraweeView simpleDraweeView, String url, boolean isCornerRadius) {
        loadImageWork(simpleDraweeView, url, isCornerRadius ? Integer.MAX_VALUE : -1, R.mipmap.default_place_image_holder);
    }

    public void loadImageWork(SimpleDraweeView simpleDraweeView, String url, boolean isCornerRadius, int placeImg) {
        loadImageWork(simpleDraweeView, url, isCornerRadius ? Integer.MAX_VALUE : -1, placeImg);
    }

    public void loadImageWork(SimpleDraweeView simpleDraweeView, String url, int cornerRadius) {
        loadImageWork(simpleDraweeView, url, cornerRadius, R.mipmap.default_place_image_holder);
    }

    /**
     * Passes false for looping and no listener.
     */
    public void loadImageWork(SimpleDraweeView simpleDraweeView, String url, int cornerRadius, int placeImage) {
        loadImageWork(simpleDraweeView, url, cornerRadius, placeImage, false, null);
    }

    public void loadImageWork(final SimpleDraweeView simpleDraweeView, String url, int cornerRadius, int placeImage, final OnImageCallBackListener onImageCallBackListener) {
        loadImageWork(simpleDraweeView, url, cornerRadius, placeImage, false, onImageCallBackListener);
    }

    /**
     * All drawee overloads end here. The hierarchy is changed in place, so rounding and a
     * placeholder set by an earlier call stay when a later call passes -1.
     */
    public void loadImageWork(final SimpleDraweeView simpleDraweeView, String url, int cornerRadius, int placeImage, final boolean gifWebpLoop, final OnImageCallBackListener onImageCallBackListener) {
        GenericDraweeHierarchy hierarchy = simpleDraweeView.getHierarchy();
        // Fills in CENTER_CROP only when no scale type is set, so one chosen in layout or code is
        // kept.
        if (hierarchy.getActualImageScaleType() == null) {
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }
        // -1 means no rounding, Integer.MAX_VALUE means a circle
        if (cornerRadius != -1) {
            // Existing rounding params are reused, so their other settings stay and only the
            // circle flag or radius changes.
            RoundingParams roundingParams = hierarchy.getRoundingParams();
            if (roundingParams == null) {
                roundingParams = new RoundingParams();
            }
            if (cornerRadius == Integer.MAX_VALUE) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(cornerRadius);
            }
            hierarchy.setRoundingParams(roundingParams);
        }
        // -1 means no placeholder
        if (placeImage != -1) {
            hierarchy.setPlaceholderImage(placeImage);
        }
        simpleDraweeView.setHierarchy(hierarchy);
        if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
            url = "file:///" + url;
        }
        if (!TextUtils.isEmpty(url)) {
            // The view must already have layout params. Non-positive sizes, such as match_parent
            // (-1) or wrap_content (-2), fall back to the screen size.
            int width = simpleDraweeView.getLayoutParams().width;
            int height = simpleDraweeView.getLayoutParams().height;
            if (width <= 0) {
                width = ScreenUtils.getScreenWidth(simpleDraweeView.getContext());
            }
            if (height <= 0) {
                height = ScreenUtils.getScreenHeight(simpleDraweeView.getContext());
            }
            // Sizes above the 144 dp limit are halved once, not clamped. With a 1080 px screen
            // width and a 432 px limit, the request width is 540, while 300 stays 300.
            if (width > this.mMaxWidth) {
                width = (int) (width * 0.5f);
            }
            if (height > this.mMaxHeight) {
                height = (int) (height * 0.5f);
            }
            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            // Progressive rendering is turned on only when the URL contains one of these four
            // spellings of the JPEG extension, anywhere in the string.
            if (url.contains(".jpg") || url.contains(".JPG") || url.contains(".JPEG") || url.contains(".jpeg")) {
                imageRequestBuilder.setProgressiveRenderingEnabled(true);
            }
            // Both sides are positive by now unless the screen size was 0, in which case no resize
            // is requested.
            if (width > 0 && height > 0) {
                imageRequestBuilder.setResizeOptions(new ResizeOptions(width, height));
            }
            // Rotation follows the image's orientation metadata, and local files may show an
            // embedded thumbnail preview first.
            imageRequestBuilder.setRotationOptions(RotationOptions.autoRotate());
            imageRequestBuilder.setLocalThumbnailPreviewsEnabled(true);
            simpleDraweeView.setController(getController(simpleDraweeView, imageRequestBuilder, gifWebpLoop, onImageCallBackListener));
            return;
        }
        // A null or empty url skips request building and is passed straight to setImageURI.
        simpleDraweeView.setImageURI(url);
    }

    /**
     * Builds a controller that takes over from the view's current one (setOldController lets
     * Fresco reuse it) and plays animations automatically.
     */
    private PipelineDraweeController getController(final SimpleDraweeView simpleDraweeView, ImageRequestBuilder imageRequestBuilder, final boolean gifWebpLoop, final OnImageCallBackListener onImageCallBackListener) {
        return (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(imageRequestBuilder.build()).setControllerListener(new ControllerListener<ImageInfo>() {
            @Override
            public void onSubmit(String id, Object callerContext) {
            }

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, final Animatable animatable) {
                // The success callback carries no url or bitmap on this path.
                if (onImageCallBackListener != null) {
                    onImageCallBackListener.onImageSuccess(null, null);
                }
                // Animated images are also started here, in addition to setAutoPlayAnimations.
                if (animatable != null) {
                    animatable.start();
                }
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // Final failures are printed and then reported; failures of intermediate
                // progressive results are ignored.
                throwable.printStackTrace();
                if (onImageCallBackListener != null) {
                    onImageCallBackListener.onImageFail();
                }
            }

            @Override
            public void onRelease(String id) {
            }
        }).setOldController(simpleDraweeView.getController()).setAutoPlayAnimations(true).build();
    }

    public void loadImageWork(SimpleDraweeView simpleDraweeView, int resId, boolean isCornerRadius) {
        loadImageWork(simpleDraweeView, "res:///" + resId, isCornerRadius ? Integer.MAX_VALUE : -1);
    }

    public void loadImageWork(SimpleDraweeView simpleDraweeView, int resId, boolean isCornerRadius, int placeImg) {
        loadImageWork(simpleDraweeView, "res:///" + resId, isCornerRadius ? Integer.MAX_VALUE : -1, placeImg);
    }

    public void loadImageWork(SimpleDraweeView simpleDraweeView, int resId, int cornerRadius) {
        loadImageWork(simpleDraweeView, "res:///" + resId, cornerRadius);
    }

    public void loadImageWorkAssets(SimpleDraweeView simpleDraweeView, String name) {
        loadImageWork(simpleDraweeView, "asset:///" + name);
    }

    /**
     * Empties the pipeline's memory and disk caches for every image.
     */
    public void clearCache() {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearMemoryCaches();
        imagePipeline.clearCaches();
        imagePipeline.clearDiskCaches();
    }

    /**
     * Eviction happens only when the decoded bitmap for this URI is in the memory cache. Then it
     * is removed from memory and, through evictFromCache, from disk as well. A URI that is only on
     * disk is left as is. url is parsed as given, so it must match the form used when loading.
     */
    public void clearCache(String url) {
        if (!TextUtils.isEmpty(url)) {
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            Uri uri = Uri.parse(url);
            if (imagePipeline.isInBitmapMemoryCache(uri)) {
                imagePipeline.evictFromMemoryCache(uri);
                imagePipeline.evictFromCache(uri);
            }
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Message 0 sets the bitmap on the view, if one was given, then passes the same copy and
        // source string to the current listener. Message 1 only calls onImageFail, and other codes
        // do nothing.
        super.handleMessage(message);
        switch (message.what) {
            case 0:
                ImageViewFresco imageViewFresco = (ImageViewFresco) message.obj;
                if (imageViewFresco.mImageView != null) {
                    imageViewFresco.mImageView.setImageBitmap(imageViewFresco.mBitmap);
                }
                if (this.mOnImageCallBackListener != null) {
                    this.mOnImageCallBackListener.onImageSuccess(imageViewFresco.mImageUrlPath, imageViewFresco.mBitmap);
                    return;
                }
                return;
            case 1:
                if (this.mOnImageCallBackListener != null) {
                    this.mOnImageCallBackListener.onImageFail();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
