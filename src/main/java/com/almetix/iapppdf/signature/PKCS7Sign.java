/*
 * Assembles a DER-encoded PKCS#7 SignedData around a signature computed elsewhere. The constructor
 * maps the hash name to its OID, takes the first certificate as the signer and copies the chain;
 * setExternalDigest then supplies the signature value, the content and the key algorithm.
 * getEncodedPKCS7 writes the outer ContentInfo with the digest algorithm set, the content under
 * [0], all certificates, and one SignerInfo holding version, issuer and serial number, digest and
 * key algorithm OIDs, and the signature. No signed attributes are written, so a verifier checks
 * the signature against the content directly. getEncodedPKCS7 returns null on any failure.
 */
package com.almetix.iapppdf.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1OutputStream;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1TaggedObject;
import org.kg.bouncycastle.asn1.DERNull;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DERSet;
import org.kg.bouncycastle.asn1.DERTaggedObject;

public class PKCS7Sign {
    /**
     * Digest OIDs written into the SignedData digestAlgorithms field; the constructor puts exactly
     * one in.
     */
    private Set<String> digestAlgorithms;

    /**
     * SignerInfo版本号
     */
    private int signerVersion = 1;

    /**
     * SignedData版本号
     */
    private int contentVersion = 1;

    /**
     * 构造函数中取证书链的第一个证书,即签名证书
     */
    private X509Certificate signingCert;

    /**
     * 构造函数中生成的摘要算法oid,如 2.16.840.1.101.3.4.2.1 (sha256算法)
     */
    private String digestOid;

    /**
     * 构造函数中传入的证书链
     */
    private Collection<Certificate> certificates;

    /**
     * 签名值
     */
    private byte[] signatureBytes;

    /**
     * 签名原文摘要
     */
    private byte[] contentDigest;

    /**
     * 密钥算法oid: RSA为1.2.840.113549.1.1.1, DSA为1.2.840.10040.4.1, ECDSA为1.2.840.10045.2.1
     */
    private String keyAlgorithmOid;

    /**
     * buildCertificateChain中生成的证书链,第一个为签名证书。
     */
    private Collection<Certificate> chain;

    private byte[] signatureData;

    private byte[] certOID = null;
    private byte[] externalDigest;
    private byte[] content;

    private byte[] extraData;

    private MessageDigest digestEngine;
    private Signature signatureEngine;
    /**
     * Provider name passed to Certificate.verify in buildCertificateChain; when it is null, the
     * default providers are used.
     */
    private String provider;

    /**
     * getDigestOid取得对应的digestOid
     */
    private HashMap<String, String> digestOids = new HashMap<String, String>();

    /**
     * id-message-digest
     */
        public static final String ID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    /**
     * ID_AA_SIGNING_CERTIFICATE_V1
     */
        public static final String ID_AA_SIGNING_CERTIFICATE_V1 = "1.2.840.113549.1.9.16.2.12";
    /**
     * ID_AA_SIGNING_CERTIFICATE_V2
     */
        public static final String ID_AA_SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";
    /**
     * The OID for a time stamp token.
     */
        public static final String ID_TSA = "1.2.840.113583.1.1.9.1";
    /**
     * An OID for a CRL.
     */
        public static final String ID_ADBE_REVOCATION = "1.2.840.113583.1.1.8";
    /**
     * The ID of a PKCS#7 DATA object.
     */
        public static final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";
    /**
     * The ID of a PKCS#7 SIGNED DATA object.
     */
        public static final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
    /**
     * OID of the content type authenticated attribute.
     */
        public static final String ID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    /**
     * OID of the signing time authenticated attribute.
     */
        public static final String ID_SIGNING_TIME = "1.2.840.113549.1.9.5";
    /**
     * OID of an OCSP response as authenticated attribute
     */
        public static final String ID_OCSP = "1.3.6.1.5.5.7.48.1";
    /**
     * Algorithm ID's
     */
        public static final String ID_RSA = "1.2.840.113549.1.1.1";
        public static final String ID_DSA = "1.2.840.10040.4.1";
        public static final String ID_ECDSA = "1.2.840.10045.2.1";

