/*
 * Builds the XML request bodies sent to the WPS server and reads tile lists out of its XML
 * replies. Requests are built as strings: small private helpers each turn one access point, cell
 * reading, GPS fix or stored location into an element, list helpers join those, and the public
 * builders wrap them in a root element with attributes and an authentication section. The
 * size-hint helpers estimate StringBuilder capacities from element counts, so most buffers rarely
 * need to grow. Ages are measured against a clock read once per request: epoch milliseconds for
 * access points and a Timestamp for cells and fixes.
 */
package com.fenbetia.wps;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CdmaCellId;
import com.fenbetia.spi.cell.CellIdentity;
import com.fenbetia.spi.cell.GsmFamilyCellIdentity;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.XmlUtil;
import com.fenbetia.wps.fixes.LocationSet;
import com.fenbetia.wps.fixes.LocationSnapshot;
import com.fenbetia.wps.tiling.IndexedScanList;
import com.fenbetia.wps.tiling.Tile;
import com.fenbetia.wps.tiling.TileType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class to build XML documents to send to the WPS server
 */
public abstract class WpsXmlBuilder {
    /**
     * The protocol version
     */
    public static final String protocolVersion = Tunables.protocolVersion;

    /**
     * Size hints are per-element byte estimates multiplied by a count; they only set initial
     * StringBuilder capacity and never limit output. For example, 10 SSIDs give 450 bytes.
     */
    private static int entrySizeHint(int sizeBytes) { return 45*sizeBytes; }
    private static int rowSizeHint(int sizeBytes) { return 256*sizeBytes; }
    private static int blockSizeHint(int sizeBytes) { return 256*sizeBytes; }
    private static int towerSizeHint(int sizeBytes) { return 128*sizeBytes; }
    /**
     * Each access point is estimated at 128 bytes, plus 45 more when SSIDs are included. For
     * example, 10 records with SSIDs give 1280 + 450 = 1730.
     */
    private static int recordSizeHint(int sizeBytes, boolean inclueSSID) { return 128*sizeBytes + (inclueSSID ? entrySizeHint(sizeBytes) : 0); }
    private static int listCapacityHint(Collection<? extends LocationFix> list) { return rowSizeHint(list.size()); }
    private static int collectionCapacityHint(Collection<? extends LocationFix> list) { return blockSizeHint(list.size()); }
    private static int collectionSizeHint(Collection<?> list) { return towerSizeHint(list.size()); }
    private static int collectionRecordSizeHint(Collection<?> list, boolean inclueSSID) { return recordSizeHint(list.size(), inclueSSID); }
    /**
     * Adds up the estimates for a location set: its Wi-Fi records, 128 bytes per cell reading and
     * 256 bytes per GPS fix.
     */
    private static int locationSizeHint(LocationSet set, boolean inclueSSID) {
        return
            collectionRecordSizeHint(set.getWifi(), inclueSSID) +
            collectionSizeHint(set.getCell()) +
            collectionCapacityHint(set.getGps());
    }
    /**
     * Extends the location-set estimate with 256 bytes per stored fix, 256 if a primary fix exists
     * and 128 if a secondary fix exists, matching the sections locationRequestXml writes.
     */
    private static int requestSizeHint(LocationSnapshot fixes, boolean inclueSSID) {
        return
            locationSizeHint(fixes.getSet(), inclueSSID) +
            listCapacityHint(fixes.getFixes()) +
            rowSizeHint(fixes.getPrimary() == null ? 0 : 1) +
            towerSizeHint(fixes.getSecondary() == null ? 0 : 1);
    }

    /**
     * Estimates the XML size of a scan list's access points, towers and GPS networks, and returns
     * 0 for a null list. For example, 3 APs without SSIDs, 2 towers and 1 network give 384 + 256 +
     * 256 = 896.
     */
    public static int scanListSizeHint(@Nullable IndexedScanList list, boolean ssid) {
        if (list == null) {
            return 0;
        }

        return
            recordSizeHint(list.getApCount(), ssid) +
            towerSizeHint(list.getTowerCount()) +
            blockSizeHint(list.getNetworkCount());
    }

