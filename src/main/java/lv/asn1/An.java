package lv.asn1;

import java.util.HashMap;
import java.util.Map;

/**
 * ASN.1 lookup tables: tag and container names, PEM labels and types, file suffixes, PBE
 * algorithm names and OID names, plus the OIDs the key import tests for.
 */
public class An {

	/** PKCS#9 x509Certificate, the certificate type inside a PKCS#12 CertBag */
	public static final String OID_CERT_X509 = "1.2.840.113549.1.9.22.1";
	/** rsaEncryption */
	public static final String OID_RSA = "1.2.840.113549.1.1.1";
	/** id-dsa */
	public static final String OID_DSA = "1.2.840.10040.4.1";
	/** prime256v1 (NIST P-256) */
	public static final String OID_ECC_256 = "1.2.840.10045.3.1.7";

	/**
	 * DERRes tag -> ASN.1 type name. Universal tags are the identifier octet, so SEQUENCE and SET
	 * are 48 and 49; 128 is any context-specific item.
	 */
	public static Map<Integer,String> asn1Types = new HashMap<Integer,String>();

	/**
	 * Tags of the constructed items that get a child ASN1Sequence, with the sequence type (an
	 * index into containerName). Context-specific items (128) are stepped into by
	 * ASN1Container itself and must not be listed.
	 */
	public static Map<Integer,Integer> tagToSeq = new HashMap<Integer,Integer>();

	/**
	 * Container type -> name. The types come from ASN1Container.analyzeASN1 and pemType2Container.
	 */
	public static String[] containerName = {
		"Invalid",                        // 0
		"ASN.1 (DER)",                    // 1
		"PKCS#12",                        // 2
		"X.509 Certificate",              // 3
		"Trusted Certificate",            // 4
		"Unknown",                        // 5
		"Unknown",                        // 6
		"Unknown",                        // 7
		"Unknown",                        // 8
		"PKCS#8 Private Key",             // 9
		"PKCS#10 Certificate Request",    // 10
		"X.509 CRL",                      // 11
		"PKCS#7",                         // 12
		"Unknown",                        // 13
		"Private Key (encrypted or traditional)", // 14
		"X.501 Name",                     // 15
		"Private Key",                    // 16
		"Public Key",                     // 17
		"Public Key (SubjectPublicKeyInfo)" // 18
	};

	/**
	 * Ordinals "1st", "2nd", ... used to number the elements of a file; index 0 is empty.
	 */
	public static String[] numst = new String[1000];

	/**
	 * PEM label (the text after "BEGIN ") -> PEM type, as mapped to container types by
	 * ASN1Container.pemType2Container.
	 */
	public static Map<String,Integer> pem2Type = new HashMap<String,Integer>();

	/**
	 * PEM type -> label; 0 is an unknown label.
	 */
	public static Map<Integer,String> type2Pem = new HashMap<Integer,String>();

	/**
	 * Container type -> label written when a structure is saved as PEM.
	 */
	public static Map<Integer,String> container2PEM = new HashMap<Integer,String>();

	/**
	 * File suffix -> container type.
	 */
	public static Map<String,Integer> suffix2Type = new HashMap<String,Integer>();

	/**
	 * PBE algorithm OID -> JCA algorithm name.
	 */
	public static Map<String,String> oid2PBEName = new HashMap<String,String>();

	/**
	 * OID -> name; DN attributes use their short X.500 names.
	 */
	public static Map<String,String> asn1OidToName = new HashMap<String,String>();

	/**
	 * @return the name of an OID, or the OID itself when it is not known
	 */
	public static String getNameFromOID(String oid) {
		String name = asn1OidToName.get(oid);
		if (name == null)
			return oid;
		return name;
	}

	/**
	 * @return "name (oid)", or the OID itself when it is not known
	 */
	public static String printNameFromOID(String oid) {
		String name = asn1OidToName.get(oid);
		if (name == null)
			return oid;
		return name + " (" + oid + ")";
	}

