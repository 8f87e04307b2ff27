package com.fenbetia.util;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions related to handling locations.
 */

public class TileUtils
{
  private static final double DEGREES_TO_RADIANS = 0.017453292519943295;
  private static final double RADIANS_TO_DEGREES = 57.29577951308232;
  
  /**
   * Radius of the Earth used for distances, in meters.
   */
  
  private static final double EARTH_RADIUS = 6.3728E06;
  
  /**
   * Computes the radius of the circle of latitude at a single latitude.
   * 
   * @param lat
   *          the latitude in decimal degrees
   * @return the radius at that latitude, in meters
   */

  public static double latitudeRadius(double lat)
  {
    // At latitude 60 this is 0.5 * 6,372,800 = 3,186,400 m.
    return Math.cos(lat * DEGREES_TO_RADIANS) * EARTH_RADIUS;
  }

  /**
   * Compute the Great Circle Distance between two lat/long locations.
   * @param lat1 the first lat in decimal degrees
   * @param lng1 the first long in decimal degrees
   * @param lat2 the second lat in decimal degrees
   * @param lng2 the second long in decimal degrees
   * @return the great circle distance in meters
   */
  
  public static double greatCircleDistance(double lat1, double lng1,
                                           double lat2, double lng2)
  {
    // Early exit test
    
    if ( lat1 == lat2 && lng1 == lng2 )
    {
      // Identical points return exactly 0 rather than whatever acos gives for a sum rounded near
      // 1.
      return 0;
    }
    
    // No special treatment for +/-180 degrees necessary.
    
    lat1 *= DEGREES_TO_RADIANS;
    lng1 *= DEGREES_TO_RADIANS;
    lat2 *= DEGREES_TO_RADIANS;
    lng2 *= DEGREES_TO_RADIANS;
    
    // This is the spherical law of cosines. Rounding can push the cosine sum just outside [-1, 1],
    // where acos returns NaN, so it is clamped first.
    double distance = Math.acos( MathUtil.clamp( Math.sin( lat1 ) * Math.sin( lat2 ) + 
                                                 Math.cos( lat1 ) * Math.cos( lat2 ) * Math.cos( lng1 - lng2 ),
                                                 -1, 1 ) ) * EARTH_RADIUS;
    
    assert !Double.isInfinite( distance );
    assert !Double.isNaN( distance );
    
    return distance;
  }

  /**
   * Converts a longitude between the normal range [-180.0,180.0] and the range [0,360).
   * 
   * @param lon
   *          The longitude
   * @param wrapped
   *          if true, values above 180.0 are moved into the normal range; otherwise negative
   *          values are moved into [0,360)
   * @return the converted longitude
   */

  public static double wrapLongitude(final double lon, final boolean wrapped)
  {
    return wrapDegrees( lon, wrapped );
  }
  
  /**
   * Computes the great circle distance between two {@link Location} objects.
   * 
   * @param from
   *          the first point
   * @param to
   *          the second point
   * @return the distance between the two points in meters.
   */
  
  public static double greatCircleDistance(final Location from, final Location to)
  {
    return greatCircleDistance( from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude() );
  }
  
  /**
   * Given a latitude, longitude and a tile level, returns a 64 bit tile key which uniquely
   * identifies the tile of this level which contains the lat/long.
   * <p>
   * The latitude and longitude are shifted by 90 and 180 to make them positive. The whole
   * degrees give the cell index (latitude * 360 + longitude), which is stored above the lowest
   * level * 4 bits. The fractional parts, scaled to 4^level steps, are interleaved into the low
   * bits.
   * 
   * @param lat
   *          The latitude in range [-90.0, 90.0]
   * @param lon
   *          The longitude in range [-180.0, 180.0]
   * @param level
   *          The tile level in the range [0,12]. 2^(2*level) will be the number of tile steps in
   *          1 degree.
   * @return a tile key as described above
   */

