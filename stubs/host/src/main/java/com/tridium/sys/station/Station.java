// Stand-in for the host framework (com.tridium.sys.station): the running station's save. saveSync
// writes the component tree to config.bog in the station home, as plain XML: one <p> element a
// property with its name (n), type spec (t), flags (f) and, for simple values, value (v);
// transient properties are left out.
package com.tridium.sys.station;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import javax.baja.job.BJob;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

/**
 * saveSync writes the tree to config.bog.tmp and then moves it over config.bog, holding one lock
 * so that saves never overlap. The file it writes is bare XML, whereas the framework's config.bog
 * is a zip archive that holds the XML.
 */
public final class Station
{
  private Station() {}

  public static void saveSync() { saveSync(null, 0); }

  /** Saves the station; a job given logs the save and reaches the progress given. */
  public static void saveSync(BJob job, int progress)
  {
    BStation station = Sys.getStation();
    if (station == null) throw new IllegalStateException("No station to save");
    if (job != null) job.log().message("Saving station");
    synchronized (LOCK)
    {
      File home = Sys.getStationHome();
      File tmp = new File(home, "config.bog.tmp");
      try
      {
        try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8))
        {
          w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
          w.write("<station t=\"" + esc(station.getType().toString()) + "\">\n");
          writeChildren(w, station, "  ");
          w.write("</station>\n");
        }
        Files.move(tmp.toPath(), new File(home, "config.bog").toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Cannot save station: " + e, e);
      }
    }
    log.info("Station saved");
    if (job != null) job.progress(progress);
  }

  private static void writeChildren(Writer w, BComplex parent, String indent)
    throws IOException
  {
    for (Property p : parent.getPropertiesArray())
    {
      int flags = parent.getFlags(p);
      BValue v = parent.get(p);
      if (v == null || (flags & Flags.TRANSIENT) != 0) continue;
      w.write(indent + "<p n=\"" + esc(p.getName()) + "\" t=\"" + esc(v.getType().toString()) + "\"");
      if (flags != 0) w.write(" f=\"" + Flags.encodeToString(flags) + "\"");
      if (v instanceof BSimple)
      {
        String s;
        try { s = ((BSimple)v).encodeToString(); }
        catch (IOException | RuntimeException e) { s = String.valueOf(v); }
        w.write(" v=\"" + esc(s) + "\"/>\n");
      }
      else if (v instanceof BComplex)
      {
        w.write(">\n");
        writeChildren(w, (BComplex)v, indent + "  ");
        w.write(indent + "</p>\n");
      }
      else
      {
        w.write("/>\n");
      }
    }
  }

  private static String esc(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\n': sb.append("&#10;"); break;
        case '\r': sb.append("&#13;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static final Object LOCK = new Object();
  private static final Logger log = Logger.getLogger("sys.station");
}
