/*
 * Converts between the program's request data and UTF-8 JSON bodies for a remote service. Encode
 * methods build a JSONObject under one root name, such as CampaignRQ, GeofenceRQ or
 * DemographicsRQ, and pass it to encodeJson. Parse methods decode bytes with parseJson, step down
 * to a named root object and walk its arrays through private helpers. Each public encode and parse
 * method catches UnsupportedEncodingException and JSONException, logs a warning and returns null
 * instead of throwing. The only field is the logger. parseAck must collect the geofences before it
 * parses the tile groups, because each group's ids are checked against that set.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the logger, and every call builds its JSON objects locally.
 */
class JsonMessageCodec implements RequestCodec
{
  /**
   * Upper-casing with Locale.US lets a lowercase name match an upper-case constant whatever the
   * default locale is. An unknown name makes valueOf throw IllegalArgumentException, and a null
   * string makes toUpperCase throw NullPointerException; both fall back to UNKNOWN.
   */
  private static IPLocationType parseLocationType(String type) {
    try {
      return IPLocationType.valueOf(type.toUpperCase(Locale.US));
    } catch (IllegalArgumentException iae) {
      return IPLocationType.UNKNOWN;
    } catch (NullPointerException npe) {
      return IPLocationType.UNKNOWN;
    }
  }
  
  /**
   * Treats source as an ordinal into PersonaSource's declaration order. For example, -1, or a
   * value equal to values().length, maps to UNKNOWN instead of throwing.
   */
  private static PersonaSource toPersonaSource(int source) {
    if (source >= 0 && source < PersonaSource.values().length) {
      return PersonaSource.values()[source];
    } else {
      return PersonaSource.UNKNOWN;
    }
  }

  private final Logger log = Logger.getLogger(JsonMessageCodec.class);

  /**
   * Builds a spec from the tile's id and version and from its geofence ids, which are kept as
   * Long. The lookup probes the set with a FenceInfo that carries only the id and nulls for shape
   * and APs. A miss throws, which makes parseAck discard the whole GeofenceRS.
   */
  private GeofenceSpec parseGeofenceSpec(JSONObject json, Set vset) throws JSONException {
    JSONArray arr = json.getJSONArray("geofences");
    List venues = new ArrayList(arr.length());
    for (int i = 0; i < arr.length(); ++i) {
      long v = arr.getLong(i);
      // every referenced geofence id must have been delivered in the same response
      if (!vset.contains(new FenceInfo(v, null, null))) {
        throw new JSONException("matching venue from tile not found: " + v);
      } else {
        venues.add(Long.valueOf(v));
      }
    }

    return new GeofenceSpec(
      json.getString("id"),
      json.getInt("version"),
      venues);
  }

  /**
   * The campaign name comes from the caller, not from the tile JSON, so the tile is tied to the
   * campaign that listed it.
   */
  private TileInfo parseTileRef(JSONObject json, String campaign) throws JSONException {
    return new TileInfo(
      json.getString("id"),
      campaign,
      json.getInt("version"),
      json.getInt("size"));
  }

  /**
   * JSONObject.put with a null value removes the key. Mapping null to JSONObject.NULL keeps the
   * key in the output as an explicit JSON null.
   */
  private static Object nullToJsonNull(Object obj) {
    return obj == null ? JSONObject.NULL : obj;
  }

  /**
   * An absent or empty events array is rejected, so every campaign must define at least one event.
   * Each entry becomes a FilterConfig through parseGeofenceOptions.
   */
  private List parseEventDefinitions(JSONArray arr) throws JSONException {
    if (arr == null || arr.length() <= 0)
      throw new JSONException("missing event definitions");

    List defs = new ArrayList(arr.length());
    for (int i = 0; i < arr.length(); ++i) {
      JSONObject def = arr.optJSONObject(i);
      defs.add(parseGeofenceOptions(def));
    }

    return defs;
  }