    /**
     * 构造函数
     */
    public PKCS7Sign(Certificate[] certChain, String hashAlgorithm, String provider) throws NoSuchAlgorithmException {
        this.provider = provider;
        // An unknown hash name fails here, before anything else is set up: "SHA256" resolves,
        // while "SHA3-256" is not in the map and throws.
        digestOid = getDigestOid(hashAlgorithm);
        if (digestOid == null)
            throw new NoSuchAlgorithmException("unknown.hash.algorithm.1 " + hashAlgorithm);

        // A null chain leaves signingCert and certificates unset, and getEncodedPKCS7 then fails
        // when it reaches them and returns null; an empty array throws
        // ArrayIndexOutOfBoundsException here. Only element 0 is cast to X509Certificate at this
        // point; the rest are cast when encoded.
        if (certChain != null) {
            signingCert = (X509Certificate) certChain[0];
            certificates = new ArrayList<Certificate>();
            for (Certificate element : certChain) {
                certificates.add(element);
            }
        }
        digestAlgorithms = new HashSet<String>();
        digestAlgorithms.add(digestOid);
    }

    /**
     * 设置外部计算的签名值、签名原文及密钥算法
     */
    public void setExternalDigest(byte digest[], byte content[], String keyAlgorithm) throws NoSuchAlgorithmException {
        // digest is the finished signature value, not a hash: getEncodedPKCS7 copies it straight
        // into the SignerInfo. A null keyAlgorithm leaves keyAlgorithmOid unchanged, and any name
        // other than RSA, DSA or ECDSA (compared case-sensitively) throws.
        externalDigest = digest;
        this.content = content;
        if (keyAlgorithm != null) {
            if (keyAlgorithm.equals("RSA"))
                keyAlgorithmOid = ID_RSA;
            else if (keyAlgorithm.equals("DSA"))
                keyAlgorithmOid = ID_DSA;
            else if (keyAlgorithm.equals("ECDSA"))
                keyAlgorithmOid = ID_ECDSA;
            else
                throw new NoSuchAlgorithmException("unknown.key.algorithm.1" + keyAlgorithm);
        }
    }

