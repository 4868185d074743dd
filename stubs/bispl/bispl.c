/*
 * Stand-in for the vendor's native library bispl, which can't be had here: only the JNI methods
 * that TalvadorRDS calls. Requests are small XML texts that the management-server stand-in
 * (stubs/server) reads; certificates and the device's key pair live in the files that the
 * TalvadorRDS object names, and the key pair records the host (AndroidId) that made it.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/pem.h>

#define FN(name) Java_com_talvador_rdservice_iris_TalvadorRDS_##name

/* The object's String field, "" when null; free() the copy. */
static char *field(JNIEnv *env, jobject self, const char *name)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "Ljava/lang/String;");
    jstring value = (*env)->GetObjectField(env, self, id);
    if (value == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* The whole file named by the object's field, or NULL when it can't be read; free() it. */
static char *read_file(JNIEnv *env, jobject self, const char *path_field)
{
    char *path = field(env, self, path_field), *text = NULL;
    FILE *f = fopen(path, "rb");
    size_t size = 0;
    if (f) {
        FILE *out = open_memstream(&text, &size);
        int c;
        while ((c = fgetc(f)) != EOF)
            fputc(c, out);
        fclose(out);
        fclose(f);
    }
    free(path);
    return text;
}

/* Writes cert to the file named by the object's field: 1 once written, 0 otherwise. */
static int save(JNIEnv *env, jobject self, const char *path_field, jstring cert)
{
    if (cert == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, cert, NULL);
    char *path = field(env, self, path_field);
    FILE *f = fopen(path, "wb");
    int ok = f && fputs(chars, f) >= 0;
    if (f && fclose(f) != 0)
        ok = 0;
    free(path);
    (*env)->ReleaseStringUTFChars(env, cert, chars);
    return ok;
}

static char *format(const char *fmt, ...)
{
    char *text;
    va_list args;
    va_start(args, fmt);
    if (vasprintf(&text, fmt, args) < 0)
        text = NULL;
    va_end(args);
    return text;
}

/* Hands text to Java as a String and frees it. */
static jstring to_string(JNIEnv *env, char *text)
{
    jstring s = text ? (*env)->NewStringUTF(env, text) : NULL;
    free(text);
    return s;
}

static jbyteArray to_bytes(JNIEnv *env, const void *data, int length)
{
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, data);
    return bytes;
}

/* "Host: <AndroidId>\n": the first line of the private key file names the host that made it. */
static char *host_line(JNIEnv *env, jobject self)
{
    char *host = field(env, self, "AndroidId"), *line = format("Host: %s\n", host);
    free(host);
    return line;
}

JNIEXPORT jstring JNICALL FN(DownloadTalvadorCert)(JNIEnv *env, jobject self)
{
    char *id = field(env, self, "Rdserviceid"), *ver = field(env, self, "rdserviceVer");
    char *model = field(env, self, "ModelID");
    char *xml = format("<VendorCertReq><Rdsid>%s</Rdsid><Ver>%s</Ver><Model>%s</Model></VendorCertReq>",
                       id, ver, model);
    free(id), free(ver), free(model);
    return to_string(env, xml);
}

JNIEXPORT jbyteArray JNICALL FN(DownloadUIDAICert)(JNIEnv *env, jobject self)
{
    char *envcode = field(env, self, "uidenvcert");
    char *xml = format("<UidaiCertReq><Env>%s</Env></UidaiCertReq>", envcode);
    jbyteArray bytes = to_bytes(env, xml, strlen(xml));
    free(envcode), free(xml);
    return bytes;
}

/* NULL when no UIDAI certificate is saved. */
JNIEXPORT jstring JNICALL FN(ValidateUaidikey)(JNIEnv *env, jobject self)
{
    char *cert = read_file(env, self, "UidaiPublicKey");
    if (cert == NULL)
        return NULL;
    char *envcode = field(env, self, "uidenvcert");
    char *xml = format("<UidaiCertValidate><Env>%s</Env><Cert>%s</Cert></UidaiCertValidate>", envcode, cert);
    free(envcode), free(cert);
    return to_string(env, xml);
}

