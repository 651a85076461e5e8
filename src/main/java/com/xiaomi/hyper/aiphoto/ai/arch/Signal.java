/*
 * Final ViewEvent subtype that declares no fields or methods of its own.
 */
package com.xiaomi.hyper.aiphoto.ai.arch;

public final class Signal extends ViewEvent{}
