package lv.cert;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lv.app.App;
import lv.app.Viewer;
import lv.asn1.ASN1Container;
import lv.asn1.ASN1Print;
import lv.asn1.An;
import lv.asn1.PEMRes;
import lv.log.Log;
import lv.utils.FileUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * File wrapper, knows what to do with ASN.1 files.
 */
public class SecurityFile {

  private Viewer  viewer     = null;
  private File    f          = null;
  private String  suffix     = null; //file suffix
  /**
   * Codes match FileUtils.pemOrDER. Any other value means the file was not loaded.
   */
  private int     format     = 0;    //1 binary, 2 PEM
  private PEMRes  pemRes     = null; //if it is a PEM file, the structure description
  /**
   * Set to false when the chooser is cancelled or reading fails. Callers check isOK before using
   * the data.
   */
  private boolean ok         = true;
  private String  msg        = null;
  private int     x509Count  = 0;    //number of x509s found during asn1 decoding
  private int     keyCount   = 0;    //number of keys found during asn1 decoding

  private List<byte[]>         bytes      = new ArrayList<>();  //parsed from file
  private List<ASN1Container>  containers = new ArrayList<>();
  /**
   * For PEM files, one entry per block in the same order as bytes. For binary files it stays
   * empty.
   */
  private List<Integer>        types      = new ArrayList<>();  //PEM types

  public SecurityFile(Viewer viewer, String fn, String title, int filter) {

    this.viewer = viewer;
    load(fn,title,filter);
  }

  private void load(String fn, String title, int filter) {

    //no file name given, let the user choose a file
    if (fn == null) {

      String t = title;
      if (t == null) t = Translate.get("Load Security File");
      // The chosen directory is kept in cert.dir so the next chooser opens there.
      f = StdUtils.chooseFile(viewer, App.appProps.getProperty("cert.dir"), t, filter,true);
      // Cancelled chooser: not OK, and msg stays null.
      if (f == null) {
        ok = false;
        return;
      }
      App.appProps.setProperty("cert.dir",f.getParent());
    }
    else {
      //use the given file name
      f = new File(fn);
    }

    //get the suffix if present
    suffix = FileUtils.getFileSuffix(f);

    format = FileUtils.pemOrDER(f);

    //BINARY
    if (format == 1) {

      byte[] b = FileUtils.readBinaryFile(f);
      bytes.add(b);
    }

    //PEM FORMAT
    else if (format == 2) {

      //PEM files can hold several blocks of different types
      try {
        pemRes = FileUtils.getPEMType(f);
        if (pemRes.ok) {
          // pemRes.start, end and pemType are parallel lists read by the same index i.
          int i = 0;
          int start, end;
          byte[] b = null;
          for (Iterator<Integer> it = pemRes.start.iterator(); it.hasNext();) {
            start = it.next();
            end = pemRes.end.get(i);
            b = FileUtils.readPEMBytes(f,start,end);
            bytes.add(b);
            types.add(pemRes.pemType.get(i));
            ++i;
          }
        }
        else {
          //file format error
          String msg = "PEM format error " + f.getName();
          Log.log.warning(msg);
          this.msg = Translate.get(msg);
          ok = false;
          return;
        }
      }
      catch (Exception e) {
        Log.log.warning("Fail reading file " + f.getName());
        this.msg = f.toString() + Translate.get(" failed to read");
        ok = false;
        return;
      }
      //unknown file type
    }
    else {
      String msg = "File " + f.getName() + Translate.get("failed to read or zero length");
      Log.log.warning(msg);
      ok = false;
      return;
    }

    //loop through all bytes to asn1 decode them if not zero length
    int i = 0;
    int length = 0;
    for (Iterator<byte[]> it = bytes.iterator(); it.hasNext();) {
      byte[] b = it.next();
      if (b != null) {
        length = b.length;
        if (length > 0) {
          if (format == 2) {
            asn1Decode(b,format,pemRes.pemType.get(i));
          }
          else {
            // A binary file is always decoded with hint 1.
            asn1Decode(b,format,1);
          }
        }
      }
      ++i;
    }
  }

  /**
   * Do the ASN1 decode.
   * @param b     The ASN.1 DER encoded bytes
   * @param type  File format, 1 binary, 2 PEM
   * @return      ASN1Print, the result of the ASN1 decode
   */
  private ASN1Print asn1Decode(byte[] b, int type, int hint) {

    if (b == null) {
      return null;
    }

    //ASN.1 group used to aggregate separate DER codes
    ASN1Container c = new ASN1Container(1,b);
    containers.add(c);
    //ASN1 decode and put to internal tree format
    c.asn1Decode();
    //analyze tree to extract X509s and keys.
    //hint describes what kind of BER encoded file is in question.
    ASN1Print res = c.analyzeASN1(viewer, type, hint, "  ");
    // Counts add up over all decoded blocks of the file.
    x509Count += c.getX509Count();
    keyCount += c.getKeyCount();
    return res;
  }