  /**
   * rsName selects the root object, VenueByIdRS or VenueByLocationRS. A venue that fails on its
   * own is skipped because parseVenue returns null. A structural failure, such as a missing root
   * or venues array, returns null for the whole list.
   */
  private List parseVenues(byte data[], String rsName) {
    try {
      JSONArray arr = parseJson(data).getJSONObject(rsName).getJSONArray("venues");
      List venues = new ArrayList(arr.length());
      for (int i = 0; i < arr.length(); ++i) {
        VenueInfo v = parseVenue(arr.getJSONObject(i));
        if (v != null) {
          venues.add(v);
        }
      }
      return venues;
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to parse VenueRS", e);
      return null;
    } catch (JSONException e) {
      log.warn("failed to parse VenueRS", e);
      return null;
    }
  }

  /**
   * Adds the elements in the collection's iteration order, as they are, without converting them.
   */
  private static JSONArray toJsonArray(Collection vals) {
    JSONArray arr = new JSONArray();
    for (Object val : vals)
      arr.put(val);
    return arr;
  }

  /**
   * Appends one NamedGroup to campaigns and adds the campaign's tile refs to tiles. parseResponse
   * shares the tiles set across all campaigns, so a tile equal (by TileInfo's equality) to any
   * tile seen earlier in the response throws.
   */
  private void parseCampaign(
      JSONObject campaign, 
      Collection campaigns,
      Set tiles) throws JSONException {
    String cname = campaign.getString("name");
    // A missing name already throws inside getString; this check also rejects an empty string.
    if (cname.length() <= 0)
      throw new JSONException("bad format or missing campaign name");

    String hint = campaign.has("cuText") 
      ? campaign.getString("cuText")
      : null;
      
    List defs = parseEventDefinitions(
      campaign.has("events") ? campaign.getJSONArray("events") : null);
    campaigns.add(new NamedGroup(cname, hint, defs));
    
    // The NamedGroup is added before the tiles are checked. A duplicate tile then throws, and
    // parseResponse discards the whole result, so the partly filled collections are never
    // returned.
    JSONArray arr = campaign.getJSONArray("tiles");
    for (int i = 0; i < arr.length(); ++i) {
      TileInfo t = parseTileRef(arr.getJSONObject(i), cname);
      if (tiles.contains(t)) {
        throw new JSONException("duplicate campaign tile");
      } else {
        tiles.add(t);
      }
    }
  }

  private byte[] encodeJson(JSONObject obj) throws UnsupportedEncodingException {
    String json = obj.toString();
    // the service key is masked before the request is logged
    if (log.isDebugEnabled())
      log.debug("preparing JSON: " + json.replaceAll("\"key\":\"[^\"]*\"", "\"key\":\"***\""));
    // UTF-8 support is required of every JVM, so this encoding exception does not occur in
    // practice.
    return json.getBytes("UTF-8");
  }

  private static AreaLevel fromOrdinal(int ai) {
    if (ai >= 0 && ai < AreaLevel.values().length) {
      return AreaLevel.values()[ai];
    } else {
      return AreaLevel.UNKNOWN;
    }
  }

  /**
   * A malformed tile spec, or one that references a geofence missing from the response, throws and
   * aborts the whole group.
   */
  private NamedTileList parseTileGroup(JSONObject json, Set fences) throws JSONException {
    JSONArray arr = json.getJSONArray("tiles");
    List specs = new ArrayList(arr.length());
    for (int i = 0; i < arr.length(); ++i) {
      GeofenceSpec spec = parseGeofenceSpec(arr.optJSONObject(i), fences);
      specs.add(spec);
    }

    return new NamedTileList(
      json.getString("name"),
      specs);
  }

  /**
   * dwellTime, accuracy, distance and gfConfig are optional and become null when absent. useAPs,
   * useShapes and type are required, because getBoolean and getString throw when the key is
   * missing.
   */
  private FilterConfig parseGeofenceOptions(JSONObject cdef) throws JSONException {
    Integer dwell = cdef.has("dwellTime") 
      ? cdef.getInt("dwellTime")
      : null;

    Integer accu = cdef.has("accuracy") 
      ? cdef.getInt("accuracy")
      : null;

    Integer dist = cdef.has("distance") 
      ? cdef.getInt("distance")
      : null;

    Boolean useAps = cdef.getBoolean("useAPs");

    Boolean useShapes = cdef.getBoolean("useShapes");

    String gfc = cdef.has("gfConfig") 
      ? cdef.getString("gfConfig")
      : null;

    return new FilterConfig(
      parseEventType(cdef),
      dwell,
      accu,
      dist,
      useAps,
      useShapes,
      gfc);
  }

