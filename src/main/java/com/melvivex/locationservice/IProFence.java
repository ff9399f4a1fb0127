/*
 * Parses one circular fence from a JSON object into package-visible fields: id, name, center
 * latitude and longitude, and radius. LocationPluginHandler reads these fields to build Geofence
 * objects.
 */
package com.melvivex.locationservice;

import org.json.JSONObject;

public class IProFence
{
  private static final String GEO_FENCE_ID = "id";
  private static final String GEO_FENCE_NAME = "fenceName";
  private static final String GEO_FENCE_LATITUDE = "latitude";
  private static final String GEO_FENCE_LONGITUDE = "longitude";
  private static final String GEO_FENCE_RADIUS = "radius";

  String fenceId;
  String fenceName;
  double latitude;
  double longitude;
  float radius;

  public IProFence(JSONObject aJSON)
  {
    fenceId = aJSON.optString(GEO_FENCE_ID);
    fenceName = aJSON.optString(GEO_FENCE_NAME);
    latitude = aJSON.optDouble(GEO_FENCE_LATITUDE);
    longitude = aJSON.optDouble(GEO_FENCE_LONGITUDE);
    // A radius that doesn't parse as a float throws NumberFormatException here, which aborts the
    // caller's whole fence list.
    radius = Float.parseFloat(aJSON.optString(GEO_FENCE_RADIUS));
  }
}
