// Stand-in for the market update SDK's ServerType (com.market.sdk): which app-store server to ask.
package com.market.sdk;

public enum ServerType {
    PRODUCT
}
