package com.melrelix.core;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Holds methods for retrieving sizes written using a unit, such as 10k or 12GB.
 */
public class SizeUtils {

/**
 * Defines the available size units.
 */
public enum Unit {
  B(1L, "B"),                    // Bytes
  K(1024L, "K"),                 // Kilobytes
  M(1048576L, "M"),              // Megabytes
  G(1073741824L, "G"),           // Gigabytes
  T(1099511627776L, "T"),        // Terabytes
  P(1125899906842624L, "P");     // Petabytes

  public static final Unit MiB = M;  // Mebibytes, as Kubernetes names the M unit

  /**
   * Accepts an unsigned number with an optional fraction, then an optional unit letter optionally
   * followed by B. Group 4 holds the letter. Signs, spaces and other suffixes fail the match.
   */
  private static java.util.regex.Pattern
    regex = java.util.regex.Pattern.compile("^([0-9]+(\\.[0-9]+)?)(([BKMGTP])B?)?$");
  private static Map<String, Unit>
    units = null;

  private String
   unit;
  private long
    bytes;


  /**
   * Defines a size unit with the number of bytes.
   *
   * @param bytes The number of bytes in the unit.
   * @param unit The unit symbol, in uppercase.
   */
  private Unit(long bytes, String unit) {
    this.bytes = bytes;
    this.unit = unit;
  }


  /**
   * Gets a value expressed in this unit, by providing a value against the unit such as <code>10.2mb</code> or
   * <code>12.1</code>.
   *
   * @param value The number to the unit, such as <code>1.2k</code>.
   * @param defaultUnit The default unit to use if one was not provided in value.
   *
   * @return The size represented by value, converted into this unit.
   *
   * @throws NumberFormatException If the value could not be converted into a size.
   */
  public double getSize(String value, Unit defaultUnit) {
    // Upper-casing lets '10kb' and '10KB' both match.
    Matcher m = regex.matcher(value.toUpperCase());
    if (!m.matches()) {
      throw new NumberFormatException();
    }
    Unit u = defaultUnit;
    String s = m.group(4);
    if (s != null) {
      u = getUnit(s);
    }
    // The size is converted through bytes. M.getSize("1536K", B) gives 1536 * 1024 / 1048576 =
    // 1.5.
    return (Double.parseDouble(m.group(1)) * u.bytes) / bytes;
  }


  /**
   * Gets the unit represented by a unit symbol.
   *
   * @param unit The unit symbol.
   *
   * @return The unit.
   */
  private static Unit getUnit(String unit) {
    // The symbol table is built on first use.
    if (units == null) {
      units = new HashMap<String, SizeUtils.Unit>();
      for (Unit u : Unit.values()) {
        units.put(u.unit, u);
      }
    }
    return units.get(unit);
  }

}

}