static jstring init_request(JNIEnv *env, jobject self, int new_host)
{
    char *sno = field(env, self, "DeviceSno"), *act = field(env, self, "Actcode");
    char *id = field(env, self, "Rdserviceid"), *ver = field(env, self, "rdserviceVer");
    char *host = field(env, self, "AndroidId"), *model = field(env, self, "ModelID");
    char *xml = format("<InitReq><Sno>%s</Sno><Act>%s</Act><Rdsid>%s</Rdsid><Ver>%s</Ver><Host>%s</Host>"
                       "<Model>%s</Model><NewHost>%d</NewHost></InitReq>", sno, act, id, ver, host, model, new_host);
    free(sno), free(act), free(id), free(ver), free(host), free(model);
    return to_string(env, xml);
}

JNIEXPORT jstring JNICALL FN(GetInitRequest)(JNIEnv *env, jobject self)
{
    return init_request(env, self, 0);
}

JNIEXPORT jstring JNICALL FN(GetInitRequestforNewHost)(JNIEnv *env, jobject self)
{
    return init_request(env, self, 1);
}

/* A new RSA key pair, saved as PrivateKeyFile and PublicKeyFile; the request carries its public key. */
JNIEXPORT jstring JNICALL FN(GenerateKeyPair)(JNIEnv *env, jobject self)
{
    EVP_PKEY *key = EVP_RSA_gen(2048);
    char *private_path = field(env, self, "PrivateKeyFile"), *public_path = field(env, self, "PublicKeyFile");
    char *host = host_line(env, self), *public_key, *xml = NULL;
    FILE *private_file = fopen(private_path, "w"), *public_file = fopen(public_path, "w");
    if (key && private_file && public_file) {
        fputs(host, private_file);
        PEM_write_PrivateKey(private_file, key, NULL, NULL, 0, NULL, NULL);
        PEM_write_PUBKEY(public_file, key);
    }
    if (private_file)
        fclose(private_file);
    if (public_file)
        fclose(public_file);
    public_key = read_file(env, self, "PublicKeyFile");
    if (public_key && public_key[0])
        xml = format("<RotateKeyReq><PublicKey>%s</PublicKey></RotateKeyReq>", public_key);
    EVP_PKEY_free(key);
    free(private_path), free(public_path), free(host), free(public_key);
    return to_string(env, xml);
}

/* 1 when the saved key pair was made on this host. */
JNIEXPORT jint JNICALL FN(KeyPairValidate)(JNIEnv *env, jobject self)
{
    char *key = read_file(env, self, "PrivateKeyFile"), *host = host_line(env, self);
    int valid = key && strncmp(key, host, strlen(host)) == 0 && strstr(key, "PRIVATE KEY") != NULL;
    free(key), free(host);
    return valid;
}

/* 1 when the saved vendor certificate is missing or empty. */
JNIEXPORT jint JNICALL FN(ValidateKeys)(JNIEnv *env, jobject self)
{
    char *cert = read_file(env, self, "TalvadorPublicKey");
    int missing = cert == NULL || cert[0] == '\0';
    free(cert);
    return missing;
}

/* RESPONSE comes Base64-encoded from the server. */
JNIEXPORT jbyteArray JNICALL FN(decryptdata)(JNIEnv *env, jobject self, jstring response)
{
    if (response == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, response, NULL);
    int length = strlen(chars);
    unsigned char *data = malloc(length / 4 * 3 + 3);
    int size = EVP_DecodeBlock(data, (const unsigned char *) chars, length);
    jbyteArray bytes = NULL;
    if (size >= 0) {
        /* EVP_DecodeBlock counts the padding as zero bytes */
        while (length > 0 && chars[length - 1] == '=')
            length--, size--;
        bytes = to_bytes(env, data, size);
    }
    (*env)->ReleaseStringUTFChars(env, response, chars);
    free(data);
    return bytes;
}

JNIEXPORT jint JNICALL FN(SaveTalvadorCert)(JNIEnv *env, jobject self, jstring cert)
{
    return save(env, self, "TalvadorPublicKey", cert);
}

JNIEXPORT jint JNICALL FN(SaveUidaiCert)(JNIEnv *env, jobject self, jstring cert)
{
    return save(env, self, "UidaiPublicKey", cert);
}

JNIEXPORT jint JNICALL FN(SaveSignedDevicePublicCer)(JNIEnv *env, jobject self, jstring cert)
{
    return save(env, self, "TalvadorSignedPublicKey", cert);
}
