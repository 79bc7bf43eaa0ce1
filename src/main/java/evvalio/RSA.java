/*
 * Keeps one RSA key pair and one data buffer in static fields shared by every caller, and offers
 * key generation, PKCS#1 v1.5 encryption and decryption, and SHA1withRSA signing and verification
 * over them. GenerateKeys fills both key fields and writes the public key to disk, or setData
 * installs keys supplied from outside. setData also stores the bytes that sign later reads. sign
 * and verify check signatures against the static publicKey, so one of those two calls must come
 * first. encrypt and decrypt take their key as an argument and wrap each checked JCA exception in
 * a plain Exception that keeps it as the cause.
 */
package evvalio;

import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSA
{
    /**
     * Both keys are shared by every caller; sign and verify read publicKey directly, even when a
     * different private key is passed to sign.
     */
    static RSAPrivateKey privateKey = null;
    static RSAPublicKey publicKey  = null;

    /**
     * GenerateKeys appends ".key" to this prefix to get the output file, so the CertStore
     * directory must already exist or the FileOutputStream constructor fails.
     */
    static String filename = "CertStore/index";



    /**
     * The payload that sign signs; it stays null until setData runs, and sign reads its length
     * without a check.
     */
    static byte [] sensitiveData = null;
    private static final int KEY_SIZE = 2048;

    public static void main(String[] args) throws Exception
    {
        new RSA();
        CertificateUtils.installBCProvider();
        GenerateKeys();

    }

    /**
     * The data is always replaced, even by null, while a key is replaced only when the argument is
     * non-null, so a caller can change just the data by passing null keys.
     */
    public static void setData(RSAPrivateKey privateKey_,RSAPublicKey publicKey_,  byte dati[])throws Exception
    {
        sensitiveData = dati;
        if(privateKey_ != null)
            privateKey = privateKey_;
        if(publicKey_ != null)
            publicKey = publicKey_;
    }

    /**
     * Overwrites both static keys, then writes publicKey.getEncoded(), the X.509
     * SubjectPublicKeyInfo DER form, to the file. The provider is asked for by the name "BC", so
     * it must be registered before this call, which is why main installs it first.
     */
    public static void GenerateKeys() throws Exception
    {

        //generate RSA keys
        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA","BC");
        keyGenerator.initialize(KEY_SIZE,new SecureRandom());
        KeyPair keyPair = keyGenerator.generateKeyPair();
        privateKey = (RSAPrivateKey) keyPair.getPrivate();

        publicKey = (RSAPublicKey) keyPair.getPublic();

        // Salva la chiave pubblica su file
        FileOutputStream f = new FileOutputStream(filename + ".key");
        f.write(publicKey.getEncoded());
        f.flush();
        f.close();

        return ;
    }

    /**
     * The key comes from the argument, not the static field. A wrong key or damaged ciphertext
     * normally shows up as BadPaddingException, rethrown as "Bad padding in message".
     */
    public byte[] decrypt(PrivateKey privateKey, byte [] message) throws Exception
    {


        try {
            Cipher decrypt = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
            decrypt.init(Cipher.DECRYPT_MODE, privateKey);

            return decrypt.doFinal(message);


        } catch (NoSuchProviderException nspe) {
            throw new Exception("Could not find key generator",nspe);
        } catch (NoSuchAlgorithmException nsae)
        {
            throw new Exception("Could not find algorithm",nsae);
        } catch (InvalidKeyException ike)
        {
            throw new Exception("Invalid key receipt",ike);
        } catch (NoSuchPaddingException nspe)
        {
            throw new Exception("No such padding",nspe);
        } catch (BadPaddingException bpe)
        {
            throw new Exception("Bad padding in message",bpe);
        }
        catch (IllegalBlockSizeException ibse)
        {
            throw new Exception("Illegal block size",ibse);
        }
    }

    /**
     * PKCS#1 v1.5 padding takes 11 bytes of the block, so with a 2048-bit key (256 bytes) at most
     * 245 bytes of message fit in one call.
     */
    public byte[] encrypt(PublicKey publicKey, byte [] message) throws Exception
    {
        try {

        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(message);

        } catch (NoSuchProviderException nspe) {
            throw new Exception("Could not find key generator",nspe);
        } catch (NoSuchAlgorithmException nsae)
        {
            throw new Exception("Could not find algorithm",nsae);
        } catch (InvalidKeyException ike)
        {
            throw new Exception("Invalid key receipt",ike);
        } catch (NoSuchPaddingException nspe)
        {
            throw new Exception("No such padding",nspe);
        } catch (BadPaddingException bpe)
        {
            throw new Exception("Bad padding in message",bpe);
        }
        catch (IllegalBlockSizeException ibse)
        {
            throw new Exception("Illegal block size",ibse);
        }
    }

    /**
     * Signs sensitiveData with the given key, then checks the result against the static publicKey.
     * A failed check is only logged and the signature is still returned, so a key that does not
     * match publicKey still yields output.
     */
    public static byte[] sign( RSAPrivateKey privateKey_) throws Exception
    {


        // Create a Signature object and initialize it with the private key
        privateKey_.getAlgorithm();
        Signature rsasign = Signature.getInstance("SHA1WITHRSA");
        rsasign.initSign(privateKey_);

        // Update and sign the data
        rsasign.update(sensitiveData, 0, sensitiveData.length);
        byte signedData[] = rsasign .sign();

        // Verifica la firma appena prodotta con la chiave pubblica
        rsasign = Signature.getInstance("SHA1WITHRSA");
        // A new Signature instance is created and put into verify mode before the same data is fed
        // in again.
        rsasign.initVerify(publicKey);
        rsasign.update(sensitiveData);
        boolean signatureVerified = rsasign.verify(signedData);
        if(!signatureVerified)
            utils.writeLog2("Verifica firma FALLITA");

        return signedData;
    }

    /**
     * The check uses the static publicKey, not a key from the caller. The outcome is logged when
     * false and also returned.
     */
    public static boolean verify(byte signedData[], byte originaldata[]) throws Exception
    {
        Signature rsasign = Signature.getInstance("SHA1WITHRSA");
        rsasign = Signature.getInstance("SHA1WITHRSA");
        rsasign.initVerify(publicKey);
        rsasign.update(originaldata);
        boolean signatureVerified = rsasign.verify(signedData);
        if(!signatureVerified)
            utils.writeLog2("Verifica firma FALLITA");

        return signatureVerified;
    }

}
