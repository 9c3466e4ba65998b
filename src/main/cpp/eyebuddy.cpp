// libeyebuddy: the app's native face and eyes detection, on OpenCV's cascade classifiers.
#include <jni.h>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

static cv::CascadeClassifier *toCascade(jlong address)
{
    return reinterpret_cast<cv::CascadeClassifier *>(address);
}

extern "C" JNIEXPORT jlong JNICALL
Java_com_bratelix_android_eyebuddy_EyeBuddyCascade_createNativeCascade(JNIEnv *env, jclass, jstring filename)
{
    if (filename == nullptr) return 0;
    const char *path = env->GetStringUTFChars(filename, nullptr);
    cv::CascadeClassifier *cascade = new cv::CascadeClassifier();
    try {
        cascade->load(path);
    } catch (const cv::Exception &) {
        // an unreadable file leaves the cascade empty
    }
    env->ReleaseStringUTFChars(filename, path);
    return reinterpret_cast<jlong>(cascade);
}

extern "C" JNIEXPORT void JNICALL
Java_com_bratelix_android_eyebuddy_EyeBuddyCascade_freeNativeCascade(JNIEnv *, jclass, jlong address)
{
    delete toCascade(address);
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_bratelix_android_eyebuddy_EyeBuddyCascade_isEmptyNative(JNIEnv *, jclass, jlong address)
{
    return address == 0 || toCascade(address)->empty();
}

// Finds the objects of one cascade whose side is at least size times the picture's smaller side,
// and writes up to length/4 rectangles (x, y, width, height) into out, unused slots -1.
static int detect(JNIEnv *env, const cv::Mat &grey, jlong address, jfloat size, jintArray out, jint length)
{
    std::vector<cv::Rect> found;
    if (address != 0 && !toCascade(address)->empty()) {
        int minSide = (int)(size * std::min(grey.cols, grey.rows));
        toCascade(address)->detectMultiScale(grey, found, 1.1, 3, 0, cv::Size(minSide, minSide));
    }
    if (out != nullptr && length > 0) {
        std::vector<jint> slots(length, -1);
        for (size_t i = 0; i < found.size() && (int)(i * 4 + 3) < length; i++) {
            slots[i * 4] = found[i].x;
            slots[i * 4 + 1] = found[i].y;
            slots[i * 4 + 2] = found[i].width;
            slots[i * 4 + 3] = found[i].height;
        }
        env->SetIntArrayRegion(out, 0, length, slots.data());
    }
    return (int)found.size();
}

// The grey picture goes into the bitmap through Bitmap.setPixels, as opaque ARGB.
static void writeBitmap(JNIEnv *env, const cv::Mat &grey, jobject bitmap)
{
    if (bitmap == nullptr) return;
    int count = grey.cols * grey.rows;
    std::vector<jint> pixels(count);
    for (int i = 0; i < count; i++) {
        jint v = grey.data[i];
        pixels[i] = (jint)(0xff000000u | (v << 16) | (v << 8) | v);
    }
    jintArray array = env->NewIntArray(count);
    env->SetIntArrayRegion(array, 0, count, pixels.data());
    jclass bitmapClass = env->GetObjectClass(bitmap);
    jmethodID setPixels = env->GetMethodID(bitmapClass, "setPixels", "([IIIIIII)V");
    env->CallVoidMethod(bitmap, setPixels, array, 0, grey.cols, 0, 0, grey.cols, grey.rows);
    env->DeleteLocalRef(array);
    env->DeleteLocalRef(bitmapClass);
}

// Arguments as EyeBuddyThread7.processFrame2 passes them: the NV21 frame and its size, the angle
// to turn it by, the face cascade and size, the eyes cascade and size, the output bitmap, whether
// to equalise the histogram, the face and eye rectangle arrays with their lengths, the preview
// flag and the context.
extern "C" JNIEXPORT jint JNICALL
Java_com_bratelix_android_eyebuddy_EyeBuddyThreadHelper_processFrameLowLevel2(JNIEnv *env, jclass,
        jbyteArray frame, jint width, jint height, jfloat angle,
        jlong faceCascade, jfloat faceSize, jlong eyesCascade, jfloat eyesSize,
        jobject bitmap, jboolean normalizeHist,
        jintArray faces, jint facesLength, jintArray eyes, jint eyesLength,
        jboolean, jobject)
{
    cv::Mat grey(height, width, CV_8UC1);
    env->GetByteArrayRegion(frame, 0, width * height, reinterpret_cast<jbyte *>(grey.data));

    int turn = ((int)angle % 360 + 360) % 360;
    if (turn == 90) cv::rotate(grey, grey, cv::ROTATE_90_CLOCKWISE);
    else if (turn == 180) cv::rotate(grey, grey, cv::ROTATE_180);
    else if (turn == 270) cv::rotate(grey, grey, cv::ROTATE_90_COUNTERCLOCKWISE);

    if (normalizeHist) cv::equalizeHist(grey, grey);

    int found = detect(env, grey, faceCascade, faceSize, faces, facesLength);
    found += detect(env, grey, eyesCascade, eyesSize, eyes, eyesLength);
    writeBitmap(env, grey, bitmap);
    return found;
}
