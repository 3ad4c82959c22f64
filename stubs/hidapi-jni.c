/* STAND-IN for the native part of com.codeminders:hidapi: an empty library, so that
 * System.loadLibrary("hidapi-jni") succeeds where the stand-in classes in stubs/hidapi serve the
 * calls. Built by stubs/hidapi-jni.sh. */