  public static long tileKey( final double lat, final double lon, final int level )
  {
    // Example at level 1 for lat 0.5, lon 0.25: the shifted values are 90.5 and 180.25. The whole
    // cell is 90 * 360 + 180 = 32580. The fractions scaled by 4 give lat 2 and lon 1, which
    // interleave to 9. The key is (32580 << 4) | 9 = 0x7F449.
    assert level <= 12;

    // normalize latitude and longitude to positive values
    double nLatG = lat + 90.0;
    double nLngG = lon + 180.0;

    // split into degrees whole and fraction parts
    int    wLatG = (int)Math.floor( nLatG );
    int    wLngG = (int)Math.floor( nLngG );
    double fLatG = nLatG - Math.floor( nLatG );
    double fLngG = nLngG - Math.floor( nLngG );

    // scale the fractional values to 4^level steps and clamp them into that range

    int scale = (1 << (level << 1));
    // Bounds [0, scale - 1] keep a tile index inside its degree cell; at level 2 the scale is 16,
    // so indexes run 0 to 15.
    double[] bounds = new double[] { 0.0, scale - 1 };
    int nLatT = (int)MathUtil.clamp( fLatG * scale, bounds );
    int nLngT = (int)MathUtil.clamp( fLngG * scale, bounds );

    // compute the key: whole-degree cell in the high bits, interleaved fractions in the low bits
    return ((long)(wLatG * 360 + wLngG) << (level << 2)) | interleaveCoords(new int[] { nLngT, nLatT }, 64);
  }
  
  /**
   * Interleaves two values in pairs of bits. The resulting long has bits 0,1,4,5,8,9,12,13,16...
   * set from <code>x</code>, and bits 2,3,6,7,10,11,14,15,18... set from <code>y</code>.
   *
   * @param x
   *          the X coordinate
   * @param y
   *          the Y coordinate
   * @param length
   *          the total number of bits in the key (must be an even number)
   * @return a tile key
   */
  
  private static long interleaveBits(int x, int y, int length)
  {
    assert ( length % 2 ) == 0;
    
    // Inputs are widened to long so that shifts past bit 31 do not wrap as int shifts would.
    long result = 0, mask = 3, a = x, b = y;
    
    // Each pass places two bits of x and two of y, and i grows by 2 per pass until length / 2,
    // giving length / 4 passes. So 64 covers 32 bits of each input and 16 covers 8. Example: x =
    // 1, y = 2 gives 1 | (2 << 2) = 9.
    for( int i = 0; i < length / 2; )
    {
      result |= (a & mask) << i;
      i += 2;
      result |= (b & mask) << i;
      mask <<= 2;
    }
    
    return result;
  }

  /**
   * Given a long tile key and current and target tile level values, regenerate the tile key
   * for the new tile level representation.
   *
   * @param key
   *          the key to rescale
   * @param level
   *          the level of the input key
   * @param newLevel
   *          the level of the output key
   * @return the key at the new level
   */

  public static long rescaleKey(final long key, final int level, final int newLevel)
  {
    assert level    <= 12;
    assert newLevel <= 12;

    if (level != newLevel)
    {
      // Each level is 4 key bits. Going up appends zero tile bits, which is the lower-left
      // subtile; going down drops the finest bits. Example: 0x7F449 from level 1 to 0 gives
      // 0x7F44, and to level 2 gives 0x7F4490.
      int shiftAmount = (Math.abs(newLevel - level) * 4);

      return (level < newLevel) ?
        key <<  shiftAmount :
        key >>> shiftAmount;
    }

    return key;
  }

  /**
   * Moves a cell index in a grid of ranges[0] x ranges[1] cells by the given offsets, wrapping
   * around in the first dimension.
   *
   * @return the new cell index, or -1 if the second dimension goes out of range
   */
  private static long wrapIndex(long index, int[] offsets, int[] ranges)
  {
    assert index <     ranges[0]*ranges[1];
    assert (       ranges[0]*ranges[1] <
                  (1<<16) - 1);
    assert ranges[0] <=  Short.MAX_VALUE;
    assert ranges[1] <=  Short.MAX_VALUE;

    // split the index into its two components and work on them in place

    long[] info = new long[] { index % ranges[0],
                               index / ranges[0]  };

    // offset
    for (int i = 0; i < 2; i++) {
      info[i] = info[i] + offsets[i];
    }

    // Go bust for values out of ranges (the poles are not wrapped)

    if (info[1] < 0 ||
        info[1] >= ranges[1])
    {
      // A row outside [0, ranges[1]) has no cell, and only the column wraps; -1 tells the caller
      // to skip.
      return -1;
    }

    // wrap; adding the range once more keeps negative offsets positive
    info[0] %= ranges[0];
    // Java's % keeps the dividend's sign, so column -1 with range 360 becomes -1, then 359, then
    // stays 359.
    info[0] += ranges[0];
    info[0] %= ranges[0];

    return info[1] * ranges[0] + info[0];
  }

