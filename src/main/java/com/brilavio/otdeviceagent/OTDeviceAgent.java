package com.brilavio.otdeviceagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brilavio.agent.AgentSettings;
import com.brilavio.agent.DeviceInfo;
import com.brilavio.agent.HttpHelper;
import com.brilavio.agent.ResponseHolder;
import com.brilavio.http.BasicHttpResponse;
import com.brilavio.http.HttpException;
import com.brilavio.http.HttpIOException;
import com.brilavio.http.HttpRequestException;
import com.brilavio.http.HttpResponse;
import com.brilavio.remote.admin.AdminException;
import com.brilavio.remote.admin.AdminSession;
import com.brilavio.remote.admin.ScriptException;
import com.brilavio.remote.admin.SecureElementUtils;
import com.brilavio.agent.StatusHolder;
import com.brilavio.tlv2.HexEncoder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class of the library
 */
public class OTDeviceAgent {

	private static final String LOG_TAG = OTDeviceAgent.class.getSimpleName();
	private static boolean initialized = false;

	/**
	 * This is static, so every constructor call replaces the context and secure element listener
	 * used by all instances.
	 */
	private static Context context = null;
	private static SecureElementListener secureElementListener = null;

	private String euid;
	private String agentId;
	private String authenticationPattern;
	private DeviceAgentListener listener;
	private String icEquipmentId;
	private String prePersonalizationDate;
	private String notificationToken = null;
	private String proxyUrl = null;
	private String deviceToken = null;
	private String admUrl = null;
	private AdminSession adminSession;
	/**
	 * This is the delay between polls in milliseconds; it is also passed to the admin session.
	 */
	private int retryDelay = 3000;
	/**
	 * 3 minutes, or 180000 ms, measured from the first poll request.
	 */
	private int timeoutPeriod = (1000*60)*3;
	private boolean waitForProcessing = false;
	private static String deviceManufacturer = "";
	private String identityType;
	private String identityValue;

	/**
	 * Constructor for Agent's instance
	 * @param context Android application context that uses the library. <code>context</code> must be <code>android.content.Context</code> instances.
	 * @param listener A DeviceAgentListener which receives information about the operation the agent has performed
	 * @param secureElementListener A listener which receives commands from the agent
	 * @throws NullPointerException
	 */
	public OTDeviceAgent(Context context, DeviceAgentListener listener, SecureElementListener secureElementListener) throws NullPointerException {

		if (context == null) {
			throw new NullPointerException("Context is null");
		} else {
			this.context = context;
		}

		if (listener == null) {
			throw new NullPointerException("DeviceAgentlistener is null");
		} else {
			this.listener = listener;
		}

		if (secureElementListener == null) {
			throw new NullPointerException("SecureElementListener is null");
		} else {
			this.secureElementListener = secureElementListener;
		}

		deviceManufacturer = Build.MANUFACTURER;

		//reset all settings
		this.notificationToken = null;
		this.deviceToken = null;
		this.admUrl = null;
		this.proxyUrl = null;
		this.icEquipmentId = null;
		this.prePersonalizationDate = null;

		// Constructing a new agent clears the shared AgentSettings, including settings made
		// through an earlier instance.
		AgentSettings.agentId = null;
		AgentSettings.euid = null;
		AgentSettings.authenticationPattern = null;
		AgentSettings.proxyUrl = null;
		AgentSettings.subjectId = null;

		// This is set before the callback, so the listener may call the setters from
		// initializationCompleted.
		initialized = true;
		this.listener.initializationCompleted();

	}