  //public accessors

  public boolean isOK() {
    return ok;
  }

  public String getMessage() {
    return msg;
  }

  public int size() {
    return bytes.size();
  }

  public byte[] getBytes(int i) {
    return bytes.get(i);
  }

  public ASN1Container getContainer(int i) {
    return containers.get(i);
  }

  public List<ASN1Container> getContainers() {
    return containers;
  }

  public boolean saveFile(int i) {
    // An index past the end is logged and returns false rather than throwing.
    if (i >= bytes.size()) {
      Log.log.severe("Invalid index: " + i);
      return false;
    }
    // The container type is passed as the PEM type, for when the chosen suffix selects PEM.
    return saveBytes2File(viewer, bytes.get(i), null, null, containers.get(i).getType(),App.FILE_SUFFIX_All_SECURITY);
  }

  public boolean saveCert(int i) {

    if (i >= bytes.size()) {
      Log.log.severe("Invalid index: " + i);
      return false;
    }
    ASN1Container c = containers.get(i);
    X509Certificate cert = null;
    //multiple certs allowed
    int count = c.getX509Count();
    if (count == 0) {
      return false;
    }
    else if (count > 1) {
      CertChooser cc = new CertChooser(viewer, c.getX509s(), c.getX509Infos(), "cert-import.html#view-multiple-certs");
      cert = cc.getSelected();
    }
    else {
      cert = c.getX509(0);
    }
    if (cert == null) {
      return false;
    }

    try {
      // Only the chosen certificate is re-encoded and written, not the whole block.
      return saveBytes2File(viewer, cert.getEncoded(),null, null,3,App.FILE_SUFFIX_CERT);
    }
    catch (Exception e) {
      Log.log.severe("Cert encode error: " + e.getMessage());
    }
    return false;
  }

  public int getX509Count() {
    return x509Count;
  }

  public int getKeyCount() {
    return keyCount;
  }

  public String getFileName() {
    if (f == null) {
      return null;
    }
    return f.toString();
  }

  public String getSuffix() {
    return suffix;
  }

  public String getParent() {
    if (f == null) {
      return null;
    }
    return f.getParent();
  }

  public String getName() {
    if (f == null) {
      return null;
    }
    return f.getName();
  }

  public int getPEMType(int x) {
    return types.get(x);
  }

  public int getFileFormat() {
    return format;
  }

  /**
   * Save a byte[] as a file, call the file chooser etc.
   * @param b      The bytes
   * @param fn     The full filename, if null use FileChooser
   * @param type   Container type, mapped to the PEM type
   * @param filter The file filter to use
   * @return       Success or Failure
   */
  public static boolean saveBytes2File(Viewer viewer, byte[] b, String fn, String title, int type, int filter) {

    File f = null;
    int format = 0;

    if (fn == null) {

      String hdr = Translate.get("Save Structure to File");
      if (title != null) {
        hdr = title;
      }
      f = StdUtils.chooseFile(viewer, App.appProps.getProperty("cert.dir"), hdr, filter, false);
      if (f == null) {
        return false;
      }
    }
    else {
      // With an explicit file name the user confirms any overwrite. A declined overwrite returns
      // false without writing.
      if (!StdUtils.checkOverWrite(viewer,fn)) {
        return false;
      }
      f = new File(fn);
    }

    //get the suffix of the file and see if we need BINARY or PEM
    String suffix = FileUtils.getFileSuffix(f).toLowerCase();
    format = 1;
    if (suffix.equals("pem") || suffix.equals("cer") || suffix.equals("crt") || suffix.equals("key")) {
      format = 2;
    }

    //BINARY
    if (format == 1) {

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(f);
        fos.write(b);
        fos.close();
        return true;
      }
      catch (Exception ex) {
        Log.log.warning("Could not open " + f.toString() + " for saving cert");
      }
      try {
        fos.close();
      }
      catch (Exception e) {
        Log.log.warning("Close Fail " + f.toString() + " for saving cert");
      }
      return false;
    }

    //PEM
    else if (format == 2) {
      //save the bytes as a PEM file
      // container2PEM maps the container type to the PEM block type written in the header.
      return FileUtils.writePEMFile(f, An.container2PEM.get(type), b);
    }
    Log.log.severe("Unknown File format: " + format);
    return false;
  }
}
