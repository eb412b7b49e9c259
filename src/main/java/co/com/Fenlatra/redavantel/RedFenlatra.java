/*
 * Cordova plugin that answers the "getInformacion" action with device, subscriber, operator,
 * cell-location and signal data. initialize gets the telephony service and registers a
 * ListenerSenial for signal-strength updates, and onDestroy unregisters it. execute checks two
 * runtime permissions. If both are held, it replies at once with leerDatos; otherwise it requests
 * them, sends an error result that keeps the callback alive, and onRequestPermissionResult later
 * completes that same stored callback. The is4G, is3G and is2G checks classify the current network
 * type, both here when decoding cell IDs and in the listener when choosing which readings to take.
 */
package co.com.Fenlatra.redavantel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class get information about the mobile network
 */
public class RedFenlatra extends CordovaPlugin {
	
	/**
	 * Display names that mapNetworkTypeToName returns; the name is placed in the NETWORKTYPE entry
	 * of the reply.
	 */
	public static final String NETWORK_UNKOWN = "Desconocida";
	public static final String NETWORK_UMTS = "UMTS (3G)";
	public static final String NETWORK_LTE = "LTE (4G)";
	public static final String NETWORK_GPRS = "GPRS (2.5G)";
	
	public static final String NETWORK_EDGE = "EDGE (2.75G)";
	
	public static final String NETWORK_IDEN = "iDen (2G)";
	public static final String NETWORK_CDMA = "CDMA: Either IS95A or IS95B (2G)";
	public static final String NETWORK_EVDO_0 = "EVDO revision 0 (3G)";
	public static final String NETWORK_EVDO_A = "EVDO revision A (3G - Transitional)";
	public static final String NETWORK_1X_RTT = "1xRTT  (2G - Transitional)";
	public static final String NETWORK_HSDPA = "HSDPA (3G - Transitional)";
	public static final String NETWORK_HSUPA = "HSUPA (3G - Transitional)";
	public static final String NETWORK_HSPA = "HSPA (3G - Transitional)";
	public static final String NETWORK_EVDO_B = "EVDO revision B (3G - Transitional)";
	public static final String NETWORK_EHRPD = "EHRPD (3G)";
	public static final String NETWORK_HSPAP = "HSPAP (3G)";
	
	/** Constante con el TAG para identificar los mensajes en la consola */
	private final static String TAG = RedFenlatra.class.getSimpleName();

	/**
	 * Status strings sent to the JavaScript side: the first while permissions are being requested,
	 * the second when they are refused.
	 */
	private static final String PIDIENDO_PERMISOS = "PIDIENDO_PERMISOS";
	private static final String PERMISOS_DENEGADOS = "PERMISOS_DENEGADOS";

	/** Referencia al administrador de telefonia */
	private TelephonyManager telephonyManager = null;
	
	/**
	 * Shared between execute and onRequestPermissionResult. A second execute call before the
	 * permission result arrives replaces it, so only the latest caller gets the final answer.
	 */
	private CallbackContext callbackContext;