	/**
	 * Method to send device details to the ADM server
	 * @param infoDevice JSON String that contains device details
	 * @return the status code returned by the server, or -1 if none was found
	 */
	private int sendDeviceId(String infoDevice) throws IOException {

		int code = -1;

		// setUrlADM must have been called first; a null admUrl throws NullPointerException here.
		String msgRes = HttpHelper.postJson(admUrl.toString(), infoDevice, identityType, identityValue);

		if (msgRes != null) {

			try {
				JSONObject reader = new JSONObject(msgRes);
				JSONArray notifications = reader.getJSONArray("notifications");

				for (int i = 0; i < notifications.length(); i++) {

					JSONObject payload = notifications.getJSONObject(i).getJSONObject("payload");

					String type = payload.getString("type");
					if (type.equalsIgnoreCase("notifyDeviceId")) {

						// If several notifyDeviceId entries are present, the last one's code wins.
						// A JSON error leaves the code as it was when the error occurred.
						code = payload.getJSONObject("value").getJSONObject("status").getInt("code");

					}

				}
			} catch (JSONException e) {
			}

		}

		return code;

	}

	/**
	 * Generate JSon String that contains all details of the device to be
	 * sent the server ADM via an HTTP POST request
	 *
	 * @return JSON String that contains all details of the device
	 */
	private String buildDeviceInfo() throws IOException {

		// Create a JSON Object to be used
		JSONObject data = new JSONObject();
		JSONObject identity = new JSONObject();

		byte[] cplc = null;
		try {
			cplc = SecureElementUtils.readCplc(this.secureElementListener);
		} catch (IOException i) {
			throw i;
		} catch (SecurityException s) {
			throw s;
		}

		if (cplc == null) {
			throw new IOException("Unable to access secure element.");
		}

		// The identity is the first 18 CPLC bytes as 36 hex characters. A CPLC shorter than 18
		// bytes makes substring throw StringIndexOutOfBoundsException.
		String ese = HexEncoder.encode(cplc).substring(0, 36);

		try {
			identity.put("type", "ese");
			identity.put("value", ese);
			data.put("identity", identity);

			identityType = "ese";
			identityValue = ese;

		} catch (JSONException e) {

		}

		try {
			data.put("subject", AgentSettings.subjectId);
		} catch (JSONException e1) {

		}

		JSONObject payload = new JSONObject();
		JSONObject wallet = new JSONObject();

		try {
			wallet.put("name", DeviceInfo.getName(context));
			wallet.put("version", DeviceInfo.getVersion(context));
			payload.put("wallet", wallet);
		} catch (JSONException e2) {
		}

		JSONArray se = new JSONArray();
		JSONObject seType = new JSONObject();

		try {
			seType.put("type", "ese");
			seType.put("id", HexEncoder.encode(cplc));
			se.put(seType);
		} catch (JSONException e) {

		}

		if (getICCID() != null) {

			JSONObject uiccType = new JSONObject();
			try {
				uiccType.put("type", "uicc");
				uiccType.put("id", getICCID());
			} catch (JSONException e3) {
			}

			se.put(uiccType);
		}

		try {
			payload.put("se", se);
		} catch (JSONException e3) {

		}

		JSONObject device = new JSONObject();
		try {
			device.put("imei", DeviceInfo.getImei(context));
			device.put("brand", Build.MANUFACTURER);
			device.put("model", Build.MODEL);
			device.put("os", "Android");
			device.put("version", Build.VERSION.RELEASE);
			payload.put("device", device);
		} catch (JSONException e5) {

		}

		JSONObject notifyDeviceId = new JSONObject();
		try {
			notifyDeviceId.put("value", payload);
			notifyDeviceId.put("type", "notifyDeviceId");
			data.put("payload", notifyDeviceId);
		} catch (JSONException e6) {

		}

		return data.toString();
	}

