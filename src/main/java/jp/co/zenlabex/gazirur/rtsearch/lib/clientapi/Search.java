/*
 * Wraps a native search engine loaded from the rtsearch library. The factory builds one object
 * whose constructor creates the native searcher, passes it tuning parameters, points it at an ini
 * file and initialises it. featureSearch then sends a feature byte buffer and copies the native
 * hits into SearchResult beans. Parameters come from AuthConfig defaults or, when
 * AuthConfig.isTuningFromPreferences is set, from default shared preferences with range checks. A
 * negative int from a native call means failure; the constructor logs it and stops at the first
 * one, so a returned object may be only partly set up. Debug logging is gated on
 * AuthConfig.isCacheEnabled.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.zenlabex.gazirur.rtsearch.lib.bean.SearchResult;

import unnamed.AuthConfig;

/**
 * Wrapper around the native feature search library
 *
 */
public class Search implements Serializable {
    
    static {
        // Runs once when the class is first used, so the native methods are bound before any
        // constructor calls them. If the library cannot be found, loading throws
        // UnsatisfiedLinkError.
        System.loadLibrary("rtsearch");
    }
    
    private static final long serialVersionUID = 1L;
    private Search    instance = null;
    int searchMode = 0;
    int matchMode = 0;
    int distanceMode = 0;
    int checkMode = 0;
    double ratioThreshold = 0;
    double scoreThreshold = 0;
    private boolean   initialized = false;
    /**
     * One list is reused across calls: featureSearch clears it, refills it and returns it
     * directly. A list a caller kept from an earlier search therefore changes on the next one.
     */
    private List<SearchResult> results = new ArrayList<SearchResult>();

    private native int JNIcreateInstance();
    private native int JNIsetParameter(int searchMode, int matchMode, int distanceMode, int checkMode, double ratioThreshold, double scoreThreshold);
    private native int JNIsetInifile(String fileName);
    private native int JNIinit(int mode);
    private native int JNIsearch(byte[] features, int length);
    private native int JNIterminate();
    private native int JNIsearchResultsNum();
    private native int JNIsearchResultsID(int index);
    private native double JNIsearchResultsScore(int index);
    native double[] JNIsearchResultsCoodnate(int index, int x, int y);
    native void JNIsearchResultsClear();

    /**
     * constructor
     */
    private Search(String iniPath, Context context){
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","Create Searcher.");
        // Order matters: the native instance must exist before the parameters, the ini file and
        // init are applied. Each step returns early on a negative code, which leaves later steps
        // undone and gives the caller no sign of failure beyond the log.
        if (JNIcreateInstance() < 0) {
            Log.e("RTSearchLib","failed create Searcher.");
            return;
        }
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","Set Searcher Parameter.");
        
        // searchMode is never read from preferences; it always takes the configured default.
        searchMode = AuthConfig.defaultSearchMode;
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","searchMode="+searchMode);
        
        // read the remaining parameters from preferences, falling back to defaults when out of range
        if (AuthConfig.isTuningFromPreferences) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Preferences hold these values as strings, so each is parsed here. A non-numeric
            // string throws NumberFormatException out of the constructor before any range check
            // runs.
            matchMode = Integer.valueOf(sharedPref.getString("key_match_mode_th", String.valueOf(AuthConfig.defaultMatchMode)));
            distanceMode = Integer.valueOf(sharedPref.getString("key_distance_mode_th", String.valueOf(AuthConfig.defaultDistanceMode)));
            checkMode = Integer.valueOf(sharedPref.getString("key_check_mode_th", String.valueOf(AuthConfig.defaultCheckMode)));
            ratioThreshold = Double.valueOf(sharedPref.getString("key_ratio_th", String.valueOf(AuthConfig.defaultRatioThreshold)));
            scoreThreshold = Double.valueOf(sharedPref.getString("key_score_th", String.valueOf(AuthConfig.defaultScoreThreshold)));
            if (AuthConfig.isCacheEnabled) {
                Log.d("RTSearchLib","matchModePref="+matchMode);
                Log.d("RTSearchLib","distanceModePref="+distanceMode);
                Log.d("RTSearchLib","checkModePref="+checkMode);
                Log.d("RTSearchLib","ratioThPref="+ratioThreshold);
                Log.d("RTSearchLib","scoreThPref="+scoreThreshold);
            }
            // Both thresholds must lie strictly between 0 and 1. A stored 0.5 is kept, while 0,
            // 1.0 or -0.2 is replaced with the default.
            if (ratioThreshold <= 0 || ratioThreshold >= 1) {
                ratioThreshold = AuthConfig.defaultRatioThreshold;
            }
            if (scoreThreshold <= 0 || scoreThreshold >= 1) {
                scoreThreshold = AuthConfig.defaultScoreThreshold;
            }
            
            // Only the listed mode codes pass. Any other value, for example a matchMode of 10 or a
            // distanceMode of 13, falls back to its default.
            if (matchMode != 11) {
                matchMode = AuthConfig.defaultMatchMode;
            }
            if (distanceMode != 10 && distanceMode != 11 && distanceMode != 12) {
                distanceMode = AuthConfig.defaultDistanceMode;
            }
            if (checkMode != 10 && checkMode != 11) {
                checkMode = AuthConfig.defaultCheckMode;
            }
            
        } else {
            matchMode = AuthConfig.defaultMatchMode;
            distanceMode = AuthConfig.defaultDistanceMode;
            checkMode = AuthConfig.defaultCheckMode;
            ratioThreshold = AuthConfig.defaultRatioThreshold;
            scoreThreshold = AuthConfig.defaultScoreThreshold;
        }
        if (AuthConfig.isCacheEnabled) {
            Log.d("RTSearchLib","matchMode="+matchMode);
            Log.d("RTSearchLib","distanceMode="+distanceMode);
            Log.d("RTSearchLib","checkMode="+checkMode);
            Log.d("RTSearchLib","ratioTh="+ratioThreshold);
            Log.d("RTSearchLib","scoreTh="+scoreThreshold);
        }

