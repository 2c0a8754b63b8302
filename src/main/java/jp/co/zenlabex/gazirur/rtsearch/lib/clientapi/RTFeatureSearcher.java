/*
 * Ties feature extraction to searching. Each construction reloads the append information named in
 * the ini file and, on first use, builds the extractor and the Search object. Both are kept in
 * static fields shared by all instances. ExecuteFeatureSearch turns an image into a feature vector
 * and then either searches locally, adding coordinates and extra columns to each result, or sends
 * the feature to a server searcher. CloseFeatureSearcher releases and clears the shared state so a
 * later construction rebuilds it; until then, the width and height given to new instances are
 * ignored.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.zenlabex.gazirur.rtsearch.lib.bean.SearchResult;
import jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil.CsvUtil;

import unnamed.AuthConfig;

public class RTFeatureSearcher {

	public static final int CLIENT_SEARCH = 0;

	public static final int SERVER_SERVICE_SEARCH = 1;

	public static final int SERVER_STAGING_SEARCH = 2;

	/**
	 * Static and created only when null, so every instance shares one extractor sized by the width
	 * and height of the first construction since the last close.
	 */
	private static FeatureExtraction extractor = null;

	private static Search searcher = null;

	/**
	 * Rows of the append CSV: column 0 is a result id, columns 1 and 2 are x and y coordinates,
	 * and the remaining columns are attached to the matching result.
	 */
	private static List<ArrayList<String>> appendInfo = null;

	private String iniFilePath;

	private Context context;

	/**
	 * Configures the searcher.
	 *
	 * @param context Context for getting the preferences.
	 * @param width original image width.
	 * @param height original image height.
	 * @param inifile initial file path.
	 */
	RTFeatureSearcher(Context context, int width, int height, String inifile) {
		this.iniFilePath = inifile;
		this.context = context;
		// Runs on every construction and overwrites the shared appendInfo, even when the extractor
		// and searcher are reused.
		if (!loadAppendInfo(inifile)) {
			Log.i("RTSearchLib", "Failed read AppendInfoFile. Set Append Infomation to empty.");
			appendInfo = null;
		}
		if (extractor == null){
			extractor = FeatureExtraction.create(width, height, context);
		}
		if (searcher == null) {
			searcher = Search.create(inifile, context);
		}
	}

	/**
	 * Extracts features from the given image, then searches features
	 * in the given search environment.
	 *
	 * @param img Image.
	 * @param searchEnv Search environment.
	 *
	 * @return List of SearchResult objects.
	 */
	public List<SearchResult> ExecuteFeatureSearch(byte[] img, int searchEnv) {

		// Check if screen is displayed.
		List<SearchResult> ret = null;

		PowerManager pMgr = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);

		// While the screen is off, no extraction happens and an empty list is returned, not null.
		if (pMgr.isScreenOn()) {
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Screen is ON.");}
		} else {
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Screen is OFF.");}
			return new ArrayList<SearchResult>();
		}

		byte[] feature;

        if(AuthConfig.imageResizeMode == 1){
            byte[] resizedImg = extractor.resizeImage(img);
            feature = extractor.extractFeature2(resizedImg);

        }else{
            feature = extractor.extractFeature2(img);
        }

		// A null or short feature yields an empty list; if skipFeatureLength were 10, a 10-byte
		// feature would be skipped and an 11-byte one searched.
		if (feature == null || feature.length <= AuthConfig.skipFeatureLength) {
			return new ArrayList<SearchResult>();
		}

		Log.i("RTSearchLib", "ExecuteFeatureSearch in searchEnv [" + searchEnv + "]");
		switch (searchEnv) {
		case CLIENT_SEARCH:

			// check dictfile.
			int ret_checkfile = checkDictFile(iniFilePath);
			// Unlike the empty-list cases above, client search returns null when the ini or
			// dictionary file check fails.
			if (ret_checkfile < 0) {
				return null;
			}

			ret = searcher.featureSearch(feature, feature.length);

			if (appendInfo != null) {
				if (AuthConfig.isCacheEnabled) {Log.d("RTSearchLib","[RTFeatureSearcher] infoFileData is exist .");}
				for(int i=0; i<ret.size(); i++) {
					SearchResult res = ret.get(i);
					for (ArrayList<String> infoListLine: appendInfo) {
						// Ids are compared as strings, so a row keyed "12" matches id 12 but a row
						// keyed "012" does not.
						if (String.valueOf(res.getId()).equals(infoListLine.get(0))) {
							// The row is copied so removing columns leaves the shared row intact;
							// for example, row [12, 100, 200, a, b] gives coordinates 100,200 and
							// append info [a, b].
							ArrayList<String> infoListLine_tmp = new ArrayList<String>(infoListLine);
							infoListLine_tmp.remove(0);

							// A non-numeric coordinate column throws NumberFormatException out of
							// ExecuteFeatureSearch.
							int coord_x = Integer.parseInt(infoListLine_tmp.remove(0));
							int coord_y =Integer.parseInt(infoListLine_tmp.remove(0));

							// Coordinates are requested by result index i, and this whole loop
							// runs before JNIsearchResultsClear is called below.
							res.setCoordList(searcher.JNIsearchResultsCoodnate(i, coord_x, coord_y));
							res.setAppendInfo(infoListLine_tmp);
						}
					}
				}
				// Garbage disposal
				searcher.JNIsearchResultsClear();
			}
			break;

		case SERVER_SERVICE_SEARCH:

			RTServerSearcher serviceServer = new RTServerSearcher(AuthConfig.primaryHost, AuthConfig.connectTimeoutMs);
			ret = serviceServer.search(feature);
			break;

		case SERVER_STAGING_SEARCH:

			RTServerSearcher stagingServer = new RTServerSearcher(AuthConfig.stagingHost, AuthConfig.connectTimeoutMs);
			ret = stagingServer.search(feature);
			break;

		default:

			// An unsupported environment leaves ret null, so the caller receives null.
			Log.w("RTSearchLib", "searchEnv [" + searchEnv + "] is not supported.");
			break;
		}

		return ret;
	}

	/**
	 * This method releases the resources: the extractor and
	 * searchers.
	 * @return 0.
	 */
	public int CloseFeatureSearcher() {
		// Needs the shared extractor and searcher to exist; after a close they stay null until
		// another instance is constructed.
		extractor.release();
		searcher.finalizeJni();

		extractor = null;
		searcher = null;
		appendInfo = null;

		return 0;
	}

	/**
	 * check dict file.
	 *
	 * @param iniFilePath initial file path.
	 *
	 * @return 0 if succeed, negative value if failed.
	 */
	private static int checkDictFile(String iniFilePath) {
		// Return codes: -1 for a missing path or ini file, -2 for a read error, and -3 when no
		// dictionary line is found or the named file does not exist.
		if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Start checkDictFile.");}

		String dicFile = null;

		// error check
		if (iniFilePath == null || iniFilePath.equals("")) {
			Log.e("RTSearchLib", "iniFilePath is not exist.");
			return -1;
		}

		// access iniFile
		File iniFileFile = new File(iniFilePath);
		if (!iniFileFile.exists()) {
			Log.e("RTSearchLib", "iniFile is not exist.");
			return -1;
		}

		if (AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "iniFile is exist. " + iniFilePath);}
		try (BufferedReader reader = new BufferedReader(new FileReader(iniFileFile))) {
			String temp = null;
			String extension = null;
			while ((temp = reader.readLine()) != null) {
				// A line's extension is the text after its last dot, so "/data/x/db.abc" gives
				// "abc"; the first line whose extension equals dicType is taken as the dictionary
				// path.
				int idx = temp.lastIndexOf(".");
				extension = null;
				if (idx != -1) {
					extension = temp.substring(idx + 1);
				}
				if (extension != null && extension.equals(AuthConfig.dicType)) {
					dicFile = temp;
					break;
				}
			}
		} catch (IOException e) {
			Log.e("RTSearchLib", "iniFile cannot read.");
			return -2;
		}

		// access dictFile
		if (dicFile != null) {
			File dicFileFile = new File(dicFile);
			if (!dicFileFile.exists()) {
				Log.e("RTSearchLib", "dicFile is not exist.");
				return -3;
			}
		} else {
			Log.e("RTSearchLib", "dicFile is not determined in iniFile.");
			return -3;
		}

		return 0;
	}

	/**
	 * load csv file.
	 *
	 * @param iniFilePath initial file path.
	 *
	 * @return true if succees, false if failed.
	 */
	private static boolean loadAppendInfo(String iniFilePath){
		// Finds the first ini line whose extension equals infoType and parses that file as CSV;
		// any exception, no matching line or a null CSV result gives false.
		String infoFileData = null;


		try (BufferedReader reader = new BufferedReader(new FileReader(new File(iniFilePath)))) {
			String temp = null;
			String extension = null;
			while ((temp = reader.readLine()) != null) {
				int idx = temp.lastIndexOf(".");
				extension = null;
				if(idx != -1){
					extension = temp.substring(idx + 1);
				}
				if (extension != null && extension.equals(AuthConfig.infoType)) {
					infoFileData = temp;
					break;
				}
			}
		} catch (IOException e) {
			Log.w("RTSearchLib", "IOException has occured");
			return false;
		} catch (Exception e) {
			Log.w("RTSearchLib", "Exception has occured :" + e.toString());
			return false;
		}
		if (infoFileData == null) {
			return false;
		}

		// Assigns the shared field directly, so a null result also clears appendInfo before false
		// is returned.
		appendInfo = CsvUtil.readCSV(infoFileData, AuthConfig.infoSplitLimit);
		if(appendInfo == null){
			return false;
		}
		return true;
	}

}
