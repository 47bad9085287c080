/*
 * Keeps one shared PFX (PKCS#12) path and password and uses them to read the certificate, the
 * subject name and the private key from that file, and to sign data with SHA256withRSA. setPFXInfo
 * is called first: it stores both values and reports through verifyPassword whether the file opens
 * with that password, returning 0 or a code from 301 to 305. Each later call reopens the file,
 * loads the keystore through loadKeyStore and, except in signP7New, picks the entry with
 * getLastAlias. signP1 returns the raw signature, signP7 wraps it with encodePkcs7, and signP7New
 * builds the PKCS#7 through PKCS7Sign with the KGBC provider.
 */
package com.almetix.iapppdf.signature;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.PKCS7SignedData;

/**
 * 用于提取pfx中证书和私钥,并用私钥对文件签名
 */
public class PFXUtil {

    /**
     * Created lazily by getInstance; every caller shares this one object and therefore the path
     * and password last passed to setPFXInfo.
     */
    private static PFXUtil instance;

    private String pfxPath;
    private String pfxPassword;

    private PFXUtil() {
    }

    public static PFXUtil getInstance() {
        if (instance == null) {
            instance = new PFXUtil();
        }

        return instance;
    }

    /**
     * The path and password are stored even when verification fails, so later calls use them as
     * given. Example: a missing file throws FileNotFoundException on open, which lands in the
     * IOException catch and yields 304, the same code verifyPassword gives for a missing file.
     */
    public int setPFXInfo(String path, String password) {
        this.pfxPath = path;
        this.pfxPassword = password;
        try (InputStream in = new FileInputStream(this.pfxPath)) {
            return verifyPassword(in, this.pfxPassword);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 304;
    }

    public String getPfxPassword() {
        return pfxPassword;
    }

    /**
     * 提取pfx中证书
     */
    public byte[] getCert() {

        byte[] cert = null;

        // An empty or unset path or password ends the call with null before the file is opened.
        if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
            return null;

        try (InputStream in = new FileInputStream(this.pfxPath)) {

            KeyStore store = loadKeyStore(in, this.pfxPassword);
            if (store == null)
                return null;
            String alias = getLastAlias(store);

            // The first certificate of a key entry's chain is the entity certificate; if the alias
            // has no chain, chain is null, the exception is caught and null is returned.
            Certificate[] chain = store.getCertificateChain(alias);
            cert = chain[0].getEncoded();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cert;
    }

    /**
     * 提取pfx中证书
     */
    public byte[] getX509Cert() {

        // Returns the same bytes as getCert: the DER encoding of the first certificate in the last
        // alias's chain, or null on any failure.
        if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
            return null;

        byte[] x509Cert = null;

        try (InputStream in = new FileInputStream(this.pfxPath)) {
            KeyStore store = loadKeyStore(in, this.pfxPassword);
            if (store == null)
                return null;
            String alias = getLastAlias(store);
            Certificate[] chain = store.getCertificateChain(alias);
            x509Cert = chain[0].getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x509Cert;
    }

    /**
     * Signs data with the private key of the last alias and returns a PKCS#7 encoding of that
     * signature with the certificate chain, or null when the PFX isn't set or any step fails.
     */
    public byte[] signP7(byte[] data) {

        if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
            return null;

        byte[] signData = null;

        java.security.KeyStore store = null;
        try (InputStream in = new FileInputStream(this.pfxPath)) {
            store = loadKeyStore(in, this.pfxPassword);
            if (store == null)
                return null;
            String alias = getLastAlias(store);
            Certificate[] chain = store.getCertificateChain(alias);
            // The key entry is read with the keystore password, so the PFX has to use one password
            // for both.
            PrivateKey priKey = (PrivateKey) store.getKey(alias, pfxPassword.toCharArray());

            //签名算法名称
            String signAlg = "SHA256withRSA"; // the PKCS#7 made by encodePkcs7 names SHA256 and RSA
            System.out.println("====PFXUtil sigAlgName: " + signAlg);
            try {
                Signature signEngine = Signature.getInstance(signAlg);
                signEngine.initSign(priKey);
                signEngine.update(data);
                byte[] signature = signEngine.sign();

                // The raw signature over data is wrapped with the whole chain; failures here or in
                // the keystore calls are only logged, and null is returned.
                signData = encodePkcs7(chain, signature);

            } catch (InvalidKeyException ex) {
                Log.e("PFXUtil", "" + ex.toString());
            } catch (NoSuchAlgorithmException ex) {
                Log.e("PFXUtil", "" + ex.toString());
            } catch (SignatureException ex) {
                Log.e("PFXUtil", "" + ex.toString());
            }
        } catch (KeyStoreException jpk) {
            Log.e("PFXUtil", "" + jpk.toString());
        } catch (Exception e) {
            Log.e("PFXUtil", "" + e.toString());
        }

        return signData;
    }

    /**
     * Uses the same key lookup and algorithm as signP7 but returns the bare signature bytes, with
     * no certificates or PKCS#7 wrapping.
     */
    public byte[] signP1(byte[] data) {

        if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
            return null;

        byte[] signData = null;

        java.security.KeyStore store = null;
        try (InputStream in = new FileInputStream(this.pfxPath)) {
            store = loadKeyStore(in, this.pfxPassword);
            if (store == null)
                return null;
            String alias = getLastAlias(store);
            PrivateKey priKey = (PrivateKey) store.getKey(alias, pfxPassword.toCharArray());

            //签名算法名称
            String signAlg = "SHA256withRSA";
            try {
                Signature signEngine = Signature.getInstance(signAlg);
                signEngine.initSign(priKey);
                signEngine.update(data);
                signData = signEngine.sign();

            } catch (InvalidKeyException ex) {
                Log.e("PFXUtil", "" + ex.toString());
            } catch (NoSuchAlgorithmException ex) {
                Log.e("PFXUtil", "" + ex.toString());
            } catch (SignatureException ex) {
                Log.e("PFXUtil", "" + ex.toString());
            }
        } catch (KeyStoreException jpk) {
            Log.e("PFXUtil", "" + jpk.toString());
        } catch (Exception e) {
            Log.e("PFXUtil", "" + e.toString());
        }

        return signData;
    }

    private byte[] encodePkcs7(Certificate[] certChain, byte[] signatureIn) {
        // A null signature gives null; otherwise the chain and a copy of the signature go to
        // PKCS7SignedData with SHA256 as the digest name, so the caller's array is not handed on.
        if (signatureIn == null) {
            return null;
        }
        try {
            PKCS7SignedData pkcs7 = new PKCS7SignedData(
                    certChain,
                    "SHA256"
            );
            byte[] signatureData = new byte[signatureIn.length];
            System.arraycopy(signatureIn, 0, signatureData, 0, signatureData.length);
            return pkcs7.getEncoded(signatureData);
        } catch (SecurityException ex) {
            Log.e("PFXUtil", "SecurityException:" + ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            Log.e("PFXUtil", "NoSuchAlgorithmException:" + ex.toString());
        } catch (InvalidKeyException ex) {
            Log.e("PFXUtil", "InvalidKeyException:" + ex.toString());
        } catch (NoSuchProviderException e) {
            Log.e("PFXUtil", "NoSuchProviderException:" + e.toString());
        }
        return null;
    }

    /**
     * 检查mask中置位的每一位(最多32位)在flags中对应项是否都为true
     */
    private boolean checkFlags(boolean[] flags, int mask) {
        // A zero mask or null flags passes. Example: flags {true, false, true} with mask 5 (bits 0
        // and 2) gives true, and with mask 2 (bit 1) gives false; mask bits at or beyond
        // flags.length, or past bit 31, are never checked.
        if (mask == 0 || flags == null)
            return true;
        for (int bit = 0; bit < Math.min(flags.length, 32); bit++) {
            if ((1 << bit & mask) != 0 && !flags[bit])
                return false;
        }
        return true;
    }


    /**
     * 检验密码是否正确
     */
    public int verifyPassword(InputStream fps, String passwd) {
        // Loads the stream into a fresh PKCS12 keystore only to see whether loading succeeds, then
        // discards the store; the caller keeps ownership of fps and closes it.
        java.security.KeyStore store = null;
        try {
            store = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException ex) {
            Log.e("PFXUtil", "不能正确解析pfx文件!" + " ");
            return 305;
        }
        try {
            store.load(fps, passwd.toCharArray());
            return 0;//密码正确
        } catch (CertificateException ce) {
            Log.e("PFXUtil", " 证书格式问题!" + " ");
            return 302;//证书格式问题
        } catch (NoSuchAlgorithmException nsa) {
            Log.e("PFXUtil", " 算法不支持!" + " ");
            return 303;//算法不支持
        } catch (FileNotFoundException fe) {
            Log.e("PFXUtil", " pfx文件没找到" + " ");
            return 304;//pfx文件没找到
        } catch (IOException e) {
            Log.e("PFXUtil", " 读取pfx有误!（密码不正确）");
            return 301;//读取pfx有误（密码不正确）
        }
    }

    /**
     * 取最后一个别名.
     */
    private String getLastAlias(KeyStore ks) {
        // Walks the whole enumeration and keeps the last alias, so with aliases a then b it
        // returns b, in whatever order the KeyStore enumerates them. An empty store or a
        // KeyStoreException gives the empty string.
        String alias = "";
        try {
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
                alias = aliases.nextElement();
            }

        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return alias;
    }

    /**
     * 加载keystore 即pfx文件
     */
    private java.security.KeyStore loadKeyStore(InputStream fps, String passwd) {
        // Load failures are only logged, and the store is returned even when load threw. A
        // non-null result therefore doesn't mean the password was right; callers rely on their
        // later KeyStore calls throwing into their own catch blocks.
        java.security.KeyStore store = null;
        try {
            store = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException ex) {
            Log.e("PFXUtil", "不能正确解析pfx文件!" + " ");
        }
        try {
            store.load(fps, passwd.toCharArray());
        } catch (CertificateException ce) {
            Log.e("PFXUtil", " 证书格式问题!" + " ");
        } catch (NoSuchAlgorithmException nsa) {
            Log.e("PFXUtil", " 算法不支持!" + " ");
        } catch (FileNotFoundException fe) {
            Log.e("PFXUtil", " pfx文件没找到" + " ");
        } catch (IOException io) {
            Log.e("PFXUtil", " 读取pfx有误!" + " ");
        }
        return store;
    }


    private static final String TAG = "PFXUtil";

    public String getSubjectNameByPfx() {
        Log.d(TAG, "====getSubjectNameByPfx");
        // Only null is checked here, not emptiness; with no store, or on any exception, the empty
        // string is returned.
        if (pfxPath == null || pfxPassword == null)
            return null;

        String subjectName = "";

        KeyStore store = null;
        try (InputStream in = new FileInputStream(pfxPath)) {
            store = loadKeyStore(in, pfxPassword);
            if (store == null)
                return subjectName;

            String alias = getLastAlias(store);
            // Reads the certificate stored under the alias directly rather than through the chain,
            // and returns its subject DN as a string.
            X509Certificate mainCert = (X509Certificate)store.getCertificate(alias);
            subjectName = mainCert.getSubjectDN().getName();
            Log.d(TAG, "====getSubjectNameByPfx : " + subjectName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subjectName;
    }

    public byte[] signP7New(byte[] sourceBytes) {
        byte[] signaturebyte = null;
        // There is no check on path or password here; a null path or password throws inside the
        // try, and the method returns null.
        try (InputStream in = new FileInputStream(pfxPath)) {
            // The keystore and the signature engine below are both requested from the provider
            // named KGBC; adding a provider that is already installed leaves the provider list
            // unchanged.
            Security.addProvider(new org.kg.bouncycastle.jce.provider.BouncyCastleProvider());
            KeyStore ks = KeyStore.getInstance("PKCS12", "KGBC");
            ks.load(in, pfxPassword.toCharArray());
            Enumeration<String> aliasenum = ks.aliases();
            PrivateKey prikey = null;
            String keyAlias = null;
            // Unlike the other methods, this takes the first alias that holds a private key rather
            // than the last alias; getKey returns null for certificate-only entries, so the loop
            // moves on, and if no entry has a key, prikey stays null.
            while (prikey == null && aliasenum.hasMoreElements()) {
                keyAlias = aliasenum.nextElement();
                prikey = (PrivateKey) ks.getKey(keyAlias, pfxPassword.toCharArray());
            }
            Certificate[] chain = ks.getCertificateChain(keyAlias); //获取证书链
            Signature signature = Signature.getInstance("SHA256withRSA", "KGBC");
            signature.initSign(prikey);
            signature.update(sourceBytes);
            byte[] rsaSignature = signature.sign();

            // The RSA signature goes in as the external value and sourceBytes as the embedded
            // content, so the result carries the data itself, the chain and the signature.
            PKCS7Sign builder = new PKCS7Sign(chain, "SHA256", "KGBC");
            builder.setExternalDigest(rsaSignature, sourceBytes, "RSA");
            signaturebyte = builder.getEncodedPKCS7();
        }catch (Exception e ){
            e.printStackTrace();
        }
        return signaturebyte;
    }

}
