/*
 * Empty abstract base type that Signal extends; it declares no members.
 */
package com.xiaomi.hyper.aiphoto.ai.arch;

public abstract class ViewEvent {
}