  private static String optString(JSONObject cntx, String key) throws JSONException {
    return cntx.has(key) 
      ? cntx.getString(key)
      : null;
  }

  /**
   * Entries that parseDemographic rejects are dropped, so the list can be shorter than the array.
   * One bad entry does not fail the category.
   */
  private List parseDemographics(JSONArray arr) throws JSONException {
    List result = new ArrayList(arr.length());
    for (int i = 0; i < arr.length(); ++i) {
      Demographic d = parseDemographic(arr.getJSONObject(i));
      if (d != null)
        result.add(d);
    }
    return result;
  }

  // event types: 1 = inside, 2 = near
  private int parseEventType(JSONObject cdef) throws JSONException {
    // The match is exact and case-sensitive, so "Inside" throws. A campaign with any unsupported
    // event type fails the whole CampaignRS.
    String etype = cdef.getString("type");
    if (etype.equals("inside")) {
      return 1;
    } else if (etype.equals("near")) {
      return 2;
    } else {
      throw new JSONException("Unsupported event type: " + etype);
    }
  }

  /**
   * Inverse of parseEventType, used when encoding geofence events. Its IllegalArgumentException is
   * neither of the two exceptions that encodeLocationRequest catches, so it propagates to the
   * caller.
   */
  private static String eventTypeName(int etype) {
    switch (etype) {
      case 1:
        return "inside";
      case 2:
        return "near";
      default:
        throw new IllegalArgumentException("Unknown event type: " + etype);
    }
  }

  private List parseBehaviors(JSONArray arr) throws JSONException {
    List result = new ArrayList(arr.length());
    for (int i = 0; i < arr.length(); ++i) {
      Behavior b = parseBehavior(arr.getJSONObject(i));
      if (b != null)
        result.add(b);
    }
    return result;
  }

  /**
   * APs are optional, and a missing aps key gives an empty list. Strings that fail
   * MacAddress.isValid are logged and dropped rather than failing the geofence. geofenceId and wkt
   * are required.
   */
  private FenceInfo parseGeofence(JSONObject gfobj) throws JSONException {
    List aps = new ArrayList();
    if (gfobj.has("aps")) {
      JSONArray arr = gfobj.getJSONArray("aps");
      for (int i = 0; i < arr.length(); ++i) {
        String mac = arr.getString(i);
        if (MacAddress.isValid(mac)) {
          aps.add(mac);
        } else {
          log.error("invalid MAC address: " + mac);
        }
      }
    }

    return new FenceInfo(
      gfobj.getLong("geofenceId"),
      gfobj.getString("wkt"),
      aps);
  }

  /**
   * val is required. prob and var default to 0 when absent. Any failure is logged and yields null,
   * which parseDemographics skips.
   */
  private Demographic parseDemographic(JSONObject dobj) {
    try {
      String value = dobj.getString("val");

      float prob = dobj.has("prob") 
        ? (float)dobj.getDouble("prob")
        : 0f;

      float var = dobj.has("var") 
        ? (float)dobj.getDouble("var")
        : 0f;

      return new Demographic(value, prob, var);

    } catch (JSONException e) {
      log.warn("failed to parse Demographic", e);
      return null;
    }
  }

  private Behavior parseBehavior(JSONObject bobj) {
    try {
      return new Behavior(
        bobj.getString("id"),
        bobj.getString("name"));

    } catch (JSONException e) {
      log.warn("failed to parse behavior", e);
      return null;
    }
  }