    /**
     * Appends the signal fields shared by every tower type, so it must be called after the
     * identity fields and before the closing tag.
     */
    private static void appendCellSignal(StringBuilder elem, CellReading reading, Timestamp now) {
        elem.append("<rssi>");
        elem.append(reading.getSignalDbm());
        elem.append("</rssi>");

        // A timing advance of zero is treated as absent and leaves the element out.
        if (reading.getTimingAdvance() != 0) {
            elem.append("<timing-advance>");
            elem.append(reading.getTimingAdvance());
            elem.append("</timing-advance>");
        }

        // The reading's age is measured up to the request's single Timestamp; a negative result
        // leaves out the age element.
        final long age = reading.getTimestamp().millisUntil(now);

        if (age >= 0) {
            elem.append("<age>");
            elem.append(age);
            elem.append("</age>");
        }
    }

    /**
     * Writes mcc, mnc, lac and ci in that order. GSM and UMTS towers share it because both
     * identities have this family type.
     */
    private static void appendGsmTower(StringBuilder elem, GsmFamilyCellIdentity cell) {
        elem.append("<mcc>");
        elem.append(cell.getPlmn().getMcc());
        elem.append("</mcc>");

        elem.append("<mnc>");
        elem.append(cell.getPlmn().getMnc());
        elem.append("</mnc>");

        elem.append("<lac>");
        elem.append(cell.getLac());
        elem.append("</lac>");

        elem.append("<ci>");
        elem.append(cell.getCid());
        elem.append("</ci>");
    }

    /**
     * Serializes one cell reading as a tower element chosen by the runtime type of its identity.
     * The closing tag is kept in towerEnd so it is appended once, after the signal fields. An
     * identity of any other type returns null, and cellTowersListXml skips that reading.
     */
    @Nullable
    private static String cellTowerXml(CellReading reading, Timestamp now) {
        final StringBuilder elem = new StringBuilder(128);
        final CellIdentity cell = reading.getCell();
        final String towerEnd;

        if (cell instanceof GsmCellIdentity) {
            elem.append("<gsm-tower>");
            appendGsmTower(elem, (GsmFamilyCellIdentity) cell);
            appendCellSignal(elem, reading, now);
            towerEnd = "</gsm-tower>";
        }
        else if (cell instanceof UmtsCellIdentity) {
            final UmtsCellIdentity identity = (UmtsCellIdentity) cell;

            elem.append("<umts-tower>");
            appendGsmTower(elem, identity);
            // The primary scrambling code is optional and goes between the GSM identity fields and
            // the signal fields.
            if (identity.hasPsc()) {
                elem.append("<psc>");
                elem.append(identity.getPsc());
                elem.append("</psc>");
            }
            appendCellSignal(elem, reading, now);
            towerEnd = "</umts-tower>";
        }
        else if (cell instanceof LteCellIdentity) {
            final LteCellIdentity identity = (LteCellIdentity) cell;

            // LTE writes its PLMN inline because it does not use appendGsmTower. It has an
            // optional tac in place of lac and an eucid in place of ci.
            elem.append("<lte-tower>");

            elem.append("<mcc>");
            elem.append(identity.getPlmn().getMcc());
            elem.append("</mcc>");

            elem.append("<mnc>");
            elem.append(identity.getPlmn().getMnc());
            elem.append("</mnc>");

            if (identity.hasTac()) {
                elem.append("<tac>");
                elem.append(identity.getTac());
                elem.append("</tac>");
            }

            elem.append("<eucid>");
            elem.append(identity.getCi());
            elem.append("</eucid>");

            appendCellSignal(elem, reading, now);
            towerEnd = "</lte-tower>";
        }
        else if (cell instanceof CdmaCellId) {
            final CdmaCellId identity = (CdmaCellId) cell;

            elem.append("<cdma-tower>");

            elem.append("<sid>");
            elem.append(identity.getSid());
            elem.append("</sid>");

            elem.append("<nid>");
            elem.append(identity.getNid());
            elem.append("</nid>");

            elem.append("<bsid>");
            elem.append(identity.getBsid());
            elem.append("</bsid>");

            appendCellSignal(elem, reading, now);
            towerEnd = "</cdma-tower>";
        }
        else {
            return null;
        }

        elem.append(towerEnd);
        return elem.toString();
    }

