/*
 * Routes certificate lookup and signing to a soft certificate (PFXUtil), a TF card (TFUtil) or a
 * server call, depending on the current mode. It also checks PKCS#7 signatures, reads their
 * certificate details and computes the MD5 document and seal hashes. Mode, sign type and the TF
 * key and container names live in the one shared instance from getInstance, so they must be set
 * before getCert or sign is called. verifyP7SignData and getSignatureCertificateInfo both use
 * readSignedData and getSignerCert to find the first signer and its certificate.
 */
package com.almetix.iapppdf.signature;

import com.almetix.signatureserver.OfdServerSignInfo;
import com.almetix.signatureserver.SignatureServer;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1Encoding;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Set;
import org.kg.bouncycastle.asn1.cms.AttributeTable;
import org.kg.bouncycastle.asn1.cms.CMSAttributes;
import org.kg.bouncycastle.asn1.cms.ContentInfo;
import org.kg.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.kg.bouncycastle.asn1.cms.SignedData;
import org.kg.bouncycastle.asn1.cms.SignerInfo;
import org.kg.bouncycastle.jcajce.util.MessageDigestUtils;

/**
 * 签名入口:按签名方式交给软证书(PFXUtil)、TF卡或签名服务器,并做PKCS#7验证和签章摘要
 */
public class SignatureUtil {

    /** SOF: pfx软证书; TF: TF卡; OFDMGSYS: 签名服务器; OFDTEE: TEE接口 */
    public enum SignMode {SOF, TF, OFDMGSYS, OFDTEE}

    /** DIGITALLY: 数字签名域; KGSEAL: 电子签章 */
    public enum SignType {DIGITALLY, KGSEAL}

    /**
     * getInstance creates this lazily, so every caller shares the same mode and TF settings.
     */
    private static SignatureUtil instance;

    /**
     * The defaults are SOF and DIGITALLY until the setters are called.
     */
    private SignMode mode = SignMode.SOF;
    private SignType signType = SignType.DIGITALLY;
    private String keyName;
    private String containerName;

    private SignatureUtil() {
    }

    public static SignatureUtil getInstance() {
        if (instance == null) {
            instance = new SignatureUtil();
        }
        return instance;
    }

    public SignMode getMode() {
        return mode;
    }

    public void setMode(SignMode mode) {
        this.mode = mode;
    }

    public SignType getSignType() {
        return signType;
    }

    public void setSignType(SignType signType) {
        this.signType = signType;
    }

    /** TF卡的应用名 */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /** TF卡的容器名 */
    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    /**
     * Delegates to PFXUtil's shared instance, which SOF mode then uses for getCert, sign,
     * signP7Old and getSubjectName. The result code comes from PFXUtil unchanged.
     */
    public int setPFXInfo(String path, String password) {
        return PFXUtil.getInstance().setPFXInfo(path, password);
    }

