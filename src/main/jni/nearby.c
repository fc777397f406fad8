/*
 * libnearby: the native half of android.nearby.Native.
 *
 * An advertiser is packed for BLE service data (at most 24 bytes when the description is short
 * enough) as:
 *   byte 0      0xA0 | form << 3 | service id   (form 0: as advertised, 1: compressed for storage)
 *   bytes 1-6   the advertised MAC address
 *   byte 7      connectible << 7 | avatar << 2 | gender
 *   byte 8      age
 *   byte 9      occupation << 4 | marital status << 1
 *   bytes 10-   the personal description in UTF-8
 * The stored form keeps byte 0 and compresses the rest with PackBits.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAGIC 0xA0
#define MAGIC_MASK 0xF0
#define FORM_COMPRESSED 0x08
#define SERVICE_ID 1
#define HEADER_LENGTH 10
#define MAX_LENGTH 1024

#define ADVERTISER "android/nearby/model/Advertiser"

static const char *SERVICE_UUID_ANDROID = "6e656172-6279-4368-6174-416e64726f69";
static const char *SERVICE_UUID_OTHER = "6e656172-6279-4368-6174-4f7468657273";

/* The service UUID that MainService advertises under: 0x0000 on the Bluetooth base UUID. */
static const unsigned char BASE_UUID_128[16] = {
    0xFB, 0x34, 0x9B, 0x5F, 0x80, 0x00, 0x00, 0x80, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
};

static int service_of(const unsigned char *data, int length)
{
    if (length < ((data[0] & FORM_COMPRESSED) ? 2 : HEADER_LENGTH) || (data[0] & MAGIC_MASK) != MAGIC) {
        return -1;
    }
    return data[0] & 0x07;
}

/* Finds our service data in the AD structures of a scan record. */
static int service_of_record(const unsigned char *record, int length)
{
    int position = 0;
    while (position < length) {
        int size = record[position++];
        if (size == 0 || position + size > length) {
            break;
        }
        int type = record[position];
        const unsigned char *value = record + position + 1;
        int uuid_length = type == 0x16 ? 2 : type == 0x20 ? 4 : type == 0x21 ? 16 : -1;
        if (uuid_length > 0 && size - 1 > uuid_length) {
            static const unsigned char zero[4] = {0, 0, 0, 0};
            int ours = uuid_length == 16 ? memcmp(value, BASE_UUID_128, 16) == 0
                                         : memcmp(value, zero, uuid_length) == 0;
            if (ours) {
                return service_of(value + uuid_length, size - 1 - uuid_length);
            }
        }
        position += size;
    }
    return -1;
}

static int pack_bits(const unsigned char *in, int length, unsigned char *out)
{
    int i = 0, o = 0;
    while (i < length) {
        int run = 1;
        while (i + run < length && run < 128 && in[i + run] == in[i]) {
            run++;
        }
        if (run >= 3) {
            out[o++] = (unsigned char) (1 - run);
            out[o++] = in[i];
            i += run;
            continue;
        }
        int j = i;
        while (j < length && j - i < 128) {
            if (j + 2 < length && in[j] == in[j + 1] && in[j] == in[j + 2]) {
                break;
            }
            j++;
        }
        out[o++] = (unsigned char) (j - i - 1);
        memcpy(out + o, in + i, j - i);
        o += j - i;
        i = j;
    }
    return o;
}

