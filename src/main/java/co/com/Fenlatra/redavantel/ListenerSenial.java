/*
 * Receives signal-strength updates from the telephony service and keeps the latest readings in
 * fields that the plugin later reads through the getters. On each update it asks the plugin which
 * technology group the current network is in and fills only that group's fields. LTE values are
 * read through reflection, and 2G and 3G both fill the GSM strength and the EVDO SNR. A field the
 * update path does not write keeps its initial value: zero, or the sentinel set at its declaration
 * or in the constructor. The getters therefore return whatever the last callback stored, or those
 * initial values before any callback.
 */
package co.com.Fenlatra.redavantel;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

public class ListenerSenial extends PhoneStateListener {

    /** Constante con el TAG para identificar los mensajes en la consola */
    private final static String TAG = ListenerSenial.class.getSimpleName();

    /** Referencia al plugin */
    private RedFenlatra redFenlatra;

    /** Informacion con la intensidad de la señal */
    private int gsmSignalStrength;
    private int gsmDbm;
    private int gsmLevel;
    private int gsmAsuLevel;
    private boolean isGsm;
    private int cdmaDbm;
    private int cdmaEcio;
    private int cdmaLevel;
    private int cdmaAsuLevel;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;
    private int evdoLevel;
    private int evdoAsuLevel;
    private int lteSignalStrength;
    private int lteDbm;
    /**
     * Integer.MAX_VALUE marks an LTE value that is not available. It stays until a reading
     * replaces it.
     */
    private int lteRsrp = Integer.MAX_VALUE;
    private int lteRsrq = Integer.MAX_VALUE;
    private double lteRssnr = Integer.MAX_VALUE;
    private int lteLevel;
    private int lteAsuLevel;
    /**
     * -1 means no valid CQI. It is the same value the range check in the LTE path stores for an
     * out-of-range reading.
     */
    private int lteCqi = -1;

    public ListenerSenial(RedFenlatra redFenlatra) {
        this.redFenlatra = redFenlatra;
        // -1 is the same "no valid SNR" value that the 2G and 3G paths store for a reading outside
        // 0 to 8.
        evdoSnr = -1;
    }

    /**
     * The 4G check comes first and the three groups do not overlap, so at most one reader runs. A
     * network in none of the groups, such as an unknown type, leaves every reading unchanged
     * except the GSM flag.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signal) {
        super.onSignalStrengthsChanged(signal);

        if (redFenlatra.is4G()) {
            obtenerDatos4G(signal);
        } else if (redFenlatra.is3G()) {
            obtenerDatos3G(signal);
        } else if (redFenlatra.is2G()) {
            obtenerDatos2G(signal);
        }
        // Stored on every callback, whatever the network group.
        isGsm = signal.isGsm();
    }

    /**
     * Each value has its own try block. If one accessor is missing or fails, only that field keeps
     * its previous value (initially Integer.MAX_VALUE or -1), and the other values are still read.
     */
    private void obtenerDatos4G(SignalStrength signal) {
        // RSRP
        try {
            lteRsrp = (Integer) SignalStrength.class.getMethod("getLteRsrp").invoke(signal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // RSRQ
        try {
            lteRsrq = (Integer) SignalStrength.class.getMethod("getLteRsrq").invoke(signal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // RSSNR
        try {
            // The raw RSSNR arrives in tenths, so 125 becomes 12.5. Integer.MAX_VALUE is left
            // unscaled so it still marks "not available".
            lteRssnr = (Integer) SignalStrength.class.getMethod("getLteRssnr").invoke(signal);
            if (lteRssnr != Integer.MAX_VALUE) {
                lteRssnr = lteRssnr / 10.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // CQI
        try {
            lteCqi = (Integer) SignalStrength.class.getMethod("getLteCqi").invoke(signal);
            // CQI is accepted only in 0..15; for example, 16 or a negative value is stored as -1.
            if (lteCqi < 0 || lteCqi > 15) {
                lteCqi = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "RSRP=" + lteRsrp + ", RSRQ=" + lteRsrq + ", SNR=" + String.format("%.2f", lteRssnr) + ", CQI=" + lteCqi);
    }

    /**
     * Converts the GSM strength (ASU) to dBm with 2*asu - 113, so 20 becomes -73. The value 99
     * means unknown and is kept as 99 instead of being converted.
     */
    private void obtenerDatos3G(SignalStrength signal) {
        gsmSignalStrength = (signal.getGsmSignalStrength() != 99 ?
                signal.getGsmSignalStrength()*2 - 113 : 99);

        // EVDO SNR: 0 a 8
        evdoSnr = signal.getEvdoSnr();
        // Any SNR outside 0 to 8 becomes -1.
        if (evdoSnr < 0 || evdoSnr > 8) {
            evdoSnr = -1;
        }
        Log.i(TAG, "RSCP=" + gsmSignalStrength + ", ECNO=" + evdoEcio + ", SNR=" + evdoSnr);
    }

    /**
     * Uses the same ASU-to-dBm conversion and SNR range check as the 3G path; only the log labels
     * differ.
     */
    private void obtenerDatos2G(SignalStrength signal) {
        gsmSignalStrength = (signal.getGsmSignalStrength() != 99 ?
                signal.getGsmSignalStrength()*2 - 113 : 99);
        // EVDO SNR: 0 a 8
        evdoSnr = signal.getEvdoSnr();
        if (evdoSnr < 0 || evdoSnr > 8) {
            evdoSnr = -1;
        }
        Log.i(TAG, "RXLEV=" + gsmSignalStrength + ", RXQUAL=" + evdoEcio + ", SNR=" + evdoSnr);
    }

    public boolean getGsm() {
        return isGsm;
    }

    public int getGsmDbm() {
        return gsmDbm;
    }

    public int getGsmLevel() {
        return gsmLevel;
    }

    public int getGsmAsuLevel() {
        return gsmAsuLevel;
    }

    public int getCdmaDbm() {
        return cdmaDbm;
    }

    public int getCdmaEcio() {
        return cdmaEcio;
    }

    public int getCdmaLevel() {
        return cdmaLevel;
    }

    public int getCdmaAsuLevel() {
        return cdmaAsuLevel;
    }

    public int getEvdoDbm() {
        return evdoDbm;
    }

    public int getEvdoEcio() {
        return evdoEcio;
    }

    /**
     * -1 until a 2G or 3G update stores a value in range.
     */
    public int getEvdoSnr() {
        return evdoSnr;
    }

    public int getEvdoLevel() {
        return evdoLevel;
    }

    public int getEvdoAsuLevel() {
        return evdoAsuLevel;
    }

    public int getGsmSignalStrength() {
        return gsmSignalStrength;
    }

    public int getLteSignalStrength() {
        return lteSignalStrength;
    }

    /**
     * Integer.MAX_VALUE until an LTE update reads the value.
     */
    public int getLteRsrp() {
        return lteRsrp;
    }

    public int getLteRsrq() {
        return lteRsrq;
    }

    /**
     * Already divided by 10. It stays Integer.MAX_VALUE when no reading is available.
     */
    public double getLteRssnr() {
        return lteRssnr;
    }

    public int getLteCqi() {
        return lteCqi;
    }

    public int getLteDbm() {
        return lteDbm;
    }

    public int getLteLevel() {
        return lteLevel;
    }

    public int getLteAsuLevel() {
        return lteAsuLevel;
    }
}