    /**
     * Builds a TilingRQ document. The root attributes carry the tile size limits, the profiling
     * flag, one include flag per tile type and the optional tiling parameters, followed by the
     * authentication section and the scan list's location data. The userTiles flag is also passed
     * on as the includeSSID switch for access points.
     */
    public static String tilingRequestXml(WPSAuthentication auth, IndexedScanList scanList, LocationSet fixes, long maxAPTileSize, long maxCellTileSize, Set<TileType> tileTypes, boolean userTiles, @Nullable Boolean snapToMain, @Nullable Integer tileLevel, @Nullable Integer neighborDepth) {
        final String authXml = authenticationXml(auth);
        final StringBuilder elem = new StringBuilder(authXml.length() + 512 + scanListSizeHint(scanList, userTiles));
        elem.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        elem.append("<TilingRQ xmlns=\"http://fenbetia.com/wps/2005\"");
        elem.append(" version=\"");
        elem.append(protocolVersion);
        elem.append("\"");

        elem.append(" maxSize=\"");
        elem.append(maxAPTileSize);
        elem.append("\"");
        elem.append(" maxCellSize=\"");
        elem.append(maxCellTileSize);
        elem.append("\"");
        elem.append(" profiling=\"");
        elem.append(Tunables.profiling);
        elem.append("\"");

        // Each requested type is flagged true, and every other enum constant is flagged false. The
        // attribute name comes from the type's string form.
        for (final TileType tt : tileTypes) {
            elem.append(" include-" + tt + "=\"true\"");
        }

        // EnumSet.copyOf cannot infer the enum type from an empty collection that is not an
        // EnumSet, so tileTypes must be non-empty unless it is already an EnumSet.
        for (final TileType tt : EnumSet.complementOf(EnumSet.copyOf(tileTypes))) {
            elem.append(" include-" + tt + "=\"false\"");
        }

        // Null optional parameters leave their attributes out, so the server's defaults apply.
        if (snapToMain != null) {
            elem.append(" snap-to-main=\"");
            elem.append(snapToMain);
            elem.append("\"");
        }

        if (tileLevel != null) {
            elem.append(" tile-level=\"");
            elem.append(tileLevel);
            elem.append("\"");
        }

        if (neighborDepth != null) {
            elem.append(" neighbor-depth=\"");
            elem.append(neighborDepth);
            elem.append("\"");
        }

        elem.append(" >");

        elem.append(authXml);
        elem.append(locationXml(scanList, fixes, userTiles));
        elem.append("</TilingRQ>");

        return elem.toString();
   }

    /**
     * Gives the name of the tile attribute that parseTileElement reads as the telescope value. It
     * is "nap" for access-point tiles, "ncell" for the three cell types, and an empty string for
     * any other type.
     */
    public static String tileTypeTag(TileType tt) {
        switch (tt) {
            case AP:
                return "nap";
            case GSM:
            case UMTS:
            case LTE:
                return "ncell";
            default:
                return "";
        }
    }

    /**
     * Builds the tag name parseTiles searches for. Access-point tiles have no type segment, so a
     * user AP tile is "user-tile". Other types insert their string form, for example "user-" + tt
     * + "-tile".
     */
    public static String tileElementName(TileType tt, boolean user) {
        final String prefix = user ? "user-" : "";
        final String tt_prefix = tt == TileType.AP ? "" : tt + "-";

        return prefix + tt_prefix + "tile";
    }

    /**
     * Collects tiles from a tiling response. Tiles are grouped by type in the set's iteration
     * order, and within a type they follow document order. A document without a root element
     * yields an empty list.
     */
    public static List<Tile> parseTiles(Document doc, Set<TileType> tileTypes, boolean userTiles) {
        final List<Tile> tiles = new ArrayList();
        final Element rootElem = doc.getDocumentElement();

        if (rootElem == null) {
            return tiles;
        }

        // DOM getAttribute returns an empty string for a missing attribute, which parseTileElement
        // takes to mean there is no base URL.
        final String baseUrl = rootElem.getAttribute("base-url");

        for (final TileType tt : tileTypes) {
            // getElementsByTagName searches the whole document, not just the root's direct
            // children, so nested tile elements are included too.
            final NodeList tileElems = doc.getElementsByTagName(tileElementName(tt, userTiles));

            for (int i = 0; i < tileElems.getLength(); ++i) {
                final Element tileElem = (Element) tileElems.item(i);
                final Tile tile = parseTileElement(tileElem, baseUrl, tt, userTiles);

                tiles.add(tile);
            }
        }

        return tiles;
    }

