package com.fenbetia.wps.tiling;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Represents metadata for a tile, including ID, version, size, type (AP or cellular), and the
 * underlying storage (file or URL).
 */
public final class Tile {
    /**
     * Orders the highest version first; tiles with equal versions compare as 0.
     */
    public static Comparator<Tile> DESCENDING_VERSION = new Comparator<Tile>() {
        @Override
        public int compare(final Tile t1, final Tile t2) {
            return t2.getVersion() - t1.getVersion();
        }
    };

    private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    private static final Pattern UNDERSCORE_PATTERN = Pattern.compile("_");
    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    private final String tileId;
    private final int version;
    private final long size;
    private final TileType type;
    private final boolean isUser;

    // For a file, contains path to the file.
    // For a URL, base URL followed by space, followed by the op, or a space followed by just the
    // op if no base URL is available.
    private final String location;

    /**
     * Selects which accessors work: file tiles allow only getFilePath, URL tiles only getOp,
     * hasBaseUrl and getBaseUrl; the others throw UnsupportedOperationException.
     */
    private final boolean isFile;
    /**
     * Only ofUrl sets this; file tiles always keep null.
     */
    private final @Nullable Integer requestSize;
    /**
     * The only mutable field. It is left out of equals and hashCode, so it can change while the
     * tile sits in a hash set.
     */
    private @Nullable Timestamp callback;

    private static final Logger LOG = Logger.getLogger(Tile.class);

    private Tile(final String tileId, final int version, final long size, final TileType type, final boolean isUser,
            final String location, final boolean isFile, final @Nullable Integer requestSize) {
        this.tileId = tileId;
        this.version = version;
        this.size = size;
        this.type = type;
        this.isUser = isUser;
        this.location = location;
        this.isFile = isFile;
        this.requestSize = requestSize;
        this.callback = null;
    }

    /**
     * Creates a tile for a local file.
     *
     * @param file the local file
     *
     * @return a Tile representing the local file
     */
    public static Tile fromFile(final File file) {
        // File.length() returns 0 for a missing file, so such a file is not rejected by the size
        // check.
        return fromFile(file, file.length());
    }

    /**
     * Constructs a <code>Tile</code> from a local file.
     *
     * <p>Everything in the file name from the first '.' on is ignored.
     *
     * @param file the local file, which must be a valid tile file
     * @param size the size of the file, in bytes; must be non-negative
     *
     * @return the tile, or null if the size is negative or the file has an incorrect name.
     */
    public static Tile fromFile(final File file, final long size) {
        if (size < 0) {
            LOG.error("size must not be negative: " + size);
            return null;
        }

        // Element 0 is the name before the first dot, or the whole name if there is none:
        // "gsm_abc_12.tile" gives "gsm_abc_12".
        final String basename = DOT_PATTERN.split(file.getName(), -1)[0];

        // The "user_" prefix is stripped before splitting so it doesn't count as a field:
        // "user_gsm_abc_12" becomes "gsm_abc_12" with isUser true.
        final boolean isUser = basename.startsWith("user_");
        final String simplifiedBasename = (isUser ? basename.substring(5) : basename);
        // Limit -1 keeps trailing empty fields, so "abc_" gives ["abc", ""] and fails the version
        // parse instead of being read as one field.
        final String[] parts = UNDERSCORE_PATTERN.split(simplifiedBasename, -1);

        switch (parts.length) {
          // Two fields are id_version with AP type ("abc_12"); three are type_id_version
          // ("gsm_abc_12"). The id is always the second-last field and the version the last.
          case 2:
          case 3: {
            final TileType type;

            if (parts.length == 2) {
                type = TileType.AP;
            } else {
                // Case-insensitive, so "GSM" and "gsm" both work; an unknown name gives null.
                type = TileType.parse(parts[0]);
            }

            if (type == null) {
                LOG.error("invalid tile type: " + parts[0]);
                return null;
            }

            int version;

            try {
                version = Integer.parseInt(parts[parts.length - 1]);
            } catch (final NumberFormatException ex) {
                LOG.error("invalid tile version: " + parts[parts.length - 1]);
                return null;
            }

            if (version < 0) {
                LOG.error("version number must not be negative: " + version);
                return null;
            }

            // Catches names with an empty id field, such as "gsm__12".
            if (parts[parts.length - 2].length() <= 0) {
                LOG.error("id must not be empty");
                return null;
            }

            // The absolute path keeps getFilePath independent of the working directory.
            return new Tile(parts[parts.length - 2], version, size, type, isUser, file.getAbsolutePath(), true, null);
          }

          default:
            LOG.error("wrong number of underscores in tile name: " + parts.length);
            return null;
        }
    }

    /**
     * Creates a tile for a local file with all parameters explicitly specified.
     *
     * @param tileId the id of the tile
     * @param version the version of the tile
     * @param size the size of the file, in bytes
     * @param type the type of the tile
     * @param isUser whether this is a user-specific tile
     * @param filePath the path to the file the tile's data is stored in
     *
     * @return a Tile representing the local file
     */
    public static Tile ofFile(final String tileId, final int version, final long size, final TileType type,
            final boolean isUser, final String filePath) {
        return new Tile(tileId, version, size, type, isUser, filePath, true, null);
    }

    /**
     * Creates a tile for a server URL.
     *
     * @param tileId the id of the tile
     * @param version the version of the tile
     * @param size the size of the tile, in bytes
     * @param type the type of the tile (AP or cellular)
     * @param isUser whether this is a user-specific tile
     * @param op the op to pass to the server
     * @param requestSize the request size, may be null
     *
     * @return the tile
     */
    public static Tile ofUrl(final String tileId, final int version, final long size, final TileType type,
            final boolean isUser, final String op, final @Nullable Integer requestSize) {
        // An empty base URL leaves location starting with a space (" op"), which hasBaseUrl reads
        // as no base URL.
        return new Tile(tileId, version, size, type, isUser, prefixWith(op, ""), false, requestSize);
    }