	static {
		asn1Types.put(1, "BOOLEAN");
		asn1Types.put(2, "INTEGER");
		asn1Types.put(3, "BIT STRING");
		asn1Types.put(4, "OCTET STRING");
		asn1Types.put(5, "NULL");
		asn1Types.put(6, "OBJECT IDENTIFIER");
		asn1Types.put(10, "ENUMERATED");
		asn1Types.put(12, "UTF8String");
		asn1Types.put(18, "NumericString");
		asn1Types.put(19, "PrintableString");
		asn1Types.put(20, "T61String");
		asn1Types.put(22, "IA5String");
		asn1Types.put(23, "UTCTime");
		asn1Types.put(24, "GeneralizedTime");
		asn1Types.put(26, "VisibleString");
		asn1Types.put(28, "UniversalString");
		asn1Types.put(30, "BMPString");
		asn1Types.put(48, "SEQUENCE");
		asn1Types.put(49, "SET");
		asn1Types.put(128, "Context Specific");

		tagToSeq.put(48, 1);
		tagToSeq.put(49, 1);

		numst[0] = "";
		for (int i = 1; i < numst.length; i++) {
			String sfx = "th";
			if (i % 100 < 11 || i % 100 > 13) {
				if (i % 10 == 1)
					sfx = "st";
				else if (i % 10 == 2)
					sfx = "nd";
				else if (i % 10 == 3)
					sfx = "rd";
			}
			numst[i] = i + sfx;
		}

		pem2Type.put("PRIVATE KEY", 1);
		pem2Type.put("PUBLIC KEY", 2);
		pem2Type.put("ENCRYPTED PRIVATE KEY", 3);
		pem2Type.put("CERTIFICATE", 4);
		pem2Type.put("X509 CERTIFICATE", 4);
		pem2Type.put("PKCS7", 5);
		pem2Type.put("TRUSTED CERTIFICATE", 6);
		pem2Type.put("X509 CRL", 7);
		pem2Type.put("RSA PRIVATE KEY", 8);
		pem2Type.put("DSA PRIVATE KEY", 8);
		pem2Type.put("EC PRIVATE KEY", 8);
		pem2Type.put("CERTIFICATE REQUEST", 9);
		pem2Type.put("NEW CERTIFICATE REQUEST", 9);

		type2Pem.put(0, "Unknown");
		type2Pem.put(1, "PRIVATE KEY");
		type2Pem.put(2, "PUBLIC KEY");
		type2Pem.put(3, "ENCRYPTED PRIVATE KEY");
		type2Pem.put(4, "CERTIFICATE");
		type2Pem.put(5, "PKCS7");
		type2Pem.put(6, "TRUSTED CERTIFICATE");
		type2Pem.put(7, "X509 CRL");
		type2Pem.put(8, "RSA PRIVATE KEY");
		type2Pem.put(9, "CERTIFICATE REQUEST");

		container2PEM.put(2, "PKCS12");
		container2PEM.put(3, "CERTIFICATE");
		container2PEM.put(4, "TRUSTED CERTIFICATE");
		container2PEM.put(9, "PRIVATE KEY");
		container2PEM.put(10, "CERTIFICATE REQUEST");
		container2PEM.put(11, "X509 CRL");
		container2PEM.put(12, "PKCS7");
		container2PEM.put(14, "ENCRYPTED PRIVATE KEY");
		container2PEM.put(16, "PRIVATE KEY");
		container2PEM.put(17, "RSA PUBLIC KEY");
		container2PEM.put(18, "PUBLIC KEY");

		for (String s: new String[] {"p12", "pfx"})
			putSuffix(s, 2);
		for (String s: new String[] {"der", "cer", "crt"})
			putSuffix(s, 3);
		for (String s: new String[] {"p8", "pk8"})
			putSuffix(s, 9);
		for (String s: new String[] {"csr", "p10", "req"})
			putSuffix(s, 10);
		for (String s: new String[] {"p7", "p7b", "p7c"})
			putSuffix(s, 12);
		putSuffix("crl", 11);
		putSuffix("key", 16);
		putSuffix("pem", 1);

		oid2PBEName.put("1.2.840.113549.1.12.1.1", "PBEWithSHA1AndRC4_128");
		oid2PBEName.put("1.2.840.113549.1.12.1.2", "PBEWithSHA1AndRC4_40");
		oid2PBEName.put("1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede");
		oid2PBEName.put("1.2.840.113549.1.12.1.5", "PBEWithSHA1AndRC2_128");
		oid2PBEName.put("1.2.840.113549.1.12.1.6", "PBEWithSHA1AndRC2_40");
		oid2PBEName.put("1.2.840.113549.1.5.3", "PBEWithMD5AndDES");

		String[][] names = {
			// X.500 / X.520 attributes
			{"2.5.4.3", "CN"},
			{"2.5.4.4", "SN"},
			{"2.5.4.5", "serialNumber"},
			{"2.5.4.6", "C"},
			{"2.5.4.7", "L"},
			{"2.5.4.8", "ST"},
			{"2.5.4.9", "STREET"},
			{"2.5.4.10", "O"},
			{"2.5.4.11", "OU"},
			{"2.5.4.12", "title"},
			{"2.5.4.17", "postalCode"},
			{"2.5.4.42", "givenName"},
			{"2.5.4.43", "initials"},
			{"2.5.4.44", "generationQualifier"},
			{"2.5.4.46", "dnQualifier"},
			{"2.5.4.65", "pseudonym"},
			{"1.2.840.113549.1.9.1", "emailAddress"},
			{"0.9.2342.19200300.100.1.1", "UID"},
			{"0.9.2342.19200300.100.1.25", "DC"},
			// PKCS#7 content types
			{"1.2.840.113549.1.7.1", "data"},
			{"1.2.840.113549.1.7.2", "signedData"},
			{"1.2.840.113549.1.7.3", "envelopedData"},
			{"1.2.840.113549.1.7.4", "signedAndEnvelopedData"},
			{"1.2.840.113549.1.7.5", "digestedData"},
			{"1.2.840.113549.1.7.6", "encryptedData"},
			// PKCS#9
			{"1.2.840.113549.1.9.3", "contentType"},
			{"1.2.840.113549.1.9.4", "messageDigest"},
			{"1.2.840.113549.1.9.5", "signingTime"},
			{"1.2.840.113549.1.9.7", "challengePassword"},
			{"1.2.840.113549.1.9.14", "extensionRequest"},
			{"1.2.840.113549.1.9.20", "friendlyName"},
			{"1.2.840.113549.1.9.21", "localKeyID"},
			{"1.2.840.113549.1.9.22.1", "x509Certificate"},
			{"1.2.840.113549.1.9.22.2", "sdsiCertificate"},
			// PKCS#12 bag types and PBE algorithms
			{"1.2.840.113549.1.12.10.1.1", "keyBag"},
			{"1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag"},
			{"1.2.840.113549.1.12.10.1.3", "certBag"},
			{"1.2.840.113549.1.12.10.1.4", "crlBag"},
			{"1.2.840.113549.1.12.10.1.5", "secretBag"},
			{"1.2.840.113549.1.12.10.1.6", "safeContentsBag"},
			{"1.2.840.113549.1.12.1.1", "pbeWithSHAAnd128BitRC4"},
			{"1.2.840.113549.1.12.1.2", "pbeWithSHAAnd40BitRC4"},
			{"1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC"},
			{"1.2.840.113549.1.12.1.4", "pbeWithSHAAnd2-KeyTripleDES-CBC"},
			{"1.2.840.113549.1.12.1.5", "pbeWithSHAAnd128BitRC2-CBC"},
			{"1.2.840.113549.1.12.1.6", "pbeWithSHAAnd40BitRC2-CBC"},
			// PKCS#5
			{"1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC"},
			{"1.2.840.113549.1.5.10", "pbeWithSHA1AndDES-CBC"},
			{"1.2.840.113549.1.5.12", "PBKDF2"},
			{"1.2.840.113549.1.5.13", "PBES2"},
			{"1.2.840.113549.1.5.14", "PBMAC1"},
			// digests and MACs
			{"1.2.840.113549.2.5", "md5"},
			{"1.2.840.113549.2.7", "hmacWithSHA1"},
			{"1.2.840.113549.2.8", "hmacWithSHA224"},
			{"1.2.840.113549.2.9", "hmacWithSHA256"},
			{"1.2.840.113549.2.10", "hmacWithSHA384"},
			{"1.2.840.113549.2.11", "hmacWithSHA512"},
			{"1.3.14.3.2.26", "sha1"},
			{"2.16.840.1.101.3.4.2.1", "sha256"},
			{"2.16.840.1.101.3.4.2.2", "sha384"},
			{"2.16.840.1.101.3.4.2.3", "sha512"},
			{"2.16.840.1.101.3.4.2.4", "sha224"},
			// ciphers
			{"1.3.14.3.2.7", "desCBC"},
			{"1.2.840.113549.3.2", "rc2CBC"},
			{"1.2.840.113549.3.7", "des-ede3-cbc"},
			{"2.16.840.1.101.3.4.1.2", "aes128-CBC"},
			{"2.16.840.1.101.3.4.1.22", "aes192-CBC"},
			{"2.16.840.1.101.3.4.1.42", "aes256-CBC"},
			// key algorithms and curves
			{"1.2.840.113549.1.1.1", "rsaEncryption"},
			{"1.2.840.113549.1.1.7", "RSAES-OAEP"},
			{"1.2.840.113549.1.1.8", "MGF1"},
			{"1.2.840.113549.1.1.10", "RSASSA-PSS"},
			{"1.2.840.10040.4.1", "dsa"},
			{"1.2.840.10045.2.1", "ecPublicKey"},
			{"1.2.840.10045.3.1.7", "prime256v1"},
			{"1.3.132.0.10", "secp256k1"},
			{"1.3.132.0.34", "secp384r1"},
			{"1.3.132.0.35", "secp521r1"},
			{"1.3.101.110", "X25519"},
			{"1.3.101.111", "X448"},
			{"1.3.101.112", "Ed25519"},
			{"1.3.101.113", "Ed448"},
			// signature algorithms
			{"1.2.840.113549.1.1.4", "md5WithRSAEncryption"},
			{"1.2.840.113549.1.1.5", "sha1WithRSAEncryption"},
			{"1.2.840.113549.1.1.11", "sha256WithRSAEncryption"},
			{"1.2.840.113549.1.1.12", "sha384WithRSAEncryption"},
			{"1.2.840.113549.1.1.13", "sha512WithRSAEncryption"},
			{"1.2.840.113549.1.1.14", "sha224WithRSAEncryption"},
			{"1.2.840.10040.4.3", "dsa-with-sha1"},
			{"2.16.840.1.101.3.4.3.2", "dsa-with-sha256"},
			{"1.2.840.10045.4.1", "ecdsa-with-SHA1"},
			{"1.2.840.10045.4.3.2", "ecdsa-with-SHA256"},
			{"1.2.840.10045.4.3.3", "ecdsa-with-SHA384"},
			{"1.2.840.10045.4.3.4", "ecdsa-with-SHA512"},
			// X.509 extensions
			{"2.5.29.9", "subjectDirectoryAttributes"},
			{"2.5.29.14", "subjectKeyIdentifier"},
			{"2.5.29.15", "keyUsage"},
			{"2.5.29.16", "privateKeyUsagePeriod"},
			{"2.5.29.17", "subjectAltName"},
			{"2.5.29.18", "issuerAltName"},
			{"2.5.29.19", "basicConstraints"},
			{"2.5.29.20", "cRLNumber"},
			{"2.5.29.21", "cRLReason"},
			{"2.5.29.30", "nameConstraints"},
			{"2.5.29.31", "cRLDistributionPoints"},
			{"2.5.29.32", "certificatePolicies"},
			{"2.5.29.33", "policyMappings"},
			{"2.5.29.35", "authorityKeyIdentifier"},
			{"2.5.29.36", "policyConstraints"},
			{"2.5.29.37", "extKeyUsage"},
			{"2.5.29.46", "freshestCRL"},
			{"2.5.29.54", "inhibitAnyPolicy"},
			{"1.3.6.1.5.5.7.1.1", "authorityInfoAccess"},
			{"1.3.6.1.5.5.7.1.11", "subjectInfoAccess"},
			{"1.3.6.1.4.1.11129.2.4.2", "signedCertificateTimestampList"},
			{"2.16.840.1.113730.1.1", "netscape-cert-type"},
			{"2.16.840.1.113730.1.13", "netscape-comment"},
			// extended key usages and access methods
			{"1.3.6.1.5.5.7.3.1", "serverAuth"},
			{"1.3.6.1.5.5.7.3.2", "clientAuth"},
			{"1.3.6.1.5.5.7.3.3", "codeSigning"},
			{"1.3.6.1.5.5.7.3.4", "emailProtection"},
			{"1.3.6.1.5.5.7.3.8", "timeStamping"},
			{"1.3.6.1.5.5.7.3.9", "OCSPSigning"},
			{"1.3.6.1.5.5.7.48.1", "ocsp"},
			{"1.3.6.1.5.5.7.48.2", "caIssuers"},
			{"2.5.29.32.0", "anyPolicy"},
			{"2.5.29.37.0", "anyExtendedKeyUsage"}
		};
		for (String[] n: names)
			asn1OidToName.put(n[0], n[1]);
	}

	/**
	 * The lookup is exact, so both cases of each suffix are listed.
	 */
	private static void putSuffix(String suffix, int type) {
		suffix2Type.put(suffix, type);
		suffix2Type.put(suffix.toUpperCase(), type);
	}
}
