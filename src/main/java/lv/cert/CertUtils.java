package lv.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lv.app.App;
import lv.app.Viewer;
import lv.log.Log;
import lv.utils.Translate;

/**
 * Static helpers to read an X.509 certificate from DER bytes and to save one to a file.
 */
public class CertUtils {

  /**
   * @param der the DER encoded certificate
   * @return the certificate, or null (logged) when the bytes do not hold one
   */
  public static X509Certificate loadX509Certificate(byte[] der) {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }
    catch (Exception e) {
      Log.log.warning("X.509 certificate load error: " + e.getMessage());
    }
    return null;
  }

  /**
   * Save a certificate as DER, or as PEM when the file suffix is pem, cer, crt or key.
   * @param fileName the file to write, or null to choose one
   * @return true when the file was written
   */
  public static boolean saveCert(Viewer viewer, X509Certificate cert, String fileName) {
    try {
      return SecurityFile.saveBytes2File(viewer, cert.getEncoded(), fileName,
              Translate.get("Save Certificate to File"), 3, App.FILE_SUFFIX_CERT);
    }
    catch (CertificateEncodingException e) {
      Log.log.severe("Cert encode error: " + e.getMessage());
    }
    return false;
  }
}