  /**
   * Every address part and the phone, url and category strings are optional, and absent ones stay
   * unset or null. id, vsname, latitude and longitude are required, and a missing one makes the
   * venue null.
   */
  private VenueInfo parseVenue(JSONObject vobj) {
    try {
      StreetAddress.Builder addr = new StreetAddress.Builder();
      if (vobj.has("addr"))
        addr.setThoroughfare(vobj.getString("addr"));
      if (vobj.has("city"))
        addr.setLocality(vobj.getString("city"));
      if (vobj.has("state"))
        addr.setAdminArea(vobj.getString("state"));
      if (vobj.has("postcode"))
        addr.setPostalCode(vobj.getString("postcode"));
      if (vobj.has("country"))
        addr.setCountryName(vobj.getString("country"));
  
      return new VenueInfo(
        vobj.getLong("id"),
        vobj.getString("vsname"),
        addr.build(),
        vobj.getDouble("latitude"),
        vobj.getDouble("longitude"),
        new ContactInfo(optString(vobj, "phone"), optString(vobj, "url")),
        new AdCategory(optString(vobj, "adwords"), optString(vobj, "iab_tier1"), optString(vobj, "iab_tier2")));

    } catch (JSONException e) {
      log.error("failed to parse venue");
      return null;
    }
  }

  /**
   * The bytes are decoded as UTF-8 before parsing, and the full text is logged only when debug
   * logging is on.
   */
  private JSONObject parseJson(byte data[]) throws UnsupportedEncodingException, JSONException {
    String json = new String(data, "UTF-8");
    if (log.isDebugEnabled())
      log.debug("parsing JSON: " + json);
    return new JSONObject(json);
  }

  @Override
  public CampaignResponse parseResponse(byte data[]) {
    try {
      JSONObject CampaignRS = parseJson(data).getJSONObject("CampaignRS");
      JSONArray campaigns = CampaignRS.getJSONArray("campaigns");
      String GFC = CampaignRS.has("config")
        ? CampaignRS.getString("config")
        : null;

      ArrayList result = new ArrayList(campaigns.length());
      // One set shared by every parseCampaign call lets duplicate detection span all campaigns in
      // the response.
      HashSet tiles = new HashSet();
      for (int i = 0; i < campaigns.length(); ++i)
        parseCampaign(campaigns.getJSONObject(i), result, tiles);

      return new CampaignResponse(result, tiles, GFC);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to parse CampaignRS", e);
      return null;
    } catch (JSONException e) {
      log.warn("failed to parse CampaignRS", e);
      return null;
    }
  }

  @Override
  public String getVersion() {
    return "application/json";
  }

  @Override
  public byte[] encodeHeader(String key, UserIdentity uid) {
    try {
      JSONObject jsonIPRQ = new JSONObject();
      jsonIPRQ.put("key", key);
      jsonIPRQ.put("user", uid.userId);

      JSONObject jsonPacket = new JSONObject();
      jsonPacket.put("IPRQ", jsonIPRQ);

      return encodeJson(jsonPacket);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to create IPRQ", e);
      return null;
    } catch (JSONException e) {
      log.warn("failed to create IPRQ", e);
      return null;
    }
  }

