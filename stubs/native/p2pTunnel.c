/* Stand-in for the maker's native P2P tunnel library (libp2pTunnel-jni), which cannot be had.
 * It is empty: the Java stand-in com.syvavio.sat.SatManager does the work, and this library only lets
 * the app's System.loadLibrary("p2pTunnel-jni") succeed. */
