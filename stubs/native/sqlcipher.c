/*
 * Stands in for SQLCipher for Android's native library (libsqlcipher.so), which is built for
 * Android only. The build compiles this file with gcc into target/native/libsqlcipher.so, so that
 * System.loadLibrary("sqlcipher") succeeds on the JVM. It holds nothing: the SQLCipher stand-in
 * classes in stubs/app/net/zetetic hand every call on to the platform's plain SQLite.
 */
