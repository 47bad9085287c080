/*
 * STAND-IN: the remote signature server (seal accounts and seals, certificate and signing service) can't be had here.
 * This replacement works in the process and reaches no network: it signs with its own SM2 key (SM3withSM2) under its
 * own self-signed certificate, both made when first used. It knows no accounts and holds no seals.
 */
package com.almetix.signatureserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.kg.bouncycastle.asn1.x500.X500Name;
import org.kg.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificate;
import org.kg.bouncycastle.asn1.x509.Time;
import org.kg.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignatureServer {

    private static KeyPair keyPair;
    private static byte[] certificate;

    public static boolean checkNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The stand-in knows no accounts, so every password is refused. */
    public static boolean verifyPassword(String userId, String password, String url) {
        return false;
    }

    /** The stand-in holds no seals. */
    public static List<SignatureInfo> loadOFDStamp(String userId, String url, int type) {
        return new ArrayList<SignatureInfo>();
    }

    /** The server's signing certificate (DER), base64. */
    public static String ofdServerGetCer(String url, String keysn, String authcode)
            throws GeneralSecurityException, IOException {
        makeKey();
        return Base64.encodeToString(certificate, Base64.NO_WRAP);
    }

    /** SM3withSM2 signature (DER) of the data with the server's key, base64. */
    public static String ofdServerSign(String url, String keysn, String authcode, byte[] data)
            throws GeneralSecurityException, IOException {
        makeKey();
        return Base64.encodeToString(sign(data), Base64.NO_WRAP);
    }

    private static byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SM3withSM2", "KGBC");
        signature.initSign(keyPair.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private static synchronized void makeKey() throws GeneralSecurityException, IOException {
        if (certificate != null)
            return;
        if (Security.getProvider("KGBC") == null)
            Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "KGBC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        keyPair = generator.generateKeyPair();

        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        X500Name name = new X500Name("CN=Stand-in sign server");
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(System.currentTimeMillis()));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date()));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
        certificate = new DERSequence(new ASN1Encodable[]{tbsCertificate, algorithm,
                new DERBitString(sign(tbsCertificate.getEncoded()))}).getEncoded();
    }
}
