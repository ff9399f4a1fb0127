/*
 * Builds a JSON string describing the device's current network for a Unity caller. GetNetworkInfo
 * labels the active connection as wifi, cellular, vpn, ethernet or empty. When both location
 * permissions are granted, it can also add the connected Wi-Fi access point, read through
 * GetWifiDetails, and an array of registered GSM, WCDMA and LTE cells read from TelephonyManager.
 * Every method takes its Context from UnityInterface.GetCurrentActivity(), so an activity must be
 * current before any call. GetCellTowerInfo repeats the cell-reading steps into one local object,
 * and no state is kept between calls.
 */
package com.melvivex.locationservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.melvivex.unity.UnityInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyUserDeviceNetwork {
    /**
     * Labels written under the "connection" key; a missing network or an unhandled transport
     * yields the empty string instead of any of these four.
     */
    private static final String CONN_CELLULAR = "cellular";
    private static final String CONN_ETHERNET = "ethernet";
    private static final String CONN_VPN = "vpn";
    private static final String CONN_WIFI = "wifi";


    /**
     * Reads every cell the telephony service reports and copies the identity fields of registered
     * ones into one JSONObject, using the same keys as the cellInfo entries in GetNetworkInfo.
     * Because a single object is reused, each later registered cell replaces the keys an earlier
     * one wrote. Keys the later cell type lacks stay behind: after an LTE cell then a GSM cell,
     * trackingAreaCode still holds the LTE value.
     */
    private static void GetCellTowerInfo(){
        Activity activity = UnityInterface.GetCurrentActivity();
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // Both fine and coarse location must be granted; if either is missing, the method returns
        // before any cell data is requested.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        if(telephonyManager != null) {
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            JSONObject resultData = new JSONObject();

            // The null test sits in the loop condition, so a null list from getAllCellInfo just
            // skips the loop.
            for (int i = 0; cellInfos != null && i < cellInfos.size(); ++i) {
                CellInfo info = cellInfos.get(i);
                // Only cells the device is registered to are copied; other cells in the list are
                // skipped.
                if (info.isRegistered()) {
                    if (info instanceof CellInfoCdma) {
                        //CDMA cells are not reported
                    } else if (info instanceof CellInfoLte) {
                        CellInfoLte infoLte = (CellInfoLte) info;
                        CellIdentityLte id = infoLte.getCellIdentity();
                        try {
                            resultData.put("cellId", id.getCi());

                            // On API 28 and above the string getters are used, which keep leading
                            // zeros ("01" rather than 1) and also supply the operator string;
                            // older releases only have the int getters, so operatorName is never
                            // written there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                resultData.put("mobileCountryCode", id.getMccString());
                                resultData.put("mobileNetworkCode", id.getMncString());
                                resultData.put("operatorName", id.getMobileNetworkOperator());
                            } else {
                                resultData.put("mobileCountryCode", id.getMcc());
                                resultData.put("mobileNetworkCode", id.getMnc());
                            }
                            resultData.put("trackingAreaCode", id.getTac());

                            // Signal level in dBm and the LTE timing advance; the GSM and WCDMA
                            // branches below write neither key.
                            resultData.put("signalStrength", infoLte.getCellSignalStrength().getDbm());
                            resultData.put("timingAdvance", infoLte.getCellSignalStrength().getTimingAdvance());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (info instanceof CellInfoGsm) {
                        CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                        try {
                            resultData.put("cellId", id.getCid());
                            resultData.put("locationAreaCode", id.getLac());

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                resultData.put("mobileCountryCode", id.getMccString());
                                resultData.put("mobileNetworkCode", id.getMncString());
                                resultData.put("operatorName", id.getMobileNetworkOperator());
                            } else {
                                resultData.put("mobileCountryCode", id.getMcc());
                                resultData.put("mobileNetworkCode", id.getMnc());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (info instanceof CellInfoWcdma) {
                        CellIdentityWcdma  id  = ((CellInfoWcdma) info).getCellIdentity();
                        try {
                            resultData.put("cellId", id.getCid());
                            resultData.put("locationAreaCode", id.getLac());

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                resultData.put("mobileCountryCode", id.getMccString());
                                resultData.put("mobileNetworkCode", id.getMncString());
                                resultData.put("operatorName", id.getMobileNetworkOperator());
                            } else {
                                resultData.put("mobileCountryCode", id.getMcc());
                                resultData.put("mobileNetworkCode", id.getMnc());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
        }
        }
    }

    /**
     * Returns a JSON string such as {"connection":"wifi","wifi":{...},"cellInfo":[...]};
     * addWifiInfo and addCellInfo switch the two optional sections on. Only a JSONException
     * escaping the per-cell catches makes it return the empty string instead.
     */
    public static String GetNetworkInfo(boolean addWifiInfo, boolean addCellInfo){
        Activity activity = UnityInterface.GetCurrentActivity();

        //Determine the user's active network type
        ConnectivityManager connectionManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays empty when there is no active network or its transport is none of the four handled
        // ones.
        String connectionType = "";

        try {
            // getActiveNetwork needs API 23; older releases fall back to the NetworkInfo type
            // codes in the else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network connection = connectionManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectionManager.getNetworkCapabilities(connection);
                // Null capabilities, for example when there is no active network, give an empty
                // connection type.
                if (capabilities == null) {
                    connectionType = "";
                }else {
                    // The order of these checks decides the label when a network reports several
                    // transports: one with both Wi-Fi and VPN transports is labelled wifi, and VPN
                    // only wins over ethernet.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = CONN_WIFI;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = CONN_CELLULAR;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        connectionType = CONN_VPN;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        connectionType = CONN_ETHERNET;
                    } else {
                        connectionType = "";
                    }
                }
            }else {
                NetworkInfo connection = connectionManager.getActiveNetworkInfo();
                if (connection == null) {
                    connectionType = "";
                }else {
                    // Mapped by the legacy type constant; any other type falls to the default
                    // branch and stays empty.
                    switch (connection.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            connectionType = CONN_WIFI;
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            connectionType = CONN_CELLULAR;
                            break;
                        case ConnectivityManager.TYPE_ETHERNET:
                            connectionType = CONN_ETHERNET;
                            break;
                        case ConnectivityManager.TYPE_VPN:
                            connectionType = CONN_VPN;
                            break;
                        default:
                            connectionType = "";
                    }
                }


            }


            //Attempt to generate data object
            JSONObject resultData = new JSONObject();


            //Insert connection type
            resultData.put("connection", connectionType);

            //Both location permissions are required for WiFi and cell details
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // Without both permissions the result carries only the connection type, e.g.
                // {"connection":"cellular"}, and both flags are ignored.
                return resultData.toString();
            }

            //Add WiFi details (BSSID, SSID, link speed) when connected to WiFi
            if(connectionType.equals(CONN_WIFI) && addWifiInfo) {
                WifiInfo wifiData = GetWifiDetails();
                // GetWifiDetails returns null when the Wi-Fi manager is missing or Wi-Fi is
                // switched off, and then the wifi key is omitted.
                if(wifiData != null) {
                    JSONObject formatted = new JSONObject();
                    // The BSSID of the access point is stored under macAddress.
                    formatted.put("macAddress", wifiData.getBSSID());
                    formatted.put("signalStrength", wifiData.getRssi());
                    // Stored as the raw int from WifiInfo, not as a dotted address string.
                    formatted.put("ip", wifiData.getIpAddress());
                    formatted.put("netId", wifiData.getNetworkId());
                    formatted.put("linkSpeed", wifiData.getLinkSpeed());
                    formatted.put("ssid", wifiData.getSSID());

                    resultData.put("wifi", formatted);
                }
            }


            //Add details of registered cells. Available on both WiFi and cellular connections.
            if(addCellInfo) {
                // Cell details do not depend on the connection type, so they can appear alongside
                // a wifi, vpn or ethernet label.
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager != null) {
                    List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                    JSONArray cellList = new JSONArray();
                    // As in GetCellTowerInfo, a null list from getAllCellInfo skips the loop and
                    // leads to no cellInfo key.
                    for (int i = 0; cellInfos != null && i < cellInfos.size(); ++i) {
                        // A fresh object per cell, so unlike GetCellTowerInfo each registered cell
                        // becomes its own array entry.
                        JSONObject cellData = new JSONObject();
                        CellInfo info = cellInfos.get(i);
                        if (info.isRegistered()) {
                            if (info instanceof CellInfoCdma) {
                                //CDMA cells are not reported
                            } else if (info instanceof CellInfoLte) {
                                CellInfoLte infoLte = (CellInfoLte) info;
                                CellIdentityLte id = infoLte.getCellIdentity();
                                try {
                                    cellData.put("cellId", id.getCi());

                                    // Same API 28 split as above: string codes plus operatorName
                                    // on newer releases, int codes only on older ones.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cellData.put("mobileCountryCode", id.getMccString());
                                        cellData.put("mobileNetworkCode", id.getMncString());
                                        cellData.put("operatorName", id.getMobileNetworkOperator());
                                    } else {
                                        cellData.put("mobileCountryCode", id.getMcc());
                                        cellData.put("mobileNetworkCode", id.getMnc());
                                    }
                                    cellData.put("trackingAreaCode", id.getTac());

                                    // Only LTE entries carry signalStrength and timingAdvance; GSM
                                    // and WCDMA entries carry locationAreaCode instead of
                                    // trackingAreaCode.
                                    cellData.put("signalStrength", infoLte.getCellSignalStrength().getDbm());
                                    cellData.put("timingAdvance", infoLte.getCellSignalStrength().getTimingAdvance());
                                } catch (JSONException e) {
                                    // A failed put is logged and whatever fields were already
                                    // written for this cell are still kept.
                                    e.printStackTrace();
                                }
                            } else if (info instanceof CellInfoGsm) {
                                CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                                try {
                                    cellData.put("cellId", id.getCid());
                                    cellData.put("locationAreaCode", id.getLac());

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cellData.put("mobileCountryCode", id.getMccString());
                                        cellData.put("mobileNetworkCode", id.getMncString());
                                        cellData.put("operatorName", id.getMobileNetworkOperator());
                                    } else {
                                        cellData.put("mobileCountryCode", id.getMcc());
                                        cellData.put("mobileNetworkCode", id.getMnc());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (info instanceof CellInfoWcdma) {
                                CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
                                try {
                                    cellData.put("cellId", id.getCid());
                                    cellData.put("locationAreaCode", id.getLac());

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cellData.put("mobileCountryCode", id.getMccString());
                                        cellData.put("mobileNetworkCode", id.getMncString());
                                        cellData.put("operatorName", id.getMobileNetworkOperator());
                                    } else {
                                        cellData.put("mobileCountryCode", id.getMcc());
                                        cellData.put("mobileNetworkCode", id.getMnc());
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            // A registered CDMA cell leaves its object empty, so the size check
                            // drops it from the array.
                            if (cellData.length() > 0) {
                                cellList.put(cellData);
                            }
                        }
                    }
                    // The cellInfo key is written only when at least one cell was added, so
                    // readers must treat it as optional.
                    if (cellList.length() > 0) {
                        resultData.put("cellInfo", cellList);
                    }
                }
            }

            // Reached on every path that keeps permissions, whatever the two flags are.
            return resultData.toString();
        } catch (JSONException e) {
            // Any JSONException outside the per-cell catches drops the partly built object and
            // falls through to the empty-string return.
            e.printStackTrace();
        }

        return "";
    }

    //Attempt to get WiFi details. Returns null if WiFi is unavailable or disabled.
    private static WifiInfo GetWifiDetails(){
        Activity activity = UnityInterface.GetCurrentActivity();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Both a present manager and an enabled radio are required; otherwise null is returned
        // without asking for connection info.
        if(wifi != null && wifi.isWifiEnabled()) {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            // Logs the SSID under the "ssid" debug tag before returning the info unchanged.
            Log.d("ssid", wifiInfo.getSSID());
            return wifiInfo;
        }
        return null;
    }
}
