/*
 * Computes a Base64-encoded SHA-256 fingerprint for each signing certificate of an installed
 * package, using the signer array that PackageManager returns for GET_SIGNATURES.
 */
package com.talvador.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SignatureHelper {
    private static final String TAG = "SignatureHelper";

    // Returns the Base64-encoded SHA-256 hashes of the signing certificates of a package
    public static List<String> getSignatureHashes(Context context, String packageName) {
        // This list is returned empty when the package is not found, so callers get an empty
        // result instead of an exception.
        List<String> signatureHashes = new ArrayList<>();
        Signature[] signatures;
        PackageInfo packageInfo;
        // Get all signatures from the specified package
        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return signatureHashes;
        }
        // There is one entry per signer, in the order of the package's signature array.
        for (Signature signature : signatures) {
            try {
                // Create MessageDigest from SHA-256
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // toByteArray gives the encoded certificate bytes. The 32-byte digest becomes a
                // 44-character Base64 string, and NO_WRAP keeps it free of line breaks. SHA-256 is
                // a required Java algorithm, so the catch below would only skip that one
                // signature.
                md.update(signature.toByteArray());
                // Encode into Base64
                String hashCode = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                // Add to the list
                signatureHashes.add(hashCode);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return signatureHashes;
    }

}