/* Returns the unpacked length, or -1 for data that is not PackBits. */
static int unpack_bits(const unsigned char *in, int length, unsigned char *out, int capacity)
{
    int i = 0, o = 0;
    while (i < length) {
        signed char header = (signed char) in[i++];
        if (header >= 0) {
            int count = header + 1;
            if (i + count > length || o + count > capacity) {
                return -1;
            }
            memcpy(out + o, in + i, count);
            i += count;
            o += count;
        } else if (header != -128) {
            int count = 1 - header;
            if (i >= length || o + count > capacity) {
                return -1;
            }
            memset(out + o, in[i++], count);
            o += count;
        }
    }
    return o;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Each hex digit maps to its mirror in its own class (0-9, a-f, A-F), so the map undoes itself. */
static char toggle_digit(char c)
{
    if (c >= '0' && c <= '9') return (char) ('0' + '9' - c);
    if (c >= 'a' && c <= 'f') return (char) ('a' + 'f' - c);
    if (c >= 'A' && c <= 'F') return (char) ('A' + 'F' - c);
    return c;
}

static jstring toggle(JNIEnv *env, jstring macAddress)
{
    if (macAddress == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, macAddress, NULL);
    char toggled[64];
    size_t length = strlen(chars);
    if (length >= sizeof(toggled)) {
        length = sizeof(toggled) - 1;
    }
    for (size_t i = 0; i < length; i++) {
        toggled[i] = toggle_digit(chars[i]);
    }
    toggled[length] = '\0';
    (*env)->ReleaseStringUTFChars(env, macAddress, chars);
    return (*env)->NewStringUTF(env, toggled);
}

static void parse_mac(JNIEnv *env, jstring macAddress, unsigned char *mac)
{
    memset(mac, 0, 6);
    if (macAddress == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, macAddress, NULL);
    int octet = 0;
    for (const char *p = chars; *p && octet < 6; p++) {
        int high = hex_value(p[0]);
        int low = high < 0 ? -1 : hex_value(p[1]);
        if (high >= 0 && low >= 0) {
            mac[octet++] = (unsigned char) (high << 4 | low);
            p++;
        }
    }
    (*env)->ReleaseStringUTFChars(env, macAddress, chars);
}

/* The device's advertised MAC: the adapter's address through the toggle, in lower case. */
static jstring own_advertised_mac(JNIEnv *env)
{
    jclass adapterClass = (*env)->FindClass(env, "android/bluetooth/BluetoothAdapter");
    jmethodID getDefaultAdapter = (*env)->GetStaticMethodID(env, adapterClass, "getDefaultAdapter",
            "()Landroid/bluetooth/BluetoothAdapter;");
    jobject adapter = (*env)->CallStaticObjectMethod(env, adapterClass, getDefaultAdapter);
    if (adapter == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID getAddress = (*env)->GetMethodID(env, adapterClass, "getAddress", "()Ljava/lang/String;");
    jstring address = (jstring) (*env)->CallObjectMethod(env, adapter, getAddress);
    if (address == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jstring lower = (jstring) (*env)->CallObjectMethod(env, address,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, address), "toLowerCase", "()Ljava/lang/String;"));
    return toggle(env, lower);
}

static int ordinal_of(JNIEnv *env, jobject advertiser, const char *getter, const char *signature)
{
    jclass advertiserClass = (*env)->GetObjectClass(env, advertiser);
    jobject value = (*env)->CallObjectMethod(env, advertiser,
            (*env)->GetMethodID(env, advertiserClass, getter, signature));
    if (value == NULL) {
        return 0;
    }
    return (*env)->CallIntMethod(env, value,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "ordinal", "()I"));
}

/* values()[ordinal] of an enum nested in Advertiser, or NULL when the ordinal is out of range. */
static jobject enum_value(JNIEnv *env, const char *name, int ordinal)
{
    char className[96], signature[128];
    snprintf(className, sizeof(className), ADVERTISER "$%s", name);
    snprintf(signature, sizeof(signature), "()[L%s;", className);
    jclass enumClass = (*env)->FindClass(env, className);
    jobjectArray values = (jobjectArray) (*env)->CallStaticObjectMethod(env, enumClass,
            (*env)->GetStaticMethodID(env, enumClass, "values", signature));
    if (ordinal >= (*env)->GetArrayLength(env, values)) {
        return NULL;
    }
    return (*env)->GetObjectArrayElement(env, values, ordinal);
}

