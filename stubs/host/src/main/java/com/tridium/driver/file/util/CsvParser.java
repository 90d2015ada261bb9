// Stand-in for the host framework (com.tridium.driver.file.util): reads CSV text (RFC 4180:
// fields in double quotes may hold commas, line breaks and "" for a quote).
package com.tridium.driver.file.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CsvParser
{
  public CsvParser(BufferedReader in) { this.in = in; }

  /** Every record of the text, each an array of its fields. */
  public String[][] parseAll()
    throws IOException
  {
    List<String[]> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    int c;
    while ((c = in.read()) != -1)
    {
      any = true;
      if (quoted)
      {
        if (c == '"')
        {
          in.mark(1);
          int n = in.read();
          if (n == '"') field.append('"');
          else
          {
            quoted = false;
            if (n != -1) in.reset();
          }
        }
        else field.append((char)c);
      }
      else if (c == '"') quoted = true;
      else if (c == ',')
      {
        row.add(field.toString());
        field.setLength(0);
      }
      else if (c == '\r' || c == '\n')
      {
        if (c == '\r')
        {
          in.mark(1);
          if (in.read() != '\n') in.reset();
        }
        row.add(field.toString());
        field.setLength(0);
        rows.add(row.toArray(new String[0]));
        row.clear();
        any = false;
      }
      else field.append((char)c);
    }
    if (any)
    {
      row.add(field.toString());
      rows.add(row.toArray(new String[0]));
    }
    return rows.toArray(new String[0][]);
  }

  private final BufferedReader in;
}
