/*
 * Parses a WKT POLYGON or MULTIPOLYGON string into an S2Polygon by recursive descent over
 * StreamTokenizer tokens. parseShape reads the type word, and nested bracket levels then map to
 * loop lists, loops and vertices. Each level reads an opener, then items separated by commas,
 * until a closer. Every loop must repeat its first vertex at the end; that duplicate is dropped
 * and the loop is normalized before S2 builds the polygon. Empty forms and any unexpected token
 * raise IOException.
 */
package com.fenbetia.wps.geofence;

import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2Loop;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WktParser {
  private final StreamTokenizer tokenizer;

  public WktParser(String wkt) {
    this.tokenizer = new StreamTokenizer(new StringReader(wkt));
    // Lower-casing lets POLYGON, Polygon and polygon all match the lower-case checks.
    this.tokenizer.lowerCaseMode(true);
  }

  public static S2Polygon parse(String wkt) throws IOException {
    return new WktParser(wkt).parseShape();
  }

  private S2Polygon parseMultiPolygon() throws IOException {
    if (readOpenerOrEmpty() == Token.EMPTY) {
      throw new IOException("empty multipolygons are not supported");
    }
    List<S2Loop> loops = new ArrayList<>();
    // readCommaOrCloser throws on any other token, so looping until CLOSER means every later pass
    // follows a comma.
    do {
      // Loops from all member polygons go into one list, and S2Polygon is built from all of them
      // at once.
      loops.addAll(parseLoops());
    } while (readCommaOrCloser() != Token.CLOSER);
    return new S2Polygon(loops);
  }

  private S2Polygon parsePolygon() throws IOException {
    return new S2Polygon(parseLoops());
  }

  private List<S2Loop> parseLoops() throws IOException {
    if (readOpenerOrEmpty() == Token.EMPTY) {
      throw new IOException("empty loop lists are not supported");
    }
    List<S2Loop> list = new ArrayList<>();
    do {
      list.add(parseLoop());
    } while (readCommaOrCloser() == Token.COMMA);
    return list;
  }

  private S2Loop parseLoop() throws IOException {
    if (readOpenerOrEmpty() == Token.EMPTY) {
      throw new IOException("empty loops are not supported");
    }
    List<S2Point> vertices = new LinkedList<>();
    do {
      vertices.add(parseVertex());
    } while (readCommaOrCloser() == Token.COMMA);
    // In WKT a ring is a sequence of vertices that contains the first
    // vertex twice.  In S2 a ring is a sequence of vertices that is
    // implicitly closed.
    int lastVertexIndex = vertices.size() - 1;
    // The count includes the repeated end vertex, so (0 0, 1 0, 1 1, 0 0) has index 3, passes and
    // yields a triangle, while three points fail.
    if (lastVertexIndex < 3) {
      throw new IOException("too few vertices in a loop");
    }
    // Compares the converted S2Points, so the first and last coordinate pairs must convert to
    // equal points.
    if (!vertices.get(lastVertexIndex).equals(vertices.get(0))) {
      throw new IOException("only closed loops are supported");
    }
    // An int argument selects List.remove(int), which removes by position rather than by value.
    vertices.remove(lastVertexIndex); // get rid of the duplicate end vertex

    // Normalize each loop so that it encloses the smaller of the two regions.
    S2Loop loop = new S2Loop(vertices);
    loop.normalize();
    return loop;
  }

  private Token readOpenerOrEmpty() throws IOException {
    switch (tokenizer.nextToken()) {
      case StreamTokenizer.TT_WORD:
        // words are lower-cased by the tokenizer
        if (tokenizer.sval.equals("empty")) {
          return Token.EMPTY;
        }
        break;
      // StreamTokenizer returns '(' as its own character code, since by default it is neither a
      // word nor a number character.
      case '(':
        return Token.OPENER;
    }
    // Reached for numbers, words other than empty, and any other character.
    throw new IOException("left bracket or empty expected");
  }

  private Token readCommaOrCloser() throws IOException {
    switch (tokenizer.nextToken()) {
      case ',':
        return Token.COMMA;
      case ')':
        return Token.CLOSER;
      default:
        throw new IOException("comma or right bracket expected");
    }
  }

  private S2Point parseVertex() throws IOException {
    // WKT gives x then y, so the first number is the longitude.
    double lngDegrees = parseNumber();
    double latDegrees = parseNumber();
    // S2LatLng.fromDegrees takes latitude first, hence the swapped order.
    return S2LatLng.fromDegrees(latDegrees, lngDegrees).toPoint();
  }

  private double parseNumber() throws IOException {
    if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER) {
      throw new IOException("number expected");
    }
    return tokenizer.nval;
  }

  private String parseText() throws IOException {
    if (tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
      throw new IOException("text expected");
    }
    return tokenizer.sval;
  }

  public S2Polygon parseShape() throws IOException {
    String shapeType = parseText();
    // shapeType is already lower-cased, so POLYGON in the input matches here.
    if (shapeType.equals("polygon")) {
      return parsePolygon();
    } else if (shapeType.equals("multipolygon")) {
      return parseMultiPolygon();
    }
    throw new IOException("shape type must be POLYGON or MULTIPOLYGON");
  }
}