static void set_enum(JNIEnv *env, jobject advertiser, const char *setter, const char *name, jobject value)
{
    char signature[100];
    snprintf(signature, sizeof(signature), "(L" ADVERTISER "$%s;)V", name);
    jclass advertiserClass = (*env)->GetObjectClass(env, advertiser);
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, advertiserClass, setter, signature), value);
}

JNIEXPORT jint JNICALL Java_android_nearby_Native_getServiceByScanRecord(JNIEnv *env, jclass clazz,
        jobject context, jobject scanRecord)
{
    if (scanRecord == NULL) {
        return -1;
    }
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, scanRecord,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, scanRecord), "getBytes", "()[B"));
    if (bytes == NULL) {
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *record = (*env)->GetByteArrayElements(env, bytes, NULL);
    int service = service_of_record((const unsigned char *) record, length);
    (*env)->ReleaseByteArrayElements(env, bytes, record, JNI_ABORT);
    return service;
}

JNIEXPORT jint JNICALL Java_android_nearby_Native_getServiceByByteArray(JNIEnv *env, jclass clazz,
        jobject context, jbyteArray bytes)
{
    if (bytes == NULL || (*env)->GetArrayLength(env, bytes) == 0) {
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    int service = service_of((const unsigned char *) data, length);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return service;
}

JNIEXPORT jstring JNICALL Java_android_nearby_Native_toggleMacAddress(JNIEnv *env, jclass clazz,
        jobject context, jstring macAddress)
{
    return toggle(env, macAddress);
}

JNIEXPORT jstring JNICALL Java_android_nearby_Native_getServiceUuid(JNIEnv *env, jclass clazz, jboolean android)
{
    return (*env)->NewStringUTF(env, android ? SERVICE_UUID_ANDROID : SERVICE_UUID_OTHER);
}

JNIEXPORT jbyteArray JNICALL Java_android_nearby_Native_encode(JNIEnv *env, jclass clazz, jobject context,
        jobject advertiser, jboolean skipCompression)
{
    jclass advertiserClass = (*env)->GetObjectClass(env, advertiser);
    unsigned char raw[MAX_LENGTH];
    int length = HEADER_LENGTH;

    raw[0] = MAGIC | SERVICE_ID;

    jstring mac = (jstring) (*env)->CallObjectMethod(env, advertiser,
            (*env)->GetMethodID(env, advertiserClass, "getMacAddress", "()Ljava/lang/String;"));
    if (mac == NULL || (*env)->GetStringLength(env, mac) == 0) {
        mac = own_advertised_mac(env);
    }
    parse_mac(env, mac, raw + 1);

    jboolean connectible = (*env)->CallBooleanMethod(env, advertiser,
            (*env)->GetMethodID(env, advertiserClass, "isConnectible", "()Z"));
    int avatar = ordinal_of(env, advertiser, "getAvatar", "()L" ADVERTISER "$Avatar;");
    int gender = ordinal_of(env, advertiser, "getGender", "()L" ADVERTISER "$Gender;");
    raw[7] = (unsigned char) ((connectible ? 0x80 : 0) | (avatar & 0x1F) << 2 | (gender & 0x03));
    raw[8] = (unsigned char) (*env)->CallByteMethod(env, advertiser,
            (*env)->GetMethodID(env, advertiserClass, "getAge", "()B"));
    int occupation = ordinal_of(env, advertiser, "getOccupation", "()L" ADVERTISER "$Occupation;");
    int marital = ordinal_of(env, advertiser, "getMaritalStatus", "()L" ADVERTISER "$MaritalStatus;");
    raw[9] = (unsigned char) ((occupation & 0x0F) << 4 | (marital & 0x07) << 1);

    jstring description = (jstring) (*env)->CallObjectMethod(env, advertiser,
            (*env)->GetMethodID(env, advertiserClass, "getPersonalDescription", "()Ljava/lang/String;"));
    if (description != NULL) {
        jbyteArray utf8 = (jbyteArray) (*env)->CallObjectMethod(env, description,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, description), "getBytes",
                        "(Ljava/lang/String;)[B"), (*env)->NewStringUTF(env, "UTF-8"));
        jsize size = (*env)->GetArrayLength(env, utf8);
        if (size > MAX_LENGTH - HEADER_LENGTH) {
            size = MAX_LENGTH - HEADER_LENGTH;
        }
        (*env)->GetByteArrayRegion(env, utf8, 0, size, (jbyte *) raw + HEADER_LENGTH);
        length += size;
    }

    unsigned char packed[MAX_LENGTH * 2];
    const unsigned char *result = raw;
    if (!skipCompression) {
        packed[0] = raw[0] | FORM_COMPRESSED;
        length = 1 + pack_bits(raw + 1, length - 1, packed + 1);
        result = packed;
    }
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) result);
    return bytes;
}

