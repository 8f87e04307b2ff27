package com.fenbetia.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilities for parsing XML documents using the DOM.
 */

public class XmlUtil
{
  private DocumentBuilder builder;
  
  /**
   * Constructs a new <code>XmlUtil</code> and prepares to parse a document.
   */
  
  public XmlUtil()
  {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // keep the parser from loading external entities and DTDs
      disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
      // Each feature is turned off on its own, so a parser lacking one still gets the others.
      disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
      disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
      builder = factory.newDocumentBuilder();
    } catch (Throwable t) {
      // Any failure, including a missing parser implementation, surfaces from the constructor as
      // an unchecked RuntimeException.
      throw new RuntimeException(t);
    }
  }
  
  private static void disableFeature(final DocumentBuilderFactory factory, final String feature)
  {
    try {
      // An unsupported feature is skipped without error.
      factory.setFeature(feature, false);
    } catch (ParserConfigurationException e) {
      // the parser does not support this feature
    }
  }
  
  /**
   * Escapes a string so it's properly escaped when used as attribute values.
   * 
   * @param in A string.
   * @return a properly escaped string.
   */
  
  public static String escapeXml( String in )
  {
    // A null input throws NullPointerException here.
    int length = in.length();
    int ix = 0;
    
    // Avoid buffer allocation if input is ok.
    
    while ( ix < length )
    {
      char c = in.charAt( ix );
      if ( c == '&' || c == '"' || c == '\'' || c == '<' || c == '>' )
      {
        // begin escape sequence
        break;
      }
      ix++;
    }
    
    // The same String instance is returned when nothing needs escaping.
    if ( ix == length )
    {
      // nothing to escape
      // early exit to avoid alloc
      return in;
    }
    
    StringBuffer buffer = new StringBuffer( length );
    // The scanned prefix needs no escaping and is copied as is. Example: "a<b" becomes "a&lt;b".
    buffer.append( in.toCharArray(), 0, ix );
    
    while ( ix < length )
    {
      // scan and escape each potentially(!) bad character
      
      char c = in.charAt( ix );
      
      switch ( c ) {
        case '&':
          buffer.append( "&amp;" );
          break;
        case '"':
          buffer.append( "&quot;" );
          break;
        case '\'':
          buffer.append( "&apos;" );
          break;
        case '<':
          buffer.append( "&lt;" );
          break;
        case '>':
          buffer.append( "&gt;" );
          break;
        
        default:
          buffer.append( c );
          // the non escape case
      }
      
      ix++;
    }
    
    return buffer.toString();
  }
  
  /**
   * Return true if this character may be allowed into a XML document.
   * <p>
   * This is to disallow/substitute characters that breaks strict XML parsers.
   * 
   * @param ch
   *          Integer that represents a Unicode character (use Character.codePointAt() to convert from String)
   * @return Whether this character can be used in an XML document
   */
  
  public static boolean isValidXmlChar(int ch)
  {
    // Allows tab, line feed, carriage return and code points from 0x20 up. It excludes other
    // control characters, surrogates 0xD800 to 0xDFFF, and 0xFFFE and 0xFFFF.
    return
      ch == 0x9 ||
      ch == 0xA ||
      ch == 0xD ||
      ( ch >= 0x20 && ch <= 0xD7FF ) ||
      ( ch >= 0xE000 && ch <= 0xFFFD ) ||
      ( ch >= 0x10000 && ch <= 0x10FFFF );
  }
  
  
  /**
   * Gets the value of a boolean attribute of an XML node.
   * 
   * @param node
   *          the node
   * @param attr
   *          the attribute to extract from the node
   * @return the value of the attribute in the node, as a Boolean, or null if the node has no
   *         such attribute.
   * 
   * @see #parseBoolean(String)
   */
  
  public static Boolean getBoolean(Node node, String attr)
  {
    return parseBoolean(getAttribute(node, attr));
  }
  
  
  public static String getChildText(final Element elem, final String tagName)
  {
    // getChildElement matches descendants at any depth, not only direct children.
    Node child = getChildElement( elem, tagName );
    if ( child == null )
    {
      return null;
    }
    
    NodeList nodes = child.getChildNodes();
    // Only an element with exactly one child node yields text. An empty element gives null, not an
    // empty string, and so does mixed content.
    if ( nodes == null || nodes.getLength() != 1 )
    {
      return null;
    }
    
    return nodes.item( 0 ).getNodeValue();
  }
  
  /**
   * Tests whether a longer text may be used in XML.
   * @return True if all characters are allowed
   */
  
  public static boolean isValidXmlText(final String str)
  {
    for (int i = 0; i < str.length();)
    {
      int codePoint = str.codePointAt(i);
      if ( !isValidXmlChar(codePoint) ) return false;
      i += Character.charCount(codePoint);
    }
    
    return true;
  }
  
  /**
   * Parses a string into a Boolean.
   * <p>
   * This method tries to interpret as many values as it can as booleans, so that it can parse
   * integer values as well as &quot;true&quot; or &quot;false&quot;. Any value that can't be
   * interpreted as a boolean or an integer is treated as the value <code>false</code>.
   * <p>
   * 
   * @param s
   *          the string to interpret
   * @return true if the string represents <code>true</code>, as a Boolean: any integer that is
   *         non-0, or the string &quot;true&quot; with any combination of capitalization. It also
   *         returns null if the string is null.
   */
  
  private static Boolean parseBoolean(String s)
  {
    if (s == null)
      return null;
    
    // Only "true" in any case passes here, so "false" falls through to the integer parse.
    if (Boolean.parseBoolean(s))
      return Boolean.TRUE;
    
    try {
      // "0" gives false and "2" gives true. "yes", or a number too big for an int, throws
      // NumberFormatException and gives false.
      int value = Integer.valueOf(s).intValue();
      return value != 0 ? Boolean.TRUE : Boolean.FALSE;
    } catch (NumberFormatException e) {
      return Boolean.FALSE;
    }
  }
  
  public static Integer getInteger(final Node node, final String attr)
  {
    String str = getAttribute(node, attr);
    // A present attribute that is not a number throws NumberFormatException rather than returning
    // null; the other numeric getters behave the same.
    return str == null ? null : Integer.valueOf(str);
  }
  
  public static String[] getChildTexts(final Element elem, final String tagName)
  {
    NodeList children = elem.getElementsByTagName( tagName );
    if ( children == null ) return null;
    int num = children.getLength();
    // No matches give null, not an empty array. Matches may lie at any depth.
    if ( num == 0 ) return null;
    
    String[] values = new String[num];
    
    for ( int ix = 0; ix < num; ix++ )
    {
      NodeList nodes = children.item( ix ).getChildNodes();
      // An element with no child nodes leaves a null entry; otherwise only its first child's value
      // is taken.
      if ( nodes != null && nodes.getLength() > 0 )
      {
        values[ix] = nodes.item( 0 ).getNodeValue();
      }
    }
    return values;
  }
  
  public static Integer getChildInteger(final Element elem, final String tagName)
  {
    String child = getChildText( elem, tagName );
    return child == null ? null : Integer.valueOf( child );
  }
  
  public static Long getLong(final Node node, final String attr)
  {
    String str = getAttribute( node, attr );
    return str == null ? null : Long.valueOf( str );
  }
  
  public static Double getChildDouble(final Element elem, final String tagName)
  {
    String child = getChildText( elem, tagName );
    return child == null ? null : Double.valueOf( child );
  }
  
  public static Float getFloat(final Node node, final String attr)
  {
    String str = getAttribute( node, attr );
    return str == null ? null : Float.valueOf( str );
  }
  
  public static Node getChildElement(final Element elem, final String tagName)
  {
    NodeList elems = elem.getElementsByTagName( tagName );
    // Zero or several matches both give null.
    if ( elems == null || elems.getLength() != 1 )
    {
      return null;
    }
    return elems.item( 0 );
  }
  
  public static String getChildAttribute(final Element elem, final String tagName, final String attr)
  {
    Node child = getChildElement( elem, tagName );
    if ( child == null )
    {
      return null;
    }
    else
    {
      return getAttribute( child, attr );
    }
  }
  
  public static String getAttribute(final Node node, final String attr)
  {
    // Nodes other than elements may have no attribute map. A missing attribute gives null, while
    // an empty one gives "".
    NamedNodeMap map = node.getAttributes();
    if ( map == null ) return null;
    Node item = map.getNamedItem( attr );
    if ( item == null ) return null;
    return item.getNodeValue();
  }
  
  /**
   * One DocumentBuilder serves every call on this instance and is not required to be thread-safe,
   * so parses are serialized.
   */
  public synchronized Document parse(final InputStream in)
    throws IOException, SAXException
  {
    return builder.parse( in );
  }
}