        if(JNIsetParameter(searchMode, matchMode, distanceMode, checkMode, ratioThreshold, scoreThreshold)<0){
            Log.e("RTSearchLib","failed set Searcher Parameter.");
            return;
        }

        // Read Set iniFile.
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","Path="+iniPath);
        if(JNIsetInifile(iniPath)<0){
            Log.e("RTSearchLib","Set iniFile error.");
            return;
        }

        // Search Initialize.
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","init Searcher.");
        // The native init is always called with mode 0 here.
        if(JNIinit(0)<0) {
            Log.e("RTSearchLib","Searcher init error.");
            return;
        }
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","End Searcher initialization.");
    }

    final void finalizeJni() {
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","finalizeJni");
        // A negative result from JNIterminate is only logged, and only when logging is on; the
        // method clears instance either way.
        if(JNIterminate()<0) if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","JNI_terminateSearch: error.");
        instance = null;
    }

    /**
     * public method to create instance
     */
    static Search create(String iniPath,Context context) {
        return new Search(iniPath, context);
    }

    /**
     * featureSearch
     */
  final List<SearchResult> featureSearch(byte[] buffer, int num) {
      int retVal=-1;
      // The list is cleared first so that a failed or empty search returns an empty list rather
      // than hits from the previous call.
      results.clear();

        // Search start.
        if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","featureSearch Start.");
        // A null buffer skips the native call and leaves retVal at -1, which takes the no-feature
        // branch below. num is passed through as the length without checking it against
        // buffer.length.
        if(buffer != null){
            if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","JNIsearch Start.");
            retVal=JNIsearch(buffer, num);
        }

        // Only a return of exactly 0 counts as success; positive and negative codes both end with
        // an empty list.
        if(retVal==0){
            if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","retVal == 0");
            int ret_num = JNIsearchResultsNum();
            if(ret_num>0){
                for (int i = 0; i < ret_num; ++i) {
                  SearchResult search_result = new SearchResult();
                    // Adds one to each native ID, so native result ID 0 is reported as ID 1.
                    search_result.setId(JNIsearchResultsID(i) + 1);
                    if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","ID=" + search_result.getId());
                    search_result.setScore(JNIsearchResultsScore(i));
                    if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","Score="+ search_result.getScore());
                    results.add(search_result);
                }
            } else {
                if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","ret_num <= 0. result is non.");
            }
        } else {
            if (AuthConfig.isCacheEnabled) Log.d("RTSearchLib","JNIsearchResultsNum: No feature!");
        }
        return results;
    }
}