JNIEXPORT jobject JNICALL Java_android_nearby_Native_decode(JNIEnv *env, jclass clazz, jobject context,
        jbyteArray advertiserData)
{
    if (advertiserData == NULL) {
        return NULL;
    }
    jsize size = (*env)->GetArrayLength(env, advertiserData);
    if (size == 0 || size > MAX_LENGTH) {
        return NULL;
    }
    unsigned char data[MAX_LENGTH], raw[MAX_LENGTH];
    (*env)->GetByteArrayRegion(env, advertiserData, 0, size, (jbyte *) data);
    if ((data[0] & MAGIC_MASK) != MAGIC) {
        return NULL;
    }
    int length = size;
    if (data[0] & FORM_COMPRESSED) {
        raw[0] = data[0] & ~FORM_COMPRESSED;
        length = unpack_bits(data + 1, size - 1, raw + 1, MAX_LENGTH - 1);
        if (length < 0) {
            return NULL;
        }
        length += 1;
    } else {
        memcpy(raw, data, size);
    }
    if (length < HEADER_LENGTH) {
        return NULL;
    }

    jobject avatar = enum_value(env, "Avatar", raw[7] >> 2 & 0x1F);
    jobject gender = enum_value(env, "Gender", raw[7] & 0x03);
    jobject occupation = enum_value(env, "Occupation", raw[9] >> 4);
    jobject marital = enum_value(env, "MaritalStatus", raw[9] >> 1 & 0x07);
    if (avatar == NULL || gender == NULL || occupation == NULL || marital == NULL) {
        return NULL;
    }

    jclass advertiserClass = (*env)->FindClass(env, ADVERTISER);
    jobject advertiser = (*env)->NewObject(env, advertiserClass,
            (*env)->GetMethodID(env, advertiserClass, "<init>", "()V"));

    char mac[18];
    snprintf(mac, sizeof(mac), "%02x:%02x:%02x:%02x:%02x:%02x", raw[1], raw[2], raw[3], raw[4], raw[5], raw[6]);
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, advertiserClass, "setMacAddress",
            "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, mac));
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, advertiserClass, "setConnectible", "(Z)V"),
            (jboolean) ((raw[7] & 0x80) != 0));
    set_enum(env, advertiser, "setAvatar", "Avatar", avatar);
    set_enum(env, advertiser, "setGender", "Gender", gender);
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, advertiserClass, "setAge", "(B)V"),
            (jbyte) raw[8]);
    set_enum(env, advertiser, "setOccupation", "Occupation", occupation);
    set_enum(env, advertiser, "setMaritalStatus", "MaritalStatus", marital);

    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jbyteArray utf8 = (*env)->NewByteArray(env, length - HEADER_LENGTH);
    (*env)->SetByteArrayRegion(env, utf8, 0, length - HEADER_LENGTH, (const jbyte *) raw + HEADER_LENGTH);
    jobject description = (*env)->NewObject(env, stringClass,
            (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V"), utf8,
            (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, advertiserClass, "setPersonalDescription",
            "(Ljava/lang/String;)V"), description);
    return advertiser;
}