    /**
     * 取得PKCS #7 SignedData的DER编码字节串,失败时返回null
     */
    public byte[] getEncodedPKCS7() {
        try {

            if (externalDigest != null) {
                // When an external value is set, it becomes the signature as it is, and no engine
                // is used.
                signatureBytes = externalDigest;
                if (contentDigest != null)
                    contentDigest = content;
            } else if (content != null && contentDigest != null) {
                contentDigest = content;
                signatureEngine.update(contentDigest);
                signatureBytes = signatureEngine.sign();
            } else {
                if (contentDigest != null) {
                    contentDigest = digestEngine.digest();
                    signatureEngine.update(contentDigest);
                }
                signatureBytes = signatureEngine.sign();
            }

            // 设置摘要算法集合
            ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
            for (Object element : this.digestAlgorithms) {
                // Each digest OID becomes an AlgorithmIdentifier, a SEQUENCE of the OID and a NULL
                // parameter.
                ASN1EncodableVector algos = new ASN1EncodableVector();
                algos.add(new ASN1ObjectIdentifier((String) element));
                algos.add(DERNull.INSTANCE);
                digestAlgorithms.add(new DERSequence(algos));
            }
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1ObjectIdentifier(ID_PKCS7_DATA));
            // The content goes in under an explicit [0] tag, which makes the signature attached;
            // with neither field set, the ContentInfo carries only the data OID.
            if (contentDigest != null)
                v.add(new DERTaggedObject(0, new DEROctetString(contentDigest)));
            else if (content != null) {
                v.add(new DERTaggedObject(0, new DEROctetString(content)));
            }
            DERSequence contentinfo = new DERSequence(v);

            v = new ASN1EncodableVector();
            for (Object element : certificates) {
                // Each certificate is re-parsed from its DER bytes into an ASN.1 object, so it is
                // embedded without change.
                ByteArrayInputStream tempstream = new ByteArrayInputStream(((X509Certificate) element).getEncoded());
                v.add(new ASN1InputStream(tempstream).readObject());
            }
            DERSet dercertificates = new DERSet(v);

            // Create signerinfo structure.
            ASN1EncodableVector signerinfo = new ASN1EncodableVector();

            // Add the signerInfo version
            signerinfo.add(new ASN1Integer(signerVersion));

            // Add the issuer and serial number
            v = new ASN1EncodableVector();
            // The SignerInfo identifies the signer by the issuer name and serial number of
            // signingCert, both taken from the certificate itself.
            v.add(getIssuer(signingCert.getTBSCertificate()));
            v.add(new ASN1Integer(signingCert.getSerialNumber()));
            signerinfo.add(new DERSequence(v));

            // Add the digestAlgorithm
            v = new ASN1EncodableVector();
            v.add(new ASN1ObjectIdentifier(digestOid));
            v.add(new DERNull());
            signerinfo.add(new DERSequence(v));

            // Add the key algorithm
            v = new ASN1EncodableVector();
            // keyAlgorithmOid is set only by setExternalDigest, so that call with a key algorithm
            // has to come before encoding.
            v.add(new ASN1ObjectIdentifier(keyAlgorithmOid));
            v.add(new DERNull());
            signerinfo.add(new DERSequence(v));

            signerinfo.add(new DEROctetString(signatureBytes));

            v = new ASN1EncodableVector();
            v.add(new ASN1Integer(contentVersion));
            v.add(new DERSet(digestAlgorithms));
            v.add(contentinfo);
            // false makes the [0] tag implicit, replacing the SET tag of the certificates as
            // PKCS#7 expects, while the outer content below uses an explicit [0].
            v.add(new DERTaggedObject(false, 0, dercertificates));
            v.add(new DERSet(new DERSequence(signerinfo)));

            ASN1EncodableVector outerv = new ASN1EncodableVector();
            outerv.add(new ASN1ObjectIdentifier(ID_PKCS7_SIGNED_DATA));
            outerv.add(new DERTaggedObject(0, new DERSequence(v)));
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ASN1OutputStream dout = new ASN1OutputStream(bOut);
            dout.writeObject(new DERSequence(outerv));
            dout.close();

            return bOut.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps one DER SEQUENCE as an attribute: a vector holding SEQUENCE {fixed OID, SET {parsed
     * sequence}}. Null input returns null, and input that doesn't parse to a SEQUENCE throws
     * ClassCastException.
     */
    private ASN1EncodableVector buildSigningCertAttribute(byte[] signingCert) throws IOException {
        if (signingCert == null) {
            return null;
        } else {
            ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(signingCert));
            ASN1EncodableVector signerinfoattr = new ASN1EncodableVector();
            ASN1EncodableVector attr1 = new ASN1EncodableVector();
            attr1.add(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
            ASN1Sequence seq = (ASN1Sequence) in.readObject();
            attr1.add(new DERSet(seq));
            signerinfoattr.add(new DERSequence(attr1));
            return signerinfoattr;
        }
    }

    /**
     * 取得签名证书的签发者.
     */
    public ASN1Primitive getIssuer(byte[] tbsCertificate) {
        try {
            ASN1InputStream inStream = new ASN1InputStream(new ByteArrayInputStream(tbsCertificate));
            ASN1Sequence sequence = (ASN1Sequence) inStream.readObject();
            // A TBSCertificate starts with an optional explicit [0] version, then the serial
            // number, signature algorithm and issuer. Example: a v3 certificate begins with the
            // tagged version, so the issuer is element 3, while a v1 certificate without it has
            // the issuer at element 2. A parse failure returns null.
            return (ASN1Primitive) sequence.getObjectAt((sequence.getObjectAt(0) instanceof ASN1TaggedObject) ? 3 : 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建证书证书链.
     */
    private void buildCertificateChain() {
        // Orders the certificates from the signer upward: starting with signingCert, it repeatedly
        // appends the first remaining certificate whose public key verifies the last one added,
        // and stops when none does. Example: given leaf, root, intermediate, it yields leaf,
        // intermediate, root; certificates that issue nothing on that path are left out.
        ArrayList<Certificate> cs = new ArrayList<Certificate>();
        cs.add(signingCert);
        ArrayList<Certificate> oc = new ArrayList<Certificate>(certificates);
        // signingCert is removed from the pool so that a self-signed signer isn't appended again
        // as its own issuer; --k keeps the index on the element that shifts into the removed slot.
        for (int k = 0; k < oc.size(); ++k) {
            if (signingCert.equals(oc.get(k))) {
                oc.remove(k);
                --k;
            }
        }
        boolean found = true;
        while (found) {
            X509Certificate v = (X509Certificate) cs.get(cs.size() - 1);
            found = false;
            for (int k = 0; k < oc.size(); ++k) {
                X509Certificate crto = (X509Certificate) oc.get(k);
                try {
                    if (provider == null)
                        v.verify(crto.getPublicKey());
                    else
                        v.verify(crto.getPublicKey(), provider);
                    found = true;
                    cs.add(oc.get(k));
                    // Removing the match from the pool adds each certificate at most once, so the
                    // loop ends even when it reaches a self-signed root.
                    oc.remove(k);
                    break;
                } catch (Exception e) {
                    // 不是签发者,继续查找下一个
                }
            }
        }
        chain = cs;
    }

    private String getDigestOid(String name) {
        // The map is filled on the first lookup only, and later calls reuse it.
        if (digestOids.size() == 0) {
            digestOids.put("MD2", "1.2.840.113549.2.2");
            digestOids.put("MD-2", "1.2.840.113549.2.2");

            digestOids.put("MD5", "1.2.840.113549.2.5");
            digestOids.put("MD-5", "1.2.840.113549.2.5");

            digestOids.put("SHA1", "1.3.14.3.2.26");
            digestOids.put("SHA-1", "1.3.14.3.2.26");

            digestOids.put("SHA224", "2.16.840.1.101.3.4.2.4");
            digestOids.put("SHA-224", "2.16.840.1.101.3.4.2.4");

            digestOids.put("SHA256", "2.16.840.1.101.3.4.2.1");
            digestOids.put("SHA-256", "2.16.840.1.101.3.4.2.1");

            digestOids.put("SHA384", "2.16.840.1.101.3.4.2.2");
            digestOids.put("SHA-384", "2.16.840.1.101.3.4.2.2");

            digestOids.put("SHA512", "2.16.840.1.101.3.4.2.3");
            digestOids.put("SHA-512", "2.16.840.1.101.3.4.2.3");

            digestOids.put("RIPEMD128", "1.3.36.3.2.2");
            digestOids.put("RIPEMD-128", "1.3.36.3.2.2");

            digestOids.put("RIPEMD160", "1.3.36.3.2.1");
            digestOids.put("RIPEMD-160", "1.3.36.3.2.1");

            digestOids.put("RIPEMD256", "1.3.36.3.2.3");
            digestOids.put("RIPEMD-256", "1.3.36.3.2.3");

            digestOids.put("GOST3411", "1.2.643.2.2.9");
        }
        // Lookup uses the upper-cased name, so "sha-256" and "SHA256" both give
        // 2.16.840.1.101.3.4.2.1; an unlisted name returns null, and a null name throws
        // NullPointerException.
        return digestOids.get(name.toUpperCase());
    }

}
