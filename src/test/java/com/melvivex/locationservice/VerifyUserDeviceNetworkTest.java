/*
 * Tests VerifyUserDeviceNetwork.GetNetworkInfo, a static method that returns a JSON string
 * describing the current network. The active transport is set on the shadow ConnectivityManager,
 * Wi-Fi details on the shadow WifiManager and the cell list on the shadow TelephonyManager.
 * Without location permissions only the "connection" field is produced; with both permissions,
 * Wi-Fi details and registered cells are added. The tests call it with the arguments (true, true)
 * and (false, true).
 */
package com.melvivex.locationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.TelephonyManager;

import com.melvivex.PluginTestSupport;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class VerifyUserDeviceNetworkTest {

    private Activity unity;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        unity = PluginTestSupport.startUnity();
        connectivity = unity.getSystemService(ConnectivityManager.class);
    }

    /**
     * Each call builds fresh capabilities holding only the given transport and attaches them to
     * the current active network, replacing what an earlier call set; the transport test switches
     * types this way.
     */
    private void connect(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static String connection() throws Exception {
        return new JSONObject(VerifyUserDeviceNetwork.GetNetworkInfo(true, true)).getString("connection");
    }

    @Test
    public void wifiDetailsAndRegisteredCellsWithBothLocationPermissions() throws Exception {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setRssi(-50);
        shadowOf(wifi).setLinkSpeed(72);
        shadowOf(wifi).setNetworkId(3);
        // Set on the application context's WifiManager, the instance whose connection info ends up
        // in the output.
        shadowOf(unity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // A neighbouring, unregistered GSM cell, which must not appear in the output.
        CellInfo neighbour = CellInfoGsmBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(99).build()).build();
        // A registered CDMA cell, which is also left out; only the LTE, GSM and WCDMA cells
        // appear.
        CellInfoCdma cdma = new CellInfoCdma();
        cdma.setRegistered(true);
        shadowOf(unity.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setCi(11).setTac(12).setMcc("310").setMnc("01").build()).build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setCid(21).setLac(22).setMcc("310").setMnc("02").build()).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                        .setCid(31).setLac(32).build()).build(),
                neighbour, cdma));

        JSONObject info = new JSONObject(VerifyUserDeviceNetwork.GetNetworkInfo(true, true));

        assertEquals("wifi", info.getString("connection"));
        JSONObject wifiJson = info.getJSONObject("wifi");
        assertEquals("00:11:22:33:44:55", wifiJson.getString("macAddress"));
        assertEquals(-50, wifiJson.getInt("signalStrength"));
        assertEquals(72, wifiJson.getInt("linkSpeed"));
        assertEquals(3, wifiJson.getInt("netId"));
        // The SSID comes back wrapped in double quotes, as WifiInfo returns it.
        assertEquals("\"home\"", wifiJson.getString("ssid"));
        JSONArray cells = info.getJSONArray("cellInfo");
        // Three of the five cells remain: the unregistered neighbour and the CDMA cell are
        // dropped, and the rest keep their input order, LTE then GSM then WCDMA.
        assertEquals(3, cells.length());
        assertEquals(11, cells.getJSONObject(0).getInt("cellId"));
        assertEquals(12, cells.getJSONObject(0).getInt("trackingAreaCode"));
        // The network code stays a string, so the leading zero of "01" survives.
        assertEquals("01", cells.getJSONObject(0).getString("mobileNetworkCode"));
        assertEquals(22, cells.getJSONObject(1).getInt("locationAreaCode"));
        assertEquals(31, cells.getJSONObject(2).getInt("cellId"));

        shadowOf(unity.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(neighbour, cdma));
        // When no cell qualifies, the "cellInfo" key is left out altogether rather than written as
        // an empty array.
        assertFalse(new JSONObject(VerifyUserDeviceNetwork.GetNetworkInfo(false, true)).has("cellInfo"));
        // No SIM or airplane mode: the radio reports no cell list.
        shadowOf(unity.getSystemService(TelephonyManager.class)).setAllCellInfo(null);
        assertFalse(new JSONObject(VerifyUserDeviceNetwork.GetNetworkInfo(false, true)).has("cellInfo"));
    }

    @Test
    public void onlyConnectionTypeWithoutLocationPermissions() throws Exception {
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        // Exact string: without location permissions no Wi-Fi or cell section is added even though
        // Wi-Fi is the transport.
        assertEquals("{\"connection\":\"wifi\"}", VerifyUserDeviceNetwork.GetNetworkInfo(true, true));
    }

    @Test
    public void connectionTypeFollowsTheActiveTransport() throws Exception {
        connect(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("cellular", connection());
        connect(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals("vpn", connection());
        connect(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("ethernet", connection());
        // With no active network info, the connection field is the empty string.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("", connection());
    }
}