    /**
     * Reads one tile element. A missing or non-numeric version throws NumberFormatException, while
     * a missing size becomes 0. The URL is the text of the first url child with "/tiling" in front
     * of it. The telescope value is null when the type's attribute is absent.
     */
    private static Tile parseTileElement(Element tileElem, String baseUrl, TileType tileType, boolean userTiles) {
        final String id = tileElem.getAttribute("id");
        final int version = Integer.valueOf(tileElem.getAttribute("version"));
        final String size = tileElem.getAttribute("size");
        final String url = "/tiling" +
            tileElem.getElementsByTagName("url").item(0).getChildNodes().item(0).getNodeValue();
        final long sizeValue = size.length() > 0 ? Long.valueOf(size) : 0;
        final String telescopeAttr = tileElem.getAttribute(tileTypeTag(tileType));
        final Integer telescope = telescopeAttr.isEmpty() ? null : Integer.valueOf(telescopeAttr);

        // Without a base URL the overload that takes only the relative url is used; otherwise the
        // base URL is passed as well.
        if (baseUrl.length() == 0) {
            return Tile.ofUrl(id, version, sizeValue, tileType, userTiles, url, telescope);
        } else {
            return Tile.ofUrl(id, version, sizeValue, tileType, userTiles, baseUrl, url, telescope);
        }
    }

    /**
     * Builds a RegistrationRQ. The current credentials go in the authentication section, and the
     * new username and realm go, escaped, in a simple block. The mac-prefix attribute is written
     * only when a prefix is given.
     */
    public static String registrationXml(
        WPSAuthentication auth,
        WPSAuthentication newAuth,
        String macPrefix
    ) {
        // Registration expects credentials without a key. This is checked only when assertions are
        // enabled.
        assert !auth.hasKey();

        final String username = newAuth.getUsername();
        final String realm = newAuth.getRealm();
        final String authXml = authenticationXml(auth);
        final int estimatedSize = 256 + username.length() + realm.length() + authXml.length();
        final String macPrefixXml = macPrefix != null ? (" mac-prefix=\"" + macPrefix + "\"") : "";
        final StringBuilder elem = new StringBuilder(estimatedSize);

        elem.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        elem.append("<RegistrationRQ xmlns=\"http://fenbetia.com/wps/2005\" version=\"" + protocolVersion + "\"" + macPrefixXml + ">");

        elem.append(authXml);

        elem.append("<simple><username>" + XmlUtil.escapeXml(username));
        elem.append("</username><realm>" + XmlUtil.escapeXml(realm) + "</realm></simple>");

        elem.append("</RegistrationRQ>");

        return elem.toString();
    }

    /**
     * Serializes one access point: mac, optional SSID, signal strength, optional age and optional
     * frequency, in that order. A negative now skips the age entirely. Otherwise the age is now
     * minus the record's time, and a record stamped after now gets no age.
     */
    private static String accessPointXml(AccessPointRecord rec, long now, boolean includeSSID) {
        final StringBuilder elem = new StringBuilder(128); // estimate the size

        elem.append("<access-point><mac>");
        elem.append(rec.getMac().toString());
        elem.append("</mac>");

        // the SSID should be valid UTF-8, but it might have non-printable characters;
        // just be safe here
        if (includeSSID) {
            final String ssid = rec.getSsid();

            // SSIDs that are null, empty or contain characters XML text cannot hold are left out,
            // not escaped.
            if (ssid != null && !ssid.equals("") && XmlUtil.isValidXmlText(ssid)) {
                elem.append("<ssid>");
                elem.append(XmlUtil.escapeXml(ssid));
                elem.append("</ssid>");
            }
        }

        elem.append("<signal-strength>");
        elem.append(rec.getSignalStrength());
        elem.append("</signal-strength>");
        if (now >= 0 ) {
            final long age = now - rec.getTimeMillis();

            if (age >= 0) {
                elem.append("<age>");
                elem.append(age);
                elem.append("</age>");
            }
        }

        final int frequency = rec.getFrequency();

        // Frequencies of zero or less are treated as unknown and left out.
        if (frequency > 0) {
            elem.append("<freq>");
            elem.append(frequency);
            elem.append("</freq>");
        }

        elem.append("</access-point>");

        return elem.toString();
    }