	private List<ResponseHolder> parseScripts(byte[] cplc, String responseText) {
		List<ResponseHolder> responses = new ArrayList<ResponseHolder>();

		if (responseText != null) {

			try {
				JSONObject reader = new JSONObject(responseText);
				JSONArray notifications = reader.getJSONArray("notifications");

				for (int i = 0; i < notifications.length(); i++) {

					JSONObject notification = notifications.getJSONObject(i);
					JSONObject identity = notification.getJSONObject("identity");

					// Identity
					String type = identity.getString("type");
					String value = identity.getString("value");

					// The notification must carry the identity type sent with the device info and
					// a value found inside the hex of the full CPLC. The 36-character prefix sent
					// as identityValue therefore matches. If identityType is null,
					// equalsIgnoreCase returns false and no script is accepted.
					if (type.equalsIgnoreCase(identityType) && HexEncoder.encode(cplc).contains(value)) {

						// payload
						JSONObject payload = notification.getJSONObject("payload");
						type = payload.getString("type");

						if (type.equalsIgnoreCase("OTIScript")) {

							String url = payload.getJSONObject("value").getString("url");

							ResponseHolder response = new ResponseHolder();
							response.text = type;
							response.detail = url;
							responses.add(response);
						}

					}

				}
			} catch (JSONException j) {
			}

		}

		return responses;
	}

	/**
	 * Polling mechanism that sends HTTP requests to the ADM server until a script
	 * is found or the timeout period expires
	 *
	 * @return ResponseHolder list
	 */
	private List<ResponseHolder> pollScripts(byte[] cplc) {
		List<ResponseHolder> responses = new ArrayList<ResponseHolder>();

		long startTime = System.currentTimeMillis();

		// Makes an HttpURLConnection
		HttpURLConnection httpUrlConnection = null;
		try {
			httpUrlConnection = HttpHelper.openJsonConnection(admUrl, identityType, identityValue);
		} catch (IOException i) {
		}

		// A connection that could not be opened reads as status 0, "No Internet."
		HttpResponse response = HttpHelper.readResponse(httpUrlConnection);
		if (httpUrlConnection != null)
			httpUrlConnection.disconnect();

		// If Connection failed
		if (response == null) {
			// A failed first request is replaced by a status of 0. This keeps the loop condition
			// usable and forces at least one retry while time remains.
			response = new BasicHttpResponse();
			HttpResponse.StatusLine statusLine = new HttpResponse.StatusLine();
			statusLine.code = 0;
			statusLine.reason = "No internet";
			response.setStatus(statusLine);
			responses = parseScripts(cplc, response.getStatus().reason);
		} else {
			responses = parseScripts(cplc, response.getStatus().reason);
		}

		// Polling continues until a 200 status arrives with at least one script, or until
		// timeoutPeriod has elapsed. The check happens before each sleep, so the last request can
		// start up to retryDelay after the timeout.
		while (!(response.getStatus().code == 200 && responses.size() != 0)
				&& (System.currentTimeMillis() - startTime <= timeoutPeriod)) {

			StatusHolder.status = "POLLING";

			// An interrupt only cuts one delay short. The finally block still sends the next
			// request.
			try {
				Thread.sleep(this.retryDelay);
			} catch (InterruptedException e) {
			} finally {
				try {
					httpUrlConnection = HttpHelper.openJsonConnection(admUrl, identityType, identityValue);
				} catch (IOException i) {
					httpUrlConnection = null;
				}

				response = HttpHelper.readResponse(httpUrlConnection);
				responses = parseScripts(cplc, response.getStatus().reason);
				if (httpUrlConnection != null)
					httpUrlConnection.disconnect();
			}

		}

		return responses;

	}

	/**
	 * Read the Card Production Life Cycle Data (CPlc)
	 *
	 * @return The CPLC of the secure element
	 */