  private static long interleaveCoords(final int[] coords, final int length)
  {
    assert coords.length == 2;
    
    return interleaveBits( coords[0], coords[1], length );
  }
  
  /**
   * Returns a tile key, given a String representation of the hex value.
   *
   * @param key
   *          the tile key in string form
   * @return a Pair containing the long key parsed from a String, and the level of the key, or
   *         null if the string is not a valid hex number
   */

  public static Pair parseTileKey(final String key)
  {
    assert key.length() >= 4;

    try {
      // The level is the digit count minus 4, the inverse of formatTileKey: "7F449" gives
      // (0x7F449, 1). Non-hex text, or a value too large for a signed long, gives null.
      return Pair.of( Long.parseLong( key, 16 ), key.length() - 4 );
    }
    catch ( final NumberFormatException e ) {
      return null;
    }
  }

  /**
   * Convenience function that delivers a tile's (bottom,left)'s location.
   * 
   * @param key the tile key prefix, including level information
   * @param level the level of the key, in the range [0,12]
   */

  public static Location tileBounds(final long key, final int level)
  {
    // This is checked even without assertions, because the level sets the shift widths below.
    if ( level < 0 || level > 12 ) throw new IllegalArgumentException( "level must be in range 0 to 12" );

    // get level as last nibble
    int offset = (level << 2);

    // get indexes from key tail
    final long ixeg = (key  >>> offset);

    // shift back, and extract way out on the end
    final int[] ixts = unpackCoords( key & ( (1L << offset) - 1), offset) ;

    // The cell index is lat * 360 + lon, so 32580 splits into lon 180 and lat 90.
    long curGLon = ixeg % 360;
    long curGLat = ixeg / 360;

    double nLatG = (double)curGLat;
    double nLngG = (double)curGLon;

    // shift tile indexes by computed fractional offset
    nLngG += (double)ixts[0] / (1 << (level << 1));
    // For 0x7F449 at level 1, the tail 9 unpacks to lon step 1 and lat step 2. That gives 180.25
    // and 90.5, which shift back to lat 0.5, lon 0.25, the tile's lower-left corner.
    nLatG += (double)ixts[1] / (1 << (level << 1));

    // take us back to -90.0 to +90.0, and -180.0 to +180.0,
    // and then clamp each.
    nLatG = MathUtil.clamp( nLatG - 90.0, -90.0, 90.0 );
    nLngG = MathUtil.clamp( nLngG - 180.0, -180.0, 180.0 );

    return new Location( nLatG, nLngG );
  }
  
  /**
   * Computes the speed from one {@link Location} to another.
   * 
   * @param from
   *          the start position
   * @param to
   *          the end position
   * @param milliseconds
   *          the time difference from one position to the other in milliseconds
   * @return the speed in meters/second, or null if <code>milliseconds == 0</code>.
   */
  
  public static Double speed(final Location from, final Location to, final long milliseconds)
  {
    double seconds = milliseconds / 1000.0;
    
    assert seconds >= 0.0;
    
    // Zero elapsed time returns null instead of dividing. Dividing by 1000.0 keeps fractions, so
    // 500 ms is 0.5 s.
    if ( seconds == 0.0 ) {
      return null;
    }
    
    return greatCircleDistance( from, to ) / seconds;
  }
  
  /**
   * Converts a List of longitudes to a consistent form. If more than half of the longitudes
   * match the form tested by <code>wrapped</code>, all of them are converted.
   * 
   * @param values
   *          the list of longitudes
   * @param wrapped
   *          selects which form is tested and converted
   */
  
  public static void wrapAll( final List values, final boolean wrapped )
  {
    int num_wrapped = 0;
    for ( Double val : (List<Double>)values )
    {
      if ( TileUtils.isWrapped( val, wrapped ) )
      {
        num_wrapped++;
      }
    }
    
    // A strict majority is needed: with 4 values, 3 must match. A 2 to 2 tie or an empty list
    // changes nothing. The list must hold Doubles and support set.
    if ( num_wrapped > values.size() / 2 )
    {
      int ix = 0;
      for ( Double val : (List<Double>)values )
      {
        values.set( ix++, TileUtils.wrapLongitude( val, wrapped ) );
      }
    }
  }
  
  /**
   * If necessary, moves a value into the allowed range for the wrapping type.
   * 
   * @param n
   *          either a latitude or a longitude
   * @param wrapped
   *          if true, values above 180.0 are reduced by 360.0, otherwise negative values are
   *          increased by 360.0
   * @return the converted value
   */
  