    /**
     * Returns the specified access points serialized into an XML snippet
     */
    private static String accessPointsListXml(Collection<AccessPointRecord> aps, long now, boolean includeSSID) {
        // Callers pass sorted collections, so the elements come out in sorted order; the check
        // runs only with assertions enabled.
        assert CollectionUtils.isSorted(aps);

        final StringBuilder elem = new StringBuilder(collectionRecordSizeHint(aps, includeSSID));

        for (final AccessPointRecord r : aps) {
            elem.append(accessPointXml(r, now, includeSSID));
        }

        return elem.toString();
    }

    /**
     * Wraps the scan list's access points, merged with the location set's Wi-Fi records, in an
     * access-points element. The result is empty when both sources are empty, so no empty wrapper
     * is written.
     */
    private static String accessPointsXml(IndexedScanList ss, long now, LocationSet fixes, boolean includeSSID) {
        final List<AccessPointRecord> fixAPs = fixes.getWifi();

        if (ss.getApCount() + fixAPs.size() <= 0) {
            return "";
        }

        // The scan list's own key set is copied before merging, so it is never modified. Merging
        // into a TreeSet keeps them sorted and collapses readings that compare equal.
        Set<AccessPointRecord> elements = ss.getApKeys();

        if (!fixAPs.isEmpty()) {
            elements = new TreeSet(elements);
            elements.addAll(fixAPs);
        }

        final StringBuilder elem = new StringBuilder(collectionRecordSizeHint(elements, includeSSID));

        elem.append("<access-points>");
        elem.append(accessPointsListXml(elements, now, includeSSID));
        elem.append("</access-points>");

        return elem.toString();
    }

    /**
     * Same merge as accessPointsXml, applied to cell readings. The wrapper is dropped again if no
     * reading has a supported identity type, because then the list XML is empty.
     */
    private static String cellTowersXml(IndexedScanList ss, Timestamp now, LocationSet fixes) {
        final List<CellReading> fixCells = fixes.getCell();

        if (ss.getTowerCount() + fixCells.size() <= 0) {
            return "";
        }

        Set<CellReading> elements = ss.getTowerKeys();

        if (!fixCells.isEmpty()) {
            elements = new TreeSet(elements);
            elements.addAll(fixCells);
        }

        final String cellsXml = cellTowersListXml(elements, now);

        if (cellsXml.isEmpty()) {
            return "";
        }

        final StringBuilder elem = new StringBuilder(cellsXml.length() + 32);

        elem.append("<cell-towers>");
        elem.append(cellsXml);
        elem.append("</cell-towers>");

        return elem.toString();
    }

    /**
     * Returns the specified cell towers serialized into an XML snippet
     */
    private static String cellTowersListXml(Collection<CellReading> cells, Timestamp now) {
        assert CollectionUtils.isSorted(cells);

        final StringBuilder elem = new StringBuilder(collectionSizeHint(cells));

        for (final CellReading cell : cells) {
            final String snippet = cellTowerXml(cell, now);

            if (snippet != null) {
                elem.append(snippet);
            }
        }

        return elem.toString();
    }

    /**
     * Serializes a GPS fix with a constant fix='1' attribute and its satellite count. Latitude and
     * longitude are always present; hpe, altitude, speed, bearing, age and the two uncertainties
     * appear only when set. The age is left out when the fix is stamped after now.
     */
    private static String gpsLocationXml(LocationFix fix, Timestamp now) {
        final StringBuilder elem = new StringBuilder(256); // estimate the size

        elem.append("<gps-location fix='1'");
        elem.append(" nsat='");
        elem.append(fix.getNSat());
        elem.append("'>");

        elem.append("<latitude>");
        elem.append(fix.getLatitude());
        elem.append("</latitude>");

        elem.append("<longitude>");
        elem.append(fix.getLongitude());
        elem.append("</longitude>");

        if (fix.hasHPE()) {
            elem.append("<hpe>");
            elem.append(fix.getHPE());
            elem.append("</hpe>");
        }

        if (fix.hasAltitude()) {
            elem.append("<altitude>");
            elem.append(fix.getAltitude());
            elem.append("</altitude>");
        }

        if (fix.isSpeedSet()) {
            elem.append("<speed>");
            elem.append(fix.getSpeed());
            elem.append("</speed>");
        }

        if (fix.isBearingSet()) {
            elem.append("<bearing>");
            elem.append(fix.getBearing());
            elem.append("</bearing>");
        }

        final long age = fix.getTimestamp().millisUntil(now);

        if (age >= 0) {
            elem.append("<age>");
            elem.append(age);
            elem.append("</age>");
        }

        if (fix.isSpeedErrorSet()) {
            elem.append("<speed-uncertainty>");
            elem.append(fix.getSpeedError());
            elem.append("</speed-uncertainty>");
        }

        if (fix.isBearingErrorSet()) {
            elem.append("<bearing-uncertainty>");
            elem.append(fix.getBearingError());
            elem.append("</bearing-uncertainty>");
        }

        elem.append("</gps-location>");

        return elem.toString();
    }

