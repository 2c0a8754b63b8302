/*
 * Wraps a native feature extractor from the rtsearch library, built only through create. The
 * constructor creates the native instance, sets its parameters from preferences or AuthConfig
 * defaults, then initializes it with the fixed width and height. extractFeature2 and resizeImage
 * pass image bytes with those stored dimensions to the native side, and release terminates it. The
 * native steps run in a fixed order: create, set parameter, init. A negative result at any step
 * makes the constructor return early and skip the rest, yet create still hands back the object.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;

import unnamed.AuthConfig;

/***************************************************************************
 * You can create an FeatureExtraction instance as the following code.
 * <p/>
 * <pre>
 * FeatureExtraction fe = FeatureExtraction.create(256, 256, context);
 * </pre>
 * <p/>
 * To extract features from an image, call extractFeature2 method.
 * <p/>
 * <pre>
 * byte[] feature = fe.extractFeature2(image);
 * </pre>
 * <p/>
 * Call release method when the instance is no longer required.
 * <p/>
 * <pre>
 * fe.release();
 * fe = null;
 * </pre>
 * <p/>
 ***************************************************************************/
public class FeatureExtraction implements Serializable {

    private FeatureExtraction instance = null;

    /**
     * Overwritten in the constructor, either from preferences or from AuthConfig defaults, before
     * both values are sent together through JNIsetParameter.
     */
    private boolean doubleImgSize = false;

    private int scaleSpaceMode = 0;

    private static final long serialVersionUID = 1L;

    static {
        // Runs once when the class is first loaded, so the library is in place before any native
        // method below can be called.
        System.loadLibrary("rtsearch");
    }

    private native int JNIcreateInstance();

    private native int JNIsetParameter(boolean isDoubleImgSize, int scaleSpaceMode);

    private native int JNIinit(int width, int height);

    private native byte[] JNIextract(byte[] data, int wid, int ht);

    private native int JNIterminate();

    private native byte[] JNIresizeImage(byte[] data, int wid, int ht, int bytesize);

    /**
     * Fixed at construction and passed to JNIinit and to every extraction and resize call, so one
     * instance always works at a single image size.
     */
    private int width;
    private int height;


    private boolean opened = false;

    /**
	 * Constructor for initializing the feature extractor.
	 *
	 * @param wdth Width.
	 * @param hght Height.
	 * @param context Context for getting the preferences.
	 *
	 */
    private FeatureExtraction(int wdth, int hght, Context context) {
        this.width = wdth;
        this.height = hght;
        if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", " Create FeatureExtractor.");}
        // Create instance
        if (JNIcreateInstance() < 0) {
            // A negative result ends construction here, so parameters and init are skipped, but
            // the caller still receives this object.
            Log.d("RTSearchLib", " failed create FeatureExtractor.");
            return;
        }
        // Set parameters
        if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Set FeatureExtractor Parameter.");}
        if(AuthConfig.isTuningFromPreferences){
        	// Preference values take precedence over AuthConfig defaults only when
        	// isTuningFromPreferences is set; otherwise the else branch uses the defaults
        	// directly.
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	doubleImgSize = prefs.getBoolean("key_is_double_img_size",AuthConfig.defaultDoubleImgSize);

        	// The mode is stored as a string, so a non-numeric stored value makes Integer.valueOf
        	// throw NumberFormatException out of the constructor.
        	scaleSpaceMode = Integer.valueOf(prefs.getString("key_scale_space_mode", String.valueOf(AuthConfig.defaultScaleSpaceMode)));
        	Log.d("RTSearchLib", "isDoubleImgSizePref=" + doubleImgSize);
        	Log.d("RTSearchLib", "scaleSpaceModePref=" + scaleSpaceMode);
        	// Only 10 and 11 are accepted from preferences; any other number, for example 5, falls
        	// back to defaultScaleSpaceMode.
        	if (scaleSpaceMode != 10 && scaleSpaceMode != 11){
        		scaleSpaceMode = AuthConfig.defaultScaleSpaceMode;
        	}
        }else{
        	doubleImgSize = AuthConfig.defaultDoubleImgSize;
        	scaleSpaceMode= AuthConfig.defaultScaleSpaceMode;
        }
        if(AuthConfig.isCacheEnabled) {
        	Log.d("RTSearchLib", " isDoubleImgSize=" + doubleImgSize);
        	Log.d("RTSearchLib", " scaleSpaceMode=" + scaleSpaceMode);
        }
        // Parameters go to the native side before JNIinit; if this fails, init is skipped and the
        // constructor returns.
        if (JNIsetParameter(doubleImgSize, scaleSpaceMode) < 0) {
        	if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", " failed FeatureExtractor Parameter.");}
            return;
        }

        if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", " Init FeatureExtractor.");}
        // Initialize
        if (JNIinit(width, height) < 0) {
        	if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", " failed init FeatureExtractor.");}
            return;
        }

        if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", " End FeatureExtraction initialization.");}
    }

    /**
	 * Release resources of the feature extraction.
     */
	final void release() {

        // A failure to terminate is only logged, so release always runs to the end and clears
        // instance.
        if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "finalizeJni");}

        // Terminate feature extractor.
        if ( JNIterminate() < 0 ) {
            // Failure to terminate.
            Log.d("RTSearchLib", " JNI_terminateExtraction: error.");
        }

        // Delete instance
        instance = null;
    }

	/**
	 * Factory constructor for initializing the feature extractor.
     *
     * @param width Width.
     * @param height Height.
     * @param context Context for getting the preferences.
     *
	 * @return Instance of the FeatureExtraction.
	 */
	static FeatureExtraction create(
			int width, int height, Context context) {
		return new FeatureExtraction(
				width, height, context);
	}

    /**
	 * Extract a descriptor from an image.
	 *
	 * @return Descriptor.
	 */
	final byte[] extractFeature2(byte[] data) {

        // The result is whatever JNIextract returns, including null when no features are found, so
        // callers must check for null.
        if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", " Start extractFeature()");}

        // Feature vector
        byte[] feature;

        // Extract features
        if ((feature = JNIextract(data, width, height)) == null) {
            // No features.
            Log.d("RTSearchLib", " JNI_extractFeature: No feature.");
        }

        if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", " End extractFeature()");}

        // Return
        return feature;
    }


    /**
     * Resize an image with the native resizer.
     *
     * @return Resized image data.
     */
    final byte[] resizeImage(byte[] data) {

        Log.d("RTSearchLib", " Start getResizedImg()");

        // Both data and the result are dereferenced by the length logs below, so neither may be
        // null here.
        byte[] resizedData = JNIresizeImage(data, width, height, AuthConfig.resizedByteSize);

        Log.d("RTSearchLib", " current Byte size = " + data.length);
        Log.d("RTSearchLib", " resized Byte size = " + resizedData.length);

        Log.d("RTSearchLib", " End getResizedImg()");

        // Return
        return resizedData;
    }


}
