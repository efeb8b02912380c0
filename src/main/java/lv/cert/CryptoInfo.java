package lv.cert;

/**
 * Holds crypto information: algorithm OID and names, salt and iteration count.
 */
public class CryptoInfo {

  /**
   * All fields stay null or 0 until a caller assigns them.
   */
  public String oid              = null;
  public String rfcAlgorithm     = null;
  public String jceAlgorithm     = null;
  public byte[] salt             = null;
  public int    iterations       = 0;

  public CryptoInfo() { }
}