    /**
     * 签名证书: SOF/TF为DER, OFDTEE为base64文本
     */
    public byte[] getCert() {
        try {
            switch (mode) {
                case SOF:
                    return PFXUtil.getInstance().getCert();
                case TF:
                    // TF mode uses keyName and containerName as set; both stay null until
                    // setKeyName and setContainerName are called.
                    return TFUtil.getInstance(null).getCert(keyName, containerName);
                case OFDTEE:
                    // The URL, key serial and auth code come from the shared OfdServerSignInfo.
                    // The returned text is turned into ASCII bytes, not decoded from base64.
                    OfdServerSignInfo info = OfdServerSignInfo.getInstance();
                    return SignatureServer.ofdServerGetCer(info.getCerUrlPath(), info.getKeysn(),
                            info.getAuthcode()).getBytes("US-ASCII");
                // OFDMGSYS has no case here and yields null, as it also does in sign.
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 对原文签名(PKCS#1): SOF/TF为签名值, OFDTEE为base64文本
     */
    public byte[] sign(byte[] data) {
        try {
            switch (mode) {
                case SOF:
                    return PFXUtil.getInstance().signP1(data);
                case TF:
                    return TFUtil.getInstance(null).sign(keyName, containerName, data);
                case OFDTEE:
                    OfdServerSignInfo info = OfdServerSignInfo.getInstance();
                    return SignatureServer.ofdServerSign(info.getSignUrlPath(), info.getKeysn(),
                            info.getAuthcode(), data).getBytes("US-ASCII");
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * PDF签名用的PKCS#7(detached),仅SOF方式
     */
    public byte[] signP7Old(byte[] data) {
        // No exception is caught here, so anything PFXUtil throws reaches the caller.
        if (mode == SignMode.SOF)
            return PFXUtil.getInstance().signP7(data);
        return null;
    }

    /**
     * PDF中为签名预留的长度:PKCS#7不含原文,长度与原文无关
     */
    public int getLength() {
        byte[] p7 = signP7Old(new byte[0]);
        // A null signature, which every mode except SOF gives, makes the reserved length 0.
        return p7 == null ? 0 : p7.length;
    }

    public String getSubjectName() {
        if (mode == SignMode.SOF)
            return PFXUtil.getInstance().getSubjectNameByPfx();
        return null;
    }

    /**
     * 签名服务器/TEE返回的签名值已是DER编码的SM2签名,原样放入签名文件
     */
    public byte[] ofdDealSignData(byte[] signData) {
        return signData;
    }

    /**
     * Hashes only the first len bytes with SHA-1, giving 20 bytes. A len larger than data.length
     * throws inside and returns null.
     */
    public byte[] digest(byte[] data, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data, 0, len);
            return md.digest();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 验证PKCS#7签名,data为签名原文。0为验证通过,-1为不通过
     */
    public int verifyP7SignData(byte[] p7, byte[] data) {
        try {
            // Only the first SignerInfo is checked; any further signers are ignored.
            SignedData signedData = readSignedData(p7);
            SignerInfo signer = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            X509Certificate cert = getSignerCert(signedData, signer);
            String digestOid = signer.getDigestAlgorithm().getAlgorithm().getId();
            // The JCA algorithm name is built from the digest and the key; for example, SHA-256
            // with an RSA key gives SHA256withRSA.
            String digestName = MessageDigestUtils.getDigestName(signer.getDigestAlgorithm().getAlgorithm());
            Signature verifier = Signature.getInstance(digestName.replace("-", "") + "with"
                    + cert.getPublicKey().getAlgorithm());
            verifier.initVerify(cert.getPublicKey());
            ASN1Set attributes = signer.getAuthenticatedAttributes();
            if (attributes == null) {
                // Without authenticated attributes, the signature covers the data itself.
                verifier.update(data);
            } else {
                // 有签名属性时签的是属性,原文摘要在messageDigest属性中
                byte[] hash = MessageDigest.getInstance(digestOid).digest(data);
                ASN1Encodable value = new AttributeTable(attributes).get(CMSAttributes.messageDigest)
                        .getAttrValues().getObjectAt(0);
                if (!Arrays.equals(ASN1OctetString.getInstance(value).getOctets(), hash))
                    return -1;
                // The DER encoding of the set carries the universal SET tag, which is what the
                // signature covers, rather than the implicit tag used inside the SignerInfo.
                verifier.update(attributes.getEncoded(ASN1Encoding.DER));
            }
            // Any failure in parsing, certificate lookup or verification reaches the catch and
            // returns -1, the same as a mismatch.
            return verifier.verify(signer.getEncryptedDigest().getOctets()) ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 签名证书信息: {颁发者, 有效期起, 有效期止, 使用者}
     */
    public String[] getSignatureCertificateInfo(byte[] p7) {
        try {
            SignedData signedData = readSignedData(p7);
            X509Certificate cert = getSignerCert(signedData,
                    SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0)));
            // Dates are formatted in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return new String[]{cert.getIssuerDN().getName(), format.format(cert.getNotBefore()),
                    format.format(cert.getNotAfter()), cert.getSubjectDN().getName()};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 文档摘要(MD5十六进制):页数、各页大小、旋转和内容、除电子签章外的每个注释的类型和位置
     */
    public String getKGHash(SPDocument doc) {
        StringBuilder sb = new StringBuilder();
        // The text starts with the page count, then adds ";" for each page with its media box
        // rounded to integers, its rotation and the MD5 of its contents. For example, one A4 page
        // gives "1;0,0,595,842,0," followed by that MD5.
        int pageCount = (int) doc.getPages().getCount();
        sb.append(pageCount);
        for (int i = 0; i < pageCount; i++) {
            sb.append(';').append(rectText(doc.getPageBounds(i, SPBoxEnum.MEDIA)))
                    .append(',').append(doc.getPageRotate(i))
                    .append(',').append(md5Hex(doc.getPages().getPage(i).getContents()));
            // Walks the page's annotation list through getNext. Each annotation except the seal
            // subtype adds "|subtype,rect", so seal annotations never enter the text.
            SPAnnotation annot = doc.getPages().getPage(i).loadAnnotation();
            while (annot != null) {
                if (!annot.getSubtype().equals("GoldGrid:AddSeal"))
                    sb.append('|').append(annot.getSubtype()).append(',').append(rectText(annot.getRect()));
                annot = annot.getNext();
            }
        }
        // The result is the uppercase MD5 hex of that text, 32 characters long. getBytes uses the
        // platform default charset.
        return md5Hex(sb.toString().getBytes());
    }

    /**
     * 签章摘要:文档摘要、签章基本信息及签章的页和位置
     */
    public String getKGNewHash(String hash, SPDocument doc, SPAnnotation annot, byte[] baseInfo) {
        // Appends the seal's base info, page and rounded rectangle to the document hash, so moving
        // the seal to another page or position changes the result.
        String text = hash + ";" + new String(baseInfo) + ";" + annot.getPageIndex() + ","
                + rectText(annot.getRect());
        return md5Hex(text.getBytes());
    }

    private static String rectText(SPRect r) {
        // Each coordinate is rounded to the nearest integer, for example 841.89 to 842, so
        // differences smaller than the rounding do not change the hashes.
        return Math.round(r.llx) + "," + Math.round(r.lly) + "," + Math.round(r.urx) + "," + Math.round(r.ury);
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** PDF中的签名值后面可能补了0,只读第一个对象 */
    private static SignedData readSignedData(byte[] p7) throws Exception {
        // Only the first object is read, so any trailing zero padding is never parsed. The stream
        // is closed whether parsing succeeds or fails.
        ASN1InputStream in = new ASN1InputStream(p7);
        try {
            return SignedData.getInstance(ContentInfo.getInstance(in.readObject()).getContent());
        } finally {
            in.close();
        }
    }

    private static X509Certificate getSignerCert(SignedData signedData, SignerInfo signer) throws Exception {
        IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(signer.getSID().getId());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Each certificate is re-encoded and parsed in turn, and the first one whose serial number
        // equals the signer's is returned.
        for (Enumeration<?> e = signedData.getCertificates().getObjects(); e.hasMoreElements(); ) {
            X509Certificate cert = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded()));
            if (cert.getSerialNumber().equals(id.getSerialNumber().getValue()))
                return cert;
        }
        // When no serial number matches, this throws; the callers turn that into -1 or null.
        throw new Exception("signer certificate not found");
    }
}