    /**
     * Returns the specified GPS locations serialized into an XML snippet
     */
    private static String gpsLocationsListXml(Collection<LocationFix> fixes, Timestamp now) {
        // The fixes must be distinct under LocationFix.ORDER; this is checked only with assertions
        // enabled.
        assert CollectionUtils.isUnique(fixes, LocationFix.ORDER);

        final StringBuilder elem = new StringBuilder(collectionCapacityHint(fixes));

        for (final LocationFix fix : fixes) {
            elem.append(gpsLocationXml(fix, now));
        }

        return elem.toString();
    }

    /**
     * Uses only the scan list's GPS networks, not the location set's fixes, and writes nothing
     * when there are none.
     */
    private static String gpsLocationsXml(IndexedScanList ss, Timestamp now) {
        if (ss.getNetworkCount() <= 0) {
            return "";
        }

        final String gpsLocationsRawXml = gpsLocationsListXml(ss.getNetworkKeys(), now);

        if (gpsLocationsRawXml.length() <= 0) {
            return "";
        }

        final StringBuilder elem = new StringBuilder(gpsLocationsRawXml.length() + 32);

        elem.append("<gps-locations>");
        elem.append(gpsLocationsRawXml);
        elem.append("</gps-locations>");

        return elem.toString();
    }

    /**
     * Writes a stored location with its counters and the given source as single-quoted attributes;
     * a null fix writes nothing. Each optional attribute starts by closing the previous
     * attribute's quote, and the final "'>" closes whichever came last. With no score and a
     * negative age the start tag therefore ends in source='network'>.
     */
    private static String previousLocationXml(LocationFix fix, String source, Timestamp now) {
        if (fix == null) {
            return "";
        }

        final StringBuilder elem = new StringBuilder(256); // estimate the size

        elem.append("<previous-location nap='");
        elem.append(fix.getNAP());
        elem.append("' nsat='");
        elem.append(fix.getNSat());
        elem.append("' ncell='");
        elem.append(fix.getNCell());
        elem.append("' nlac='");
        elem.append(fix.getNLac());
        elem.append("' nloc='");
        elem.append(fix.getHistoricalLocationCount());
        elem.append("' with-ip='");
        elem.append(fix.withIP());
        elem.append("' source='");
        elem.append(source);

        if (fix.hasScore()) {
            elem.append("' score='");
            elem.append(fix.getScore());
        }

        final long age = fix.getTimestamp().millisUntil(now);

        if (age >= 0) {
            elem.append("' age='");
            elem.append(age);
        }

        elem.append("'><latitude>");
        elem.append(fix.getLatitude());
        elem.append("</latitude>");

        elem.append("<longitude>");
        elem.append(fix.getLongitude());
        elem.append("</longitude>");

        if (fix.hasHPE()) {
            elem.append("<hpe>");
            elem.append(fix.getHPE());
            elem.append("</hpe>");
        }

        elem.append("</previous-location>");

        return elem.toString();
    }

    /**
     * Concatenates previousLocationXml for each fix with the same source, so null entries add
     * nothing.
     */
    private static String previousLocationsXml(Collection<LocationFix> fixes, String source, Timestamp now) {
        final StringBuilder elem = new StringBuilder(listCapacityHint(fixes));

        for (LocationFix fix : fixes) {
            elem.append(previousLocationXml(fix, source, now));
        }

        return elem.toString();
    }

