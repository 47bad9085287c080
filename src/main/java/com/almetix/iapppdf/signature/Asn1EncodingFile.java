/*
 * Builds two DER-encoded ASN.1 structures for a .dat signature file, in two steps. An instance
 * made with the first constructor produces, through getToSignData, a SEQUENCE of version 1, the
 * first ASN.1 object read from the input stream, the signer name, the digest, the file name, the
 * certificate and an algorithm OID. An instance made with the second constructor takes bytes like
 * those plus a signature and, through getDatFileData, wraps them as a SEQUENCE of the parsed
 * content and the signature. Each getter reads only the fields its own constructor sets.
 */
package com.almetix.iapppdf.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DEROutputStream;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * 生成*.dat签名文件
 */
public class Asn1EncodingFile {

    private InputStream dataStream; //输入流
    private byte[] signature = null;
    private byte[] digest;
    private byte[] certificate;
    private String fileName;
    private String signerName;

    private byte[] contentData;


    public Asn1EncodingFile(InputStream dataStream, byte[] digest, byte[] certificate,
                            String fileName,
                            String signerName) {
        this.dataStream = dataStream;
        this.digest = digest;
        this.certificate = certificate;
        this.fileName = fileName;
        this.signerName = signerName;
    }

    public Asn1EncodingFile(byte[] toSignData, byte[] signatureBytes) {
        this.contentData = toSignData;
        this.signature = signatureBytes;
    }

    public byte[] getDatFileData() throws IOException {
        DEROutputStream dos = null;
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DEROutputStream(baos);
            ASN1EncodableVector v = new ASN1EncodableVector();

            // contentData is parsed back into an ASN.1 object rather than wrapped as an octet
            // string, so it has to be one complete DER encoding, such as the output of
            // getToSignData.
            v.add(ASN1Primitive.fromByteArray(contentData));
            // A pad-bit count of 0 keeps every byte of the signature whole inside the BIT STRING.
            v.add(new DERBitString(signature, 0));

            dos.writeObject(new DERSequence(v));
            dos.flush();
        } finally {
            dos.close();
        }
        return baos.toByteArray();
    }

    public byte[] getToSignData() throws IOException {
        DEROutputStream dos = null;
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DEROutputStream(baos);
            ASN1EncodableVector v = new ASN1EncodableVector();

            v.add(new DERInteger(1L));
            ASN1InputStream asnInputStream = new ASN1InputStream(dataStream);
            ASN1Primitive primitive = asnInputStream.readObject();  //读取对象
            // An empty stream yields null, and the element is skipped, leaving six elements
            // instead of seven; anything after the first object in the stream is not read.
            if (primitive != null)
                v.add(primitive);
            // ASN1InputStream wraps dataStream, so closing it closes dataStream too, and the
            // stream can be consumed only once per instance.
            asnInputStream.close();

            v.add(new DERBitString(signerName.getBytes("UTF-8"), 0));
            v.add(new DERBitString(digest, 0));
            v.add(new DERIA5String(fileName));
            v.add(new DEROctetString(certificate));
            v.add(new DERObjectIdentifier("1.2.156.10197.1.501")); //SM3withSM2签名算法oid
            dos.writeObject(new DERSequence(v));
            dos.flush();
        } finally {
            dos.close();
        }

        return baos.toByteArray();
    }


}