  private static double wrapDegrees( final double n, final boolean wrapped )
  {
    // Example: wrapped maps 190 to -170, unwrapped maps -10 to 350, and 180 is kept in both.
    return wrapped ? ( n > 180.0 ? n - 360.0 : n ) : ( n < 0.0 ? n + 360.0 : n );
  }
  
  /**
   * Returns whether a value is in &quot;wrapped&quot; form.
   * 
   * @param n
   *          either a latitude or longitude, in wrapped or unwrapped form
   * @param wrapped
   *          if true, use wrapped form in ambiguous cases
   * @return true if the value is in &quot;wrapped&quot; form.
   */
  
  private static boolean isWrapped( final double n, final boolean wrapped )
  {
    return wrapped ? ( n < 90.0 || n > 270.0 ) : ( n < -90.0 || n > 90.0 );
  }
  
  /**
   * Computes the bearing or azimuth to go from the second position to the first along a Great
   * Circle route.
   * 
   * @param lat1 the first latitude in decimal degrees
   * @param long1 the first longitude in decimal degrees
   * @param lat2 the second latitude in decimal degrees
   * @param long2 the second longitude in decimal degrees
   * 
   * @return the bearing in degrees, or null if it is undefined.
   */
  
  public static Double bearing(double lat1, double long1, double lat2, double long2)
  {
    double y, x;
    
    lat1 *= DEGREES_TO_RADIANS;
    lat2 *= DEGREES_TO_RADIANS;
    
    double dlong = long1 * DEGREES_TO_RADIANS - long2 * DEGREES_TO_RADIANS;
    
    y = Math.sin(dlong) * Math.cos(lat1);
    x = Math.cos(lat2) * Math.sin(lat1) - Math.sin(lat2) * Math.cos(lat1) * Math.cos(dlong);
    // Both terms are zero when the points coincide, so there is no direction and null is returned.
    // Otherwise atan2 gives degrees in (-180, 180].
    if (y == 0.0 && x == 0.0)
    {
      return null;
    }
    else
    {
      return (Math.atan2(y, x) * RADIANS_TO_DEGREES);
    }
  }
  
  /**
   * Computes the bearing or azimuth to go from the second position to the first along a Great
   * Circle route.
   * 
   * @param loc1 the first location
   * @param loc2 the second location
   * 
   * @return the bearing in degrees, or null if it is undefined.
   */
  
  public static Double bearing(Location loc1, Location loc2)
  {
    return bearing( loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude() );
  }
  
  
  
  
  
  
  
  
  /**
   * Creates a tile key string representation from a 64-bit long value using the
   * prescribed number of digits needed for a specific level.
   * 
   * @param gapsTileKey Combined latitude and longitude tile key
   * @param level Tile level
   * @return String representation of the tile key
   */
  public static String formatTileKey(final long gapsTileKey, final int level)
  {
    assert level <= 12;
    // The result is zero-padded uppercase hex, level + 4 digits wide, which parseTileKey reads
    // back as the level. Level 1 key 0x7F449 gives "7F449"; level 0 key 0x44 gives "0044".
    return String.format("%0" + String.valueOf((level + 4)) + "X", gapsTileKey);
  }

  /**
   * Steps taken around a tile when walking outwards ring by ring: the first index is the ring
   * parity, the second the direction, the third the x/y component.
   */

  private static int[][][] NEIGHBOR_BOZOS = new int[][][] {
    { { -1,  0 },
      {  0, -1 } },
    { {  1,  0 },
      {  0,  1 } } };
  
  /**
   * Computes the neighbors of an indicated tile in a tiling system, walking outwards from the
   * tile in a spiral of growing rings.
   * 
   * @param gapsTileKey the GAPS tile identifier
   * @param level the level
   * @param desiredNum the desired number of neighbors
   * @return a list of keys of the neighboring tiles
   */