  @Override
  public byte[] encodeLocationRequest(
      String key,
      UserIdentity uid,
      Location location,
      double hpe,
      Collection campaigns,
      Collection venues,
      Collection events,
      String config,
      Map settings,
      Timestamp timestamp) {
    // Taking now once makes every age in this request relative to the same instant.
    Date now = new Date();
    try {
      JSONArray jsonVenues = new JSONArray();
      for (VenueRecord v : (Collection<VenueRecord>)venues) {
        JSONObject jsonVenue = new JSONObject();
        jsonVenue.put("spatialId", v.spatialId);
        jsonVenue.put("age", ContextUtils.secondsBetween(now, v.time));
        jsonVenue.put("hpe", v.hpe);

        MacAddress mac = v.bssid;
        if (mac != null)
          jsonVenue.put("bssid", mac.toString());
          
        // ssid is put as it is, so a null ssid drops the key, whereas a null bssid or wifiTime
        // skips its field explicitly.
        jsonVenue.put("ssid", v.ssid);
        
        Date wifiTime = v.wifiTime;
        if (wifiTime != null)
          jsonVenue.put("wifiAge", ContextUtils.secondsBetween(now, wifiTime));
          
        jsonVenues.put(jsonVenue);
      }

      JSONArray jsonEvents = new JSONArray();
      for (GeofenceEvent e : (Collection<GeofenceEvent>)events) {
        JSONObject jsonEvent = new JSONObject();
        jsonEvent.put("campaign", e.campaign);
        jsonEvent.put("type", eventTypeName(e.type));
        jsonEvent.put("geofenceId", e.geofenceId);
        jsonEvent.put("source", e.source);
        jsonEvent.put("in", ContextUtils.secondsBetween(now, e.enterTime));
        jsonEvent.put("out", ContextUtils.secondsBetween(now, e.exitTime));
        jsonEvent.put("measurements", e.measurements);
        jsonEvents.put(jsonEvent);
      }

      JSONObject jsonCRQ = new JSONObject();
      jsonCRQ.put("version", "2.1");
      jsonCRQ.put("key", key);
      jsonCRQ.put("user", uid.userId);
      jsonCRQ.put("adid", nullToJsonNull(uid.secret));
      // With no location, both coordinates are sent as JSON null while radius is still sent.
      jsonCRQ.put("latitude", location != null ? location.getLatitude() : JSONObject.NULL);
      jsonCRQ.put("longitude", location != null ? location.getLongitude() : JSONObject.NULL);
      jsonCRQ.put("radius", hpe);

      // campaigns is left out when null, but data and gfData are always present, even if they are
      // empty arrays.
      if (campaigns != null)
        jsonCRQ.put("campaigns", toJsonArray(campaigns));

      jsonCRQ.put("data", jsonVenues);
      jsonCRQ.put("gfData", jsonEvents);

      // Integer division truncates the age, so an elapsed value of 2500 is sent as 2. The age is
      // left out when there is no timestamp.
      if (config != null) {
        JSONObject jsonGFC = new JSONObject();
        jsonGFC.put("value", config);
        if (timestamp != null)
          jsonGFC.put("age", timestamp.elapsed()/1000L);
        jsonCRQ.put("config", jsonGFC);
      }

      // The settings are serialized by SettingsBuilder with the same timestamp that dates the
      // config.
      if (settings != null)
        jsonCRQ.put("campaignConfig", SettingsBuilder.toJsonArray(settings, timestamp));

      JSONObject jsonPacket = new JSONObject();
      jsonPacket.put("CampaignRQ", jsonCRQ);

      return encodeJson(jsonPacket);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to create CampaignRQ", e);
      return null;
    } catch (JSONException e) {
      log.warn("failed to create CampaignRQ", e);
      return null;
    }
  }

  @Override
  public byte[] encodeLocationHint(String key, UserIdentity uid, Location location, int hpe) {
    try {
      JSONObject jsonVRQ = new JSONObject();
      jsonVRQ.put("version", "2.1");
      jsonVRQ.put("key", key);
      jsonVRQ.put("user", uid.userId);
      jsonVRQ.put("latitude", location.getLatitude());
      jsonVRQ.put("longitude", location.getLongitude());
      jsonVRQ.put("hpe", hpe);

      JSONObject jsonPacket = new JSONObject();
      jsonPacket.put("VenueByLocationRQ", jsonVRQ);

      return encodeJson(jsonPacket);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to create VenueByLocationRQ", e);
      return null;
    } catch (JSONException e) {
      log.warn("failed to create VenueByLocationRQ", e);
      return null;
    }
  }

  @Override
  public byte[] encodeSubscription(String key, UserIdentity uid, LocationFix fix) {
    try {
      JSONObject jsonRQ = new JSONObject();
      jsonRQ.put("version", "2.1");
      jsonRQ.put("key", key);
      jsonRQ.put("user", uid.userId);
      jsonRQ.put("adid", nullToJsonNull(uid.secret));
      if (fix != null) {
        jsonRQ.put("latitude", fix.getLatitude());
        jsonRQ.put("longitude", fix.getLongitude());
        
        // Integer division truncates toward zero, so an elapsed value of -1500 gives -1 and is
        // left out, while -500 gives 0 and is sent.
        long age = fix.getTimestamp().elapsed()/1000L;
        if (age >= 0L)
          jsonRQ.put("age", age);
          
        if (fix.hasHPE())
          jsonRQ.put("hpe", fix.getHPE());
      }

      JSONObject jsonPacket = new JSONObject();
      jsonPacket.put("DemographicsRQ", jsonRQ);

      return encodeJson(jsonPacket);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to create DemographicsRQ", e);
      return null;
    } catch (JSONException e) {
      log.warn("failed to create DemographicsRQ", e);
      return null;
    }
  }

