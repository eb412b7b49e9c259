/*
 * Drives the RedFenlatra Cordova plugin inside a Robolectric-built MainActivity, with fake
 * telephony data from the shadow TelephonyManager. Every PluginResult is captured in a list
 * instead of going to JavaScript. Each test starts from arrancarApp, which sets device, SIM and
 * operator values and an LTE cell. Tests then call getInformacion and inspect the JSON result,
 * mostly through the comma-separated parametrosEquipo pairs. Permission tests grant or deny
 * through the shadow application, then replay the user's answer into the activity so the plugin's
 * pending callback completes.
 */
package co.com.Fenlatra.redavantel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import co.com.Fenlatra.avantelavanza.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class RedFenlatraTest {

    /**
     * Order matters: responderPermisos compares this array element by element with the permissions
     * the plugin actually requested.
     */
    private static final String[] PERMISOS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    private MainActivity activity;
    private RedFenlatra plugin;
    private ShadowTelephonyManager telefono;
    /**
     * Results pile up across calls within one test, so after a permission request the first reply
     * is at index 0 and the answer lands at index 1.
     */
    private final List<PluginResult> resultados = new ArrayList<>();
    /**
     * Overriding sendPluginResult keeps results away from any web view, which lets the constructor
     * take null for it.
     */
    private final CallbackContext callback = new CallbackContext("RedFenlatra1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            resultados.add(pluginResult);
        }
    };

    @Before
    public void arrancarApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = activity.findViewById(100);
        // Taken from the plugin manager the activity built, so the tests use the same instance the
        // app loaded at start.
        plugin = (RedFenlatra) webView.getCordovaWebView().getPluginManager().getPlugin("RedFenlatra");
        telefono = shadowOf(activity.getSystemService(TelephonyManager.class));
        // The plugin reads these shadow values, and individual tests change some of them
        // afterwards to steer each case.
        telefono.setDeviceId("12345");
        telefono.setSubscriberId("732130000000001");
        telefono.setSimSerialNumber("8957130000000000001");
        telefono.setNetworkOperatorName("Operador de prueba");
        telefono.setNetworkOperator("732130");
        telefono.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Default cell id 0x1A2B3C under LTE, which the first test expects split into ENB and CI.
        celda(0x1A2B3C);
    }

    private void celda(int cid) {
        GsmCellLocation location = new GsmCellLocation();
        // The LAC stays fixed at 4321 so only the cell id varies between tests; under LTE the same
        // number is reported as TAC.
        location.setLacAndCid(4321, cid);
        telefono.setCellLocation(location);
    }

    private void concederPermisos() {
        // Grants both permissions to the whole application; without this call getInformacion takes
        // the permission-request path instead of returning data.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISOS);
    }

    private PluginResult getInformacion() throws Exception {
        // execute must return true for a known action; the reply arrives through the captured
        // callback, so the latest entry is the one just produced.
        assertTrue(plugin.execute("getInformacion", new JSONArray(), callback));
        return resultados.get(resultados.size() - 1);
    }

    /** The "KEY: value" pairs of parametrosEquipo. */
    private static Map<String, String> parametros(PluginResult resultado) throws Exception {
        // Checked first because error results carry a plain string such as PIDIENDO_PERMISOS
        // rather than JSON.
        assertEquals(PluginResult.Status.OK.ordinal(), resultado.getStatus());
        Map<String, String> pares = new HashMap<>();
        for (String par : new JSONObject(resultado.getMessage()).getString("parametrosEquipo").split(",")) {
            // The limit of 2 keeps any later ": " inside the value; for example "MCC: 732" maps
            // MCC to 732.
            String[] claveValor = par.split(": ", 2);
            pares.put(claveValor[0], claveValor[1]);
        }
        return pares;
    }

    private static SignalStrength senial(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm,
                                         CellSignalStrengthLte lte) {
        // Only the CDMA, GSM and LTE parts vary, while WCDMA, TD-SCDMA and NR use their
        // no-argument constructors.
        return new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), lte,
                new CellSignalStrengthNr());
    }

    /** The user's answer, handed to the activity the way the system does. */
    private void responderPermisos(int[] concedidos) throws Exception {
        // Reads the request the plugin made through the activity; if none was made, pedido is null
        // and the next line fails.
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISOS, pedido.requestedPermissions);
        Intent respuesta = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, concedidos);
        // The framework delivers permission results through this non-public Activity method with
        // an Intent holding names and grant codes, so calling it by reflection runs the same path
        // a real answer would.
        Method dispatch = Activity.class.getDeclaredMethod(
                "dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, pedido.requestCode, respuesta);
    }

    @Test
    public void getInformacionReadsDeviceOperatorAndLteCell() throws Exception {
        concederPermisos();
        PluginResult resultado = getInformacion();

        JSONObject datos = new JSONObject(resultado.getMessage());
        // The device id "12345" comes back left-padded with zeros to 15 digits.
        assertEquals("000000000012345", datos.getString("imei"));
        assertEquals("732130000000001", datos.getString("imsi"));
        assertEquals("Operador de prueba", datos.getString("operatorname"));
        assertEquals("732130", datos.getString("operatorcode"));
        assertEquals(Build.MANUFACTURER, datos.getString("manufacturer"));
        assertEquals(Build.MODEL, datos.getString("modelName"));
        Map<String, String> p = parametros(resultado);
        assertEquals("8957130000000000001", p.get("SIMSERIAL"));
        assertEquals("1.0.0", p.get("SOFTVERSION"));
        assertEquals("LTE (4G)", p.get("NETWORKTYPE"));
        // MCC and MNC are the first three digits and the remaining digits of operator code
        // "732130".
        assertEquals("732", p.get("MCC"));
        assertEquals("130", p.get("MNC"));
        assertEquals("4321", p.get("TAC"));
        // Under LTE, cell id 0x1A2B3C (1715004) is split into its upper bits 0x1A2B = 6699 for ENB
        // and its low byte 0x3C = 60 for CI, and LAC reads -1.
        assertEquals("6699", p.get("ENB"));
        assertEquals("60", p.get("CI"));
        assertEquals("-1", p.get("LAC"));

        // With no device id, imei falls back to the subscriber id.
        telefono.setDeviceId(null);
        assertEquals("732130000000001", new JSONObject(getInformacion().getMessage()).getString("imei"));
    }

    @Test
    public void withoutPermissionsAsksForThemAndAnswersTheSameCallback() throws Exception {
        // Without permissions, the first reply is an ERROR with PIDIENDO_PERMISOS and keepCallback
        // set, so the same callback stays open for the later answer.
        PluginResult pidiendo = getInformacion();
        assertEquals(PluginResult.Status.ERROR.ordinal(), pidiendo.getStatus());
        assertEquals("PIDIENDO_PERMISOS", pidiendo.getStrMessage());
        assertTrue(pidiendo.getKeepCallback());

        concederPermisos();
        // Permissions are granted before the answer is replayed, so the reply at index 1 holds the
        // full data.
        responderPermisos(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("000000000012345", parametros(resultados.get(1)).get("IMEI"));

        // Denying READ_PHONE_STATE and answering with one DENIED code makes the pending request
        // end with PERMISOS_DENEGADOS, and clearing the list first keeps that answer at index 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        resultados.clear();
        getInformacion();
        responderPermisos(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        PluginResult denegado = resultados.get(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), denegado.getStatus());
        assertEquals("PERMISOS_DENEGADOS", denegado.getStrMessage());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // Returning false tells Cordova the action is not handled by this plugin.
        assertFalse(plugin.execute("otraAccion", new JSONArray(), callback));
    }

    @Test
    public void signalReadingsOfTheCurrentTechnologyAppearInTheData() throws Exception {
        concederPermisos();
        // LTE arguments: rssi -70, rsrp -100, rsrq -10, rssnr 25, cqi 12, timing advance 1.
        telefono.setSignalStrength(senial(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthLte(-70, -100, -10, 25, 12, 1)));
        Map<String, String> lte = parametros(getInformacion());
        assertEquals("-100", lte.get("LTERSRP"));
        assertEquals("-10", lte.get("LTERSRQ"));
        // RSSNR is given in tenths of a dB, so 25 becomes 2.50, printed with two decimals.
        assertEquals("2.50", lte.get("LTERSSNR"));
        // LTECGI carries the CQI argument, 12 here.
        assertEquals("12", lte.get("LTECGI"));
        telefono.setSignalStrength(senial(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthLte(-70, -100, -10, 25, 16, 1)));
        assertEquals("-1", parametros(getInformacion()).get("LTECGI"));

        telefono.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        // Under UMTS the GSM RSSI of -93 is reported, while an EVDO SNR of 9, above the
        // framework's 0–8 range, comes out as -1.
        telefono.setSignalStrength(senial(new CellSignalStrengthCdma(-80, -10, -80, -10, 9),
                new CellSignalStrengthGsm(-93, 0, 0), new CellSignalStrengthLte()));
        Map<String, String> umts = parametros(getInformacion());
        assertEquals("-93", umts.get("GSMSIGNALSTRENGTH"));
        assertEquals("-1", umts.get("EVDOSNR"));
    }

    @Test
    public void cellIdIsSplitByTechnology() throws Exception {
        concederPermisos();
        telefono.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        celda(0x2A3F10);
        // Under UMTS, cell id 0x2A3F10 gives RNC from its upper part, 0x2A = 42, and CI from its
        // low 16 bits, 0x3F10 = 16144, and TAC reads -1.
        Map<String, String> umts = parametros(getInformacion());
        assertEquals("4321", umts.get("LAC"));
        assertEquals("42", umts.get("RNC"));
        assertEquals("16144", umts.get("CI"));
        assertEquals("-1", umts.get("TAC"));

        telefono.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        // EDGE keeps the whole cell id as CI (2768656) and reports RNC as -1.
        Map<String, String> edge = parametros(getInformacion());
        assertEquals("EDGE (2.75G)", edge.get("NETWORKTYPE"));
        assertEquals("-1", edge.get("RNC"));
        assertEquals(String.valueOf(0x2A3F10), edge.get("CI"));

        telefono.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        // With the small cell id 0x12 the expected CI is -2 under HSPA and -3 under LTE rather
        // than a split value.
        celda(0x12);
        assertEquals("-2", parametros(getInformacion()).get("CI"));

        telefono.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("-3", parametros(getInformacion()).get("CI"));

        telefono.setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
        // A CDMA cell location is not a GsmCellLocation, so CI reads -1.
        telefono.setCellLocation(new CdmaCellLocation());
        assertEquals("-1", parametros(getInformacion()).get("CI"));
    }
}