    /**
     * Creates a tile for a URL with a base-URL.
     *
     * @param tileId the id of the tile
     * @param version the version of the tile
     * @param size the size of the tile, in bytes
     * @param type the type of the tile (AP or cellular)
     * @param isUser whether this is a user-specific tile
     * @param baseUrl the base-URL to use
     * @param op the op to pass to the server
     * @param requestSize the request size, may be null
     *
     * @return the tile
     */
    public static Tile ofUrl(final String tileId, final int version, final long size, final TileType type,
            final boolean isUser, final String baseUrl, final String op, final @Nullable Integer requestSize) {
        // Trimming keeps the first character of location non-space when a base URL is given; a
        // blank base URL becomes "" and is treated as absent.
        return new Tile(tileId, version, size, type, isUser, prefixWith(op, baseUrl.trim()), false, requestSize);
    }

    private static String prefixWith(final String op, final String baseUrl) {
        return baseUrl + " " + op;
    }

    public String getName() {
        // Cellular names carry the lower-case type, AP names don't: user GSM tile "abc" gives
        // "user_gsm_abc", AP tile "abc" gives "abc". So a file named "ap_abc_12" prints back as
        // "abc_12".
        return (isUser ? "user_" : "") + (isCellular() ? type + "_" : "") + tileId;
    }

    /**
     * Sets the <code>Timestamp</code> attached to this tile.
     */
    public void setCallback(final Timestamp callback) {
        this.callback = callback;
    }

    /**
     * Checks if this tile overlaps another tile, i.e., whether this tile's ID is a prefix or an
     * extension of the other tile's ID.
     *
     * @param other the other tile
     *
     * @return true if this tile overlaps the other tile, or false otherwise
     */
    public boolean overlaps(final Tile other) {
        // Tests the shorter id against the longer one. "12" and "123" overlap, equal ids overlap,
        // "12" and "13" don't.
        if (other.tileId.length() >= tileId.length()) {
            return other.tileId.startsWith(tileId);
        } else {
            return tileId.startsWith(other.tileId);
        }
    }

    /**
     * Returns the version of the tile.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Equal ids are not a strict prefix; isPrefixOf accepts them.
     */
    public boolean isStrictPrefixOf(final Tile other) {
        return other.tileId.length() > tileId.length() && other.tileId.startsWith(tileId);
    }

    public long getSize() {
        return size;
    }

    public boolean isPrefixOf(final Tile other) {
        return other.tileId.length() >= tileId.length() && other.tileId.startsWith(tileId);
    }

    /**
     * Returns the <code>TileType</code> of the tile.
     */
    public TileType getType() {
        return type;
    }

    /**
     * Returns true for cellular tiles, or false for AP tiles.
     */
    public boolean isCellular() {
        return TileType.NON_AP_TYPES.contains(type);
    }

    public boolean isUserTile() {
        return isUser;
    }

    /**
     * Returns true if this tile has a base URL, or false otherwise.
     */
    public boolean hasBaseUrl() {
        if (isFile) {
            throw new UnsupportedOperationException("can't get the base URL for a file");
        } else {
            // A leading space in location means ofUrl was given no base URL.
            return !location.startsWith(" ");
        }
    }

    /**
     * Returns the base-URL for the tile. Throws an exception if the tile doesn't have a base URL.
     */
    public String getBaseUrl() {
        if (isFile) {
            throw new UnsupportedOperationException("can't get the base URL for a file");
        } else if (!hasBaseUrl()) {
            throw new UnsupportedOperationException("no base URL available");
        } else {
            // Field 0 is everything before the first space.
            return SPACE_PATTERN.split(location, -1)[0];
        }
    }

    /**
     * Returns the tile's op.
     */
    public String getOp() {
        if (isFile) {
            throw new UnsupportedOperationException("can't get the op for a file");
        } else {
            // Field 1 is the text between the first and second space, so any space inside the op
            // cuts it short.
            return SPACE_PATTERN.split(location, -1)[1];
        }
    }

    /**
     * Returns the path to the tile's file. Throws an exception if the tile is not stored as a
     * local file.
     */
    public String getFilePath() {
        if (isFile) {
            return location;
        } else {
            throw new UnsupportedOperationException("can't get the file path for a URL");
        }
    }

    public @Nullable Timestamp getCallback() {
        return callback;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        }

        try {
            final Tile tile = (Tile)o;

            // Size, requestSize and callback are not compared, so tiles differing only in those
            // are equal; hashCode uses the same fields.
            return
                (this.isUser == tile.isUser) &&
                (this.isFile == tile.isFile) &&
                (this.type == tile.type) &&
                (this.version == tile.version) &&
                this.tileId.equals(tile.tileId) &&
                this.location.equals(tile.location);
        } catch (final ClassCastException ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 17;

        // 1231 and 1237 are the values Boolean.hashCode uses.
        hash = 37 * hash + (this.isUser ? 1231 : 1237);
        hash = 37 * hash + (this.isFile ? 1231 : 1237);
        hash = 37 * hash + this.type.hashCode();
        hash = 37 * hash + this.version;
        hash = 37 * hash + this.tileId.hashCode();
        hash = 37 * hash + this.location.hashCode();

        return hash;
    }

    @Override
    public String toString() {
        // For example "user_gsm_abc_12" for user GSM tile "abc" at version 12.
        return getName() + "_" + version;
    }
}
