/*
 * Holds the shared ScannerEngine, built when this class first initializes.
 */
package com.xiaomi.hyper.aiphoto.depend.core;

abstract class ScannerEngineHolder {
    static ScannerEngine sInstance = new ScannerEngine();
}
