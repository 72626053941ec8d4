/*
 * Emboss filter: a 3x3 convolution whose kernel is built from an intensity. setIntensity rebuilds
 * it, and onInit applies it again after super.onInit().
 */
package jp.co.cyberagent.android.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {
    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1.0f);
    }

    public GPUImageEmbossFilter(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        setIntensity(mIntensity);
    }

    public void setIntensity(float intensity) {
        mIntensity = intensity;
        // At intensity 1 the rows are -2,-1,0 / -1,1,1 / 0,1,2. The weights always sum to 1.
        setConvolutionKernel(new float[] {
                -2.0f *intensity, -intensity, 0.0f,
                -intensity, 1.0f, intensity,
                0.0f, intensity, 2.0f *intensity
        });
    }

    public float getIntensity() {
        return mIntensity;
    }
}