    /**
     * Serializes the reference fix like gpsLocationXml but without satellite count or
     * uncertainties; a null fix writes nothing.
     */
    private static String dbhLocationXml(LocationFix fix, Timestamp now) {
        if (fix == null) {
            return "";
        }

        final StringBuilder elem = new StringBuilder(128); // estimate the size

        elem.append("<dbh-location>");

        elem.append("<latitude>");
        elem.append(fix.getLatitude());
        elem.append("</latitude>");

        elem.append("<longitude>");
        elem.append(fix.getLongitude());
        elem.append("</longitude>");

        if (fix.hasHPE()) {
            elem.append("<hpe>");
            elem.append(fix.getHPE());
            elem.append("</hpe>");
        }

        if (fix.hasAltitude()) {
            elem.append("<altitude>");
            elem.append(fix.getAltitude());
            elem.append("</altitude>");
        }

        if (fix.isSpeedSet()) {
            elem.append("<speed>");
            elem.append(fix.getSpeed());
            elem.append("</speed>");
        }

        if (fix.isBearingSet()) {
            elem.append("<bearing>");
            elem.append(fix.getBearing());
            elem.append("</bearing>");
        }

        final long age = fix.getTimestamp().millisUntil(now);

        if (age >= 0) {
            elem.append("<age>");
            elem.append(age);
            elem.append("</age>");
        }

        elem.append("</dbh-location>");

        return elem.toString();
    }

    /**
     * Emits a cdma-tower element holding only a position and an age taken from a LocationFix. It
     * differs from the identity-based cdma-tower that cellTowerXml writes for CDMA readings.
     */
    private static String cdmaTowerXml(LocationFix fix, Timestamp now) {
        if (fix == null) {
            return "";
        }

        final StringBuilder elem = new StringBuilder(128); // estimate the size

        elem.append("<cdma-tower>");

        elem.append("<cdma-lat>");
        elem.append(fix.getLatitude());
        elem.append("</cdma-lat>");

        elem.append("<cdma-lon>");
        elem.append(fix.getLongitude());
        elem.append("</cdma-lon>");

        final long age = fix.getTimestamp().millisUntil(now);

        if (age >= 0) {
            elem.append("<age>");
            elem.append(age);
            elem.append("</age>");
        }

        elem.append("</cdma-tower>");

        return elem.toString();
    }

    /**
     * Chooses the authentication form by whether a key is present. Without a key it writes version
     * 2.0 with an escaped username and realm. With a key it writes version 2.2 with the key and
     * escaped username as attributes.
     */
    protected static String authenticationXml(WPSAuthentication wpsAuthentication) {
        if (wpsAuthentication == null) {
            // Without authentication the section is left empty
            return "";
        }

        final String username = wpsAuthentication.getUsername();
        final String realm =  wpsAuthentication.getRealm();
        final String key = wpsAuthentication.getKey();
        // The estimate reads the key's length even on the keyless path, so getKey must not return
        // null here.
        final int estimatedSize = 128 + username.length() + realm.length() + key.length();
        final StringBuilder elem = new StringBuilder(estimatedSize);

        if (!wpsAuthentication.hasKey()) {
            elem.append("<authentication version=\"2.0\"><simple>");

            elem.append("<username>");
            elem.append(XmlUtil.escapeXml(username));
            elem.append("</username>");

            elem.append("<realm>");
            elem.append(XmlUtil.escapeXml(realm));
            elem.append("</realm>");

            elem.append("</simple></authentication>");
        } else {
            elem.append("<authentication version=\"2.2\"><key key='");
            elem.append(key);
            elem.append("'");

            elem.append(" username ='");
            elem.append(XmlUtil.escapeXml(username));
            elem.append("'/>");

            elem.append("</authentication>");
        }

        return elem.toString();
    }

    /**
     * Concatenates access points, cell towers and GPS locations, each with its own wrapper, and
     * each empty when it has no data. Access-point ages use epoch milliseconds, while cells and
     * GPS use a Timestamp obtained at the same point.
     */
    protected static String locationXml(IndexedScanList ss, LocationSet fixes, boolean includeSSID) {
        final StringBuilder elem = new StringBuilder(scanListSizeHint(ss, includeSSID));
        final long now = System.currentTimeMillis();
        final Timestamp timestamp = Timestamp.obtain();

        elem.append(accessPointsXml(ss, now, fixes, includeSSID));
        elem.append(cellTowersXml(ss, timestamp, fixes));
        elem.append(gpsLocationsXml(ss, timestamp));

        return elem.toString();
    }

