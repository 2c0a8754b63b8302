/*
 * Gates creation of RTFeatureSearcher behind a check with an authentication server. RTSearchAuth
 * first reads two AES-encrypted, Base64-encoded preferences, the interval and the last auth day,
 * to decide whether a server round trip is due. If it is, it posts the token, the Android ID and
 * the package name, and retries when an exception occurs. On success it stores the new interval
 * and today's date through savePreference. GetInstance checks the static authResult, so
 * RTSearchAuth must first succeed on an instance built with a Context; appContext is also static
 * and is replaced by each such construction.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil.AES;
import jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil.Base64Util;
import jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil.DateUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

import unnamed.AuthConfig;

public class RTSearchApi {

	/**
	 * Set only by the Context constructor; without it, RTSearchAuth returns resultCodeNetworkError
	 * immediately.
	 */
	private boolean hasContext = false;

	private static Context appContext = null;

	private String packageName = null;

	private String deviceId = null;

	private String authInterval = null;

	private String statusCode = null;

	private String authStatus = null;

	/**
	 * Static, so one success serves every instance in the process, and nothing here resets it to
	 * false.
	 */
	private static boolean authResult = false;

	public RTSearchApi(Context context) {
		appContext = context;
		hasContext = true;
	}

	/**
	 * Stores the string as deviceId but leaves hasContext false and appContext untouched.
	 */
	public RTSearchApi(String company) {
		deviceId = company;
	}

	public String RTSearchAuth() {
		if (!hasContext) {
			return AuthConfig.resultCodeNetworkError;
		}

		// check preferences
		boolean checkResult = true;
		// A non-zero errorCount skips both the preference check and the server call, and
		// GetInstance also lets that state through.
		if (AuthConfig.errorCount != 0) {
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "skip auth mode.");}
			checkResult = false;
		} else {

			// The local authInterval declared below shadows the field, which is filled only from
			// the server response.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

			// get authInterval
			String authInterval = preferences.getString(
					AuthConfig.preKeyAuthIntervalKey, null);
			if (AuthConfig.isCacheEnabled) {
				Log.d("RTSearchLib", "Preference authInterval = " + authInterval);
			}

			// get last auth date
			String lastAuthDay = preferences.getString(
					AuthConfig.preKeyLastAuthDayKey, null);
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Preference lastAuthDay = " + lastAuthDay);}

			// If either value is missing, both are cleared together and checkResult stays true,
			// forcing a server call.
			if (authInterval == null || lastAuthDay == null) {
				SharedPreferences.Editor editor = preferences.edit();

				// remove preferences
				editor.putString(AuthConfig.preKeyAuthIntervalKey, null);
				editor.putString(AuthConfig.preKeyLastAuthDayKey, null);
				editor.commit();

				if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "reset preference. because of miss match preference.");}
			} else {

				byte[] encodeAuthInterval = Base64Util.decodeBase64(authInterval);
				byte[] encodeLastAuthDay = Base64Util.decodeBase64(lastAuthDay);

				byte[] key = AuthConfig.cipherKey.getBytes();

				byte[] decAuthInterval = AES.decrypt(encodeAuthInterval, key);
				byte[] decLastAuthDay = AES.decrypt(encodeLastAuthDay, key);

				// A decryption failure resets both entries the same way and also forces
				// authentication.
				if (decAuthInterval == null || decLastAuthDay == null) {

					SharedPreferences.Editor editor = preferences.edit();

					// remove preferences
					editor.putString(AuthConfig.preKeyAuthIntervalKey, null);
					editor.putString(AuthConfig.preKeyLastAuthDayKey, null);
					editor.commit();

					if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "reset preference. because of decrypt error.");}
				} else {

					String intervalDay = new String(decAuthInterval);
					String lastAuthDate = new String(decLastAuthDay);

					// savePreference left-pads each value to 16 characters with R, so stripping
					// every R restores it; for example, RRRRRRRRRRRRRR30 becomes 30.
					String intervalDayNoR = intervalDay.replaceAll("R", "");
					if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "replaced intervalDay = " + intervalDayNoR);}

					String lastAuthDayNoR = lastAuthDate.replaceAll("R", "");

					if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "replaced lastAuthDay = " + lastAuthDayNoR);}

					// An interval equal to channelCodeNone skips authentication, one equal to
					// emptyValue (ignoring case) forces it, and anything else is treated as a day
					// count.
					if (intervalDayNoR.equals(AuthConfig.channelCodeNone)) {
						if (AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "intervalDay is 0. break checking.");}

						checkResult = false;
					} else if (intervalDayNoR.equalsIgnoreCase(AuthConfig.emptyValue)){
						if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "intervalDay is empty. break checking.");}

						checkResult = true;
					} else {

						// A stored day that cannot be parsed resets both preferences and forces
						// authentication.
						Date lastAuthDateFormat = DateUtil.getDateFormat_yyyyMMdd(lastAuthDayNoR);
						if (null == lastAuthDateFormat) {

							SharedPreferences.Editor editor = preferences.edit();

							// remove preferences
							editor.putString(AuthConfig.preKeyAuthIntervalKey, null);
							editor.putString(AuthConfig.preKeyLastAuthDayKey, null);
							editor.commit();

							if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "reset preference. because of date format error.");}
							checkResult = true;
						} else {

							// Integer.valueOf throws NumberFormatException for a non-numeric
							// interval, and nothing here catches it.
							String skipAuthLimitDay = DateUtil.calcDays(lastAuthDateFormat, Integer.valueOf(intervalDayNoR));

							if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "skip auth limit day = " + skipAuthLimitDay);}

							String today_yyyyMMdd = DateUtil.getCurrentStrDate_yyyyMMdd();
							if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "today = " + today_yyyyMMdd);}

							// Both values are compared as yyyyMMdd strings, where string order
							// follows date order. Authentication is required only once the limit
							// day is strictly before today, so it is skipped up to and including
							// the limit day.
							if (skipAuthLimitDay.compareTo(today_yyyyMMdd) < 0) {
								if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "checkResult is authentication is required.");}
								checkResult = true;
							} else {
								if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib","checkResult is authentication is not required.");}
								checkResult = false;
							}
						}
					}
				}
			}
		}

		if (checkResult) {

			// Android ID
			deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "deviceId=" + deviceId);}

			packageName = appContext.getPackageName();
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "packageName=" + packageName);}

			String strLiteral = AuthConfig.encryptedToken;
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(AuthConfig.inquiryUrl);
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "URI:" + httpPost.getURI());}

			// For https URLs the default SSLSocketFactory is registered on port 443; if it cannot
			// be obtained, resultCodeTimeout is returned without sending any request.
			if (httpPost.getURI().getScheme().equalsIgnoreCase("https")) {
				SSLSocketFactory sslsf = null;
				try {
					sslsf = SSLSocketFactory.getSocketFactory();
				} catch (Exception e) {
					Log.e("RTSearchLib", "SSL Socket error !!" + e.getMessage());
					return AuthConfig.resultCodeTimeout;
				}

				httpClient.getConnectionManager().getSchemeRegistry()
						.register(new Scheme("https", sslsf, 443));
			}

			// setting parameter
			HttpParams params = httpClient.getParams();

			// timeout
			params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, AuthConfig.authIntervalMs);

			// setting NameValuePair
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// encryptedToken is sent as the companyIdKey field, next to the device id and package
			// name fields.
			paramList.add(new BasicNameValuePair(AuthConfig.companyIdKey, strLiteral));
			paramList.add(new BasicNameValuePair(AuthConfig.deviceIdKey, deviceId));
			paramList.add(new BasicNameValuePair(AuthConfig.packageNameKey, packageName));

			// retry count
			int loop = 0;

			UrlEncodedFormEntity encodedEntity = null;
			HttpResponse httpResp = null;
			int respStatus = -1;
			// Only exceptions repeat the loop: with defaultState at 2, three attempts are made
			// before resultCodeServerError is returned. Every other outcome returns or breaks on
			// its first pass.
			while (true) {
				try {
					// set post data
					encodedEntity = new UrlEncodedFormEntity(paramList);
					httpPost.setEntity(encodedEntity);

					if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Execute Authentication.");}

					// execute authentication
					httpResp = httpClient.execute(httpPost);

					if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Execute Post Method.");}

					// get http status code
					respStatus = httpResp.getStatusLine().getStatusCode();

					if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "HTTP Status is " + respStatus);}

					// A non-200 status and an unparsable body both give resultCodeTimeout, and a
					// statusCode other than statusCodeOk gives resultCodeNetworkError.
					if (respStatus == HttpStatus.SC_OK) {
						RTSearchAuthParser parser = new RTSearchAuthParser();

						boolean parseResult = parser.parseResult(httpResp.getEntity());
						if (!parseResult) {
							return AuthConfig.resultCodeTimeout;
						}

						// get statusCode
						statusCode = parser.getStatusCode();
						if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "statusCode is " + statusCode);}

						// get authStatus
						authStatus = parser.getAuthStatus();
						if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "authStatus is " + authStatus);}

						// get authInterval
						authInterval = parser.getAuthInterval();

						if (AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "authInterval is " + authInterval);}

						if (statusCode.equals(AuthConfig.statusCodeOk)) {
							// Only the first two characters of authStatus are compared with
							// channelCodeDefault; a shorter or null value throws inside the try
							// and is retried like a connection failure.
							String channelCode = authStatus.substring(0, 2);
							if (channelCode.equals(AuthConfig.channelCodeDefault)) {
								break;
							} else {
								Log.e("RTSearchLib", "statusCode is" + channelCode);
								return AuthConfig.resultCodeCancel;
							}
						} else {
							Log.e("RTSearchLib", "statusCode is" + statusCode);
							return AuthConfig.resultCodeNetworkError;
						}
					} else {
						Log.e("RTSearchLib", "HTTP Status is" + String.valueOf(respStatus));
						return AuthConfig.resultCodeTimeout;
					}
				} catch (Exception ex) {
					if (loop < AuthConfig.defaultState) {
						loop++;
						continue;
					}
					if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Exception = " + ex.toString());}
					Log.e("RTSearchLib", "failed to connect GAZIRU authentication server.");
					return AuthConfig.resultCodeServerError;
				}
			}


			// A failed save is only logged, and authentication still counts as successful with the
			// previous preferences left as they were.
			checkResult = savePreference(authInterval);
			if (!checkResult) {
				Log.e("RTSearchLib", "RTSearchAuth savePreference error.");
			}

			authResult = true;
			Log.i("RTSearchLib", "last authResult is " + authResult);

			return AuthConfig.resultCodeOk;
		} else {
			if (AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Skiped authentication.");}
			// Skipping the server still marks authResult true, both inside the interval and when
			// errorCount is non-zero.
			authResult = true;
			return AuthConfig.resultCodeOk;
		}
	}

	public RTFeatureSearcher GetInstance(int imgWidth, int imgHeight, String inifile) {
		Log.i("RTSearchLib", "GetInstance start.");
		if(AuthConfig.isCacheEnabled) {
			Log.d("RTSearchLib", "imgWidth = " + imgWidth);
			Log.d("RTSearchLib", "imgHeight = " + imgHeight);
			Log.d("RTSearchLib", "inifile = " + inifile);
		}
		if (AuthConfig.errorCount != 0 || authResult) {
			if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Creating RTFeatureSearcher Instance Start.");}
			// Passes the static appContext, which stays null if no Context constructor has run in
			// the process.
			return new RTFeatureSearcher(appContext, imgWidth, imgHeight, inifile);
		} else {
			if (AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "Auth Result is not exist. return null.");}
			// Null is returned until some RTSearchAuth call has succeeded, unless errorCount is
			// non-zero.
			return null;
		}
	}

	/**
	 * Left-pads both values with R to 16 characters before AES encryption so RTSearchAuth can
	 * strip the padding after decryption; a null interval becomes 16 R's and reads back as an
	 * empty string.
	 */
	private static boolean savePreference(String authInterval) {
		// get current date
		String lastAuthDate = DateUtil.getCurrentStrDate_yyyyMMdd();
		if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "lastAuthDate is " + lastAuthDate);}

		if (authInterval == null){
			authInterval = "";
		}

		// "R" append
		String padding = "";
		// Values of 16 characters or more get no padding because the loop runs zero times, while
		// an 8-character yyyyMMdd date gets 8 R's.
		for (int i = 0; i < (16 - authInterval.length()); i++) {
			padding += "R";
		}

		authInterval = padding + authInterval;
		if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "authInterval before encrypt is " + authInterval);}

		padding = "";
		// "R" append
		for (int i = 0; i < (16 - lastAuthDate.length()); i++) {
			padding += "R";
		}

		lastAuthDate = padding + lastAuthDate;

		if(AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "lastAuthDate before encrypt is " + lastAuthDate);}

		byte[] rawKey = AuthConfig.cipherKey.getBytes();

		byte[] dateCrypted = AES.encrypt(lastAuthDate, rawKey);

		byte[] authCrypted = AES.encrypt(authInterval, rawKey);

		// If either encryption fails, nothing is written and the previous preferences stay as they
		// were.
		if (null == dateCrypted || null == authCrypted) {
			if (AuthConfig.isCacheEnabled) {Log.d("RTSearchLib", "encrypt error.");}
			return false;
		} else {
			// Base 64 encode
			String dateEncode = Base64Util.encodeBase64(dateCrypted);
			String authEncode = Base64Util.encodeBase64(authCrypted);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();

			editor.putString(AuthConfig.preKeyAuthIntervalKey, authEncode);
			editor.putString(AuthConfig.preKeyLastAuthDayKey, dateEncode);
			// commit writes synchronously, so both values are stored before RTSearchAuth goes on
			// to return.
			editor.commit();
		}

		return true;
	}

}