  public static List neighborKeys(final long gapsTileKey, final int level, final int desiredNum)
  {
    assert level <= 4;
    
    // Tile bits are unpacked and repacked in 16 bits, 8 per coordinate, which at 2 bits per level
    // reaches only level 4. Without assertions, a higher level logs and returns an empty list.
    if (level > 4)
    {
      Logger.forClass(TileUtils.class).error("can't calculate neighbors for tile level higher than 4");
      return new ArrayList();
    }
    
    // extract levels, and extrapolate bitmask from levels.

    final int  levelsNum   = (level << 2);
    // Each coordinate has 2 bits per level. The mask picks the tile inside a degree, and
    // levelsIncr is the number of tiles per degree cell, 16 at level 1.
    final int  levelsNew   = (level << 1);
    final int  levelsMask  = (1 << levelsNew) - 1;
    final int  levelsIncr  = (1 << levelsNum);

    // split into the whole-degree cell and the tile bits inside it

    final long gapsIxeg = (gapsTileKey >>> levelsNum);
    final long gapsIxts = (gapsTileKey &  (levelsIncr-1) );

    // map offsets (current levels encoded within ixts)
    final int[] coords = unpackCoords( gapsIxts, 16 ) ;

    // tile maxima (for wrapping)
    final int[] ranges = new int[] { 360, 180 };

    // the requested count and the cell index must fit the number of available tiles

    if (Assertions.isEnabled())
    {
      final long cells = ranges[0] * ranges[1];
      assert desiredNum < levelsIncr * cells;
      assert gapsTileKey >> levelsNum < cells;
    }

    final List bozos = new ArrayList( desiredNum );
    
    // This return is required: the count is checked only after an add, so 0 would never be matched
    // and the walk would not end. A negative count has already failed in the ArrayList
    // constructor.
    if ( desiredNum == 0 )
    {
      return bozos;
    }
    
    long bozoKey;

    // the current position of the walk
    final int[] tile = new int[] { coords[0], coords[1] };

    // offset-tracking
    int ixn = 0, ring = 1;

    // continually walk new rings until desiredNum neighbors are collected

    while ( true )
    {
      // The walk is a square spiral: ring 1 steps +x once and +y once, ring 2 steps -x twice and
      // -y twice, ring 3 steps +x and +y three times, and no tile is visited twice. From (0,0) the
      // first eight steps cover the surrounding ring, and the start tile itself is never added.
      for ( ixn = 0; ixn < 2; ixn++ )
      {
        // on a particular ring, step in one direction as many times as the ring number
        for ( int move = 0; move < ring; move++ )
        {
          int ring_idx = ring & 1;
          final int[] tileOffsets = new int[2];
          final int[] tileCoords = new int[2];

          for (int i = 0; i < 2; i++)
          {
            tile[i] = tile[i] + NEIGHBOR_BOZOS[ring_idx][ ixn ][i];

            // Positions may run past a degree in either direction. Masking gives the tile inside
            // the degree and the arithmetic shift gives the degree offset. At level 1, x = -1
            // becomes tile 3 one degree west, and x = 4 becomes tile 0 one degree east.
            tileCoords[i] = tile[i] & levelsMask;
            tileOffsets[i] = tile[i] >> levelsNew;
          }

          // apply the whole-degree offsets to the cell index
          bozoKey =  wrapIndex( gapsIxeg, tileOffsets, ranges  );

          // iff, the value itself is valid.
          if ( bozoKey >= 0 )
          {
            // collect candidate.
            bozos.add( ( bozoKey << levelsNum ) | interleaveCoords(tileCoords, 16) );

            if ( bozos.size() == desiredNum )
            {
              return bozos;
            }
          }
        }
      }

      // Tiles past the poles are skipped, so further rings are walked until desiredNum keys are
      // found.
      ring++;
    }
  }
  
  /**
   * Returns the tile's own key string first, then numNeighbors - 1 neighbor strings at the same
   * level; numNeighbors 1 gives just the tile.
   */
  public static List tileWithNeighbors( final long gapsTileKey, final int level, final int numNeighbors )
  {
    assert numNeighbors > 0;
    
    List neighbors = neighborKeys( gapsTileKey, level, numNeighbors - 1 );
    
    List strings = new ArrayList( numNeighbors );
    strings.add( formatTileKey( gapsTileKey, level ) );
    
    for ( Long neighbor : (List<Long>)neighbors )
    {
      strings.add( formatTileKey( neighbor, level ) );
    }
    
    return strings;
  }
  
  /**
   * This is the inverse of interleaveBits over a key of the given bit count, taking bits / 4
   * passes; 9 with 4 bits gives {1, 2}.
   */
  private static int[] unpackCoords(final long key, final int bits) {
    int[] coords = new int[] { 0, 0 };
    long mask = 0x3;

    for( int j = 0; j < bits / 2; mask <<= 2 )
    {
      coords[0] |= (key >>> j) & mask;
      j += 2;
      coords[1] |= (key >>> j) & mask;
    }

    return coords;
  }
}