    /**
     * Builds a LocationRQ, or a LocationWithScoreRQ when withScore is set. Unlike locationXml,
     * readings are written with no list wrappers. After authentication the body lists access
     * points, cell towers, the secondary fix as a CDMA tower, GPS fixes, the optional reference
     * fix, the primary fix and the stored fixes, in that order.
     */
    private static String locationRequestXml(
        @Nullable WPSAuthentication auth,
        @Nullable WPSStreetAddressLookup lookup,
        LocationSnapshot fixes,
        boolean withScore,
        long rqtime,
        boolean includeSSID,
        boolean primaryLocations
    ) {
        final String rootElement = withScore ? "LocationWithScoreRQ" : "LocationRQ";
        final String lookupString = lookup == null ? "" : lookup.toString();
        final String authXml = authenticationXml(auth);
        final StringBuilder elem = new StringBuilder(256 + authXml.length() + lookupString.length() + requestSizeHint(fixes, includeSSID));
        final LocationSet set = fixes.getSet();
        final List<CellReading> fixCells = set.getCell();
        final Timestamp timestamp = Timestamp.obtain();

        elem.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        elem.append("<");
        elem.append(rootElement);
        elem.append(" xmlns=\"http://fenbetia.com/wps/2005\" version=\"");
        elem.append(protocolVersion);
        elem.append("\"");

        if (!lookupString.isEmpty()) {
            elem.append(" street-address-lookup=\"");
            elem.append(lookupString);
            elem.append("\"");
        }

        // The profiling attribute is written only when profiling is off, so when present it always
        // reads false.
        if (!Tunables.profiling) {
            elem.append(" profiling=\"");
            elem.append(Tunables.profiling);
            elem.append("\"");
        }

        final long now;

        // A non-negative rqtime is sent in whole seconds, for example 1500 ms becomes 1, and it
        // also becomes the reference for access-point ages. A negative value uses the current time
        // and writes no attribute. Cell and GPS ages always use the Timestamp obtained above.
        if (rqtime >= 0) {
            elem.append(" rqtime=\"");
            // we set rqtime in seconds
            elem.append(rqtime/1000);
            elem.append("\"");
            now = rqtime;
        } else {
            now = System.currentTimeMillis();
        }

        elem.append(">");

        elem.append(authXml);
        elem.append(accessPointsListXml(set.getWifi(), now, includeSSID));
        elem.append(cellTowersListXml(fixCells, timestamp));
        elem.append(cdmaTowerXml(fixes.getSecondary(), timestamp));

        // The best fix is written separately only when it differs under ORDER from the first GPS
        // fix, which appears in the full list below. Nothing is added when the list is empty.
        LocationFix best = set.getBestGps();
        List<LocationFix> gps = set.getGps();

        // the best fix is sent separately only when it differs from the first GPS fix
        if (!gps.isEmpty() && LocationFix.ORDER.compare(gps.get(0), best) != 0) {
            elem.append(gpsLocationXml(best, timestamp));
        }

        // The reference fix is added only when primary locations are requested; dbhLocationXml
        // writes nothing for a null fix.
        if (primaryLocations) {
            elem.append(dbhLocationXml(set.getReferenceFix(), timestamp));
        }

        elem.append(gpsLocationsListXml(set.getGps(), timestamp));

        // The primary fix is tagged with source "network", and the stored fixes below are tagged
        // "dravizo".
        elem.append(previousLocationXml(fixes.getPrimary(), "network", timestamp));

        elem.append(previousLocationsXml(fixes.getFixes(), "dravizo", timestamp));

        elem.append("</");
        elem.append(rootElement);
        elem.append(">");

        return elem.toString();
    }

    /**
     * Passes rqtime -1 so ages are measured against the current time and no rqtime attribute is
     * sent. It always includes SSIDs and never adds the reference fix.
     */
    public static String locationRequestXml(
        WPSAuthentication wpsAuthentication,
        WPSStreetAddressLookup streetAddressLookup,
        LocationSnapshot fixes,
        boolean withScore
    ) {
        return locationRequestXml(wpsAuthentication, streetAddressLookup, fixes, withScore, -1, true, false);
    }
}