  @Override
  public byte[] encodeLogin(
      String key, 
      UserIdentity uid,
      String projectScope,
      Collection tiles,
      boolean wanted,
      boolean wanted2) {
    try {
      Map refs = new HashMap();
      for (TileInfo t : (Collection<TileInfo>)tiles) {
        JSONArray jsonTiles = (JSONArray)refs.get(t.campaignName);
        if (jsonTiles == null) {
          jsonTiles = new JSONArray();
          refs.put(t.campaignName, jsonTiles);
        }
        jsonTiles.put(t.tileID);
      }

      JSONArray jsonCampaigns = new JSONArray();
      for (Map.Entry ref : (Set<Map.Entry>)refs.entrySet()) {
        JSONObject jsonCampaign = new JSONObject();
        jsonCampaign.put("name", ref.getKey());
        jsonCampaign.put("tileIds", ref.getValue());
        // Both flags are copied into every campaign entry, so all campaigns share the same shape
        // and AP options.
        jsonCampaign.put("includeShapes", wanted);
        jsonCampaign.put("includeAps", wanted2);
        jsonCampaigns.put(jsonCampaign);
      }

      JSONObject jsonRQ = new JSONObject();
      jsonRQ.put("version", "2.1");
      jsonRQ.put("key", key);
      jsonRQ.put("user", uid.userId);
      // projectScope is sent under the name geomType.
      jsonRQ.put("geomType", projectScope);
      jsonRQ.put("campaigns", jsonCampaigns);

      JSONObject jsonPacket = new JSONObject();
      jsonPacket.put("GeofenceRQ", jsonRQ);

      return encodeJson(jsonPacket);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to create GeofenceRQ", e);
      return null;
    } catch (JSONException e) {
      log.warn("failed to create GeofenceRQ", e);
      return null;
    }
  }

  @Override
  public byte[] encodeScan(String key, UserIdentity uid, Collection vids) {
    try {
      JSONObject jsonVRQ = new JSONObject();
      jsonVRQ.put("version", "2.1");
      jsonVRQ.put("key", key);
      jsonVRQ.put("user", uid.userId);
      jsonVRQ.put("venues", toJsonArray(vids));

      JSONObject jsonPacket = new JSONObject();
      jsonPacket.put("VenueByIdRQ", jsonVRQ);

      return encodeJson(jsonPacket);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to create VenueByIdRQ", e);
      return null;

    } catch (JSONException e) {
      log.warn("failed to create VenueByIdRQ", e);
      return null;
    }
  }

  @Override
  public CampaignMapsAndVenues parseAck(byte data[]) {
    try {
      JSONObject GeofenceRS = parseJson(data).getJSONObject("GeofenceRS");
      JSONArray campaigns = GeofenceRS.getJSONArray("campaigns");
      JSONArray geofences = GeofenceRS.getJSONArray("geofences");

      // FenceInfo equality decides duplicates here, so repeated geofences collapse into one entry.
      Set vset = new HashSet(geofences.length());
      for (int i = 0; i < geofences.length(); ++i)
        vset.add(parseGeofence(geofences.getJSONObject(i)));

      List specs = new ArrayList(campaigns.length());
      for (int i = 0; i < campaigns.length(); ++i) {
        NamedTileList spec = parseTileGroup(campaigns.getJSONObject(i), vset);
        specs.add(spec);
      }

      return new CampaignMapsAndVenues(specs, vset);

    } catch (UnsupportedEncodingException e) {
      log.warn("failed to parse GeofenceRS", e);
      return null;

    } catch (JSONException e) {
      log.warn("failed to parse GeofenceRS", e);
      return null;
    }
  }

