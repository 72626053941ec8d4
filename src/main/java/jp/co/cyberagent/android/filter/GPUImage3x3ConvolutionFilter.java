package jp.co.cyberagent.android.filter;

/**
 * The 3x3 convolution filter of the GPUImage library (Maven Central
 * jp.co.cyberagent.android:gpuimage), under the package name GPUImageEmbossFilter uses.
 */
public class GPUImage3x3ConvolutionFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter {
}
