/*
 * Wraps Fresco's SimpleDraweeView with many image setters and ready-made display settings. The
 * setters that load a source share one path. A null source becomes Uri.EMPTY, and its string form
 * is compared with mImageUri. Only when the two differ does the method record the new source,
 * build an ImageRequest with the chosen options, and wrap it in a controller from
 * Fresco.newDraweeControllerBuilder() with the current controller passed as the old one. That
 * controller is then installed with setController. The setDraweeHierarchy overloads do not use
 * that state: each builds a new GenericDraweeHierarchy from resource ids, scale types and rounding
 * settings and installs it with setHierarchy.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import callara.client.android.utils.java.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FrescoImageView extends SimpleDraweeView {

    /**
     * The constructors only forward to the matching SimpleDraweeView constructors. This one
     * installs the given hierarchy at once, while the others let the superclass build one, from
     * the XML attributes when they are given.
     */
    public FrescoImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public FrescoImageView(Context context) {
        super(context);
    }

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrescoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FrescoImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The last source this view was asked to show. It holds a URI string, or a file path in the
     * File overload, and each deduplicating setter compares against it. All overloads share it, so
     * repeating the same source through a different overload is ignored entirely, even with a new
     * listener, postprocessor, size or request level, and the earlier controller stays. It is only
     * ever replaced by a new value, never cleared, so reloading the same source means setting a
     * different one first.
     */
    private String mImageUri;

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        // Mapping null to Uri.EMPTY keeps the toString() call below from throwing, and it lets a
        // cleared view be remembered like any other source. Two null calls in a row therefore
        // reach super only once.
        if(uri == null) {
            uri = Uri.EMPTY;
        }
        // The comparison uses string form, so two Uri objects built separately from the same text
        // count as the same image. On a repeat, callerContext is dropped along with the rest of
        // the call.
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            // 重写的目的是为了相同的图片不能再进行设置，这样可以避免重复刷新
            super.setImageURI(uri, callerContext);
        }
    }

    /**
     * Forwards straight to super without reading or updating mImageUri itself. Whether a repeated
     * string is skipped depends on how the superclass turns it into a Uri.
     */
    @Override
    public void setImageURI(String uriString, Object callerContext) {
        super.setImageURI(uriString, callerContext);
    }

    /**
     * The postprocessor goes on the request, and the pipeline runs it on the decoded bitmap before
     * display. Because only the URI is compared, calling again with the same URI and a different
     * postprocessor changes nothing.
     */
    public void setImageURIWithPostprocessor(Uri uri, Postprocessor postprocessor) {
        if(uri == null) {
            uri = Uri.EMPTY;
        }
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .build();
            // setOldController lets the builder reuse the existing controller instance where it
            // can instead of allocating a new one. Every setter below does the same.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * The listener receives this request's load events, such as the final ImageInfo or a failure.
     * It is attached only when the URI is new; a repeat call with the same URI keeps whatever
     * listener the earlier controller had.
     */
    public void setImageURIWithControllerListener(Uri uri, BaseControllerListener<ImageInfo> baseControllerListener) {
        if(uri == null) {
            uri = Uri.EMPTY;
        }
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setControllerListener(baseControllerListener)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }


    /**
     * This is the String form of the overload above. The raw string, not a parsed Uri, is the
     * deduplication key, and UriUtils.parseUri runs only once the string is known to be new.
     */
    public void setImageURIWithControllerListener(String uriString, BaseControllerListener<ImageInfo> baseControllerListener) {
        if(uriString == null) {
            uriString = Uri.EMPTY.toString();
        }
        if (!uriString.equals(mImageUri)) {
            mImageUri = uriString;
            final ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(UriUtils.parseUri(uriString))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setControllerListener(baseControllerListener)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * lowestPermittedRequestLevel limits how far down the pipeline this request may go. For
     * example, RequestLevel.BITMAP_MEMORY_CACHE lets it be served only from the decoded-bitmap
     * memory cache, so an image not already there is not fetched and the listener hears of the
     * failure. FULL_FETCH allows disk and network.
     */
    public void setImageURI(Uri uri, ImageRequest.RequestLevel lowestPermittedRequestLevel, BaseControllerListener<ImageInfo> baseControllerListener) {
        if(uri == null) {
            uri = Uri.EMPTY;
        }
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLowestPermittedRequestLevel(lowestPermittedRequestLevel)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setControllerListener(baseControllerListener)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * This is the String form of the overload above. The unparsed string is compared and stored,
     * and it is parsed only when it differs.
     */
    public void setImageURI(String uriString, ImageRequest.RequestLevel lowestPermittedRequestLevel, BaseControllerListener<ImageInfo> baseControllerListener) {
        if(uriString == null) {
            uriString = Uri.EMPTY.toString();
        }
        if (!uriString.equals(mImageUri)) {
            mImageUri = uriString;
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(uriString))
                    .setLowestPermittedRequestLevel(lowestPermittedRequestLevel)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setControllerListener(baseControllerListener)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * Same request-level limit without a listener, so callers have no callback to learn that a
     * cache-only request found nothing.
     */
    public void setImageURIWithRequestLevel(String uriString, ImageRequest.RequestLevel lowestPermittedRequestLevel) {
        if(uriString == null) {
            uriString = Uri.EMPTY.toString();
        }
        if (!uriString.equals(mImageUri)) {
            mImageUri = uriString;
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(uriString))
                    .setLowestPermittedRequestLevel(lowestPermittedRequestLevel)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * This is the Uri form of the method above. mImageUri gets uri.toString(), which the String
     * setters compare against directly.
     */
    public void setImageURIWithRequestLevel(Uri uri, ImageRequest.RequestLevel lowestPermittedRequestLevel) {
        if (uri == null) {
            uri = Uri.EMPTY;
        }
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLowestPermittedRequestLevel(lowestPermittedRequestLevel)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * ResizeOptions ask the pipeline to decode the image down toward the given size, which saves
     * memory for large sources. Both dimensions must be positive. For example, (200, 150) attaches
     * ResizeOptions(200, 150), while (200, 0) or (0, 0) takes the else branch and loads at full
     * decoded size.
     */
    public void setImageURI(Uri uri, int resizeWidth, int resizeHeight) {
        if(resizeWidth > 0 && resizeHeight > 0) {
            if(uri == null) {
                uri = Uri.EMPTY;
            }
            if (!uri.toString().equals(mImageUri)) {
                mImageUri = uri.toString();
                final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(resizeWidth, resizeHeight))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(getController())
                        .build();
                setController(controller);
            }
        }
        else {
            // Here uri is passed on exactly as received, since the null replacement is only inside
            // the positive-size branch. The single-argument setter decides how null is handled.
            setImageURI(uri);
        }
    }

    /**
     * Parses first and then defers to the Uri overload, so the size rule and deduplication are
     * those of that overload.
     */
    public void setImageURI(String uriString, int resizeWidth, int resizeHeight) {
        setImageURI(UriUtils.parseUri(uriString), resizeWidth, resizeHeight);
    }

    /**
     * A resourceId of 0 or below is treated as no image and shows Uri.EMPTY, ignoring the sizes. A
     * positive id is turned into a resource URI by UriUtils.newWithResourceId and then follows the
     * sized Uri path, including its deduplication.
     */
    public void setImageURI(int resourceId, int resizeWidth, int resizeHeight) {
        if(resourceId > 0) {
            setImageURI(UriUtils.newWithResourceId(resourceId), resizeWidth, resizeHeight);
        }
        else {
            setImageURI(Uri.EMPTY);
        }
    }

    /**
     * The deduplication key here is file.getPath(), not a URI string. The same file set once
     * through this method and once as a file Uri therefore counts as two different sources and
     * reloads. localThumbnailPreviewsEnabled lets the pipeline show a local thumbnail before the
     * full image, and autoRotateEnabled applies the image's stored orientation. Unlike the Uri
     * overload, a non-positive size still loads the file, just with null ResizeOptions.
     */
    public void setImageURI(File file, int resizeWidth, int resizeHeight, boolean localThumbnailPreviewsEnabled, boolean autoRotateEnabled) {
        if(file != null) {
            if (!file.getPath().equals(mImageUri)) {
                mImageUri = file.getPath();
                final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file))
                        .setLocalThumbnailPreviewsEnabled(localThumbnailPreviewsEnabled)
                        .setResizeOptions(resizeWidth > 0 && resizeHeight > 0 ? new ResizeOptions(resizeWidth, resizeHeight) : null)
                        .setAutoRotateEnabled(autoRotateEnabled)
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(getController())
                        .build();
                setController(controller);
            }
        }
        else {
            // A null file clears the view by handing Uri.EMPTY to the single-argument setter.
            setImageURI(Uri.EMPTY);
        }
    }

    public void setGifImageURI(Uri uri) {
        if(uri == null) {
            uri = Uri.EMPTY;
        }
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            // setDecodePreviewFrame(true) asks the decoder to produce the first frame of an
            // animated image as a preview, so a still shows before the full animation is ready.
            // The request also runs at Priority.HIGH so it is served ahead of normal loads.
            ImageDecodeOptionsBuilder imageDecodeOptionsBuilder = ImageDecodeOptions.newBuilder();
            imageDecodeOptionsBuilder.setDecodePreviewFrame(true);
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setImageDecodeOptions(imageDecodeOptionsBuilder.build())
                    .setRequestPriority(Priority.HIGH)
                    .build();
            // setAutoPlayAnimations(true) makes the controller start the animation as soon as it
            // is set; without it the first frame would stay static until started by hand.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * Same as the method above plus a listener. As with the other listener setters, the listener
     * is attached only when the URI differs from mImageUri.
     */
    public void setGifImageURI(Uri uri, BaseControllerListener<ImageInfo> baseControllerListener) {
        if(uri == null) {
            uri = Uri.EMPTY;
        }
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            ImageDecodeOptionsBuilder imageDecodeOptionsBuilder = ImageDecodeOptions.newBuilder();
            imageDecodeOptionsBuilder.setDecodePreviewFrame(true);
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setImageDecodeOptions(imageDecodeOptionsBuilder.build())
                    .setRequestPriority(Priority.HIGH)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(baseControllerListener)
                    .setOldController(getController())
                    .build();
            setController(controller);
        }
    }

    /**
     * Parses each string separately and then lets the Uri overload apply its null handling and
     * deduplication.
     */
    public void setLowImageURI(String uri, String lowUri) {
        setLowImageURI(UriUtils.parseUri(uri), UriUtils.parseUri(lowUri));
    }

    public void setLowImageURI(Uri uri, Uri lowUri) {
        if (uri == null) {
            uri = Uri.EMPTY;
        }
        if(lowUri == null) {
            lowUri = Uri.EMPTY;
        }
        // Only the high-resolution uri is the deduplication key. A call with the same uri and a
        // different lowUri is ignored, and a null lowUri becomes Uri.EMPTY without stopping the
        // main load.
        if (!uri.toString().equals(mImageUri)) {
            mImageUri = uri.toString();
            final PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            ImageRequest lowResRequest = ImageRequestBuilder.newBuilderWithSource(lowUri).build();
            ImageRequest highResRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
            // With both requests on one controller, the low-resolution result is shown while the
            // main one loads and is replaced when the main image arrives. If the main request
            // finishes first, the low one is not shown.
            controllerBuilder.setLowResImageRequest(lowResRequest);
            controllerBuilder.setImageRequest(highResRequest);
            controllerBuilder.setOldController(getController());
            setController(controllerBuilder.build());
        }
    }

    /**
     * Builds two requests in fixed order, primary then backup, each with its own size under the
     * both-positive rule. It passes them to setFirstAvailableImageRequests, which tries them in
     * array order, so the primary is preferred. For example, uri at a 1080-wide photo sized (540,
     * 540) and backupUri at a thumbnail sized (0, 0): the photo is tried at reduced size first,
     * and the thumbnail is used at full size if the photo cannot be obtained.
     */
    public void setFirstAvailableImagesURI(String uri, int resizeWidth, int resizeHeight, String backupUri, int backupResizeWidth, int backupResizeHeight) {
        if (uri == null) {
            uri = Uri.EMPTY.toString();
        }
        if(backupUri == null) {
            backupUri = Uri.EMPTY.toString();
        }
        // Only the primary string is compared. A changed backup or changed sizes with the same
        // primary leave the existing controller in place.
        if (!uri.equals(mImageUri)) {
            mImageUri = uri;
            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
            ImageRequest iq = ImageRequestBuilder
                    .newBuilderWithSource(UriUtils.parseUri(uri))
                    .setResizeOptions(resizeWidth > 0 && resizeHeight > 0 ? new ResizeOptions(resizeWidth, resizeHeight) : null)
                    .build();
            imageRequests.add(iq);
            iq = ImageRequestBuilder
                    .newBuilderWithSource(UriUtils.parseUri(backupUri))
                    .setResizeOptions(backupResizeWidth > 0 && backupResizeHeight > 0 ? new ResizeOptions(backupResizeWidth, backupResizeHeight) : null)
                    .build();
            imageRequests.add(iq);
            if (!imageRequests.isEmpty()) {
                final ImageRequest[] requests = imageRequests.toArray(new ImageRequest[0]);
                final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().
                        setFirstAvailableImageRequests(requests)
                        .setTapToRetryEnabled(true)
                        .setOldController(getController())
                        .build();
                setController(controller);
            }
            else {
                setImageURI(Uri.EMPTY);
            }
        }
    }

    /**
     * Same two-request chain, with no resize options and no tap-to-retry, so a failed load stays
     * failed until a new source is set.
     */
    public void setFirstAvailableImagesURI(String uri, String backupUri) {
        if (uri == null) {
            uri = Uri.EMPTY.toString();
        }
        if(backupUri == null) {
            backupUri = Uri.EMPTY.toString();
        }
        if (!uri.equals(mImageUri)) {
            mImageUri = uri;
            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
            ImageRequest iq = ImageRequestBuilder
                    .newBuilderWithSource(UriUtils.parseUri(uri))
                    .build();
            imageRequests.add(iq);
            if(backupUri != null) {
                iq = ImageRequestBuilder
                        .newBuilderWithSource(UriUtils.parseUri(backupUri))
                        .build();
                imageRequests.add(iq);
            }
            if (!imageRequests.isEmpty()) {
                final ImageRequest[] requests = imageRequests.toArray(new ImageRequest[0]);
                final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().
                        setFirstAvailableImageRequests(requests)
                        .setOldController(getController())
                        .build();
                setController(controller);
            }
            else {
                setImageURI(Uri.EMPTY);
            }
        }
    }

    /**
     * Each setDraweeHierarchy overload builds a new hierarchy, so layers not set here, such as
     * background, overlay, rounding or progress bar, go back to builder defaults instead of
     * keeping the view's earlier values. A drawable id of 0 or less passes null, leaving that
     * layer empty. fadeDuration is the crossfade time in milliseconds from placeholder to loaded
     * image; for example, 300 fades over 300 ms and 0 switches at once.
     */
    public void setDraweeHierarchy(int fadeDuration, @NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setFadeDuration(fadeDuration)
                .setActualImageScaleType(actualImageScaleType)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * Same as above plus RoundingParams, which set corner radii or circle cropping and any border.
     * Because it is a new hierarchy, leaving this overload for one without rounding removes the
     * rounding again.
     */
    public void setDraweeHierarchy(int fadeDuration, @NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType,
                                   @NonNull RoundingParams roundingParams) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setFadeDuration(fadeDuration)
                .setActualImageScaleType(actualImageScaleType)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .setRoundingParams(roundingParams)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * No fade duration is set, so the builder's default crossfade applies.
     */
    public void setDraweeHierarchy(@NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(actualImageScaleType)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * The overlay drawable is drawn above the image and placeholder layers. An id of 0 or less
     * means no overlay.
     */
    public void setDraweeHierarchy(@NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType,
                                   int overlayImageResId) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(actualImageScaleType)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .setOverlay(overlayImageResId > 0 ? getResources().getDrawable(overlayImageResId) : null)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * Combines the overlay with RoundingParams, which also apply to the overlay's bounds. Every
     * other layer not named here falls back to defaults.
     */
    public void setDraweeHierarchy(@NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType,
                                   @DrawableRes int overlayImageResId, @NonNull RoundingParams roundingParams) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(actualImageScaleType)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .setOverlay(overlayImageResId > 0 ? getResources().getDrawable(overlayImageResId) : null)
                .setRoundingParams(roundingParams)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * backgroundImageColorResId is a color resource, not a drawable. Its resolved color becomes a
     * ColorDrawable drawn behind all other layers, and 0 or less means no background.
     */
    public void setDraweeHierarchy(@NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @ColorRes int backgroundImageColorResId,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(actualImageScaleType)
                .setBackground(backgroundImageColorResId > 0 ?  new ColorDrawable(getContext().getResources().getColor(backgroundImageColorResId)) : null)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * Sets no actual-image scale type, so the loaded image uses the builder's default scaling
     * while the failure and placeholder layers use the types given.
     */
    public void setDraweeHierarchy(@ColorRes int backgroundImageColorResId,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setBackground(backgroundImageColorResId > 0 ?  new ColorDrawable(getContext().getResources().getColor(backgroundImageColorResId)) : null)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * progressBarDrawable is shown while the image loads, and Fresco sets its level from the load
     * progress. Unlike the drawable ids, it is passed as an object and is not filtered for null
     * here.
     */
    public void setDraweeHierarchy(@NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @ColorRes int backgroundImageColorResId,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType,
                                   @NonNull Drawable progressBarDrawable) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(actualImageScaleType)
                .setBackground(backgroundImageColorResId > 0 ?  new ColorDrawable(getContext().getResources().getColor(backgroundImageColorResId)) : null)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .setProgressBarImage(progressBarDrawable)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * Background color, placeholder and failure layers with RoundingParams, so the background is
     * clipped to the same rounded shape when the rounding mode supports it.
     */
    public void setDraweeHierarchy(@NonNull ScalingUtils.ScaleType actualImageScaleType,
                                   @ColorRes int backgroundImageColorResId,
                                   @DrawableRes int failureImageResId, @NonNull ScalingUtils.ScaleType failureImageScaleType,
                                   @DrawableRes int placeholderImageResId, @NonNull ScalingUtils.ScaleType placeholderImageScaleType,
                                   @NonNull RoundingParams roundingParams) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(actualImageScaleType)
                .setBackground(backgroundImageColorResId > 0 ?  new ColorDrawable(getContext().getResources().getColor(backgroundImageColorResId)) : null)
                .setFailureImage(failureImageResId > 0 ? getResources().getDrawable(failureImageResId) : null, failureImageScaleType)
                .setPlaceholderImage(placeholderImageResId > 0 ? getResources().getDrawable(placeholderImageResId) : null, placeholderImageScaleType)
                .setRoundingParams(roundingParams)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * Only the overlay and rounding are set. Scale types, placeholder, failure image and fade go
     * back to defaults, so calling this after another overload removes that overload's placeholder
     * and failure images.
     */
    public void setDraweeHierarchy(@DrawableRes int overlayImageResId, @NonNull RoundingParams roundingParams) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setOverlay(overlayImageResId > 0 ? getResources().getDrawable(overlayImageResId) : null)
                .setRoundingParams(roundingParams)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * focusPoint is given as fractions of the image size, from (0,0) at the top left to (1,1) at
     * the bottom right. It only takes effect with ScaleType.FOCUS_CROP, which keeps that point in
     * view when cropping; for example, (0.5f, 0.25f) keeps the upper middle visible.
     */
    public void setDraweeHierarchy(@NonNull PointF focusPoint, @NonNull ScalingUtils.ScaleType scaleType) {
        final GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(getResources());
        hierarchyBuilder.setActualImageFocusPoint(focusPoint);
        hierarchyBuilder.setActualImageScaleType(scaleType);
        final GenericDraweeHierarchy hierarchy = hierarchyBuilder.build();
        setHierarchy(hierarchy);
    }

    /**
     * Resets every layer to defaults except the actual-image scale type, so earlier placeholders,
     * rounding and overlays are dropped.
     */
    public void setDraweeHierarchy(@NonNull ScalingUtils.ScaleType scaleType) {
        final GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(getResources());
        hierarchyBuilder.setActualImageScaleType(scaleType);
        final GenericDraweeHierarchy hierarchy = hierarchyBuilder.build();
        setHierarchy(hierarchy);
    }

    /**
     * A plain pass-through that does not touch mImageUri. A controller installed directly leaves
     * the stored source in place, so a later setter call with that same source is still skipped.
     */
    @Override
    public void setController(DraweeController draweeController) {
        super.setController(draweeController);
    }

    /**
     * A plain pass-through that does not touch mImageUri. Changing the hierarchy alone never
     * triggers a reload.
     */
    @Override
    public void setHierarchy(GenericDraweeHierarchy hierarchy) {
        super.setHierarchy(hierarchy);
    }
}