  @Override
  public byte[] encodeKeepAlive(String key, UserIdentity uid) {
    try {
      JSONObject jsonCIRQ = new JSONObject();
      jsonCIRQ.put("version", "2.1");
      jsonCIRQ.put("key", key);
      jsonCIRQ.put("user", uid.userId);

      JSONObject jsonPacket = new JSONObject();
      jsonPacket.put("CampaignInfoRQ", jsonCIRQ);

      return encodeJson(jsonPacket);
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to create CampaignInfoRQ", e);
      return null;

    } catch (JSONException e) {
      log.warn("failed to create CampaignInfoRQ", e);
      return null;
    }
  }

  @Override
  public DemographicsResult parsePersona(byte data[]) {
    try {
      JSONObject DemographicsRS = parseJson(data).getJSONObject("DemographicsRS");
      DemographicsResult rs = new DemographicsResult();
      if (DemographicsRS.has("source"))
        rs.setSource(toPersonaSource(DemographicsRS.getInt("source")));

      if (DemographicsRS.has("demographics"))
      {
        JSONObject demographics = DemographicsRS.getJSONObject("demographics");
        if (demographics.has("age"))
          rs.setAge(parseDemographics(demographics.getJSONArray("age")));

        if (demographics.has("income"))
          rs.setIncome(parseDemographics(demographics.getJSONArray("income")));

        if (demographics.has("education"))
          rs.setEducation(parseDemographics(demographics.getJSONArray("education")));

        if (demographics.has("gender"))
          rs.setGender(parseDemographics(demographics.getJSONArray("gender")));

        if (demographics.has("ethnicity"))
          rs.setEthnicity(parseDemographics(demographics.getJSONArray("ethnicity")));

        if (demographics.has("behaviors"))
          rs.setBehaviors(parseBehaviors(demographics.getJSONArray("behaviors")));
      }
      return rs;
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to parse DemographicsRS", e);
      return null;

    } catch (JSONException e) {
      log.warn("failed to parse DemographicsRS", e);
      return null;
    }
  }

  @Override
  public CachedLocation parseLocation(byte data[]) {
    try {
      JSONObject loc = parseJson(data)
        .getJSONObject("data")
        .getJSONObject("location");

      CachedLocation cached = new CachedLocation(
        loc.getDouble("latitude"),
        loc.getDouble("longitude"),
        loc.has("hpe")
          ? (int)loc.getDouble("hpe")
          : -1,
        loc.has("postalCode") && loc.getJSONArray("postalCode").length() > 0
          ? new StreetAddress.Builder()
            .setPostalCode(loc.getJSONArray("postalCode").getString(0))
            .build()
          : null,
        loc.has("type")
          ? parseLocationType(loc.getString("type"))
          : IPLocationType.UNKNOWN,
        loc.has("ai")
          ? fromOrdinal(loc.getInt("ai"))
          : AreaLevel.UNKNOWN
        );

      return cached;
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to parse IPRS", e);
      return null;

    } catch (JSONException e) {
      log.warn("failed to parse IPRS", e);
      return null;
    }
  }

  @Override
  public List parseAccessPoints(byte data[]) {
    return parseVenues(data, "VenueByIdRS");
  }

  @Override
  public List parseCellTowers(byte data[]) {
    return parseVenues(data, "VenueByLocationRS");
  }

  @Override
  public List parseIpAddresses(byte data[]) {
    try {
      JSONArray arr = parseJson(data)
        .getJSONObject("CampaignInfoRS")
        .getJSONArray("campaigns");

      List campaigns = new ArrayList(arr.length());
      for (int i = 0; i < arr.length(); ++i) {
        JSONObject cobj = arr.getJSONObject(i);
        String cname = cobj.getString("name");
        String clabel = cobj.has("cuText")
          ? cobj.getString("cuText")
          : null;

        campaigns.add(new Campaign(cname, clabel));
      }
      return campaigns;
    } catch (UnsupportedEncodingException e) {
      log.warn("failed to parse CampaignInfoRS", e);
      return null;

    } catch (JSONException e) {
      log.warn("failed to parse CampaignInfoRS", e);
      return null;
    }
  }
}
