/*
 * Native library "stuff": MainActivity's getStuffN. Each returns its string Base64-encoded, the
 * form that the Java callers decode.
 */
#include <jni.h>

/* The converter page's address (an outside web service). */
JNIEXPORT jstring JNICALL
Java_com_evrobex_downloader4tiktok_activity_MainActivity_getStuff1(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "aHR0cHM6Ly9jb252ZXJ0ZXIuZXhhbXBsZS5jb20v");
}

/*
 * The script injected into the converter page: puts the content page url (its "{}") into the
 * page's link field, submits it, and logs the link found as: download-link "<https link>".
 */
JNIEXPORT jstring JNICALL
Java_com_evrobex_downloader4tiktok_activity_MainActivity_getStuff2(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env,
        "KGZ1bmN0aW9uKCl7dmFyIGk9ZG9jdW1lbnQucXVlcnlTZWxlY3RvcignaW5wdXRbbmFtZT11cmxdJyk7aS52YWx1"
        "ZT0ne30nO2kuZGlzcGF0Y2hFdmVudChuZXcgRXZlbnQoJ2lucHV0Jyx7YnViYmxlczp0cnVlfSkpO2RvY3VtZW50"
        "LnF1ZXJ5U2VsZWN0b3IoJ1t0eXBlPXN1Ym1pdF0nKS5jbGljaygpO3ZhciB0PXNldEludGVydmFsKGZ1bmN0aW9u"
        "KCl7dmFyIGE9ZG9jdW1lbnQucXVlcnlTZWxlY3RvcignYVtkb3dubG9hZF0nKTtpZihhKXtjbGVhckludGVydmFs"
        "KHQpO2NvbnNvbGUubG9nKCdkb3dubG9hZC1saW5rICInK2EuaHJlZisnIicpO319LDUwMCk7fSkoKTs=");
}
