// Stand-in for the host framework (javax.baja.backup): makes the station backup, a zip of the
// station home's files less the excluded files (name patterns with '*', separated by ';') and
// folders (file ords).
package javax.baja.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.file.FilePath;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Zips the station home into a stream, going through folders depth first. It skips names that
 * match the ';'-separated patterns, where each piece is quoted literally and '*' becomes '.*', so
 * "*.bak" matches "a.bak" but not "a.bak1". It also skips folders named by file ords. A job that
 * is no longer alive stops the zip with InterruptedException.
 */
public class BBackupService
  extends BAbstractService
{
  public BBackupService() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupService.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public String getExcludeFiles() { return excludeFiles; }
  public void setExcludeFiles(String v) { excludeFiles = v == null ? "" : v; }
  public BOrdList getExcludeDirectories() { return excludeDirectories; }
  public void setExcludeDirectories(BOrdList v) { excludeDirectories = v; }

  /**
   * Writes the zip of the station home to out; the job (if any) gets a heartbeat for each file and
   * a job no longer alive stops the zip. The stream is closed only when close is true.
   */
  public void zip(BJob job, OutputStream out, boolean close, Context cx)
    throws IOException, InterruptedException
  {
    File home = Sys.getStationHome().getCanonicalFile();
    List<Pattern> patterns = filePatterns();
    List<File> dirs = excludedDirs();
    ZipOutputStream zip = new ZipOutputStream(out);
    int[] count = new int[1];
    add(zip, home, "", patterns, dirs, job, count);
    if (close) zip.close(); else zip.finish();
    if (job != null) job.log().message("Backup: " + count[0] + " files");
  }

  private void add(ZipOutputStream zip, File dir, String prefix, List<Pattern> patterns, List<File> dirs, BJob job, int[] count)
    throws IOException, InterruptedException
  {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files)
    {
      if (excluded(f.getName(), patterns)) continue;
      if (f.isDirectory())
      {
        if (dirs.contains(f.getCanonicalFile())) continue;
        add(zip, f, prefix + f.getName() + "/", patterns, dirs, job, count);
        continue;
      }
      if (job != null)
      {
        if (!job.isAlive()) throw new InterruptedException("Backup job is no longer alive");
        job.heartbeat();
      }
      zip.putNextEntry(new ZipEntry(prefix + f.getName()));
      try (InputStream in = new FileInputStream(f))
      {
        in.transferTo(zip);
      }
      zip.closeEntry();
      count[0]++;
    }
  }

  private static boolean excluded(String name, List<Pattern> patterns)
  {
    for (Pattern p : patterns) if (p.matcher(name).matches()) return true;
    return false;
  }

  private List<Pattern> filePatterns()
  {
    List<Pattern> out = new ArrayList<>();
    for (String s : excludeFiles.split(";"))
    {
      s = s.trim();
      if (s.isEmpty()) continue;
      String[] parts = s.split("\\*", -1);
      StringBuilder re = new StringBuilder();
      for (int i = 0; i < parts.length; i++)
      {
        if (i > 0) re.append(".*");
        re.append(Pattern.quote(parts[i]));
      }
      out.add(Pattern.compile(re.toString()));
    }
    return out;
  }

  private List<File> excludedDirs()
    throws IOException
  {
    List<File> out = new ArrayList<>();
    if (excludeDirectories == null) return out;
    for (BOrd ord : excludeDirectories.toArray())
    {
      OrdQuery[] q = ord.parse();
      OrdQuery last = q[q.length - 1];
      if (last.getScheme().equals("file")) out.add(new FilePath(last.getBody()).toLocalFile().getCanonicalFile());
    }
    return out;
  }

  private String excludeFiles = "";
  private BOrdList excludeDirectories;
}