	public static byte[] getCPLC() throws IllegalStateException, IOException, SecurityException {
		if (initialized)
			return SecureElementUtils.readCplc(secureElementListener);
		else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Read ICCID from context
	 *
	 * @return The ICCID As String
	 */
	public static String getICCID() throws IllegalStateException {
		if (initialized) {
			TelephonyManager tMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// This can return null, for example without a SIM. buildDeviceInfo then leaves out the
			// uicc entry. It also needs phone-state permission, or SecurityException is thrown.
			return tMgr.getSimSerialNumber();
		} else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Create HTTP connection and update Secure Element
	 *
	 * @param euid                 The EUID (End User ID)
	 * @param agentId              The agent ID
	 * @param waitForProcessingEnd If true, the listener is told to wait when the admin session
	 *                             reports that processing is still in progress
	 */
	public void connect(String euid, String agentId, boolean waitForProcessingEnd) throws IllegalArgumentException, NullPointerException, IOException, SecurityException {

		if (initialized) {
			// Empty strings are rejected like null, with NullPointerException. The CPLC filters
			// must have been set through setTargetCPLCFilters.
			if (euid == null || euid.isEmpty()) {
				throw new NullPointerException("euid is null or empty");
			}

			if (agentId == null || agentId.isEmpty()) {
				throw new NullPointerException("agentID is null or empty");
			}

			if (icEquipmentId == null || icEquipmentId.isEmpty()) {
				throw new NullPointerException("IC Personalization Equipment ID is null or empty");
			}

			if (prePersonalizationDate == null || prePersonalizationDate.isEmpty()) {
				throw new NullPointerException(
						"Pre-Personalization Date is null or empty");
			}

			// The status moves to POLLING during retries. At the end it becomes WAITING or IDLE,
			// depending on the session result.
			StatusHolder.status = "IDLE";

			this.euid = euid;
			this.agentId = agentId;
			this.waitForProcessing = waitForProcessingEnd;

			AgentSettings.euid = euid;
			AgentSettings.agentId = agentId;
			AgentSettings.authenticationPattern = this.authenticationPattern;
			AgentSettings.waitForProcessing = waitForProcessingEnd;

			List<ResponseHolder> responses = new ArrayList<ResponseHolder>();

			byte[] cplc = null;
			try {
				cplc = SecureElementUtils.readCplc(secureElementListener);
			} catch (IOException i) {
				throw i;
			} catch (SecurityException s) {
				throw s;
			}

			if (cplc == null) {
				throw new IOException("Unable to access secure element.");
			}

			// IC personalization equipment ID: last four bytes of the CPLC
			byte[] targetCPLC = new byte[4];
			// The equipment ID is the last four bytes wherever the CPLC ends. With a 42-byte CPLC
			// the offset is 38, and the hex form is 8 characters.
			int offEquipmentId = cplc.length - targetCPLC.length;
			System.arraycopy(cplc, offEquipmentId, targetCPLC, 0, targetCPLC.length);

			String equipmentId = HexEncoder.encode(targetCPLC);

			// Pre-personalization date: two bytes at offset 28 of the CPLC
			byte[] seDate = new byte[2];
			// The two bytes at offsets 28 and 29 become 4 hex characters. The CPLC must be at
			// least 30 bytes long, or arraycopy throws IndexOutOfBoundsException.
			int offSEDate = 28;
			System.arraycopy(cplc, offSEDate, seDate, 0, seDate.length);

			String SEDate = HexEncoder.encode(seDate);

			// Both filters must equal the CPLC values, ignoring case. If either differs, the
			// listener is told the element is not for update and no request is sent.
			if ((icEquipmentId.equalsIgnoreCase(equipmentId)) && (prePersonalizationDate.equalsIgnoreCase(SEDate))) {

				// CHECK IF APPLICATION ALREADY NOTIFY ADM SERVER
				try {

					String infoDevice = buildDeviceInfo();

					// Device info is sent when no accepted notification is recorded, or when the
					// freshly built info differs from the stored copy. Identical info skips the
					// request and goes straight to polling.
					if (!context.getSharedPreferences(
							"TSMClientLibPrefs", Context.MODE_PRIVATE).getBoolean("notify_device_id", false)
							|| !infoDevice
							.equalsIgnoreCase(context
									.getSharedPreferences(
											"TSMClientLibPrefs", Context.MODE_PRIVATE)
									.getString("notify_device_info", ""))) {

						boolean exit = false;

						int notifyCode = sendDeviceId(infoDevice);

						// Only code 0 records the notification, so any failure is retried on the
						// next connect. Code -1 (no answer or unreadable JSON) and unlisted codes
						// neither stop the process nor record anything, so polling still runs.
						if (notifyCode == 0) {
							//mark as already notified
							SharedPreferences.Editor pref1 = context.getSharedPreferences(
									"TSMClientLibPrefs", Context.MODE_PRIVATE).edit();
							pref1.putBoolean("notify_device_id", true);
							pref1.commit();

							//store device info
							SharedPreferences.Editor pref2 = context.getSharedPreferences(
									"TSMClientLibPrefs", Context.MODE_PRIVATE).edit();
							pref2.putString("notify_device_info", infoDevice);
							pref2.commit();
						} else {
							// stop the process and notify to the listener.
							switch (notifyCode) {

								case 1: {

									this.listener.internalException("Wrong Data format (Invalid Syntax, Missing mandatory Data, Invalid Parameter Value)");
									exit = true;

									break;
								}
								case 10: {

									this.listener.invalidSEException("Secure Element Unknown");
									exit = true;

									break;
								}
								case 11: {

									this.listener.invalidSEException("Secure Element Blocked ");
									exit = true;

									break;
								}
								case 13: {

									this.listener.invalidSEException("Device Blocked");
									exit = true;

									break;
								}
								// Unlike the other error codes, an unknown device profile is
								// reported but polling continues.
								case 12: {

									this.listener.invalidSEException("Device Profile Unknown");
									exit = false;

									break;
								}

								case 14: {

									this.listener.invalidSEException("SE is attached to a different device");
									exit = true;

									break;
								}

								case 2: {

									this.listener.unknownWalletException();
									exit = true;

									break;
								}

								case 99: {

									this.listener.internalException("Server Internal Error");
									exit = true;

									break;
								}
								default:
									break;
							}
						}

						if (exit)
							return;
					}

				} catch (IOException i) {
					throw i;
				} catch (SecurityException s) {
					throw s;
				}
				// END

				// POLLING

				responses = pollScripts(cplc);

				if (responses.size() == 0) {

					this.listener
							.internalException("No OTIScript found. URL is not available.");

				} else if (responses.size() > 0) {

					// Only the first script URL is executed; any others are ignored.
					ResponseHolder response = responses.get(0);
					String script = response.detail;

					this.adminSession = new AdminSession(script, agentId, euid,
							authenticationPattern, secureElementListener, this.listener);
					this.adminSession.setPollTiming(this.retryDelay,
							this.timeoutPeriod);

					boolean isTotalCompleted = false;

					try {

						// Each exception type is reported to the listener with its own message and
						// ends connect. StatusHolder.status is then left as it was.
						isTotalCompleted = this.adminSession.execute();

					} catch (HttpIOException i) {

						this.listener
								.internalException("NetworkException: Failed to make admin session request. "
										+ i.getMessage());

						return;

					} catch (AdminException i) {

						this.listener
								.protocolException("RoHProtocolException: Failed to make admin session request. "
										+ i.getMessage());

						return;

					} catch (HttpRequestException i) {

						this.listener
								.internalException("Server exception: "
										+ i.getMessage());
						return;

					} catch (HttpException i) {

						this.listener
								.protocolException("BadRequestException: Bad admin session request. "
										+ i.getMessage());
						return;

					} catch (ScriptException i) {

						this.listener.scriptException(i.getMessage());

						return;

					}

					// A true result from execute is treated as still in progress, but only when
					// waiting was requested. Otherwise the CPLC is read again, and any change from
					// the value read before the session counts as a completed update.
					if (AgentSettings.waitForProcessing && isTotalCompleted) { // update is In Progress

						this.listener.processingWaiting();
						StatusHolder.status = "WAITING";


					} else { // update is Completed

						byte[] cplc_after = SecureElementUtils
								.readCplc(secureElementListener);

						if (!HexEncoder.encode(cplc).equalsIgnoreCase(
								HexEncoder.encode(cplc_after))) {

							// Update is really Completed
							this.listener.processingCompleted(true);

						} else {

							this.listener.processingCompleted(false);

						}
						StatusHolder.status = "IDLE";

					}

				}

			} else {

				//SE is not for Update !

				this.listener.secureElementNotForUpdate();

			}

		} else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Update Secure Element by making an HTTP "connection"
	 */
	public void executeScript() throws IllegalArgumentException, NullPointerException, IOException, SecurityException {
		// This reuses the euid and agentId from the last connect call and forces waitForProcessing
		// off. Before any connect they are null, and connect throws NullPointerException.
		if (initialized)
			this.connect(this.euid, this.agentId, false);
		else throw new IllegalStateException("Agent not initialized");


	}

	/**
	 * Return the current processing status
	 */
	public String getStatus() throws IllegalStateException {

		if (initialized)
			return StatusHolder.status;
		else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Set the authentication pattern
	 *
	 * @param authPattern Authentication pattern
	 */
	public void setAuthenticationPattern(String authPattern) throws IllegalStateException {

		if (initialized) {
			this.authenticationPattern = authPattern;
			AgentSettings.authenticationPattern = authPattern;
		} else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Set retry delay in milli-seconds and timeout period in milli-seconds for polling mechanism
	 *
	 * @param retryDelay   in milli-seconds
	 * @param timeoutPeriod in milli-seconds
	 */

	public void setPolling(int retryDelay, int timeoutPeriod) throws IllegalStateException {
		if (initialized) {
			if (retryDelay <= 0) {
				throw new IllegalArgumentException("retryDelay is invalid");
			}

			if (timeoutPeriod <= 0) {
				throw new IllegalArgumentException("timeoutPeriod is invalid");
			}

			this.retryDelay = retryDelay;
			this.timeoutPeriod = timeoutPeriod;
		} else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Set URL to proxy server
	 *
	 * @param url Proxy Server URL
	 */
	public void setProxy(String url) throws IllegalStateException {

		if (initialized) {
			if (url == null || url.isEmpty()) {
				throw new NullPointerException("proxy server url is null or empty");
			} else {
				this.proxyUrl = url;
				AgentSettings.proxyUrl = url;
			}
		} else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Set target CPLC (IC Equipment ID + PrePersonalization Date) to determine if the Secure Element is for Update
	 *
	 * @param equipmentId
	 * @param date
	 */
	public void setTargetCPLCFilters(String equipmentId, String date) throws IllegalStateException, NullPointerException {
		if (initialized) {
			if (equipmentId == null || equipmentId.isEmpty()) {
				throw new NullPointerException("IC Personalization Equipment ID is null or empty");
			}

			if (date == null || date.isEmpty()) {
				throw new NullPointerException("Pre-Personalization Date is null or empty");
			}

			this.icEquipmentId = equipmentId;
			this.prePersonalizationDate = date;
		} else throw new IllegalStateException("Agent not initialized");
	}

	/**
	 * Set Admin Request URL for sending the device details
	 *
	 * @param url       ADM Server URL
	 * @param subjectId The subject ID that will be used for sending device details
	 */
	public void setUrlADM(String url, String subjectId) throws IllegalStateException, NullPointerException {

		if (initialized) {
			if (url == null || url.isEmpty()) {
				throw new NullPointerException("Administrative Request server URL is null or empty");
			}

			if (subjectId == null || subjectId.isEmpty()) {
				throw new NullPointerException("SubjectID is null or empty");
			}

			this.admUrl = url;
			AgentSettings.subjectId = subjectId;
		} else throw new IllegalStateException("Agent not initialized");

	}

	/**
	 * method to stop the connection and release all current operations
	 *
	 */
	public void stopConnection() {


		if (this.listener != null) {
			this.listener = null;
		}


		if (this.secureElementListener != null) {
			this.secureElementListener = null;
		}


		if (this.adminSession != null) {
			this.adminSession = null;
		}

		// The flag is static, so after stopping, every public method of every instance throws
		// IllegalStateException until a new agent is constructed.
		this.initialized = false;


	}


}