	/**
	 * The listener's fields are read only when leerDatos runs, so the reply holds the readings
	 * from the last signal update before that moment.
	 */
	private ListenerSenial senialListener = null;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// If anything here throws, the exception is only printed, and telephonyManager or
		// senialListener may stay null for the later calls.
		try {
			this.telephonyManager =
					(TelephonyManager)this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

			senialListener = new ListenerSenial(this);
			telephonyManager.listen(senialListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unregisters the signal listener, so a destroyed plugin no longer receives readings.
	 */
	@Override
	public void onDestroy() {
		try {
			telephonyManager.listen(senialListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false for any other action, which tells Cordova the action is not handled.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
						   CallbackContext callbackContext) throws JSONException {
		
		this.callbackContext = callbackContext;
		
		if (action.equals("getInformacion")) {
			if (PermissionHelper.hasPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) &&
					PermissionHelper.hasPermission(this,
							Manifest.permission.READ_PHONE_STATE)) {
				callbackContext.success(leerDatos());
			} else {
				// The request code 1 is not checked in onRequestPermissionResult; that method only
				// looks at the permission names and grant results.
				PermissionHelper.requestPermissions(this, 1,
						new String[]{
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.READ_PHONE_STATE
						});
				// The keep-callback flag leaves the JavaScript callback open, so the stored
				// callbackContext can still deliver data or the denial after the user answers.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, PIDIENDO_PERMISOS);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Collects version, identifiers, operator, network type, cell location and the listener's
	 * readings. It returns a JSON object with a few top-level keys plus one comma-separated "KEY:
	 * value" string.
	 */
	private JSONObject leerDatos() throws JSONException {
		JSONObject respuestaJSON = new JSONObject();

		/** Se obtiene la version de la aplicacion */
		PackageManager manager = cordova.getActivity().getPackageManager();
		// "Error" stays as the version if the package lookup fails.
		String softversion = "Error";
		try {
			softversion = manager.getPackageInfo(cordova.getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		/** Se identifica al dispositivo */
		String imei = telephonyManager.getDeviceId();
		// A numeric device ID shorter than 15 digits is left-padded with zeros, so
		// "12345678901234" becomes "012345678901234". A non-numeric ID is logged and kept as it
		// is.
		if (imei != null && imei.length() < 15) {
			try {
				imei = String.format("%015d", Long.parseLong(imei));
			} catch (NumberFormatException nfe) {
				System.err.println("El imei no es numerico: " + imei);
			}
		}
		// When there is no device ID, the subscriber ID is used in its place.
		if (imei == null) {
			imei = telephonyManager.getSubscriberId();
		}
		String imsi = telephonyManager.getSubscriberId();
		String simserial = telephonyManager.getSimSerialNumber();

		String manufacturer = Build.MANUFACTURER;
		String modelName = Build.MODEL;

		/** Se obtiene informacion del operador */
		String operatorname = telephonyManager.getNetworkOperatorName();
		// The first three characters of the operator code are the MCC and the rest is the MNC, so
		// "12345" gives MCC "123" and MNC "45". A code shorter than three characters makes
		// substring throw; MCC then becomes "0" and MNC keeps its default "0".
		String operatorcode = telephonyManager.getNetworkOperator();
		String mcc = "";
		String mnc = "0";
		try {
			mcc = operatorcode.substring(0, 3);
			mnc = operatorcode.substring(3);
		} catch (IndexOutOfBoundsException ioobe) {
			mcc = "0";
		}

		String networkType = mapNetworkTypeToName(telephonyManager.getNetworkType());

		/** Se obtienen la localizacion celular, de acuerdo a la tecnologia utilizada */
		int lac = -1;
		// -1 marks a value that was not found, either because the network group does not use it or
		// because the cell ID is -1.
		int tac = -1;
		int eNB = -1;
		int ci = -1;
		int rnc = -1;

		// A CDMA cell location holds none of these values, so they stay -1.
		CellLocation cellLocation = telephonyManager.getCellLocation();
		// Only a GSM-style cell location is decoded; any other kind leaves all the values at -1.
		GsmCellLocation gsmCellLocation = cellLocation instanceof GsmCellLocation
				? (GsmCellLocation) cellLocation : null;
		if (gsmCellLocation != null) {
			try {
				// For LTE, the cell ID in hex is split so that the last two hex digits are the
				// cell and the rest is the eNB. For example, 0x1A2B3C gives eNB 0x1A2B = 6699 and
				// ci 0x3C = 60. The LAC field is reported as TAC.
				if(is4G()){
					tac = gsmCellLocation.getLac();
					Log.i(TAG, "tac=" + tac);
					if (gsmCellLocation.getCid() != -1) {
						String fullId = Integer.toHexString(gsmCellLocation.getCid());
						Log.i(TAG, "cid=" + fullId);
						eNB = Integer.parseInt(fullId.substring(0, fullId.length() - 2), 16);
						Log.i(TAG, "eNB=" + eNB);
						ci = Integer.parseInt(fullId.substring(fullId.length() - 2, fullId.length()), 16);
						Log.i(TAG, "ci=" + ci);
					}
				}else if(is3G() || is2G()){
					lac = gsmCellLocation.getLac();
					Log.i(TAG, "lac=" + lac);
					if (gsmCellLocation.getCid() != -1) {
						String cid = Integer.toHexString(gsmCellLocation.getCid());
						Log.i(TAG, "cid=" + cid);
						if (is3G()) {
							rnc = Integer.parseInt(cid.substring(0, cid.length() - 4), 16);
							Log.i(TAG, "rnc=" + rnc);
							ci = Integer.parseInt(cid.substring(cid.length() - 4), 16);
							Log.i(TAG, "ci=" + ci);
						} else {
							ci = Integer.parseInt(cid, 16);
							Log.i(TAG, "ci=" + ci);
						}
					}
				}
			} catch (IndexOutOfBoundsException ioobe) {
				ci = -2;
			} catch (Exception e) {
				ci = -3;
			}
		}

		// Built in a fixed key order with "KEY: value" pairs joined by commas; the last entry has
		// no trailing comma.
		String parametrosEquipo = "";
		parametrosEquipo += "GSM: " + senialListener.getGsm() + ",";
		parametrosEquipo += "GSMSIGNALSTRENGTH: " + senialListener.getGsmSignalStrength() + ",";
		parametrosEquipo += "LTESIGNALSTRENGTH: " + senialListener.getLteSignalStrength() + ",";
		parametrosEquipo += "GSMDDM: " + senialListener.getGsmDbm() + ",";
		parametrosEquipo += "GSMLEVEL: " + senialListener.getGsmLevel() + ",";
		parametrosEquipo += "GSMASULEVEL: " + senialListener.getGsmAsuLevel() + ",";
		parametrosEquipo += "CDMADBM: " + senialListener.getCdmaDbm() + ",";
		parametrosEquipo += "CDMAECIO: " + senialListener.getCdmaEcio() + ",";
		parametrosEquipo += "CDMALEVEL: " + senialListener.getCdmaLevel() + ",";
		parametrosEquipo += "CDMAASULEVEL: " + senialListener.getCdmaAsuLevel() + ",";
		parametrosEquipo += "EVDODBM: " + senialListener.getEvdoDbm() + ",";
		parametrosEquipo += "EVDOECIO: " + senialListener.getEvdoEcio() + ",";
		parametrosEquipo += "EVDOLEVEL: " + senialListener.getEvdoLevel() + ",";
		parametrosEquipo += "EVDOASULEVEL: " + senialListener.getEvdoAsuLevel() + ",";
		parametrosEquipo += "EVDOSNR: " + senialListener.getEvdoSnr() + ",";
		parametrosEquipo += "LTEDBM: " + senialListener.getLteDbm() + ",";
		parametrosEquipo += "LTERSRP: " + senialListener.getLteRsrp() + ",";
		parametrosEquipo += "LTERSRQ: " + senialListener.getLteRsrq() + ",";
		// The RSSNR is formatted with two decimals using the default locale.
		parametrosEquipo += "LTERSSNR: " + String.format("%.2f", senialListener.getLteRssnr()) + ",";
		parametrosEquipo += "LTECGI: " + senialListener.getLteCqi() + ",";
		parametrosEquipo += "LTELEVEL: " + senialListener.getLteLevel() + ",";
		parametrosEquipo += "LTEASULEVEL: " + senialListener.getLteAsuLevel() + ",";
		parametrosEquipo += "SIMSERIAL: " + simserial + ",";
		parametrosEquipo += "SOFTVERSION: " + softversion + ",";
		parametrosEquipo += "IMEI: " + imei + ",";
		parametrosEquipo += "IMSI: " + imsi + ",";
		parametrosEquipo += "NETWORKTYPE: " + networkType + ",";
		parametrosEquipo += "OPERATORNAME: " + operatorname + ",";
		parametrosEquipo += "OPERATORCODE: " + operatorcode + ",";
		parametrosEquipo += "MCC: " + mcc + ",";
		parametrosEquipo += "MNC: " + mnc + ",";
		parametrosEquipo += "LAC: " + lac + ",";
		parametrosEquipo += "RNC: " + rnc + ",";
		parametrosEquipo += "CI: " + ci + ",";
		parametrosEquipo += "TAC: " + tac + ",";
		parametrosEquipo += "ENB: " + eNB;

		// The top-level JSON keys; the network and cell details are only in parametrosEquipo.
		respuestaJSON.put("imei", imei);
		respuestaJSON.put("imsi", imsi);
		respuestaJSON.put("operatorname", operatorname);
		respuestaJSON.put("operatorcode", operatorcode);
		respuestaJSON.put("manufacturer", manufacturer);
		respuestaJSON.put("modelName", modelName);
		respuestaJSON.put("parametrosEquipo", parametrosEquipo);

		return respuestaJSON;
	}
	
	/**
	 * Verifica si es 4G
	 */
	public boolean is4G(){
		// Only LTE counts as 4G. Each check queries the current network type again, so two checks
		// made one after the other can see different types.
		switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_LTE:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Verifica si es 3G
	 */
	public boolean is3G(){
		// This group includes the EVDO and EHRPD types as well as the UMTS and HSPA family. A type
		// listed in none of the three checks falls in no group.
		switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Verifica si es 2g
	 */
	public boolean is2G(){
		// The 2G group includes the CDMA and 1xRTT types as well as GPRS, EDGE and iDen.
		switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Any type code not listed, including unknown, maps to NETWORK_UNKOWN.
	 */
	public String mapNetworkTypeToName(int networkType) {
		String result = NETWORK_UNKOWN;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			result = NETWORK_GPRS;
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			result = NETWORK_EDGE;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			result = NETWORK_UMTS;
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			result = NETWORK_IDEN;
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			result = NETWORK_CDMA;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			result = NETWORK_EVDO_0;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			result = NETWORK_EVDO_A;
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			result = NETWORK_1X_RTT;
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			result = NETWORK_HSDPA;
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			result = NETWORK_HSUPA;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			result = NETWORK_HSPA;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			result = NETWORK_EVDO_B;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			result = NETWORK_LTE;
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			result = NETWORK_EHRPD;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			result = NETWORK_HSPAP;
			break;
		}
		return result;
	}

	/**
	 * Both permissions must be granted for data to be sent. A permission missing from the result
	 * arrays counts as denied, and if a name appears twice, its last entry decides.
	 */
	@Override
	public void onRequestPermissionResult(int requestCode,
										  String[] permissions, int[] grantResults) throws JSONException {
		Log.d(TAG, "onRequestPermissionResult: ***");
		boolean permitidoReadPhoneState = false;
		boolean permitidoAccessCoarseLocation = false;

		for(int i = 0; i < permissions.length; i++) {
			if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permitidoReadPhoneState = true;
				} else {
					permitidoReadPhoneState = false;
				}
			} else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permitidoAccessCoarseLocation = true;
				} else {
					permitidoAccessCoarseLocation = false;
				}
			}
		}

		if (permitidoReadPhoneState && permitidoAccessCoarseLocation) {
			callbackContext.success(leerDatos());
		} else {
			// Completes the kept callback with the denial string instead of data.
			callbackContext.error(PERMISOS_DENEGADOS);
		}
	}
}
